/*
 * Stand-in for the old AdMob SDK's banner view (com.google.ads.AdView): a plain empty view where
 * the banner goes, banner-sized (320 x 50 dp). It loads nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

    public AdView(Activity activity) {
        super(activity);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(320 * density), Math.round(50 * density));
    }

    public void loadAd() {
    }

    public void destroy() {
    }
}
