package com.mellarel.security.libasn;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ASN.1 object decoded from DER: its tag, and either its value bytes (primitive encoding) or
 * its children (constructed encoding).
 */
public class AsnObject {
    private final AsnTag mTag;
    private final byte[] mValue;
    private final List<AsnObject> mChildren;

    private AsnObject(AsnTag tag, byte[] value, List<AsnObject> children) {
        mTag = tag;
        mValue = value;
        mChildren = children;
    }

    public AsnTag getTag() {
        return mTag;
    }

    /**
     * @return The content bytes of a primitive object, null for a constructed one.
     */
    public byte[] getValue() {
        return mValue;
    }

    /**
     * @return The children of a constructed object, null for a primitive one.
     */
    public List<AsnObject> getChildren() {
        return mChildren;
    }

    /**
     * Decodes one DER object that fills the whole array.
     *
     * @return The object, or null when the bytes are not exactly one well-formed object.
     */
    public static AsnObject derDecode(byte[] der) {
        if (der == null) {
            return null;
        }
        int[] position = {0};
        AsnObject object = decode(der, position, der.length);
        return object != null && position[0] == der.length ? object : null;
    }

    private static AsnObject decode(byte[] der, int[] position, int end) {
        int p = position[0];
        if (p >= end) {
            return null;
        }
        int first = der[p++] & 0xFF;
        int tagClass = first >> 6;
        boolean constructed = (first & 0x20) != 0;
        int number = first & 0x1F;
        if (number == 0x1F) {
            number = 0;
            int b;
            do {
                if (p >= end || number > (Integer.MAX_VALUE >> 7)) {
                    return null;
                }
                b = der[p++] & 0xFF;
                number = (number << 7) | (b & 0x7F);
            } while ((b & 0x80) != 0);
        }
        if (p >= end) {
            return null;
        }
        int length = der[p++] & 0xFF;
        if (length >= 0x80) {
            int count = length & 0x7F;
            if (count == 0 || count > 3 || p + count > end) {
                return null;
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (der[p++] & 0xFF);
            }
        }
        if (length > end - p) {
            return null;
        }
        int contentEnd = p + length;
        AsnTag tag = AsnTag.Simple.of(tagClass, number);
        if (constructed) {
            List<AsnObject> children = new ArrayList<>();
            int[] childPosition = {p};
            while (childPosition[0] < contentEnd) {
                AsnObject child = decode(der, childPosition, contentEnd);
                if (child == null) {
                    return null;
                }
                children.add(child);
            }
            position[0] = contentEnd;
            return new AsnObject(tag, null, Collections.unmodifiableList(children));
        }
        byte[] value = new byte[length];
        System.arraycopy(der, p, value, 0, length);
        position[0] = contentEnd;
        return new AsnObject(tag, value, null);
    }

    /**
     * @return The dotted form of the content bytes of an OBJECT IDENTIFIER, e.g. "1.2.999.6.12.2";
     * an empty string for no bytes.
     */
    public static String decodeObjectIdentifier(byte[] value) {
        StringBuilder out = new StringBuilder();
        BigInteger arc = BigInteger.ZERO;
        boolean first = true;
        for (byte b : value) {
            arc = arc.shiftLeft(7).or(BigInteger.valueOf(b & 0x7F));
            if ((b & 0x80) != 0) {
                continue;
            }
            if (first) {
                int top = arc.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : arc.intValue() / 40;
                out.append(top).append('.').append(arc.subtract(BigInteger.valueOf(40L * top)));
                first = false;
            } else {
                out.append('.').append(arc);
            }
            arc = BigInteger.ZERO;
        }
        return out.toString();
    }
}
