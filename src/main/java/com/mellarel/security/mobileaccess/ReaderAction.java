package com.mellarel.security.mobileaccess;

import com.mellarel.security.libtlv.Tlv;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Something the phone asks a reader to do: request access, list the reader's actions, or one of
 * the actions (overrides) the reader listed. The id byte is the wire value: 0 requests access, 1
 * enumerates, 2 to 10 are the action types in ReaderActionType's order, and any other id is a
 * reader output.
 */
public class ReaderAction {
    public static final ReaderAction requestAccess = new ReaderAction((byte) 0, "Request access");
    public static final ReaderAction enumerate = new ReaderAction((byte) 1, "Enumerate");

    private final byte mId;
    private final String mName;

    public ReaderAction(byte id, String name) {
        mId = id;
        mName = name;
    }

    public byte getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public ReaderActionType getType() {
        ReaderActionType[] types = ReaderActionType.values();
        return mId >= 0 && mId < types.length ? types[mId] : ReaderActionType.OUTPUT;
    }

    /**
     * @return The action a CUSTOM_OVERRIDE_DETAIL TLV describes, or null when it holds no id.
     */
    static ReaderAction create(Tlv<FidoTag> detail) {
        byte[] value = detail.getValue();
        if (value == null || value.length == 0) {
            return null;
        }
        return new ReaderAction(value[0], new String(value, 1, value.length - 1, StandardCharsets.UTF_8));
    }

    /**
     * The first message to the reader: CUSTOM_ACTION_REQUEST holding the credential id and this action's id.
     */
    byte[] resolveCommandBytes(byte[] credentialId) {
        return FidoTag.create(FidoTag.CUSTOM_ACTION_REQUEST,
                FidoTag.create(FidoTag.CUSTOM_CREDENTIAL_ID, credentialId),
                FidoTag.create(FidoTag.CUSTOM_ACTION_ID, new byte[]{mId})).serialize();
    }

    /**
     * The bytes appended to the reader's challenge, binding the FIDO authentication to this action: its id.
     */
    byte[] resolveChallengeBytes(byte[] credentialId) {
        return new byte[]{mId};
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ReaderAction && ((ReaderAction) o).mId == mId;
    }

    @Override
    public int hashCode() {
        return mId;
    }

    @Override
    public String toString() {
        return mName + " (" + mId + ")";
    }
}
