/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

import java.io.ByteArrayOutputStream;

/** A command APDU: CLA INS P1 P2 [Lc data] [Le]. */
public class PritanexAPDU {

	final byte[] bytes;

	public PritanexAPDU(int cla, int ins, int p1, int p2, byte[] data) {
		this(cla, ins, p1, p2, data, -1);
	}

	public PritanexAPDU(int cla, int ins, int p1, int p2, int le) {
		this(cla, ins, p1, p2, null, le);
	}

	/** An le of 0 asks for up to 256 bytes. */
	public PritanexAPDU(int cla, int ins, int p1, int p2, byte[] data, int le) {
		ByteArrayOutputStream command = new ByteArrayOutputStream();
		command.write(cla);
		command.write(ins);
		command.write(p1);
		command.write(p2);
		if (data != null && data.length > 0) {
			command.write(data.length);
			command.write(data, 0, data.length);
		}
		if (le >= 0) {
			command.write(le);
		}
		bytes = command.toByteArray();
	}
}
