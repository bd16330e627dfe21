package com.google.android.gms.common;

/**
 * Stand-in for Play services' "Play services missing" error (see
 * com.google.android.gms.security.ProviderInstaller).
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
