// Stand-in for the ad helper library's rate-prompt condition: the prompt may always show.
package com.bsoft.core;

public class RateHelper {
    public static boolean shouldShowRateDialog() {
        return true;
    }
}
