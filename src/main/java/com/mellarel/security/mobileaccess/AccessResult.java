package com.mellarel.security.mobileaccess;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A reader's access decision and the access mode it was made in.
 */
public class AccessResult implements Parcelable {
    private final AccessDecision mAccessDecision;
    private final AccessMode mAccessMode;

    public AccessResult(AccessDecision accessDecision, AccessMode accessMode) {
        mAccessDecision = accessDecision;
        mAccessMode = accessMode;
    }

    /**
     * @return The result for the raw decision and mode values, or null when either is unknown.
     */
    static AccessResult parse(byte accessDecision, int accessMode) {
        AccessDecision decision = AccessDecision.parse(accessDecision);
        AccessMode mode = AccessMode.parse(accessMode);
        if (decision == null || mode == null) {
            return null;
        }
        return new AccessResult(decision, mode);
    }

    public AccessDecision getAccessDecision() {
        return mAccessDecision;
    }

    /**
     * @return true for the granting decisions (GRANTED, GRANTED_WITH_COMPETENCIES,
     * GRANTED_WITH_PASSBACK); decisions that ask for more steps (escort, dual authorisation) and
     * denials are not granted.
     */
    public boolean isAccessGranted() {
        int value = mAccessDecision.getValue();
        return value >= AccessDecision.GRANTED.getValue() && value <= AccessDecision.GRANTED_WITH_PASSBACK.getValue();
    }

    @Override
    public String toString() {
        return mAccessDecision.stringValue() + " (" + mAccessMode.stringValue() + ")";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mAccessDecision.getValue());
        dest.writeInt(mAccessMode.getValue());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AccessResult> CREATOR = new Parcelable.Creator<AccessResult>() {
        @Override
        public AccessResult createFromParcel(Parcel source) {
            return new AccessResult(AccessDecision.parse(source.readInt()), AccessMode.parse(source.readInt()));
        }

        @Override
        public AccessResult[] newArray(int size) {
            return new AccessResult[size];
        }
    };
}
