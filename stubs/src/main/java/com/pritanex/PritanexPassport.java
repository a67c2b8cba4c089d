/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The passport MRZ reader. */
public class PritanexPassport {

	/** Device's part: whether the peripheral has a passport reader. */
	public boolean supported = true;

	private final List<PritanexPassportListener> listeners = new CopyOnWriteArrayList<PritanexPassportListener>();

	PritanexPassport() {
	}

	public static PritanexPassport getInstance() {
		return Pritanex.getInstance().passport;
	}

	public void addEventListener(PritanexPassportListener listener) {
		Pritanex.addListener(listeners, listener);
	}

	public void removeEventListener(PritanexPassportListener listener) {
		listeners.remove(listener);
	}

	public boolean isPassportSupported() {
		return supported;
	}

	/** Device's part: swipes a passport through the reader. */
	public void swipePassport(String mrz) {
		for (PritanexPassportListener listener : listeners) {
			listener.passportReadEvent(mrz);
		}
	}
}
