/*
 * Stand-in for the ad SDK's untyped provider.
 */
package com.google.android.gms.internal.ads;

public interface p32 {
    Object get();
}
