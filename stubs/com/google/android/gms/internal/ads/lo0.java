/*
 * Stand-in for the ad SDK's time source: it tells the time of the clock it is built on.
 */
package com.google.android.gms.internal.ads;

import com.google.android.gms.common.util.c;

public final class lo0 {

    private final c clock;

    public lo0(c clock) {
        this.clock = clock;
    }

    public long a() {
        return clock.a();
    }
}
