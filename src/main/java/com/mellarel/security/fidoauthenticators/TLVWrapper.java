package com.mellarel.security.fidoauthenticators;

import com.mellarel.security.libtlv.Tlv;
import com.mellarel.security.libtlv.TlvMetadata;
import com.mellarel.security.libtlv.TlvTag;

/**
 * Reads a UAF TLV structure. A tag is composite when bit 0x1000 is set (0x3Exx tags hold other
 * TLVs, 0x2Exx tags hold bytes). Missing tags give an empty wrapper whose value is null.
 */
class TLVWrapper {
    private static final TlvMetadata<TlvTag> UAF = new TlvMetadata<TlvTag>() {
        @Override
        public boolean isComposite(short tag) {
            return (tag & 0x1000) != 0;
        }

        @Override
        public TlvTag tag(short tag) {
            return null;
        }
    };

    private final Tlv<TlvTag> mTlv;

    TLVWrapper(byte[] bytes) {
        this(UAF.parse(bytes));
    }

    private TLVWrapper(Tlv<TlvTag> tlv) {
        mTlv = tlv;
    }

    TLVWrapper get(short tag) {
        if (mTlv != null && mTlv.isComposite()) {
            for (Tlv<TlvTag> child : mTlv.getChildren()) {
                if (child.getRawTag() == tag) {
                    return new TLVWrapper(child);
                }
            }
        }
        return new TLVWrapper((Tlv<TlvTag>) null);
    }

    byte[] getValue() {
        return mTlv == null ? null : mTlv.getValue();
    }
}
