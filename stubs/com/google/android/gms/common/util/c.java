/*
 * Stand-in for the ad SDK's clock: the system's wall clock.
 */
package com.google.android.gms.common.util;

public class c {

    public long a() {
        return System.currentTimeMillis();
    }
}
