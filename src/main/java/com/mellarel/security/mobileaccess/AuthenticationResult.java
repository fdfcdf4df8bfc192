package com.mellarel.security.mobileaccess;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * What a reader answered at the end of an authentication: an access decision, the outcome of an
 * action, or the reader's actions.
 */
abstract class AuthenticationResult implements Parcelable {

    static final class AccessDecision extends AuthenticationResult {
        final AccessResult accessResult;

        AccessDecision(AccessResult accessResult) {
            this.accessResult = accessResult;
        }

        @java.lang.Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(0);
            accessResult.writeToParcel(dest, flags);
        }

        @java.lang.Override
        public String toString() {
            return "AccessDecision " + accessResult;
        }
    }

    static final class Override extends AuthenticationResult {
        final boolean isSuccessful;

        Override(boolean isSuccessful) {
            this.isSuccessful = isSuccessful;
        }

        @java.lang.Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(1);
            dest.writeInt(isSuccessful ? 1 : 0);
        }

        @java.lang.Override
        public String toString() {
            return "Override " + isSuccessful;
        }
    }

    static final class Enumerate extends AuthenticationResult {
        final boolean isSuccessful;
        final List<ReaderAction> readerActions;

        Enumerate(boolean isSuccessful, List<ReaderAction> readerActions) {
            this.isSuccessful = isSuccessful;
            this.readerActions = readerActions;
        }

        @java.lang.Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(2);
            dest.writeInt(isSuccessful ? 1 : 0);
            dest.writeInt(readerActions.size());
            for (ReaderAction action : readerActions) {
                dest.writeByte(action.getId());
                dest.writeString(action.getName());
            }
        }

        @java.lang.Override
        public String toString() {
            return "Enumerate " + isSuccessful + " " + readerActions;
        }
    }

    @java.lang.Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AuthenticationResult> CREATOR = new Creator<AuthenticationResult>() {
        @java.lang.Override
        public AuthenticationResult createFromParcel(Parcel in) {
            switch (in.readInt()) {
                case 0:
                    return new AccessDecision(AccessResult.parse((byte) in.readInt(), in.readInt()));
                case 1:
                    return new Override(in.readInt() != 0);
                default:
                    final boolean isSuccessful = in.readInt() != 0;
                    final int count = in.readInt();
                    final List<ReaderAction> actions = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        actions.add(new ReaderAction(in.readByte(), in.readString()));
                    }
                    return new Enumerate(isSuccessful, actions);
            }
        }

        @java.lang.Override
        public AuthenticationResult[] newArray(int size) {
            return new AuthenticationResult[size];
        }
    };
}
