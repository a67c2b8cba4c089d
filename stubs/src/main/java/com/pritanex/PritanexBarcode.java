/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The barcode scanner. A scan reads the barcode presented, once; with none it times out. */
public class PritanexBarcode {

	/** Device's part: whether the peripheral has a barcode scanner. */
	public boolean supported = true;

	private final List<PritanexBarcodeListener> listeners = new CopyOnWriteArrayList<PritanexBarcodeListener>();
	private String presentedData = null;
	private int presentedSymbology;

	PritanexBarcode() {
	}

	public static PritanexBarcode getInstance() {
		return Pritanex.getInstance().barcode;
	}

	public void addEventListener(PritanexBarcodeListener listener) {
		Pritanex.addListener(listeners, listener);
	}

	public void removeEventListener(PritanexBarcodeListener listener) {
		listeners.remove(listener);
	}

	public boolean isBarcodeSupported() {
		return supported;
	}

	public void trigger(boolean enable) throws PritanexNoExclusiveAccessException, PritanexNotConnectedException {
		Pritanex.getInstance().checkDevice();
		if (enable) {
			String data;
			synchronized (this) {
				data = presentedData;
				presentedData = null;
			}
			for (PritanexBarcodeListener listener : listeners) {
				listener.barcodeTriggeredEvent();
			}
			for (PritanexBarcodeListener listener : listeners) {
				if (data != null) {
					listener.barcodeScannedEvent(data, presentedSymbology);
				} else {
					listener.barcodeTimeoutEvent();
				}
			}
		}
		for (PritanexBarcodeListener listener : listeners) {
			listener.barcodeScanningStopped();
		}
	}

	/** Device's part: holds a barcode in front of the scanner. */
	public synchronized void presentBarcode(String data, int symbology) {
		presentedData = data;
		presentedSymbology = symbology;
	}
}
