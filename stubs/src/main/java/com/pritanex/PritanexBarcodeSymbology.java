/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

public class PritanexBarcodeSymbology {

	private static final String[] NAMES = { "UPC-A", "UPC-E", "EAN-8", "EAN-13", "Code 39", "Code 128", "Interleaved 2 of 5", "PDF417", "QR Code", "Data Matrix" };

	public static String getSymbologyStringFromIndex(int index) {
		return PritanexUtil.name(NAMES, index);
	}
}
