/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

public interface PritanexProxcardListener {

	void proxcardScanTriggerEvent();
	void proxcardScannedEvent(byte[] data, int type);
	void proxcardScanTimeoutEvent();
	void proxcardScanningStopped();
}
