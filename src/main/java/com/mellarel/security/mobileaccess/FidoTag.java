package com.mellarel.security.mobileaccess;

import com.mellarel.security.libtlv.Tlv;
import com.mellarel.security.libtlv.TlvMetadata;
import com.mellarel.security.libtlv.TlvTag;

/**
 * The TLV tags of the reader protocol (BLE and NFC), written little-endian as 16-bit tag, 16-bit
 * length, value.
 * <p>
 * The UAF tags are the FIDO UAF specification's (composite tags have bit 0x1000 set). The CUSTOM_
 * and NFC_ tags are this SDK's own and follow the same rule: 0x6Exx/0x6Fxx carry bytes,
 * 0x7Exx/0x7Fxx carry child TLVs.
 * <ul>
 * <li>CUSTOM_VERSION: protocol version, major and minor as two little-endian int16.</li>
 * <li>CUSTOM_CHALLENGE: the reader's challenge, 8 to 64 bytes.</li>
 * <li>CUSTOM_CHALLENGE_FINAL: the UAF final challenge parameters (fcParams) of the answer.</li>
 * <li>CUSTOM_SIMPLE_POLICY: int32 user verification flags followed by two reserved bytes.</li>
 * <li>CUSTOM_SIMPLE_POLICY_WITH_AAID: the accepted AAID as 4 bytes (1234#5678 is 12 34 56 78).</li>
 * <li>CUSTOM_FIDO_FACET_ID_NO_NEWLINE: the application facet id, UTF-8.</li>
 * <li>CUSTOM_FIDO_AUTH_REQUEST: the reader's challenge: version, challenge and policy.</li>
 * <li>CUSTOM_FIDO_AUTH_RESPONSE: final challenge TLV, version TLV, then the UAF assertion.</li>
 * <li>CUSTOM_ACCESS_DECISION / CUSTOM_MOBILE_READER_ACCESS_DECISION: decision byte, optional mode byte.</li>
 * <li>CUSTOM_OVERRIDE_RESPONSE: CUSTOM_OVERRIDE_SUCCEEDED (1 = done) and, for an enumeration, one
 * CUSTOM_OVERRIDE_DETAIL per action (action id, action type, UTF-8 name).</li>
 * <li>NFC_CONFIG_PACKET: NFC_FACILITY_ID (3 bytes), NFC_DOOR_NAME (UTF-8), NFC_CONNECTION_ID,
 * NFC_SECOND_FACTOR (1 = required).</li>
 * </ul>
 */
enum FidoTag implements TlvTag {
    UAF_V1_REG_ASSERTION(0x3E01),
    UAF_V1_AUTH_ASSERTION(0x3E02),
    KRD(0x3E03),
    UAF_V1_SIGNED_DATA(0x3E04),
    SIGNATURE(0x2E06),
    KEYID(0x2E09),
    FINAL_CHALLENGE(0x2E0A),
    AAID(0x2E0B),
    PUB_KEY(0x2E0C),

    CUSTOM_VERSION(0x6E01),
    CUSTOM_CHALLENGE(0x6E02),
    CUSTOM_CHALLENGE_FINAL(0x6E03),
    CUSTOM_SIMPLE_POLICY(0x6E04),
    CUSTOM_SIMPLE_POLICY_WITH_AAID(0x6E05),
    CUSTOM_FIDO_FACET_ID_NO_NEWLINE(0x6E06),
    CUSTOM_FIDO_AUTH_RESPONSE(0x6E07),
    CUSTOM_ACCESS_DECISION(0x6E08),
    CUSTOM_MOBILE_READER_ACCESS_DECISION(0x6E09),
    CUSTOM_OVERRIDE_SUCCEEDED(0x6E0A),
    CUSTOM_OVERRIDE_DETAIL(0x6E0B),
    CUSTOM_FIDO_AUTH_REQUEST(0x7E01),
    CUSTOM_OVERRIDE_RESPONSE(0x7E02),

    NFC_FACILITY_ID(0x6F01),
    NFC_DOOR_NAME(0x6F02),
    NFC_CONNECTION_ID(0x6F03),
    NFC_SECOND_FACTOR(0x6F04),
    NFC_CONFIG_PACKET(0x7F01);

    private static final TlvMetadata<FidoTag> METADATA = new TlvMetadata<FidoTag>() {
        @Override
        public boolean isComposite(short tag) {
            return (tag & 0x1000) != 0;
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

    private final short mRawValue;

    FidoTag(int rawValue) {
        mRawValue = (short) rawValue;
    }

    @Override
    public short getRawValue() {
        return mRawValue;
    }

    /**
     * @return The TLV at the start of the data, or null when the data is too short for it.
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
