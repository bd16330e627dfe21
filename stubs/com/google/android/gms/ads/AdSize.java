package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads banner size (see {@link AdView}).
 */
public final class AdSize {
    /** As wide as the screen. */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
