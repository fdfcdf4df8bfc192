package com.mellarel.security.mobileaccess;

import androidx.annotation.NonNull;

import com.mellarel.security.libtlv.Tlv;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An action a reader performs for a credential: access, the enumeration of its actions, or one of
 * the actions (overrides) that the enumeration lists.
 * <p>
 * What goes to the reader: the command bytes are a command code, the action id, then the
 * credential id; the same code and action id are appended to the reader's FIDO challenge, so the
 * signed challenge names the action. Codes: 1 access, 2 enumerate, 3 perform the action.
 */
public class ReaderAction {
    static final byte COMMAND_REQUEST_ACCESS = 1;
    static final byte COMMAND_ENUMERATE = 2;
    static final byte COMMAND_OVERRIDE = 3;

    public static final ReaderAction requestAccess = new ReaderAction((byte) 0, "", ReaderActionType.REQUEST_ACCESS);
    public static final ReaderAction enumerate = new ReaderAction((byte) 0, "", ReaderActionType.ENUMERATE);

    private final byte mId;
    private final String mName;
    private final ReaderActionType mType;

    /**
     * An action the reader listed, by its id and name.
     */
    public ReaderAction(byte id, @NonNull String name) {
        this(id, name, ReaderActionType.OUTPUT);
    }

    ReaderAction(byte id, @NonNull String name, @NonNull ReaderActionType type) {
        mId = id;
        mName = name;
        mType = type;
    }

    public byte getId() {
        return mId;
    }

    @NonNull
    public String getName() {
        return mName;
    }

    @NonNull
    public ReaderActionType getType() {
        return mType;
    }

    /**
     * Reads a CUSTOM_OVERRIDE_DETAIL: action id, action type (the ReaderActionType ordinal), name.
     *
     * @return the action, or null when the detail is too short or its type is unknown.
     */
    static ReaderAction create(Tlv<FidoTag> detail) {
        final byte[] value = detail.getValue();
        if (value == null || value.length < 2 || value[1] < 0 || value[1] >= ReaderActionType.values().length) {
            return null;
        }
        final String name = new String(value, 2, value.length - 2, StandardCharsets.UTF_8);
        return new ReaderAction(value[0], name, ReaderActionType.values()[value[1]]);
    }

    private byte[] header() {
        switch (mType) {
            case REQUEST_ACCESS:
                return new byte[]{COMMAND_REQUEST_ACCESS, 0};
            case ENUMERATE:
                return new byte[]{COMMAND_ENUMERATE, 0};
            default:
                return new byte[]{COMMAND_OVERRIDE, mId};
        }
    }

    /**
     * The first message to the reader: the command and the credential id.
     */
    byte[] resolveCommandBytes(byte[] credentialId) {
        return ArrayUtils.concat(header(), credentialId);
    }

    /**
     * The bytes appended to the reader's challenge before it is signed.
     */
    byte[] resolveChallengeBytes(byte[] credentialId) {
        return header();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ReaderAction)) {
            return false;
        }
        final ReaderAction other = (ReaderAction) o;
        return mId == other.mId && mType == other.mType && mName.equals(other.mName);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{mId, mName, mType});
    }

    @Override
    public String toString() {
        return mType.stringValue() + " " + mId + " " + mName;
    }
}
