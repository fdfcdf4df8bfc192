/*
 * Checks each of the thirteen ReaderConnectionError kinds listed: after a Parcel write and read it
 * must come back as the same class with the same stringValue. The two kinds that carry data must
 * also keep it, the peripheral id of ReaderUnavailable and the message of Unexpected.
 */
package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderConnectionErrorTest {

    private static ReaderConnectionError roundTrip(ReaderConnectionError error) {
        Parcel parcel = Parcel.obtain();
        try {
            error.writeToParcel(parcel, 0);
            // Rewinding is required because after writing, the position sits at the end of what
            // was written, where reading would start.
            parcel.setDataPosition(0);
            return ReaderConnectionError.CREATOR.createFromParcel(parcel);
        } finally {
            // Recycled in finally so the pooled Parcel goes back even when reading throws.
            parcel.recycle();
        }
    }

    @Test
    public void everyKindSurvivesParcel() {
        List<ReaderConnectionError> errors = List.of(
                new ReaderConnectionError.Forbidden(),
                new ReaderConnectionError.ReaderUnavailable("AA:BB:CC:DD:EE:FF"),
                new ReaderConnectionError.InvalidatedCredential(),
                new ReaderConnectionError.TransactionInProgress(),
                new ReaderConnectionError.ActivityNotPresent(),
                new ReaderConnectionError.BluetoothDisabled(),
                new ReaderConnectionError.UserCancelled(),
                new ReaderConnectionError.RemoteClose(),
                new ReaderConnectionError.DeviceSecondFactorRequired(),
                new ReaderConnectionError.SecondFactorRequired(),
                new ReaderConnectionError.UnlockRequired(),
                new ReaderConnectionError.SecondFactorLockedOut(),
                new ReaderConnectionError.Unexpected("link lost"));
        for (ReaderConnectionError error : errors) {
            ReaderConnectionError copy = roundTrip(error);
            assertEquals(error.getClass(), copy.getClass());
            assertEquals(error.stringValue(), copy.stringValue());
        }
        // errors.get(1) is the ReaderUnavailable entry, so the cast holds.
        assertEquals("AA:BB:CC:DD:EE:FF",
                ((ReaderConnectionError.ReaderUnavailable) roundTrip(errors.get(1))).peripheralId);
        assertEquals("link lost", roundTrip(new ReaderConnectionError.Unexpected("link lost")).getMessage());
    }
}
