/*
 * Stand-in for the ad SDK's Parcelable form of VideoOptions.
 */
package com.google.android.gms.internal.ads;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.common.internal.l.a_2;

public final class sp2 extends a_2 {

    public static final Parcelable.Creator<sp2> CREATOR = new Parcelable.Creator<sp2>() {
        @Override
        public sp2 createFromParcel(Parcel in) {
            return new sp2(in.readInt() != 0);
        }

        @Override
        public sp2[] newArray(int size) {
            return new sp2[size];
        }
    };

    public final boolean a;

    public sp2(boolean startMuted) {
        this.a = startMuted;
    }

    public sp2(VideoOptions options) {
        this(options.getStartMuted());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes one bare int with no safe-parcel header or field id, unlike the SDK's own
        // Parcelables.
        out.writeInt(a ? 1 : 0);
    }
}
