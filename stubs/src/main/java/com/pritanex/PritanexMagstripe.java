/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The magnetic stripe reader. */
public class PritanexMagstripe {

	/** Device's part: whether the peripheral has a magstripe reader. */
	public boolean supported = true;

	private final List<PritanexMagstripeListener> listeners = new CopyOnWriteArrayList<PritanexMagstripeListener>();

	PritanexMagstripe() {
	}

	public static PritanexMagstripe getInstance() {
		return Pritanex.getInstance().magstripe;
	}

	public void addEventListener(PritanexMagstripeListener listener) {
		Pritanex.addListener(listeners, listener);
	}

	public void removeEventListener(PritanexMagstripeListener listener) {
		listeners.remove(listener);
	}

	public boolean isMagstripeSupported() {
		return supported;
	}

	/** Device's part: swipes a card; a track the card lacks is null. */
	public void swipeCard(byte[] track1, byte[] track2, byte[] track3) {
		for (PritanexMagstripeListener listener : listeners) {
			listener.magstripeReadEvent(track1, track2, track3);
			listener.magstripeRawReadEvent(track1, track2, track3);
		}
	}
}
