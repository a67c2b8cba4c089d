/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

public interface PritanexBarcodeListener {

	void barcodeTriggeredEvent();
	void barcodeScannedEvent(String barcode, int symbologyType);
	void barcodeTimeoutEvent();
	void barcodeScanningStopped();
}
