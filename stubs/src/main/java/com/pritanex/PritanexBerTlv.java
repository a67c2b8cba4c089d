/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One BER-TLV object parsed from the start of the data; a constructed one's children are parsed too. */
public class PritanexBerTlv {

	private final int tag;
	private final boolean primitive;
	private final byte[] rawData;
	private final byte[] value;
	/** This object and all below it, depth first, for the searches. */
	private final List<PritanexBerTlv> searchOrder = new ArrayList<PritanexBerTlv>();
	private int lastFound = -1;

	public PritanexBerTlv(byte[] data) throws PritanexIOException {
		this(data, 0, data.length);
	}

	private PritanexBerTlv(byte[] data, int offset, int end) throws PritanexIOException {
		int position = offset;
		int first = readByte(data, position++, end);
		int tagValue = first;
		if ((first & 0x1F) == 0x1F) {
			int next;
			do {
				next = readByte(data, position++, end);
				tagValue = (tagValue << 8) | next;
			} while ((next & 0x80) != 0);
			if (position - offset > 4) {
				throw new PritanexIOException("Tag longer than four bytes");
			}
		}
		tag = tagValue;
		primitive = (first & 0x20) == 0;

		int length = readByte(data, position++, end);
		if (length > 0x80 && length <= 0x84) {
			int lengthBytes = length & 0x7F;
			long longLength = 0;
			for (int i = 0; i < lengthBytes; i++) {
				longLength = (longLength << 8) | readByte(data, position++, end);
			}
			if (longLength > Integer.MAX_VALUE) {
				throw new PritanexIOException("Length too large");
			}
			length = (int) longLength;
		} else if (length >= 0x80) {
			throw new PritanexIOException("Unsupported length byte " + length);
		}
		if (length > end - position) {
			throw new PritanexIOException("Value runs past the end of the data");
		}
		value = Arrays.copyOfRange(data, position, position + length);
		rawData = Arrays.copyOfRange(data, offset, position + length);

		searchOrder.add(this);
		if (!primitive) {
			for (int child = position; child < position + length; ) {
				PritanexBerTlv object = new PritanexBerTlv(data, child, position + length);
				searchOrder.addAll(object.searchOrder);
				child += object.rawData.length;
			}
		}
	}

	private static int readByte(byte[] data, int position, int end) throws PritanexIOException {
		if (position >= end) {
			throw new PritanexIOException("Unexpected end of BER-TLV data");
		}
		return data[position] & 0xFF;
	}

	public int getTag() {
		return tag;
	}

	public boolean isValuePrimitive() {
		return primitive;
	}

	public byte[] getPrimitiveValue() {
		return value;
	}

	/** The object's whole encoding: tag, length and value. */
	public byte[] getRawData() {
		return rawData;
	}

	/** The first object with the tag, depth first, this one included; null if none. */
	public PritanexBerTlv findObjectByTag(int tag) {
		lastFound = -1;
		return findNextObjectByTag(tag);
	}

	/** The next object with the tag after the last one found; null if none. */
	public PritanexBerTlv findNextObjectByTag(int tag) {
		for (int i = lastFound + 1; i < searchOrder.size(); i++) {
			if (searchOrder.get(i).tag == tag) {
				lastFound = i;
				return searchOrder.get(i);
			}
		}
		lastFound = searchOrder.size();
		return null;
	}
}
