/*
 * Creates the interstitial when the process starts and begins loading it at once, so an ad may be
 * ready by the time a screen asks. isAdLoaded reports whether displayLoadedAd has anything to
 * show, and requestNewInterstitial loads another request into the same object.
 */
package com.zaltedor.openvpn.core;

import android.app.Application;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Holds the interstitial ad that the connect screen shows once connected.
 */
public class ICSOpenVPNApplication extends Application {
    public InterstitialAd mInterstitialAd;

    @Override
    public void onCreate() {
        super.onCreate();
        mInterstitialAd = new InterstitialAd(this);
        requestNewInterstitial();
    }

    public boolean isAdLoaded() {
        return mInterstitialAd.isLoaded();
    }

    public void displayLoadedAd() {
        mInterstitialAd.show();
    }

    public void requestNewInterstitial() {
        mInterstitialAd.loadAd(new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build());
    }
}
