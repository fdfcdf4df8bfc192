// Stand-in for a Gallagher mobile BLE reader (a device): advertises, challenges, checks the FIDO answer, decides access (stubs/, see README).
package accessreader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for a Gallagher mobile reader (a device) on the mobile-access SDK's BLE protocol.
 * <p>
 * It advertises the mobile reader service of its facility ({@link #advertisement}) and serves the
 * door service with one data characteristic ({@link #gattService}); what the phone writes to the
 * characteristic reaches the reader, and the reader answers through the phone's GATT callback as
 * characteristic notifications. Messages are framed as the phone frames them (a 0x83 command
 * fragment with the big-endian length, then sequence-numbered continuations, 20 bytes a fragment);
 * 0x81 pings are answered at once, encrypted with the key the advertisement gives the phone.
 * <p>
 * The exchange (TLVs as the SDK's FidoTag writes them down): the phone asks for an action (its
 * credential id and the action id: 0 access, 1 the list of actions, others an action) and sends
 * its facet id; the reader answers an unknown or revoked credential with a denial, and a
 * registered one with its challenge (version 1.0, 32 random bytes, silent user verification, or a
 * user-verifying one at a door that asks for a second factor). The
 * phone's answer must carry the challenge followed by the action id in its final challenge
 * parameters, and a UAF assertion over them signed with the credential's registered public key.
 * Then the reader decides: access is granted; an enumeration lists its actions; an action it has
 * is performed. A bad signature or a changed challenge is denied.
 * <p>
 * Every call runs on the main thread.
 */
public class SimulatedReader {
    public static final UUID DOOR_SERVICE_UUID = UUID.fromString("2a2f2018-80a9-487f-b6cd-43afa5aca8a5");
    public static final UUID DATA_CHARACTERISTIC_UUID = UUID.fromString("dc67d5fd-e3b6-4f35-8969-01057317d789");
    public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int FRAGMENT_SIZE = 20;
    private static final byte FRAME_COMMAND = (byte) 0x83;
    private static final byte FRAME_PING = (byte) 0x81;

    private static final short TAG_AUTH_ASSERTION = 0x3E02;
    private static final short TAG_SIGNED_DATA = 0x3E04;
    private static final short TAG_SIGNATURE = 0x2E06;
    private static final short TAG_FINAL_CHALLENGE = 0x2E0A;
    private static final short TAG_VERSION = 0x4E01;
    private static final short TAG_CHALLENGE = 0x4E02;
    private static final short TAG_CHALLENGE_FINAL = 0x4E03;
    private static final short TAG_SIMPLE_POLICY = 0x4E04;
    private static final short TAG_FACET_ID = 0x4E06;
    private static final short TAG_ACCESS_DECISION = 0x4E07;
    private static final short TAG_OVERRIDE_SUCCEEDED = 0x4E09;
    private static final short TAG_OVERRIDE_DETAIL = 0x4E0A;
    private static final short TAG_CREDENTIAL_ID = 0x4E0B;
    private static final short TAG_ACTION_ID = 0x4E0C;
    private static final short TAG_AUTH_REQUEST = 0x5E01;
    private static final short TAG_AUTH_RESPONSE = 0x5E02;
    private static final short TAG_OVERRIDE_RESPONSE = 0x5E03;
    private static final short TAG_ACTION_REQUEST = 0x5E05;

    private static final byte ACTION_ACCESS = 0;
    private static final byte ACTION_ENUMERATE = 1;
    private static final byte DECISION_GRANTED = 1;
    private static final byte DECISION_DENIED_AUTH = -3;
    private static final int SILENT_USER_VERIFICATION = 0x200;
    /** Any user-verifying authenticator (fingerprint, passcode, ...), as the cloud asks for a second factor. */
    private static final int SECOND_FACTOR_USER_VERIFICATION = 478;

    private final BluetoothDevice mDevice;
    private final String mName;
    private final int mFacilityId;
    private final UUID mServiceUuid;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, PublicKey> mCredentials = new HashMap<>();
    private final Map<String, PublicKey> mSecondFactorKeys = new HashMap<>();
    private final Set<String> mRevoked = new HashSet<>();
    private final Map<Byte, String> mActions = new LinkedHashMap<>();
    private final List<String> mDecisions = new ArrayList<>();
    private final List<Byte> mPerformedActions = new ArrayList<>();
    private final SecureRandom mRandom = new SecureRandom();
    private final BluetoothGattService mService;
    private final DataCharacteristic mCharacteristic;
    private int mRssi = -40;
    /** The door reader's six bytes of manufacturer data; null for a mobile reader. */
    private byte[] mDoorData;

    private BluetoothGatt mGatt;
    private BluetoothGattCallback mPhone;
    private ByteArrayOutputStream mIncoming;
    private int mIncomingLength;
    private byte mExpectedSequence;
    private byte[] mCredentialId;
    private byte mActionId;
    private PublicKey mCredentialKey;
    private byte[] mChallenge;

    public SimulatedReader(BluetoothDevice device, String name, int facilityId) {
        mDevice = device;
        mName = name;
        mFacilityId = facilityId;
        mServiceUuid = UUID.fromString(String.format("e001beff-b6ff-4832-b4ec-db82ba%06x", facilityId));
        mService = new BluetoothGattService(DOOR_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mCharacteristic = new DataCharacteristic();
        mCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        mService.addCharacteristic(mCharacteristic);
    }

    /** Enrols a credential: its id and the public key of its FIDO registration. */
    public void register(byte[] credentialId, PublicKey publicKey) {
        mCredentials.put(Arrays.toString(credentialId), publicKey);
    }

    /** Enrols a second-factor credential: also the public key of its user-verifying FIDO registration. */
    public void register(byte[] credentialId, PublicKey publicKey, PublicKey secondFactorKey) {
        register(credentialId, publicKey);
        mSecondFactorKeys.put(Arrays.toString(credentialId), secondFactorKey);
    }

    public void revoke(byte[] credentialId) {
        mRevoked.add(Arrays.toString(credentialId));
    }

    /** An action the reader offers: its id (2 and up) and name. */
    public void addAction(byte id, String name) {
        mActions.put(id, name);
    }

    /** The signal strength the phone sees; the path loss is 12 dBm (no Tx power advertised) minus it. */
    public void setRssi(int rssi) {
        mRssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /** "granted", "denied" or "action" for each exchange the reader finished, in order. */
    public List<String> getDecisions() {
        return mDecisions;
    }

    public List<Byte> getPerformedActions() {
        return mPerformedActions;
    }

    /**
     * Advertises as a door reader that asks for a second factor: the door service UUID and six
     * bytes of manufacturer data (company 0x03C9): second factor, Tx power 12 dBm, auto-connect
     * path loss 46 dB, manual 64 dB, the facility id (3 bytes, little-endian). Its challenge then asks for a
     * user-verifying authenticator, and the answer must verify with the credential's second-factor key.
     */
    public void advertiseAsDoorWithSecondFactor() {
        mDoorData = new byte[]{0x0A, 0x65, (byte) 0xE0,
                (byte) mFacilityId, (byte) (mFacilityId >> 8), (byte) (mFacilityId >> 16)};
    }

    /** One advertising packet: flags, the service UUID, the door's manufacturer data, the reader's name. */
    public ScanResult advertisement() {
        final byte[] name = mName.getBytes(StandardCharsets.UTF_8);
        final UUID serviceUuid = mDoorData != null ? DOOR_SERVICE_UUID : mServiceUuid;
        final ByteBuffer packet = ByteBuffer.allocate(3 + 18 + 10 + 2 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        packet.put((byte) 17).put((byte) 0x07)
                .putLong(serviceUuid.getLeastSignificantBits())
                .putLong(serviceUuid.getMostSignificantBits());
        if (mDoorData != null) {
            packet.put((byte) 9).put((byte) 0xFF).putShort((short) 0x03C9).put(mDoorData);
        }
        packet.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        return new ScanResult(mDevice, ScanRecord.parseFromBytes(Arrays.copyOf(packet.array(), packet.position())), mRssi,
                SystemClock.elapsedRealtimeNanos());
    }

    /** The door service the phone discovers after connecting. */
    public BluetoothGattService gattService() {
        return mService;
    }

    public BluetoothGattCharacteristic dataCharacteristic() {
        return mCharacteristic;
    }

    /** The phone connected: the reader answers through its GATT callback. */
    public void connected(BluetoothGatt gatt, BluetoothGattCallback phone) {
        mGatt = gatt;
        mPhone = phone;
        mIncoming = null;
        mCredentialId = null;
        mCredentialKey = null;
        mChallenge = null;
    }

    private final class DataCharacteristic extends BluetoothGattCharacteristic {
        private boolean mNotifying;

        DataCharacteristic() {
            super(DATA_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
        }

        @Override
        public boolean setValue(byte[] value) {
            final boolean set = super.setValue(value);
            if (!mNotifying && value != null) {
                final byte[] written = value.clone();
                mHandler.post(() -> received(written));
            }
            return set;
        }

        void notifyPhone(byte[] fragment) {
            mNotifying = true;
            super.setValue(fragment);
            mNotifying = false;
            mPhone.onCharacteristicChanged(mGatt, this);
        }
    }

    private void received(byte[] fragment) {
        if (fragment.length == 0) {
            return;
        }
        if (fragment[0] == FRAME_PING) {
            answerPing(fragment);
            return;
        }
        if (fragment[0] == FRAME_COMMAND) {
            mIncomingLength = ((fragment[1] & 0xff) << 8) | (fragment[2] & 0xff);
            mIncoming = new ByteArrayOutputStream();
            mIncoming.write(fragment, 3, fragment.length - 3);
            mExpectedSequence = 0;
        } else if (mIncoming != null && fragment[0] == mExpectedSequence) {
            mIncoming.write(fragment, 1, fragment.length - 1);
            mExpectedSequence = (byte) ((mExpectedSequence + 1) & 0x7f);
        } else {
            mIncoming = null;
            return;
        }
        if (mIncoming.size() >= mIncomingLength) {
            final byte[] message = mIncoming.toByteArray();
            mIncoming = null;
            onMessage(message);
        }
    }

    private void onMessage(byte[] message) {
        final short tag = tagOf(message);
        if (tag == TAG_ACTION_REQUEST) {
            final Map<Short, byte[]> request = children(valueOf(message));
            mCredentialId = request.get(TAG_CREDENTIAL_ID);
            final byte[] actionId = request.get(TAG_ACTION_ID);
            mActionId = actionId != null && actionId.length == 1 ? actionId[0] : ACTION_ACCESS;
        } else if (tag == TAG_FACET_ID && mCredentialId != null) {
            final String credential = Arrays.toString(mCredentialId);
            final boolean secondFactor = mDoorData != null;
            mCredentialKey = mRevoked.contains(credential) ? null
                    : (secondFactor ? mSecondFactorKeys : mCredentials).get(credential);
            if (mCredentialKey == null) {
                decide(false);
                return;
            }
            mChallenge = new byte[32];
            mRandom.nextBytes(mChallenge);
            final byte[] policy = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(secondFactor ? SECOND_FACTOR_USER_VERIFICATION : SILENT_USER_VERIFICATION).array();
            send(tlv(TAG_AUTH_REQUEST, concat(
                    tlv(TAG_VERSION, new byte[]{1, 0, 0, 0}),
                    tlv(TAG_CHALLENGE, mChallenge),
                    tlv(TAG_SIMPLE_POLICY, policy))));
        } else if (tag == TAG_AUTH_RESPONSE && mChallenge != null) {
            decide(verify(valueOf(message)));
        }
    }

    /**
     * The answer holds the final challenge parameters (JSON), the version, then the assertion:
     * signed data (whose final challenge is the SHA-256 of the parameters, base64url) and its
     * ECDSA P-256 signature as r and s of 32 bytes each.
     */
    private boolean verify(byte[] response) {
        try {
            final Map<Short, byte[]> parts = children(response);
            final byte[] finalChallengeParams = parts.get(TAG_CHALLENGE_FINAL);
            final byte[] assertion = parts.get(TAG_AUTH_ASSERTION);
            if (finalChallengeParams == null || assertion == null) {
                return false;
            }
            final String expected = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(concat(mChallenge, new byte[]{mActionId}));
            if (!expected.equals(new JSONObject(new String(finalChallengeParams, StandardCharsets.UTF_8)).getString("challenge"))) {
                return false;
            }
            final Map<Short, byte[]> assertionParts = children(assertion);
            final byte[] signedDataValue = assertionParts.get(TAG_SIGNED_DATA);
            final byte[] rawSignature = assertionParts.get(TAG_SIGNATURE);
            if (signedDataValue == null || rawSignature == null || rawSignature.length != 64) {
                return false;
            }
            final byte[] finalChallengeHash = MessageDigest.getInstance("SHA-256").digest(Base64.getUrlEncoder()
                    .withoutPadding().encodeToString(finalChallengeParams).getBytes(StandardCharsets.UTF_8));
            if (!Arrays.equals(finalChallengeHash, children(signedDataValue).get(TAG_FINAL_CHALLENGE))) {
                return false;
            }
            final Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(mCredentialKey);
            signature.update(tlv(TAG_SIGNED_DATA, signedDataValue));
            return signature.verify(derSignature(rawSignature));
        } catch (GeneralSecurityException | JSONException | RuntimeException e) {
            return false;
        }
    }

    private void decide(boolean verified) {
        if (!verified || mActionId == ACTION_ACCESS) {
            mDecisions.add(verified ? "granted" : "denied");
            send(tlv(TAG_ACCESS_DECISION, new byte[]{verified ? DECISION_GRANTED : DECISION_DENIED_AUTH, 0}));
        } else if (mActionId == ACTION_ENUMERATE) {
            mDecisions.add("enumerate");
            final ByteArrayOutputStream details = new ByteArrayOutputStream();
            details.writeBytes(tlv(TAG_OVERRIDE_SUCCEEDED, new byte[]{1}));
            for (Map.Entry<Byte, String> action : mActions.entrySet()) {
                details.writeBytes(tlv(TAG_OVERRIDE_DETAIL, concat(new byte[]{action.getKey()},
                        action.getValue().getBytes(StandardCharsets.UTF_8))));
            }
            send(tlv(TAG_OVERRIDE_RESPONSE, details.toByteArray()));
        } else {
            final boolean known = mActions.containsKey(mActionId);
            if (known) {
                mPerformedActions.add(mActionId);
            }
            mDecisions.add("action");
            send(tlv(TAG_OVERRIDE_RESPONSE, tlv(TAG_OVERRIDE_SUCCEEDED, new byte[]{(byte) (known ? 1 : 0)})));
        }
    }

    /**
     * The phone sends 0x81 and 16 random bytes. The answer is 0x81, those bytes masked (even
     * positions with the last byte, odd ones with the one before) and AES-encrypted with the key
     * made from the reader's 8 bytes of the advertisement (a mobile reader: bytes 8 to 15 of its
     * service UUID; a door: its manufacturer data with the company id), then the two mask bytes,
     * which also give the connection interval.
     */
    private void answerPing(byte[] ping) {
        final byte even = 0;
        final byte odd = 24;
        final byte[] masked = Arrays.copyOfRange(ping, 1, ping.length);
        for (int i = 0; i < masked.length; i++) {
            masked[i] ^= (i % 2 == 0) ? odd : even;
        }
        final byte[] keyBase = mDoorData != null ? concat(new byte[]{(byte) 0xC9, 0x03}, mDoorData)
                : ByteBuffer.allocate(8).putLong(mServiceUuid.getLeastSignificantBits()).array();
        final byte[] key = new byte[32];
        for (int i = 0; i < key.length; i++) {
            key[i] = keyBase[i % keyBase.length];
        }
        try {
            final Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            final byte[] answer = concat(new byte[]{FRAME_PING}, cipher.doFinal(masked), new byte[]{even, odd});
            mHandler.post(() -> mCharacteristic.notifyPhone(answer));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void send(byte[] message) {
        final int first = Math.min(message.length, FRAGMENT_SIZE - 3);
        final List<byte[]> fragments = new ArrayList<>();
        fragments.add(concat(new byte[]{FRAME_COMMAND, (byte) (message.length >> 8), (byte) message.length},
                Arrays.copyOfRange(message, 0, first)));
        byte sequence = 0;
        for (int offset = first; offset < message.length; offset += FRAGMENT_SIZE - 1) {
            fragments.add(concat(new byte[]{sequence},
                    Arrays.copyOfRange(message, offset, Math.min(message.length, offset + FRAGMENT_SIZE - 1))));
            sequence = (byte) ((sequence + 1) & 0x7f);
        }
        for (byte[] fragment : fragments) {
            mHandler.post(() -> mCharacteristic.notifyPhone(fragment));
        }
    }

    private static byte[] tlv(short tag, byte[] value) {
        return ByteBuffer.allocate(4 + value.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort(tag).putShort((short) value.length).put(value).array();
    }

    private static short tagOf(byte[] tlv) {
        return tlv.length < 4 ? 0 : ByteBuffer.wrap(tlv).order(ByteOrder.LITTLE_ENDIAN).getShort(0);
    }

    private static byte[] valueOf(byte[] tlv) {
        final int length = ByteBuffer.wrap(tlv).order(ByteOrder.LITTLE_ENDIAN).getShort(2) & 0xffff;
        return Arrays.copyOfRange(tlv, 4, 4 + length);
    }

    /** The TLVs that follow each other in the bytes, by tag (the first of each tag). */
    private static Map<Short, byte[]> children(byte[] bytes) {
        final Map<Short, byte[]> children = new HashMap<>();
        final ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() >= 4) {
            final short tag = buffer.getShort();
            final int length = buffer.getShort() & 0xffff;
            final byte[] value = new byte[Math.min(length, buffer.remaining())];
            buffer.get(value);
            children.putIfAbsent(tag, value);
        }
        return children;
    }

    private static byte[] derSignature(byte[] raw) {
        final byte[] r = new BigInteger(1, Arrays.copyOfRange(raw, 0, 32)).toByteArray();
        final byte[] s = new BigInteger(1, Arrays.copyOfRange(raw, 32, 64)).toByteArray();
        return concat(new byte[]{0x30, (byte) (4 + r.length + s.length), 0x02, (byte) r.length}, r,
                new byte[]{0x02, (byte) s.length}, s);
    }

    private static byte[] concat(byte[]... parts) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
