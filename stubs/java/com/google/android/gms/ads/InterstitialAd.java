// Stand-in for the ads SDK's interstitial: no network and no UI. loadAd makes it loaded, show clears that.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener mAdListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void loadAd(AdRequest request) {
        mLoaded = true;
        if (mAdListener != null)
            mAdListener.onAdLoaded();
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        mLoaded = false;
        if (mAdListener != null)
            mAdListener.onAdOpened();
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }
}
