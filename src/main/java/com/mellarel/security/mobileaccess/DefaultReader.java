package com.mellarel.security.mobileaccess;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A reader as apps see it. A Bluetooth reader's distance comes from its path loss between the
 * reader's auto-connect and manual-connect thresholds (ReaderDistance.calculate); an NFC reader is
 * near.
 */
class DefaultReader implements ReaderAttributes {
    private final String mId;
    private final String mName;
    private final boolean mSecondFactorRequired;
    private final ReaderDistance mReaderDistance;

    private DefaultReader(String id, String name, boolean secondFactorRequired, ReaderDistance readerDistance) {
        mId = id;
        mName = name;
        mSecondFactorRequired = secondFactorRequired;
        mReaderDistance = readerDistance;
    }

    DefaultReader(PeripheralHandle handle) {
        this(handle.getId(), handle.getName(),
                handle.getBluetoothReaderParameters() != null && handle.getBluetoothReaderParameters().isTwoFactorMode(),
                distance(handle));
    }

    static DefaultReader ForNfc(String id, String name, boolean secondFactorRequired) {
        return new DefaultReader(id, name, secondFactorRequired, ReaderDistance.NEAR);
    }

    private static ReaderDistance distance(PeripheralHandle handle) {
        BluetoothReaderParameters parameters = handle.getBluetoothReaderParameters();
        if (parameters == null) {
            return ReaderDistance.FAR;
        }
        return ReaderDistance.calculate(parameters.getTxPower(), parameters.getAutoConnectPathLoss(),
                parameters.getManualConnectPathLoss(), handle.getPathLoss());
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public boolean isSecondFactorRequired() {
        return mSecondFactorRequired;
    }

    @Override
    public ReaderDistance getReaderDistance() {
        return mReaderDistance;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Reader && mId.equals(((Reader) o).getId());
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    @Override
    public String toString() {
        return mName + " (" + mId + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeInt(mSecondFactorRequired ? 1 : 0);
        dest.writeInt(mReaderDistance.getValue());
    }

    public static final Parcelable.Creator<DefaultReader> CREATOR = new Parcelable.Creator<DefaultReader>() {
        @Override
        public DefaultReader createFromParcel(Parcel source) {
            return new DefaultReader(source.readString(), source.readString(), source.readInt() != 0,
                    ReaderDistance.parse(source.readInt()));
        }

        @Override
        public DefaultReader[] newArray(int size) {
            return new DefaultReader[size];
        }
    };
}
