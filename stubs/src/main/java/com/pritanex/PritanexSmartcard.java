/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** The smartcard reader. The inserted card is a function from command bytes to reply bytes. */
public class PritanexSmartcard {

	/** Device's part: whether the peripheral has a smartcard reader. */
	public boolean supported = true;

	private final List<PritanexSmartcardListener> listeners = new CopyOnWriteArrayList<PritanexSmartcardListener>();
	private volatile byte[] atr = null;
	private volatile Function<byte[], byte[]> card = null;

	PritanexSmartcard() {
	}

	public static PritanexSmartcard getInstance() {
		return Pritanex.getInstance().smartcard;
	}

	public void addEventListener(PritanexSmartcardListener listener) {
		Pritanex.addListener(listeners, listener);
	}

	public void removeEventListener(PritanexSmartcardListener listener) {
		listeners.remove(listener);
	}

	public boolean isSmartcardSupported() {
		return supported;
	}

	public boolean isSmartcardInserted() throws PritanexNotConnectedException, PritanexNoExclusiveAccessException {
		Pritanex.getInstance().checkDevice();
		return card != null;
	}

	public PritanexSmartcardSession startSession() throws PritanexNoExclusiveAccessException, PritanexNotConnectedException, PritanexSmartcardNoCardPresentException {
		Pritanex.getInstance().checkDevice();
		if (card == null) {
			throw new PritanexSmartcardNoCardPresentException("No smartcard is inserted");
		}
		return new PritanexSmartcardSession(atr);
	}

	public PritanexResponseAPDU exchangeAPDU(PritanexSmartcardSession session, PritanexAPDU apdu) throws PritanexNoExclusiveAccessException, PritanexNotConnectedException, PritanexSmartcardNoCardPresentException {
		return new PritanexResponseAPDU(transmit(apdu.bytes));
	}

	/** Sends a PPS request (FF 10 value check); a card that does not echo it refuses the speed. */
	public void exchangePPS(PritanexSmartcardSession session, int value) throws PritanexSmartcardException, PritanexNoExclusiveAccessException, PritanexNotConnectedException, PritanexSmartcardNoCardPresentException {
		byte[] request = { (byte) 0xFF, 0x10, (byte) value, (byte) (0xFF ^ 0x10 ^ value) };
		if (!Arrays.equals(transmit(request), request)) {
			throw new PritanexSmartcardException("The card refused the PPS request");
		}
	}

	private byte[] transmit(byte[] command) throws PritanexNoExclusiveAccessException, PritanexNotConnectedException, PritanexSmartcardNoCardPresentException {
		Pritanex.getInstance().checkDevice();
		Function<byte[], byte[]> inserted = card;
		if (inserted == null) {
			throw new PritanexSmartcardNoCardPresentException("No smartcard is inserted");
		}
		return inserted.apply(command);
	}

	/** Device's part: inserts a card with the given ATR, answering each command through card. */
	public void insertCard(byte[] atr, Function<byte[], byte[]> card) {
		this.atr = atr;
		this.card = card;
		for (PritanexSmartcardListener listener : listeners) {
			listener.smartcardInsertedEvent();
		}
	}

	/** Device's part: takes the card out. */
	public void removeCard() {
		card = null;
		for (PritanexSmartcardListener listener : listeners) {
			listener.smartcardRemovedEvent();
		}
	}
}
