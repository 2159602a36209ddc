/*
 * Stand-in for the Google Mobile Ads SDK: a banner. It fetches nothing; a load shows a plain
 * placeholder with the word "Ad" and tells the listener on the main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    private AdSize mAdSize;
    private String mAdUnitId;
    private AdListener mAdListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            removeAllViews();
            TextView placeholder = new TextView(getContext());
            placeholder.setText("Ad");
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setTextColor(Color.BLACK);
            placeholder.setBackgroundColor(Color.rgb(255, 236, 179));
            float density = getResources().getDisplayMetrics().density;
            addView(placeholder, new LayoutParams((int) (mAdSize.getWidth() * density),
                    (int) (mAdSize.getHeight() * density), Gravity.CENTER));
            if (mAdListener != null) {
                mAdListener.onAdLoaded();
            }
        });
    }
}
