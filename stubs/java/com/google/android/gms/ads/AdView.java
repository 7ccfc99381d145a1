// Stand-in for the ads SDK's banner AdView, which is not served: a view the layouts can hold. It
// shows no ad and reaches no network; it is shown once a banner is loaded and hidden when
// destroyed.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void loadAd(AdRequest adRequest) {
        setVisibility(VISIBLE);
    }

    public void destroy() {
        setVisibility(GONE);
    }
}
