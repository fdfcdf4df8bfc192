/*
 * Models a reader's answer as one of three subclasses and flattens it into a Parcel. Each
 * writeToParcel writes a type tag first, and CREATOR switches on that tag to know which fields
 * follow. Each subclass writes its fields in a fixed order, and createFromParcel must read them in
 * that same order, or later values are read from the wrong position.
 */
package com.mellarel.security.mobileaccess;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * What a reader answered: an access decision, whether a reader action (override) succeeded, or
 * the reader's actions. Parcelable, as it travels in connection state broadcasts.
 */
abstract class AuthenticationResult implements Parcelable {
    /**
     * These tag values must stay distinct and unchanged, because CREATOR uses them to pick the
     * subclass to rebuild.
     */
    private static final int ACCESS_DECISION = 1;
    private static final int OVERRIDE = 2;
    private static final int ENUMERATE = 3;

    static class AccessDecision extends AuthenticationResult {
        final AccessResult accessResult;

        AccessDecision(AccessResult accessResult) {
            this.accessResult = accessResult;
        }

        @java.lang.Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ACCESS_DECISION);
            // The AccessResult writes its own fields right after the tag, and CREATOR reads them
            // back with AccessResult.CREATOR.
            accessResult.writeToParcel(dest, flags);
        }

        @java.lang.Override
        public String toString() {
            return "AccessDecision " + accessResult;
        }
    }

    /**
     * A class named Override hides the annotation of the same name inside AuthenticationResult.
     * That is why every annotation here is spelled java.lang.Override.
     */
    static class Override extends AuthenticationResult {
        final boolean isSuccessful;

        Override(boolean isSuccessful) {
            this.isSuccessful = isSuccessful;
        }

        @java.lang.Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(OVERRIDE);
            // Booleans are written as the ints 1 and 0, and reading treats any nonzero value as
            // true.
            dest.writeInt(isSuccessful ? 1 : 0);
        }

        @java.lang.Override
        public String toString() {
            return "Override " + isSuccessful;
        }
    }

    static class Enumerate extends AuthenticationResult {
        final boolean isSuccessful;
        final List<ReaderAction> readerActions;

        Enumerate(boolean isSuccessful, List<ReaderAction> readerActions) {
            this.isSuccessful = isSuccessful;
            this.readerActions = readerActions;
        }

        @java.lang.Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ENUMERATE);
            dest.writeInt(isSuccessful ? 1 : 0);
            // The count comes before the actions so the reader knows how many id and name pairs
            // follow. For example, two actions give tag 3, success flag, 2, then id, name, id,
            // name.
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

    public static final Parcelable.Creator<AuthenticationResult> CREATOR = new Parcelable.Creator<AuthenticationResult>() {
        @java.lang.Override
        public AuthenticationResult createFromParcel(Parcel source) {
            switch (source.readInt()) {
                case ACCESS_DECISION:
                    return new AccessDecision(AccessResult.CREATOR.createFromParcel(source));
                case OVERRIDE:
                    return new Override(source.readInt() != 0);
                case ENUMERATE:
                    // Reads the fields in the order Enumerate wrote them: success flag, count,
                    // then one byte and one string per action.
                    boolean isSuccessful = source.readInt() != 0;
                    int count = source.readInt();
                    List<ReaderAction> actions = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        actions.add(new ReaderAction(source.readByte(), source.readString()));
                    }
                    return new Enumerate(isSuccessful, actions);
                default:
                    // An unknown tag stops reading, because no field layout is known for it.
                    throw new FatalError("Unknown AuthenticationResult in parcel");
            }
        }

        @java.lang.Override
        public AuthenticationResult[] newArray(int size) {
            return new AuthenticationResult[size];
        }
    };
}
