/*
 * Checks the smartcard bridge by inserting cards built here as functions from a command APDU to a
 * response APDU. card turns pairs of hex prefix and answer into such a function and records every
 * command it receives in commands, so tests can inspect what the plugin sent. insert hands the
 * card to the reader's singleton and reads back the replies on the inserted callback. The cases
 * cover support and insertion state, a card with personal fields and a photo split into nine
 * parts, two ways of reading a payment card's PAN, a card that answers nothing, and events held
 * back while paused.
 */
package com.pritanex.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.pritanex.PritanexUtil;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The smartcard bridge, through Cordova's PluginManager, with cards made here. */
@RunWith(RobolectricTestRunner.class)
public class PritanexSmartcardTest {

	/**
	 * Every inserted card gives this same ATR. insert checks that it comes back in hex on the
	 * second reply, and unknownCardGivesItsATR expects it as the card's identifier.
	 */
	private static final byte[] ATR = hex("3B8F8001804F0CA000000306030001000000006A");
	/**
	 * Sent as its 14 ASCII bytes in hex, after Lc 0E, in a payment card's first SELECT.
	 */
	private static final String PSE = "1PAY.SYS.DDF01";

	private CordovaHost host;
	private String inserted;
	private String removed;
	/** The commands the card received, as hex. */
	private final List<String> commands = new CopyOnWriteArrayList<String>();

	@Before
	public void start() throws Exception {
		host = new CordovaHost(false);
		// Registered before any card goes in, so the first insertion of each test has a callback
		// to reach.
		inserted = host.exec("PritanexSmartcard", "[{command:'registerCallbackInserted'}]");
		removed = host.exec("PritanexSmartcard", "[{command:'registerCallbackRemoved'}]");
		// Starting resumed the plugin, whose check for a card already inserted runs on its own thread.
		Thread.sleep(500);
	}

	/**
	 * Reads two hex digits per byte; an odd trailing digit is dropped, and a non-hex pair throws
	 * NumberFormatException.
	 */
	private static byte[] hex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/** A BER-TLV object with a short length. */
	private static String tlv(String tag, String value) {
		// The length is the value's byte count written as one hex byte: tlv("5A",
		// "4111111111111111") gives "5A084111111111111111". Values of 128 bytes or more would need
		// BER's long form, which this does not write.
		return tag + String.format("%02X", value.length() / 2) + value;
	}

	/** A card that answers commands starting with each even entry with the next entry, and 6D00 to the rest. */
	private Function<byte[], byte[]> card(String... answers) {
		// Runs for each command the plugin sends; pairs are tried in order, so an earlier matching
		// prefix hides a later one.
		return apdu -> {
			String command = PritanexUtil.getHexString(apdu);
			commands.add(command);
			for (int i = 0; i < answers.length; i += 2) {
				if (command.startsWith(answers[i])) {
					return hex(answers[i + 1]);
				}
			}
			// 6D00 is the ISO 7816 status for an unsupported instruction; card() with no pairs
			// answers every command with it.
			return hex("6D00");
		};
	}

	/** Inserts the card and returns what it was read as; the session's ATR and first reply follow. */
	private JSONObject insert(Function<byte[], byte[]> card) throws Exception {
		com.pritanex.PritanexSmartcard.getInstance().insertCard(ATR, card);
		// The first reply is the card as read; the second must carry the ATR in hex under atr.
		JSONObject read = new JSONObject(host.ok(inserted));
		assertEquals(PritanexUtil.getHexString(ATR), new JSONObject(host.ok(inserted)).getString("atr"));
		return read;
	}

	@Test
	public void isSupportedFollowsTheReader() throws Exception {
		assertEquals("true", host.ok(host.exec("PritanexSmartcard", "[{command:'isSupported'}]")));
		com.pritanex.PritanexSmartcard.getInstance().supported = false;
		assertEquals("false", host.ok(host.exec("PritanexSmartcard", "[{command:'isSupported'}]")));
	}

