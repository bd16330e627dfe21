package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads listener (see {@link AdView}).
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
