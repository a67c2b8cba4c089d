/*
 * Checks the barcode, proximity card, passport and magstripe bridges. Each test execs commands
 * through a CordovaHost and plays the reader's side by calling methods on that reader's singleton.
 * It then reads the replies on the callback ids the registrations returned. Every test starts with
 * exclusive access confirmed. The two scanning readers share one pattern, built by
 * registerScanCallbacks: four callbacks in a fixed order that a trigger command then feeds.
 */
package com.pritanex.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The barcode, proximity card, passport and magstripe bridges, through Cordova's PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class PritanexReadersTest {

	private CordovaHost host;

	@Before
	public void start() throws Exception {
		host = new CordovaHost(false);
		// Access must be confirmed before any test runs; barcodeTriggerWithoutAccessAnswersAnError
		// then takes it away on purpose.
		host.ok(host.exec("Pritanex", "[{command:'registerExclusiveAccessCallback'}]"));
	}

	/** Registers the four scan callbacks of a bridge: triggered, scanned, timeout, stopped. */
	private String[] registerScanCallbacks(String bridge) {
		String[] callbacks = new String[4];
		String[] kinds = { "Triggered", "Scanned", "Timeout", "Stopped" };
		for (int i = 0; i < 4; i++) {
			// For example, slot 1 comes from the command "registerCallbackScanned"; tests index
			// the array by this order.
			callbacks[i] = host.exec(bridge, "[{command:'registerCallback" + kinds[i] + "'}]");
		}
		return callbacks;
	}

	@Test
	public void barcodeIsSupportedFollowsTheScanner() throws Exception {
		assertEquals("true", host.ok(host.exec("PritanexBarcode", "[{command:'isSupported'}]")));
		// The bridge must reflect the scanner's flag at each call, not a value read once at start.
		com.pritanex.PritanexBarcode.getInstance().supported = false;
		assertEquals("false", host.ok(host.exec("PritanexBarcode", "[{command:'isSupported'}]")));
	}

	@Test
	public void barcodeTriggerScansThePresentedBarcode() throws Exception {
		String[] callbacks = registerScanCallbacks("PritanexBarcode");
		// The barcode is in place before the trigger, so one trigger must give triggered, scanned
		// and stopped, with no timeout. Symbology 3 must come back both as the int and as the name
		// "EAN-13".
		com.pritanex.PritanexBarcode.getInstance().presentBarcode("5012345678900", 3);
		host.ok(host.exec("PritanexBarcode", "[{command:'trigger', enable:true}]"));
		host.ok(callbacks[0]);
		JSONObject scanned = new JSONObject(host.ok(callbacks[1]));
		assertEquals("5012345678900", scanned.getString("data"));
		assertEquals("EAN-13", scanned.getString("symbology"));
		assertEquals(3, scanned.getInt("symbologyInt"));
		host.ok(callbacks[3]);
		host.noReply(callbacks[2]);

		// A second trigger with no new barcode must time out with no scan, so a presented barcode
		// serves only one scan.
		host.ok(host.exec("PritanexBarcode", "[{command:'trigger', enable:true}]"));
		host.ok(callbacks[2]);
		host.noReply(callbacks[1]);
	}

	@Test
	public void barcodeTriggerWithoutAccessAnswersAnError() throws Exception {
		com.pritanex.Pritanex.getInstance().grantAccessTo("Other app");
		// Once another app holds access, trigger must fail with an error naming
		// PritanexNoExclusiveAccessException.
		assertTrue(host.error(host.exec("PritanexBarcode", "[{command:'trigger', enable:true}]")).contains("PritanexNoExclusiveAccessException"));
	}

	@Test
	public void barcodeClearCallbacksEndsThem() throws Exception {
		String[] callbacks = registerScanCallbacks("PritanexBarcode");
		// After clear, the trigger itself still succeeds, but none of the four callbacks may
		// reply, though a barcode is waiting.
		host.exec("PritanexBarcode", "[{command:'clearCallbacks'}]");
		com.pritanex.PritanexBarcode.getInstance().presentBarcode("123", 0);
		host.ok(host.exec("PritanexBarcode", "[{command:'trigger', enable:true}]"));
		for (String callback : callbacks) {
			host.noReply(callback);
		}
	}

	@Test
	public void proxcardTriggerScansThePresentedCardOrTimesOut() throws Exception {
		String[] callbacks = registerScanCallbacks("PritanexProxcard");
		// The card bytes must come back as unsigned values: 0x01, 0xAB and 0xFF give 1, 171 and
		// 255, not 1, -85 and -1. Type 1 must be named "EM4100".
		com.pritanex.PritanexProxcard.getInstance().presentCard(new byte[] { 0x01, (byte) 0xAB, (byte) 0xFF }, 1);
		host.ok(host.exec("PritanexProxcard", "[{command:'trigger', enable:true}]"));
		host.ok(callbacks[0]);
		JSONObject scanned = new JSONObject(host.ok(callbacks[1]));
		assertEquals("[1,171,255]", scanned.getJSONArray("data").toString());
		assertEquals("EM4100", scanned.getString("type"));
		assertEquals(1, scanned.getInt("typeInt"));
		host.ok(callbacks[3]);

		// With the card already read, a second trigger must time out instead of scanning again.
		host.ok(host.exec("PritanexProxcard", "[{command:'trigger', enable:true}]"));
		host.ok(callbacks[2]);
		host.noReply(callbacks[1]);
	}

	@Test
	public void passportReadCallbackGetsEachMRZ() throws Exception {
		String read = host.exec("PritanexPassport", "[{command:'registerCallback'}]");
		// Two swipes give two replies on the one callback, read back in swipe order.
		com.pritanex.PritanexPassport.getInstance().swipePassport("P<UTOERIKSSON<<ANNA<MARIA");
		com.pritanex.PritanexPassport.getInstance().swipePassport("L898902C36UTO7408122F1204159");
		assertEquals("P<UTOERIKSSON<<ANNA<MARIA", host.ok(read));
		assertEquals("L898902C36UTO7408122F1204159", host.ok(read));
	}

	@Test
	public void magstripeIsSupportedAsksTheMagstripeReader() throws Exception {
		// Support must come from the magstripe reader's own flag: clearing the passport flag
		// leaves "true", and clearing the magstripe flag gives "false".
		com.pritanex.PritanexPassport.getInstance().supported = false;
		assertEquals("true", host.ok(host.exec("PritanexMagstripe", "[{command:'isSupported'}]")));
		com.pritanex.PritanexPassport.getInstance().supported = true;
		com.pritanex.PritanexMagstripe.getInstance().supported = false;
		assertEquals("false", host.ok(host.exec("PritanexMagstripe", "[{command:'isSupported'}]")));
	}

	@Test
	public void magstripeSwipeReachesTheReadAndRawCallbacks() throws Exception {
		String read = host.exec("PritanexMagstripe", "[{command:'registerReadCallback'}]");
		String raw = host.exec("PritanexMagstripe", "[{command:'registerRawReadCallback'}]");
		// One swipe reaches both callbacks: text tracks for the read callback, and arrays of byte
		// values for the raw one. For example, "+9?" becomes 43, 57, 63, and the nine characters
		// of track 2 give nine entries.
		com.pritanex.PritanexMagstripe.getInstance().swipeCard("%B4111^DOE/J?".getBytes(), ";4111=25?".getBytes(), "+9?".getBytes());
		JSONObject tracks = new JSONObject(host.ok(read));
		assertEquals("%B4111^DOE/J?", tracks.getString("track1"));
		assertEquals(";4111=25?", tracks.getString("track2"));
		assertEquals("+9?", tracks.getString("track3"));
		JSONObject rawTracks = new JSONObject(host.ok(raw));
		assertEquals("[43,57,63]", rawTracks.getJSONArray("track3").toString());
		assertEquals(9, rawTracks.getJSONArray("track2").length());

		// Clear drops both callbacks, so they are registered again before the next swipe.
		host.exec("PritanexMagstripe", "[{command:'clearCallbacks'}]");
		read = host.exec("PritanexMagstripe", "[{command:'registerReadCallback'}]");
		raw = host.exec("PritanexMagstripe", "[{command:'registerRawReadCallback'}]");
		// Tracks passed as null must be left out of both objects, not sent as null or empty.
		com.pritanex.PritanexMagstripe.getInstance().swipeCard(null, ";4111=25?".getBytes(), null);
		tracks = new JSONObject(host.ok(read));
		assertFalse(tracks.has("track1"));
		assertFalse(tracks.has("track3"));
		assertEquals(";4111=25?", tracks.getString("track2"));
		rawTracks = new JSONObject(host.ok(raw));
		assertFalse(rawTracks.has("track1"));
		assertFalse(rawTracks.has("track3"));
		assertEquals(9, rawTracks.getJSONArray("track2").length());
	}
}
