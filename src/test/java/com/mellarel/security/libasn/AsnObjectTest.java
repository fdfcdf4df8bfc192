/*
 * Builds a nested DER sequence with BouncyCastle, decodes it with AsnObject.derDecode and checks
 * the resulting tree. The tree is a SEQUENCE holding an OBJECT IDENTIFIER and an inner SEQUENCE,
 * whose children are another OID and an octet string. It then checks that derDecode returns null
 * when the input loses its last byte or gains one extra byte.
 */
package com.mellarel.security.libasn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.junit.Test;

public class AsnObjectTest {

    @Test
    public void decodesSchemeAndAlgorithmSequenceAsTheKeyStoresReadThem() throws Exception {
        // 300 bytes puts the octet string's length above 127, so DER writes that length in the
        // multi-byte long form instead of a single length byte.
        byte[] secret = new byte[300];
        Arrays.fill(secret, (byte) 0x5A);
        ASN1EncodableVector inner = new ASN1EncodableVector();
        inner.add(new ASN1ObjectIdentifier("1.2.999.6.12.2"));
        inner.add(new DEROctetString(secret));
        ASN1EncodableVector outer = new ASN1EncodableVector();
        outer.add(new ASN1ObjectIdentifier("1.2.999.6.12.1"));
        outer.add(new DERSequence(inner));
        byte[] der = new DERSequence(outer).getEncoded("DER");

        AsnObject root = AsnObject.derDecode(der);
        assertEquals(AsnTag.Simple.SEQUENCE, root.getTag());
        List<AsnObject> children = root.getChildren();
        assertEquals(AsnTag.Simple.OBJECT_IDENTIFIER, children.get(0).getTag());
        assertEquals("1.2.999.6.12.1", AsnObject.decodeObjectIdentifier(children.get(0).getValue()));
        AsnObject algorithm = children.get(1);
        assertEquals(AsnTag.Simple.SEQUENCE, algorithm.getTag());
        // A constructed node has no value of its own here; its content is reached only through
        // getChildren.
        assertNull(algorithm.getValue());
        assertEquals("1.2.999.6.12.2", AsnObject.decodeObjectIdentifier(algorithm.getChildren().get(0).getValue()));
        assertEquals(AsnTag.Simple.OCTET_STRING, algorithm.getChildren().get(1).getTag());
        assertArrayEquals(secret, algorithm.getChildren().get(1).getValue());

        // Truncated or trailing bytes are not one well-formed object.
        assertNull(AsnObject.derDecode(Arrays.copyOf(der, der.length - 1)));
        // Arrays.copyOf pads the copy with one zero byte, so the outer length no longer covers the
        // whole input and the decode is refused.
        assertNull(AsnObject.derDecode(Arrays.copyOf(der, der.length + 1)));
    }
}
