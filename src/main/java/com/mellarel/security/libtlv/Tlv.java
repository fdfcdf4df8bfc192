package com.mellarel.security.libtlv;

import com.mellarel.security.mobileaccess.FatalError;

import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * A tag plus either a byte array or a list of child TLVs. Null contents mark the empty TLV. When
 * serialised, a TLV is a 4-byte header (2-byte tag, 2-byte length) followed by its value.
 */
public class Tlv<TTag extends TlvTag> {

	private final TlvMetadata<TTag> mMetadata;
	private final short mRawTag;
	private final Object mContents;

	private static final int HEADER_LENGTH = 4;

	/**
	 * Empty TLV constructor.
	 *
	 * @param metadata  The metadata required to get information out of a TLV. See {@link TlvMetadata}.
	 */
	public Tlv(TlvMetadata<TTag> metadata) {
		mMetadata = metadata;
		mRawTag = 0;
		mContents = null;
	}

	/**
	 * Byte array TLV constructor.
	 *
	 * @param metadata  The metadata required to get information out of a TLV. See {@link TlvMetadata}.
	 * @param rawTag    The tag of this TLV.
	 * @param contents  The raw data that the TLV is responsible for. May be null.
	 */
	public Tlv(TlvMetadata<TTag> metadata, short rawTag, byte[] contents) {
		mMetadata = metadata;
		mRawTag = rawTag;
		mContents = contents; // May be null
	}

	/**
	 * Composite TLV constructor. This creates a TLV that will contain child TLVs.
	 *
	 * @param metadata  The metadata required to get information out of a TLV. See {@link TlvMetadata}.
	 * @param rawTag    The tag of this TLV.
	 * @param contents  The child TLVs that this TLV is responsible for. May be null.
	 */
	public Tlv(TlvMetadata<TTag> metadata, short rawTag, List<Tlv<TTag>> contents) {
		mMetadata = metadata;
		mRawTag = rawTag;
		mContents = contents; // May be null
	}

	/**
	 * @return Tag that has been mapped to an enum value.
	 */
	public TTag getTag() {
		return mMetadata.tag(mRawTag);
	}

	/**
	 * Returns the raw tag value.
	 * Unlike {@link #getTag()}, this is always accurate as it makes no attempt to bind the tag to a {@code TTag} value.
	 *
	 * @return Raw tag value.
	 */
	public short getRawTag() {
		return mRawTag;
	}

	/**
	 * Get the length of this Tlv. For composite Tlvs this is the sum of the outer lengths of all children.
	 *
	 * @return The length of this TLV's value.
	 */
	public int getLength() {
		// Null contents count as length 0, the same as an empty byte array.
		if (mContents == null) {
			return 0;
		} else if (mContents instanceof byte[]) {
			return ((byte[]) mContents).length;
		} else if (mContents instanceof List) {
			// Sum the outer lengths of the children for composite TLVs
			@SuppressWarnings("unchecked") List<Tlv<TTag>> contents = (List<Tlv<TTag>>) mContents;
			// A child's outer length includes its own header. For example, children with 3 and 0
			// value bytes give 7 + 4 = 11.
			int length = 0;
			for (Tlv<TTag> sub : contents) {
				length += sub.getOuterLength();
			}

			return length;
		} else {
			throw new FatalError("Illegal TLV contents: " + mContents);
		}
	}

	/**
	 * Get the length of this Tlv including header.
	 *
	 * @return The length of this TLV, including the TLV's header.
	 */
	public int getOuterLength() {
		// Only null contents count as empty. A byte-backed TLV with zero bytes still takes its 4
		// header bytes.
		if (this.isEmpty()) {
			return 0;
		}

		// For example, 3 value bytes give an outer length of 7.
		return HEADER_LENGTH + getLength();
	}

	/**
	 * @return The raw value of this TLV.
	 */
	public Object getContents() {
		return mContents;
	}

	/**
	 * @return The data of this TLV. Returns null for composite TLVs.
	 */
	public byte[] getValue() {
		// Returns the stored array itself, so writes to it change this TLV. Use copyOfValue() for
		// a separate array.
		if (mContents instanceof byte[]) {
			return (byte[]) mContents;
		} else {
			return null;
		}
	}

	/**
	 * @return The children of a composite TLV. Returns null for byte-backed TLVs.
	 */
	public List<Tlv<TTag>> getChildren() {
		if (mContents instanceof List) {
			@SuppressWarnings("unchecked") List<Tlv<TTag>> children = (List<Tlv<TTag>>) mContents;
			return children;
		} else {
			return null;
		}
	}

