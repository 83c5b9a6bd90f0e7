/*
 * Holds one header entry as a name and value, either given directly or decoded from a pair of
 * four-byte offsets into a shared block of values.
 */
package net.syralia.devconfig.config;

import net.syralia.util.lang.ByteUtil;

/**
 * Represents an entry in an account's headers file
 *
 */
class Header {

	private static final int POINTER_SIZE = 4;
	public String name, value;

	public Header(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public Header(byte[] headerList, byte[] headerVals, int headerValsOffset) {
		int nameOffset = ByteUtil.getMultiByteL(headerList, 0, POINTER_SIZE);
		int valueOffset = ByteUtil.getMultiByteL(headerList, POINTER_SIZE, POINTER_SIZE);

		// Both offsets read above are relative to headerValsOffset, not to the start of
		// headerVals.
		name = ByteUtil.getString(headerVals, headerValsOffset + nameOffset);
		value = ByteUtil.getString(headerVals, headerValsOffset + valueOffset);
	}

}
