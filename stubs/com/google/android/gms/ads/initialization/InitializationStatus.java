// Stand-in for Google Mobile Ads' InitializationStatus (carries nothing here).
package com.google.android.gms.ads.initialization;

/**
 * Empty; the SDK's status reports the state of each adapter.
 */
public class InitializationStatus {
}
