/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

/** A session with the inserted card. */
public class PritanexSmartcardSession {

	private final byte[] atr;

	PritanexSmartcardSession(byte[] atr) {
		this.atr = atr;
	}

	public byte[] getATR() {
		return atr;
	}
}
