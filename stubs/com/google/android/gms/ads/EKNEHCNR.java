// Stand-in for an unnamed Google Mobile Ads type that the splash screen keeps an unused field of.
package com.google.android.gms.ads;

public class EKNEHCNR {
}
