package com.mellarel.security.libtlv;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * TLV parsing requires some information about the layout of its payload. This is facilitated by providing an abstract
 * class.
 */
public abstract class TlvMetadata <TTag extends TlvTag> {

	/**
	 * There is one empty TLV per metadata instance, and empty() always returns this same object.
	 */
	private final Tlv mEmptyTag = new Tlv<TTag>(this);

	private static final int HEADER_LENGTH = 4;

	/**
	 * Repeat a character in a String.
	 *
	 * @param repeat Character to repeat.
	 * @param count Number of times to repeat the character in the returned String.
	 * @return A {@code String} containing a {@code char} repeated {@code count} times.
	 */
	protected static String stringRepeating(char repeat, int count) {
		final char[] chars = new char[count];
		Arrays.fill(chars, repeat);
		return new String(chars);
	}

	/**
	 * Get a readable identifier for a Tlv.
	 *
	 * @param tag Processed tag value.
	 * @return A string identifer for the tag.
	 */
	protected String displayName(short tag) {
		// %X prints a short as unsigned 16-bit, so (short) 0x8001 shows as "0x8001", not as a
		// negative number.
		final String tagName = String.format(Locale.US, "0x%04X", tag);
		final TTag t = tag(tag);

		// Unmapped tags show only the hex form. Mapped ones show as the enum value followed by the
		// hex form in brackets.
		if (t != null) {
			return String.format(Locale.US, "%s (%s)", t, tagName);
		} else {
			return tagName;
		}
	}

	/**
	 * Render the tag name to a {@code StringBuilder} with unlimited lines in expansion. Subclasses are free to implement
	 * this method with their own name rendering logic.
	 *
	 * @param tag The raw tag value for the Tlv.
	 * @param length The length of the Tlv.
	 * @param sb The buffer/output to write to.
	 * @param indent Additional whitespace to indent the output.
	 */
	protected void printName(short tag, int length, StringBuilder sb, int indent) {
		sb.append(String.format(Locale.US, "%s%s length:%d\n", stringRepeating(' ', indent), displayName(tag), length));
	}

	/**
	 * Render the tag values to a {@code StringBuilder} with unlimited lines in expansion. Subclasses are free to implement
	 * this method with their own value rendering logic.
	 *
	 * @param tag The raw tag value for the TLV.
	 * @param data The data that has been mapped to this Tlv object.
	 * @param sb The buffer/output to write to.
	 * @param indent Additional whitespace to indent the output.
	 */
	protected void printValue(short tag, byte[] data, StringBuilder sb, int indent) {
		// By default, just print as a hex dump. Subclasses can implement their own viewpoints.
		for (int i = 0; i < data.length; i++) {
			final byte b = data[i];
			// Prints sixteen bytes per line, each line indented. Bytes are joined by dashes, with
			// none after the 16th byte or the last, so 01 02 0A prints "01-02-0A".
			final int lineIndex = i % 16;
			if (lineIndex == 0) {
				// lineIndex is 0 only at multiples of 16, so this breaks the line before every
				// line except the first.
				if (i > 1) {
					sb.append("\n");
				}
				sb.append(stringRepeating(' ', indent));
			}

			sb.append(String.format(Locale.US, "%02X%s", b, lineIndex != 15 && i != data.length - 1 ? "-" : ""));
		}

		// Empty data produces just this newline.
		sb.append("\n");
	}

	/**
	 * Parse an entire byte buffer into a single {@code Tlv}. It is up to you to ensure that the buffer {@code bytes}
	 * only contains a single starting tag to avoid losing information and creating child {@code Tlv}s.
	 *
	 * @param bytes Input buffer.
	 * @param byteOrder {@code ByteOrder} of the input {@code bytes}.
	 * @return The parsed {@code Tlv}.
	 */
	public Tlv<TTag> parse(byte[] bytes, ByteOrder byteOrder) {
		// Parses only the TLV starting at offset 0. Any bytes after it are ignored.
		return parse(bytes, 0, bytes.length, byteOrder);
	}

	/**
	 * Parse a buffer in place into a {@code Tlv}.
	 *
	 * @param bytes Input buffer.
	 * @param offset Offset into {@code bytes} to parse from.
	 * @param remainingLen Maximum length of {@code bytes} to parse from.
	 * @param byteOrder {@code ByteOrder} of the input {@code bytes}
	 * @return Parsed {@code Tlv}, or {@code null} if there is insufficient data to create the {@code Tlv}.
	 */
	public Tlv<TTag> parse(byte[] bytes, int offset, int remainingLen, ByteOrder byteOrder) {
		// Returns null when fewer than 4 header bytes remain after offset.
		if (bytes.length < HEADER_LENGTH || offset + HEADER_LENGTH > bytes.length) {
			return null; // Abort, not enough bytes to continue.
		}

		short tag;
		int length;

		// The tag may come out negative after the cast to short. The length is always between 0
		// and 65535.
		boolean nativeEndian = ByteOrder.nativeOrder() == byteOrder;

		if (nativeEndian) {
			// High byte is second byte
			tag  = (short) (ByteArrayReader.toUnsignedInt(bytes[offset + 0]) | (ByteArrayReader.toUnsignedInt(bytes[offset + 1]) << 8));

			// High byte is second byte
			length  = ByteArrayReader.toUnsignedInt(bytes[offset + 2]) | (ByteArrayReader.toUnsignedInt(bytes[offset + 3]) << 8);
		} else {
			// High byte is first byte
			tag  = (short) (ByteArrayReader.toUnsignedInt(bytes[offset + 1]) | (ByteArrayReader.toUnsignedInt(bytes[offset]) << 8));

			// High byte is first byte
			length  = ByteArrayReader.toUnsignedInt(bytes[offset + 3]) | (ByteArrayReader.toUnsignedInt(bytes[offset + 2]) << 8);
		}

		// Child offsets are relative to this TLV's start, so tlvOffset begins just past the
		// header.
		if (isComposite(tag)) {
			List<Tlv<TTag>> children = new ArrayList<>();

			int tlvOffset = HEADER_LENGTH;
			// Every parsed child has an outer length of at least 4, so the loop always advances
			// and ends.
			while (tlvOffset < HEADER_LENGTH + length) {
				Tlv<TTag> tlv = parse(bytes, offset + tlvOffset, remainingLen - tlvOffset, byteOrder);

				if (tlv == null) {
					// This means remaining bytes are not sufficient
					break;
				}

				children.add(tlv);
				tlvOffset += tlv.getOuterLength();
			}

			// Children parsed before a truncated one are kept, so a short buffer yields a
			// composite with fewer children rather than null.
			return new Tlv<>(this, tag, children);
		} else {

			int end = offset + HEADER_LENGTH + length;
			// For example, at offset 0 a length field of 3 needs a remainingLen of at least 7.
			if (end > offset + remainingLen) {
				return null;
			}

			// The value is copied out, so later changes to bytes do not affect the TLV.
			return new Tlv<>(this, tag, Arrays.copyOfRange(bytes, offset + HEADER_LENGTH, end));
		}
	}

