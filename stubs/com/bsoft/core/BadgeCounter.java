// Stand-in for the ad helper library's launcher badge counter: there is no launcher badge here.
package com.bsoft.core;

public class BadgeCounter {
    public static void setCount(int value) {
    }
}
