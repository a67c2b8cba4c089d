/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The proximity card reader. A scan reads the card presented, once; with none it times out. */
public class PritanexProxcard {

	/** Names of the card types. */
	public static class TYPE {

		private static final String[] NAMES = { "HID Prox", "EM4100", "MIFARE Classic", "MIFARE DESFire", "iCLASS" };

		public static String getString(int type) {
			return PritanexUtil.name(NAMES, type);
		}
	}

	/** Device's part: whether the peripheral has a proximity card reader. */
	public boolean supported = true;

	private final List<PritanexProxcardListener> listeners = new CopyOnWriteArrayList<PritanexProxcardListener>();
	private byte[] presentedData = null;
	private int presentedType;

	PritanexProxcard() {
	}

	public static PritanexProxcard getInstance() {
		return Pritanex.getInstance().proxcard;
	}

	public void addEventListener(PritanexProxcardListener listener) {
		Pritanex.addListener(listeners, listener);
	}

	public void removeEventListener(PritanexProxcardListener listener) {
		listeners.remove(listener);
	}

	public boolean isProxcardSupported() {
		return supported;
	}

	public void trigger(boolean enable) throws PritanexNoExclusiveAccessException, PritanexNotConnectedException {
		Pritanex.getInstance().checkDevice();
		if (enable) {
			byte[] data;
			synchronized (this) {
				data = presentedData;
				presentedData = null;
			}
			for (PritanexProxcardListener listener : listeners) {
				listener.proxcardScanTriggerEvent();
			}
			for (PritanexProxcardListener listener : listeners) {
				if (data != null) {
					listener.proxcardScannedEvent(data, presentedType);
				} else {
					listener.proxcardScanTimeoutEvent();
				}
			}
		}
		for (PritanexProxcardListener listener : listeners) {
			listener.proxcardScanningStopped();
		}
	}

	/** Device's part: holds a card to the reader. */
	public synchronized void presentCard(byte[] data, int type) {
		presentedData = data;
		presentedType = type;
	}
}