	/**
	 * Parse an entire byte buffer into a single {@code Tlv}. This calls {@link #parse(byte[], ByteOrder)} with
	 * {@link ByteOrder#LITTLE_ENDIAN} as the {@code byteOrder}. It is up to you to ensure that the buffer {@code bytes}
	 * only contains a single starting tag to avoid losing information and creating child {@code Tlv}s.
	 *
	 * @param bytes Input buffer.
	 * @return The parsed {@code Tlv}.
	 */
	public Tlv<TTag> parse(byte[] bytes) {
		return parse(bytes, ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * An empty TLV is used to represent no result from a lookup.
	 *
	 * @return A TLV with no tag, empty value and null contents.
	 */
	public Tlv<TTag> empty() {
		return mEmptyTag;
	}

	/**
	 * Create a byte-backed TLV.
	 *
	 * @param tag Tag corresponding to {@code TTag} for this {@code Tlv}.
	 * @param contents The raw bytes for this {@code Tlv}.
	 * @return The newly constructed {@code Tlv}.
	 */
	public Tlv<TTag> create(TTag tag, byte[] contents) {
		return create(tag.getRawValue(), contents);
	}

	/**
	 * Create a byte-backed TLV.
	 *
	 * @param tag Tag for this {@code Tlv}. This is the raw 16-bit tag.
	 * @param contents The raw bytes for this {@code Tlv}.
	 * @return The newly constructed {@code Tlv}.
	 */
	public Tlv<TTag> create(short tag, byte[] contents) {
		return new Tlv<>(this, tag, contents);
	}

	/**
	 * Create a composite TLV from a list of existing TLVs.
	 *
	 * @param tag Tag corresponding with {@code TTag} for this {@code Tlv}.
	 * @param contents A {@code List} of child TLVs.
	 * @return The newly constructed {@code Tlv}.
	 */
	public Tlv<TTag> create(TTag tag, List<Tlv<TTag>> contents) {
		return create(tag.getRawValue(), contents);
	}

	/**
	 * Create a composite TLV from a list of existing TLVs.
	 *
	 * @param tag Tag for this {@code Tlv}. This is the raw 16-bit tag.
	 * @param contents A {@code List} of child TLVs.
	 * @return The newly constructed {@code Tlv}.
	 */
	Tlv<TTag> create(short tag, List<Tlv<TTag>> contents) {
		return new Tlv<>(this, tag, contents);
	}

	/**
	 * Create a composite TLV from an array of existing TLVs.
	 *
	 * @param tag Tag corresponding with {@code TTag} for this {@code Tlv}.
	 * @param tlvs An array of child TLVs.
	 * @return The newly constructed {@code Tlv}.
	 */
	@SafeVarargs
	public final Tlv<TTag> create(TTag tag, Tlv<TTag>... tlvs) {
		// Arrays.asList returns a fixed-size list backed by tlvs, so writes to that array show in
		// the children.
		return create(tag.getRawValue(), Arrays.asList(tlvs));
	}

	/**
	 * Create a composite TLV from an array of existing TLVs.
	 *
	 * @param tag Tag for this {@code Tlv}. This is the raw 16-bit tag.
	 * @param tlvs An array of child TLVs.
	 * @return The newly constructed {@code Tlv}.
	 */
	@SafeVarargs
	public final Tlv<TTag> create(short tag, Tlv<TTag>... tlvs) {
		return create(tag, Arrays.asList(tlvs));
	}

	/**
	 * Find out if a tag is a composite TLV or not. Subclasses should implement this method to determine whether any children
	 * exist within a particular {@code tag}.
	 *
	 * @param tag The raw value of the tag.
	 * @return {@code true} if the {@link Tlv} is composite, i.e. has children, or {@code false} if the {@link Tlv} is a
	 * byte-backed array.
	 */
	public abstract boolean isComposite(short tag);

	/**
	 * Get an enumerated value for a raw integer {@code tag} if that particular tag exists in your TLV structure. If you
	 * do not provide a mapping when this method is called, a null-value will be returned instead.
	 *
	 * @param tag The raw value of the tag.
	 * @return Corresponding enumerated value for the tag, or null.
	 */
	public abstract TTag tag(short tag);
}
