/*
 * Each get() call builds a new lo0 from the value the stored b42 returns.
 */
package com.google.android.gms.internal.ads;

import com.google.android.gms.common.util.c;

public final class oo0 implements p32 {
    private final b42<c> a;

    public oo0(b42<c> clockProvider) {
        this.a = clockProvider;
    }

    @Override
    public final Object get() {
        return new lo0(this.a.get());
    }
}
