package com.valvavio.FeelMyLoveMarathi.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The cards' text view, as the layouts declare it.
 */
public class WPTextView extends TextView {

    /**
     * Layout inflation calls this two-argument constructor.
     */
    public WPTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
