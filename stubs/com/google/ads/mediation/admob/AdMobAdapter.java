package com.google.ads.mediation.admob;

/**
 * Stand-in for the AdMob mediation adapter, named only as the key of a request's extras (see
 * com.google.android.gms.ads.AdView).
 */
public final class AdMobAdapter {
}
