/*
 * Parcelable holder of native-ad request options, written to a Parcel as eight numbered fields.
 * One constructor takes every value directly; the other copies them from a NativeAdOptions with
 * version code 4. writeToParcel writes fields 1 to 8 in constructor-parameter order, between an
 * opening c.a(out) call and a closing call that receives the position the first one returned.
 */
package com.google.android.gms.internal.ads;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.common.internal.l.a_2;
import com.google.android.gms.common.internal.l.c;

public final class l1 extends a_2 {
    public static final Parcelable.Creator<l1> CREATOR = new k1();
    public final int b;
    public final boolean c_3;
    public final int d;
    public final boolean e;
    public final int f;
    public final sp2 g;
    public final boolean h;
    public final int i;

    public l1(int versionCode, boolean returnUrlsForImageAssets, int imageOrientation,
              boolean requestMultipleImages, int adChoicesPlacement, sp2 videoOptions,
              boolean disableMuteThisAd, int mediaAspectRatio) {
        this.b = versionCode;
        this.c_3 = returnUrlsForImageAssets;
        this.d = imageOrientation;
        this.e = requestMultipleImages;
        this.f = adChoicesPlacement;
        this.g = videoOptions;
        this.h = disableMuteThisAd;
        this.i = mediaAspectRatio;
    }

    public l1(NativeAdOptions options) {
        // Video options are wrapped in a new sp2 only when present; otherwise g is null.
        this(4, options.shouldReturnUrlsForImageAssets(), options.getImageOrientation(),
                options.shouldRequestMultipleImages(), options.getAdChoicesPlacement(),
                options.getVideoOptions() != null ? new sp2(options.getVideoOptions()) : null,
                options.zzjp(), options.getMediaAspectRatio());
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The returned position must reach the final call at the end, so every field write has to
        // sit between these two calls.
        int dataPosition = c.a(out);
        c.a(out, 1, this.b);
        c.a(out, 2, this.c_3);
        c.a(out, 3, this.d);
        c.a(out, 4, this.e);
        c.a(out, 5, this.f);
        // g may be null here when no video options were given.
        c.a(out, 6, this.g, flags, false);
        c.a(out, 7, this.h);
        c.a(out, 8, this.i);
        c.a(out, dataPosition);
    }
}
