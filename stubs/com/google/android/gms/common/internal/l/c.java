/*
 * Stand-in for the ad SDK's parcel writer. An object is a length header followed by its fields;
 * each field is its id, the length of its value, then the value. k1 reads this back.
 */
package com.google.android.gms.common.internal.l;

import android.os.Parcel;
import android.os.Parcelable;

public final class c {

    private c() {
    }

    /**
     * Opens a header and returns the position where its content starts.
     */
    public static int a(Parcel out) {
        out.writeInt(0);
        return out.dataPosition();
    }

    /**
     * Closes the header opened at position: writes the length of what followed it.
     */
    public static void a(Parcel out, int position) {
        int end = out.dataPosition();
        out.setDataPosition(position - 4);
        out.writeInt(end - position);
        out.setDataPosition(end);
    }

    public static void a(Parcel out, int id, int value) {
        out.writeInt(id);
        out.writeInt(4);
        out.writeInt(value);
    }

    public static void a(Parcel out, int id, boolean value) {
        a(out, id, value ? 1 : 0);
    }

    /**
     * A null value is left out, or written with length 0 when writeNull is set.
     */
    public static void a(Parcel out, int id, Parcelable value, int flags, boolean writeNull) {
        if (value == null && !writeNull) return;
        out.writeInt(id);
        int position = a(out);
        if (value != null) value.writeToParcel(out, flags);
        a(out, position);
    }
}
