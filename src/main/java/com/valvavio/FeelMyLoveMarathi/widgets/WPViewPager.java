package com.valvavio.FeelMyLoveMarathi.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The tab screens' pager, as the layouts declare it.
 */
public class WPViewPager extends ViewPager {

    /**
     * Layout inflation calls this two-argument constructor.
     */
    public WPViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
