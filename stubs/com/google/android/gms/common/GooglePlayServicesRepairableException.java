package com.google.android.gms.common;

/**
 * Stand-in for Play services' "update or enable Play services" error (see
 * com.google.android.gms.security.ProviderInstaller).
 */
public class GooglePlayServicesRepairableException extends Exception {
}