	/**
	 * Equality comparison for {@code Tlv}.
	 *
	 * @param other The other {@code Object} to compare this one to.
	 * @return true if the contents are the same and the underlying metadata matches.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public boolean equals(Object other) {
		if (!(other instanceof Tlv)) {
			return false;
		}

		Tlv<TTag> otherTlv = (Tlv<TTag>) other;
		// Metadata is compared by identity, so TLVs built from different metadata instances never
		// match, even with equal bytes.
		if (mMetadata != otherTlv.mMetadata) {
			return false;
		}

		if (mContents == null && otherTlv.mContents == null) {
			return true;
		}

		if (mContents instanceof byte[] && otherTlv.mContents instanceof byte[]) {
			return Arrays.equals((byte[]) mContents, (byte[]) otherTlv.mContents);
		}

		// List equality calls equals on each child in order, so composites compare recursively.
		if (mContents instanceof List && otherTlv.mContents instanceof List) {
			return mContents.equals(otherTlv.mContents);
		}

		// A byte-backed TLV never equals a composite or an empty one.
		return false;
	}

	/**
	 * @return A hash consistent with {@link #equals(Object)}.
	 */
	@Override
	public int hashCode() {
		int result = System.identityHashCode(mMetadata);
		if (mContents instanceof byte[]) {
			result = 31 * result + Arrays.hashCode((byte[]) mContents);
		} else if (mContents != null) {
			result = 31 * result + mContents.hashCode();
		}
		return result;
	}

	/**
	 * @return true if this TLV is the Empty Tag, returned as a 'not found' result by {@link TlvMetadata}.
	 */
	public boolean isEmpty() {
		return mContents == null;
	}

	/**
	 * @return true if this is is a composite TLV, otherwise this is a byte-backed TLV.
	 */
	public boolean isComposite() {
		return mContents instanceof List;
	}

	/**
	 * Produces a binary blob with all Tlv objects contained within a byte[].
	 *
	 * @return A byte[] with the raw bytes (not JSON encoded).
	 */
	public byte[] serialize(ByteOrder order) {
		// The buffer is sized from getOuterLength(), so an empty TLV serialises to zero bytes.
		byte[] data = new byte[getOuterLength()];

		serializeTo(data, 0, data.length, order == ByteOrder.nativeOrder());
		return data;
	}

