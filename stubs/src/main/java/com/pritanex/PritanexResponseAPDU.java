/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

import java.util.Arrays;

/** A card's reply: data, then the two status bytes. */
public class PritanexResponseAPDU {

	private final byte[] apdu;

	PritanexResponseAPDU(byte[] apdu) {
		this.apdu = apdu;
	}

	public byte[] getAPDU() {
		return apdu;
	}

	public byte[] getData() {
		return Arrays.copyOf(apdu, Math.max(0, apdu.length - 2));
	}

	/** Status word 90 00. */
	public boolean isSuccessful() {
		int length = apdu.length;
		return length >= 2 && apdu[length - 2] == (byte) 0x90 && apdu[length - 1] == 0x00;
	}
}