	@Test
	public void isInsertedFollowsTheCardAndFailsWhileDetached() throws Exception {
		// With no card the answer is "false", and after insert it is "true". Once the device is
		// detached, the same call must fail with an error naming PritanexNotConnectedException.
		assertEquals("false", host.ok(host.exec("PritanexSmartcard", "[{command:'isInserted'}]")));
		insert(card());
		assertEquals("true", host.ok(host.exec("PritanexSmartcard", "[{command:'isInserted'}]")));
		com.pritanex.Pritanex.getInstance().detach();
		assertTrue(host.error(host.exec("PritanexSmartcard", "[{command:'isInserted'}]")).contains("PritanexNotConnectedException"));
	}

	@Test
	public void demoCardGivesItsFieldsAndPhoto() throws Exception {
		Bitmap photo = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		byte[] image = png.toByteArray();
		// The photo is read in nine parts, one per instruction byte listed here, in this order.
		String[] segmentINS = { "07", "09", "0B", "0D", "19", "1B", "1D", "1F", "23" };
		// Six pairs cover the SELECT and five text fields, then one pair per photo part: 12 + 2 *
		// 9 = 30 entries.
		String[] answers = new String[12 + 2 * segmentINS.length];
		System.arraycopy(new String[] { "00A4040008" + "0102030405060708", "9000",
				"00010000", PritanexUtil.getHexString("Anna Eriksson".getBytes()) + "9000",
				"00020000", PritanexUtil.getHexString("1 Main Street".getBytes()) + "9000",
				"00110000", PritanexUtil.getHexString("ID-42".getBytes()) + "9000",
				"00130000", PritanexUtil.getHexString("F".getBytes()) + "9000",
				"00170000", PritanexUtil.getHexString("170".getBytes()) + "9000" }, 0, answers, 0, 12);
		for (int i = 0; i < segmentINS.length; i++) {
			// Integer division makes the parts cover every byte exactly once. For a 70-byte image,
			// part 0 is bytes 0 to 6, part 1 is bytes 7 to 14, and part 8 is bytes 62 to 69.
			byte[] segment = Arrays.copyOfRange(image, i * image.length / 9, (i + 1) * image.length / 9);
			answers[12 + 2 * i] = "00" + segmentINS[i] + "0000";
			answers[13 + 2 * i] = PritanexUtil.getHexString(segment) + "9000";
		}

		JSONObject card = insert(card(answers));
		assertEquals("pritanex test card", card.getString("smartcard_type"));
		assertEquals("Anna Eriksson", card.getString("smartcard_name"));
		assertEquals("1 Main Street", card.getString("smartcard_address"));
		assertEquals("ID-42", card.getString("smartcard_id"));
		assertEquals("F", card.getString("smartcard_sex"));
		assertEquals("170", card.getString("smartcard_height"));
		String url = card.getString("smartcard_image");
		assertTrue(url.startsWith("data:image/png;base64,"));
		// The photo must arrive as a PNG data URL whose Base64 part decodes back to a bitmap 3
		// pixels wide.
		byte[] converted = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
		assertEquals(3, BitmapFactory.decodeByteArray(converted, 0, converted.length).getWidth());

		com.pritanex.PritanexSmartcard.getInstance().removeCard();
		// Only the SELECT and the name pair are kept, so the name must still be read while the
		// image field must be absent.
		card = insert(card(Arrays.copyOf(answers, 4)));
		assertEquals("Anna Eriksson", card.getString("smartcard_name"));
		assertFalse(card.has("smartcard_image"));
	}

	/** A payment card whose application AID asks for a PDOL and keeps its PAN in record 1 of SFI 1. */
	private Function<byte[], byte[]> paymentCard(String pseAnswer, String aid, String gpoAnswer, String record) {
		// The application SELECT answers with this FCI: the AID under 84, and under A5 a label
		// (50) and a PDOL (9F38). The PDOL asks for 9F37 (4 bytes), 9A (3), 9F66 (2) and 9F35 (1),
		// 10 bytes in all.
		String fci = tlv("6F", tlv("84", aid) + tlv("A5", tlv("50", "43415244") + tlv("9F38", "9F3704" + "9A03" + "9F6602" + "9F3501")));
		String pseName = PritanexUtil.getHexString(PSE.getBytes());
		// READ RECORD with P1 01 and P2 0C asks for record 1 of SFI 1, since P2 = 1 << 3 | 4.
		return card("00A404000E" + pseName, pseAnswer,
				"00A4040007" + aid, fci + "9000",
				"80A80000", gpoAnswer + "9000",
				"00B2010C", tlv("70", record) + "9000");
	}

