/*
 * Stand-in for the ad SDK's reader of l1: reads back the fields that l1.writeToParcel wrote
 * through the parcel writer c, skipping ids it does not know.
 */
package com.google.android.gms.internal.ads;

import android.os.Parcel;
import android.os.Parcelable;

public final class k1 implements Parcelable.Creator<l1> {

    @Override
    public l1 createFromParcel(Parcel in) {
        int versionCode = 0, imageOrientation = 0, adChoicesPlacement = 0, mediaAspectRatio = 0;
        boolean returnUrls = false, multipleImages = false, disableMute = false;
        sp2 videoOptions = null;

        int length = in.readInt();
        int end = in.dataPosition() + length;
        while (in.dataPosition() < end) {
            // Each field header here is an id int and then a length int, which is how the stub
            // writer c writes it, unlike the SDK's safe-parcel reader, which expects id and length
            // packed into one int.
            int id = in.readInt();
            int size = in.readInt();
            int next = in.dataPosition() + size;
            switch (id) {
                case 1: versionCode = in.readInt(); break;
                case 2: returnUrls = in.readInt() != 0; break;
                case 3: imageOrientation = in.readInt(); break;
                case 4: multipleImages = in.readInt() != 0; break;
                case 5: adChoicesPlacement = in.readInt(); break;
                case 6: videoOptions = size == 0 ? null : sp2.CREATOR.createFromParcel(in); break;
                case 7: disableMute = in.readInt() != 0; break;
                case 8: mediaAspectRatio = in.readInt(); break;
                default: break;
            }
            in.setDataPosition(next);
        }
        return new l1(versionCode, returnUrls, imageOrientation, multipleImages, adChoicesPlacement,
                videoOptions, disableMute, mediaAspectRatio);
    }

    @Override
    public l1[] newArray(int size) {
        return new l1[size];
    }
}
