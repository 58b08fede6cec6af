// Stand-in for the ads SDK's banner view: an empty view that reports each request as loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NativeExpressAdView extends View {
    private AdListener mAdListener;

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        if (mAdListener != null)
            mAdListener.onAdLoaded();
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }
}
