package com.syvonix.uniplugins_mopsdk.module.base;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Loading view shown while an applet opens when hideTechSupport is set: a progress indicator, with
 * no tech-support line.
 */
public class MopLoadingPage extends FrameLayout {
    public MopLoadingPage(Context context) {
        super(context);
        addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
