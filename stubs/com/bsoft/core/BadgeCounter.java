// Stand-in for the ad helper library's badge counter: it only keeps the last count.
package com.bsoft.core;

public class BadgeCounter {
    private static int count;

    public static void setCount(int value) {
        count = value;
    }
}
