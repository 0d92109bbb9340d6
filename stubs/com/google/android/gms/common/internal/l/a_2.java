/*
 * Stand-in for the ad SDK's base of its own Parcelables.
 */
package com.google.android.gms.common.internal.l;

import android.os.Parcelable;

public abstract class a_2 implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}
