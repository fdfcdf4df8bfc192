package com.mellarel.security.libtlv;

/**
 * A tag of a TLV structure, usually an enum value, mapped to its raw 16-bit value.
 */
public interface TlvTag {

	/**
	 * @return The raw 16-bit tag value as written in the TLV header.
	 */
	short getRawValue();
}
