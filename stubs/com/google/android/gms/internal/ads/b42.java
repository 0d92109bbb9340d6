/*
 * Stand-in for the ad SDK's typed provider.
 */
package com.google.android.gms.internal.ads;

public interface b42<T> {
    T get();
}
