/*
 * Immutable value describing a discovered reader. It is built either from a Bluetooth peripheral
 * handle, where distance is computed from signal parameters, or for NFC with a fixed near
 * distance. As a Parcelable, writeToParcel and CREATOR write and read the same four fields in the
 * same order, and both must keep that order.
 */
package com.mellarel.security.mobileaccess;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * A reader as the SDK reports it: id, name, whether it asks for a second factor, and how far away
 * it is (from its path loss against its own connect thresholds).
 */
class DefaultReader implements ReaderAttributes {
    private final String mId;
    private final String mName;
    private final boolean mSecondFactorRequired;
    private final ReaderDistance mReaderDistance;

    DefaultReader(@NonNull PeripheralHandle handle) {
        final BluetoothReaderParameters parameters = handle.getBluetoothReaderParameters();
        mId = handle.getId();
        mName = handle.getName();
        // A peripheral without reader parameters counts as not asking for a second factor and,
        // below, as far away.
        mSecondFactorRequired = parameters != null && parameters.isTwoFactorMode();
        // calculate gets the reader's transmit power, its auto- and manual-connect path-loss
        // thresholds, and the path loss measured on the handle.
        mReaderDistance = parameters == null ? ReaderDistance.FAR
                : ReaderDistance.calculate(parameters.getTxPower(), parameters.getAutoConnectPathLoss(),
                        parameters.getManualConnectPathLoss(), handle.getPathLoss());
    }

    private DefaultReader(String id, String name, boolean secondFactorRequired, ReaderDistance readerDistance) {
        mId = id;
        mName = name;
        mSecondFactorRequired = secondFactorRequired;
        mReaderDistance = readerDistance;
    }

    /**
     * An NFC reader is always near: the phone touches it.
     */
    static DefaultReader ForNfc(String id, String name, boolean isSecondFactorRequired) {
        return new DefaultReader(id, name, isSecondFactorRequired, ReaderDistance.NEAR);
    }

    @NonNull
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
        if (!(o instanceof DefaultReader)) {
            return false;
        }
        final DefaultReader other = (DefaultReader) o;
        // equals covers all four fields while hashCode uses only the id. This stays consistent
        // because equal readers share an id, but the same reader seen at another distance is not
        // equal.
        return mId.equals(other.mId) && Objects.equals(mName, other.mName)
                && mSecondFactorRequired == other.mSecondFactorRequired && mReaderDistance == other.mReaderDistance;
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    @Override
    public String toString() {
        return mName + " (" + mId + ", " + mReaderDistance.stringValue() + ")";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        // The boolean is written as 1 or 0 and read back as non-zero. The distance travels as its
        // numeric value and is rebuilt with ReaderDistance.parse.
        dest.writeInt(mSecondFactorRequired ? 1 : 0);
        dest.writeInt(mReaderDistance.getValue());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DefaultReader> CREATOR = new Parcelable.Creator<DefaultReader>() {
        @Override
        public DefaultReader createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the write order: id,
            // name, flag, distance.
            return new DefaultReader(in.readString(), in.readString(), in.readInt() != 0, ReaderDistance.parse(in.readInt()));
        }

        @Override
        public DefaultReader[] newArray(int size) {
            return new DefaultReader[size];
        }
    };
}