	/**
	 * Produces a binary blob with all Tlv objects contained within a byte[] in little endian.
	 *
	 * @return A byte[] with the raw bytes (not JSON encoded).
	 */
	public byte[] serialize() {
		return serialize(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Pushes the tag and data for a TLV object into a byte aray.
	 *
	 * @param bytes         buffer to write to.
	 * @param offset        offset of the buffer to write to.
	 * @param tag           tag to be serialised.
	 * @param length        length of this TLV.
	 * @param nativeEndian  {@code true} if the TLV should be serialised in the native byte order.
	 * @return The number of bytes written to the buffer.
	 */
	private static int writeHeader(byte []bytes, int offset, short tag, int length, boolean nativeEndian) {
		// The true branch writes the low byte first and the false branch the high byte first. For
		// example, tag 0x1234 becomes 34 12 or 12 34. Only the low 16 bits of length are written.
		if (nativeEndian) {
			bytes[offset + 0] = (byte) (tag & 0xFF);
			bytes[offset + 1] = (byte)((tag >> 8) & 0xFF);

			bytes[offset + 2] = (byte) (length & 0xFF);
			bytes[offset + 3] = (byte)((length >> 8) & 0xFF);
		} else {
			bytes[offset + 1] = (byte) (tag & 0xFF);
			bytes[offset + 0] = (byte)((tag >> 8) & 0xFF);

			bytes[offset + 3] = (byte) (length & 0xFF);
			bytes[offset + 2] = (byte)((length >> 8) & 0xFF);
		}

		return HEADER_LENGTH;
	}

	/**
	 * Write the TLV contents into a byte buffer.
	 *
	 * @param bytes  The backing array for serialisation.
	 * @param offset The offset into {@code bytes} that should be written.
	 * @param maxLength  The maximum length of this TLV.
	 * @param nativeEndian  Serialise the TLV in the native byte order.
	 * @return The number of bytes written to {@code bytes}.
	 */
	public int serializeTo(byte[] bytes, int offset, int maxLength, boolean nativeEndian) {
		if (mContents == null) {
			return 0;
		} else if (mContents instanceof List) {
			@SuppressWarnings("unchecked") List<Tlv<TTag>> contents = (List<Tlv<TTag>>) mContents;

			// Set Tag and Length
			int length = writeHeader(bytes, offset, getRawTag(), getLength(), nativeEndian);

			// Recursively serialise each child Tlv
			for (Tlv<TTag> child : contents) {
				// Each child is written directly after the header and the earlier children. Empty
				// children write nothing and add 0.
				length += child.serializeTo(bytes, offset + length, maxLength - offset - length, nativeEndian);
			}

			return length;
		} else if (mContents instanceof byte[]) {
			final byte[] data = (byte[]) mContents;
			// The buffer must have room for the header plus data.length bytes at offset, or
			// System.arraycopy throws.
			final int headerSize = writeHeader(bytes, offset, getRawTag(), getLength(), nativeEndian);
			System.arraycopy(data, 0, bytes, offset + headerSize, data.length);

			return headerSize + data.length;
		} else {
			throw new FatalError("TLV somehow has unhandled contents of " + mContents);
		}
	}

	/**
	 * Get a direct child of this composite TLV by Tag. For a byte-backed TLV the empty TLV is returned.
	 *
	 * @param tag The enumerated value of this TLV.
	 * @return The TLV requested if found, or an empty TLV instantiated using {@link TlvMetadata#empty()}.
	 */
	public Tlv<TTag> get(TTag tag) {
		if (mContents instanceof List) {
			@SuppressWarnings("unchecked") List<Tlv<TTag>> contents = (List<Tlv<TTag>>) mContents;

			final short rawTag = tag.getRawValue();
			for (Tlv<TTag> child : contents) {
				// Returns the first child with a matching raw tag, so later duplicates are not
				// reachable this way.
				if (child.getRawTag() == rawTag) {
					return child;
				}
			}
		}

		// A byte-backed or empty TLV, or a missing tag, yields the metadata's shared empty TLV
		// rather than null.
		return mMetadata.empty();
	}

	/**
	 * Returns a copy, so changes to the result do not affect this TLV. The result is null unless
	 * the TLV is byte-backed.
	 */
	public byte[] copyOfValue() {
		if (mContents instanceof byte[]) {
			byte[] contents = (byte[]) mContents;
			return Arrays.copyOf(contents, contents.length);
		} else {
			return null;
		}
	}

	/**
	 * Null when the value is missing or shorter than offset + 1 bytes. The byte is returned
	 * signed.
	 */
	public Byte getInt8(int offset) {
		byte[] value = getValue();

		if (value != null && value.length >= offset + 1) {
			return value[offset];
		} else {
			return null;
		}
	}

	public Short getInt16(int offset, ByteOrder byteOrder) {
		byte[] value = getValue();
		// For example, a 3-byte value read at offset 2 gives null, because 4 bytes would be
		// needed.
		if (value != null && value.length >= offset + 2) {
			return ByteArrayReader.getInt16(value, offset, byteOrder);
		}
		return null;
	}

	public Short getInt16(int offset) {
		return getInt16(offset, ByteOrder.LITTLE_ENDIAN);
	}

	public Integer getInt32(int offset, ByteOrder byteOrder) {
		byte[] value = getValue();
		// Needs offset + 4 bytes, so a 6-byte value allows offsets 0 to 2.
		if (value != null && value.length >= offset + 4) {
			return ByteArrayReader.getInt32(value, offset, byteOrder);
		}
		return null;
	}

	public Integer getInt32(int offset) {
		return getInt32(offset, ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Null for composite and empty TLVs.
	 */
	public String getString(Charset charset) {
		byte[] value = getValue();

		if (value != null) {
			return new String(value, charset);
		} else {
			return null;
		}
	}

	public String getString() {
		return getString(StandardCharsets.UTF_8);
	}

	@Override
	public String toString() {
		// The header length doubles as the default indent, so each nesting level is indented four
		// spaces.
		return toString(HEADER_LENGTH);
	}

	public String toString(int indentStep) {
		StringBuilder sb = new StringBuilder();
		printTo(sb, 0, indentStep);
		return sb.toString();
	}

	private void printTo(StringBuilder sb, int indent, int indentStep) {
		if (mContents == null) {
			// Can't result in anything for an empty Tlv
		} else if (mContents instanceof List) {
			// For a composite, the printed length is the sum of the children's outer lengths, not
			// a child count.
			mMetadata.printName(mRawTag, getLength(), sb, indent);

			@SuppressWarnings("unchecked") List<Tlv<TTag>> contents = (List<Tlv<TTag>>) mContents;
			for (Tlv<TTag> child : contents) {
				child.printTo(sb, indent + indentStep, indentStep);
			}
		} else if (mContents instanceof byte[]) {
			mMetadata.printName(mRawTag, getLength(), sb, indent);
			mMetadata.printValue(mRawTag, (byte[]) mContents, sb, indent + indentStep);
		} else {
			throw new FatalError("Illegal TLV contents: " + mContents);
		}
	}
}