	private String gpoCommandData() {
		for (String command : commands) {
			if (command.startsWith("80A80000")) {
				// Drops the first 10 hex digits (command header and Lc) and the last 2 (Le). For
				// example, "80A800000C" + data + "00" yields just data.
				return command.substring(10, command.length() - 2);
			}
		}
		throw new AssertionError("no GET PROCESSING OPTIONS");
	}

	@Test
	public void paymentCardListedInTheDirectoryGivesItsPANFromTag5A() throws Exception {
		String aid = "A0000000999090";
		// The directory answer lists one application: the PSE name under 84, then under A5 a BF0C
		// holding one 61 entry whose 4F is the AID.
		String pse = tlv("6F", tlv("84", PritanexUtil.getHexString(PSE.getBytes())) + tlv("A5", tlv("BF0C", tlv("61", tlv("4F", aid)))));
		// The GPO answer is format 1 (tag 80): 1980, then the file locator 08010100. That locator
		// means SFI 1 (0x08 >> 3), records 1 to 1, which is the READ RECORD the card answers.
		JSONObject card = insert(paymentCard(pse + "9000", aid, tlv("80", "1980" + "08010100"), tlv("5A", "4111111111111111")));
		assertEquals("payment", card.getString("smartcard_type"));
		// The PAN must come back grouped in fours under the smartcard_atr key.
		assertEquals("4111 1111 1111 1111", card.getString("smartcard_atr"));

		String data = gpoCommandData();
		// The data must be tag 83 with length 0A, the 10 bytes the PDOL asks for. They are four
		// non-zero bytes for 9F37, today's date as yyMMdd for 9A, then A600 for 9F66 and 00 for
		// 9F35.
		assertEquals("830A", data.substring(0, 4));
		for (int i = 4; i < 12; i += 2) {
			assertNotEquals("00", data.substring(i, i + 2));
		}
		assertEquals(new SimpleDateFormat("yyMMdd", Locale.US).format(new Date()), data.substring(12, 18));
		assertEquals("A60000", data.substring(18));
	}

	@Test
	public void paymentCardWithFormat2ProcessingOptionsGivesItsPANFromTrack2() throws Exception {
		// Format 2: template 77 holds 82 and 94 as separate objects, with the same values as the
		// format 1 case.
		String gpo = tlv("77", tlv("82", "1980") + tlv("94", "08010100"));
		// The directory SELECT fails with 6A82, so the plugin must reach AID A0000000041010
		// another way. The PAN must then come from the track 2 data in tag 57, up to the D
		// separator.
		JSONObject card = insert(paymentCard("6A82", "A0000000041010", gpo, tlv("57", "5413330089010434D25122010000000000000F")));
		assertEquals("payment", card.getString("smartcard_type"));
		assertEquals("5413 3300 8901 0434", card.getString("smartcard_atr"));
	}

	@Test
	public void unknownCardGivesItsATR() throws Exception {
		// A card answering every command with 6D00 must be typed "other".
		JSONObject card = insert(card());
		assertEquals("other", card.getString("smartcard_type"));
		assertEquals(PritanexUtil.getHexString(ATR), card.getString("smartcard_atr"));
	}

	@Test
	public void removalIsReportedAndPausedEventsWaitForResume() throws Exception {
		insert(card());
		com.pritanex.PritanexSmartcard.getInstance().removeCard();
		host.ok(removed);

		// While paused, neither the two inserts nor the removal may reply.
		host.pluginManager.onPause(false);
		com.pritanex.PritanexSmartcard.getInstance().insertCard(ATR, card());
		host.noReply(inserted);
		com.pritanex.PritanexSmartcard.getInstance().removeCard();
		host.noReply(removed);
		com.pritanex.PritanexSmartcard.getInstance().insertCard(ATR, card());
		host.noReply(inserted);

		host.pluginManager.onResume(false);
		// On resume, the first inserted reply must describe a card typed "other".
		assertEquals("other", new JSONObject(host.ok(inserted)).getString("smartcard_type"));
	}
}
