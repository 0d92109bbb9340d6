/*
 * Runs under Robolectric so that real Parcel objects are available. One test writes values to a
 * Parcel, rewinds it, reads them back through CREATOR and checks each field, including a null one.
 * The other test checks that the object returned by a provider built on a fixed clock reads that
 * clock's time.
 */
package com.google.android.gms.internal.ads;

import static org.junit.Assert.*;

import android.os.Parcel;

import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.common.util.c;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdInternalsTest {

    private l1 roundTrip(l1 options) {
        Parcel parcel = Parcel.obtain();
        options.writeToParcel(parcel, 0);
        // Reading must start at position 0, where writeToParcel began writing.
        parcel.setDataPosition(0);
        l1 back = l1.CREATOR.createFromParcel(parcel);
        // The parcel is recycled only after createFromParcel has read everything it needs.
        parcel.recycle();
        return back;
    }

    @Test
    public void nativeAdOptionsReadBackFromTheirParcel() {
        l1 back = roundTrip(new l1(new NativeAdOptions(true, 2, true, 3, new VideoOptions(true), true, 4)));
        assertEquals(4, back.b);
        assertTrue(back.c_3);
        assertEquals(2, back.d);
        assertTrue(back.e);
        assertEquals(3, back.f);
        assertTrue(back.g.a);
        assertTrue(back.h);
        assertEquals(4, back.i);

        // Without video options the field is left out and reads back as null.
        back = roundTrip(new l1(1, false, 0, false, 1, null, false, 2));
        // With null passed for this field, it reads back as null while the fields after it keep
        // their values.
        assertNull(back.g);
        assertEquals(1, back.f);
        assertEquals(2, back.i);
    }

    @Test
    public void theTimeSourceRunsOnTheProvidedClock() {
        c clock = new c() {
            @Override
            public long a() {
                // A fixed time lets the value read through the provider be compared exactly.
                return 1234L;
            }
        };
        p32 provider = new oo0(() -> clock);
        assertEquals(1234L, ((lo0) provider.get()).a());
    }
}
