/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

public interface PritanexMagstripeListener {

	void magstripeReadEvent(byte[] track1, byte[] track2, byte[] track3);
	void magstripeRawReadEvent(byte[] track1, byte[] track2, byte[] track3);
}
