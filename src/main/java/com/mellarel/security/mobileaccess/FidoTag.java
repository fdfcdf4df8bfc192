package com.mellarel.security.mobileaccess;

import com.mellarel.security.libtlv.Tlv;
import com.mellarel.security.libtlv.TlvMetadata;
import com.mellarel.security.libtlv.TlvTag;

/**
 * Tags of the reader protocol's TLVs: 2-byte tag and 2-byte length, little-endian, as libtlv writes
 * them. The UAF tags are the FIDO UAF specification's (0x3Exx hold other TLVs, 0x2Exx hold bytes).
 * The CUSTOM_ and NFC_ tags are this SDK's, written down here once: 0x5Exx hold other TLVs, 0x4Exx
 * hold bytes. A tag not listed is composite when bit 0x1000 is set.
 */
enum FidoTag implements TlvTag {
    // FIDO UAF
    UAF_AUTH_ASSERTION(0x3E02, true),
    KRD(0x3E03, true),
    UAF_SIGNED_DATA(0x3E04, true),
    UAF_SIGNATURE(0x2E06, false),
    KEYID(0x2E09, false),
    UAF_FINAL_CHALLENGE_HASH(0x2E0A, false),
    AAID(0x2E0B, false),
    UAF_PUBLIC_KEY(0x2E0C, false),

    // Reader protocol, composite
    CUSTOM_FIDO_AUTH_REQUEST(0x5E01, true),
    CUSTOM_FIDO_AUTH_RESPONSE(0x5E02, true),
    CUSTOM_OVERRIDE_RESPONSE(0x5E03, true),
    /** What the phone asks of the reader: CUSTOM_CREDENTIAL_ID and CUSTOM_ACTION_ID. */
    CUSTOM_ACTION_REQUEST(0x5E05, true),
    NFC_CONFIG_PACKET(0x5E10, true),

    // Reader protocol, bytes
    /** UAF protocol version: major and minor, 2 bytes each, little-endian. */
    CUSTOM_VERSION(0x4E01, false),
    /** The reader's challenge (8 to 64 bytes). */
    CUSTOM_CHALLENGE(0x4E02, false),
    /** The final challenge parameters (fcParams) of the UAF response. */
    CUSTOM_CHALLENGE_FINAL(0x4E03, false),
    /** User verification wanted: a 4-byte little-endian UAF userVerification value, then 2 reserved bytes. */
    CUSTOM_SIMPLE_POLICY(0x4E04, false),
    /** The accepted AAID as hex digits without the '#'. */
    CUSTOM_SIMPLE_POLICY_WITH_AAID(0x4E05, false),
    /** The app's package name (the FIDO facet), UTF-8, no newline. */
    CUSTOM_FIDO_FACET_ID_NO_NEWLINE(0x4E06, false),
    /** Access decision byte, optionally followed by the access mode byte. */
    CUSTOM_ACCESS_DECISION(0x4E07, false),
    CUSTOM_MOBILE_READER_ACCESS_DECISION(0x4E08, false),
    /** 1 when a reader action (override) succeeded. */
    CUSTOM_OVERRIDE_SUCCEEDED(0x4E09, false),
    /** One reader action of an enumeration: its id byte, then its name in UTF-8. */
    CUSTOM_OVERRIDE_DETAIL(0x4E0A, false),
    /** The mobile credential's id. */
    CUSTOM_CREDENTIAL_ID(0x4E0B, false),
    /** The id byte of the requested reader action. */
    CUSTOM_ACTION_ID(0x4E0C, false),
    NFC_FACILITY_ID(0x4E10, false),
    NFC_DOOR_NAME(0x4E11, false),
    NFC_CONNECTION_ID(0x4E12, false),
    /** 1 when the NFC reader requires a second factor. */
    NFC_SECOND_FACTOR(0x4E13, false);

    private final short mRawValue;
    private final boolean mComposite;

    FidoTag(int rawValue, boolean composite) {
        mRawValue = (short) rawValue;
        mComposite = composite;
    }

    @Override
    public short getRawValue() {
        return mRawValue;
    }

    private static final TlvMetadata<FidoTag> METADATA = new TlvMetadata<FidoTag>() {
        @Override
        public boolean isComposite(short tag) {
            FidoTag known = tag(tag);
            return known != null ? known.mComposite : (tag & 0x1000) != 0;
        }

        @Override
        public FidoTag tag(short tag) {
            for (FidoTag fidoTag : values()) {
                if (fidoTag.mRawValue == tag) {
                    return fidoTag;
                }
            }
            return null;
        }
    };

    /**
     * @return The TLV at the start of data, or null when data is too short for one.
     */
    static Tlv<FidoTag> parse(byte[] data) {
        return METADATA.parse(data);
    }

    static Tlv<FidoTag> create(FidoTag tag, byte[] value) {
        return METADATA.create(tag, value);
    }

    @SafeVarargs
    static Tlv<FidoTag> create(FidoTag tag, Tlv<FidoTag>... children) {
        return METADATA.create(tag, children);
    }
}
