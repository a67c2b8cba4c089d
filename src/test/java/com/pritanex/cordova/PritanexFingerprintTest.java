/*
 * Drives the PritanexFingerprint bridge through CordovaHost's PluginManager, as a Cordova app
 * would. Before each test it registers three long-lived callbacks, for user messages, images and
 * templates. Commands sent later answer on those callbacks, read in order. Each test places
 * fingers with `PritanexFingerprint.placeFinger` before the command that reads them. The tests
 * cover enrolment, database enrolment, identify, verify, clearing, abort with timeout, image
 * conversion, and the errors for missing arguments.
 */
package com.pritanex.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The fingerprint bridge, through Cordova's PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class PritanexFingerprintTest {

	/**
	 * Shared enrolment arguments. `numFingers` and `userRecord` are left out so each test can add
	 * them, or omit them to test the error.
	 */
	private static final String ENROL = "templateType:0, imageType:1, numAcquisitions:1";

	/**
	 * Each test gets a new host from `start`, so callback queues do not carry over between tests.
	 */
	private CordovaHost host;
	/**
	 * Callback ids of the three registered event callbacks; every later command reports its
	 * progress on these rather than on its own id.
	 */
	private String messages;
	private String images;
	private String templates;

	@Before
	public void start() throws Exception {
		host = new CordovaHost(false);
		messages = host.exec("PritanexFingerprint", "[{command:'registerUserMessageEventCallback'}]");
		images = host.exec("PritanexFingerprint", "[{command:'registerImageDataEventCallback'}]");
		templates = host.exec("PritanexFingerprint", "[{command:'registerTemplateDataCallback'}]");
	}

	/** Places a finger: a raw grey image of 3 rows and 4 columns that differs for each seed. */
	private static void placeFinger(int seed) {
		byte[] image = new byte[12];
		for (int i = 0; i < image.length; i++) {
			// Values are `seed * 40 + i * 17`, truncated to a byte. Seed 1 gives 40, 57, 74…, and
			// index 11 gives 227, stored as -29. Seed 2 starts at 80, so the two fingers never
			// share a pixel.
			image[i] = (byte) (seed * 40 + i * 17);
		}
		// The 3 rows and 4 columns must multiply to the 12 bytes above.
		com.pritanex.PritanexFingerprint.getInstance().placeFinger(image, 3, 4);
	}

	private JSONObject message() throws Exception {
		// Blocks until the next message arrives, checks it is an OK reply, and parses its JSON
		// text.
		return new JSONObject(host.ok(messages));
	}

	/** Identifies the next finger and returns the message that ends it, after the prompt. */
	private JSONObject identify() throws Exception {
		host.exec("PritanexFingerprint", "[{command:'identifyFingerprint'}]");
		// The first message is the place-finger prompt; the second ends the identify and carries
		// its result.
		message();
		return message();
	}

	@Test
	public void enrolPromptsAndGivesImagesAndTemplates() throws Exception {
		// One finger is placed for each of the two fingers enrolled below, in the order they are
		// read.
		placeFinger(1);
		placeFinger(2);
		host.exec("PritanexFingerprint", "[{command:'enrolFingerprint', " + ENROL + ", numFingers:2}]");
		// For each finger, a prompt, an image and a template arrive, each on its own callback,
		// numbered 1 and 2 of 2.
		for (int number = 1; number <= 2; number++) {
			JSONObject prompt = message();
			assertEquals(number, prompt.getInt("number"));
			assertEquals(2, prompt.getInt("total"));
			assertEquals(com.pritanex.PritanexFingerprint.getUserMessageStringFromIndex(prompt.getInt("id")), prompt.getString("text"));

			JSONObject image = new JSONObject(host.ok(images));
			assertEquals(3, image.getInt("numRows"));
			assertEquals(4, image.getInt("numColumns"));
			assertEquals(1, image.getInt("typeInt"));
			assertEquals(12, image.getJSONArray("data").length());
			assertEquals(com.pritanex.PritanexFingerprint.getImageTypeStringFromIndex(1), image.getString("type"));

			JSONObject template = new JSONObject(host.ok(templates));
			assertEquals(0, template.getInt("typeInt"));
			assertTrue(template.getJSONArray("data").length() > 0);
			assertEquals(com.pritanex.PritanexFingerprint.getTemplateTypeStringFromIndex(0), template.getString("type"));
		}
		// After both fingers, one more message with total 0 ends the enrolment.
		assertEquals(0, message().getInt("total"));
	}

	@Test
	public void enrolWithoutNumFingersAnswersAnErrorAtOnce() throws Exception {
		// A missing `numFingers` gets an error on the command's own callback id, and no prompt is
		// sent to the message callback.
		host.error(host.exec("PritanexFingerprint", "[{command:'enrolFingerprint', " + ENROL + "}]"));
		host.noReply(messages);
	}

	@Test
	public void identifyFindsTheEnrolledUserUntilTheDatabaseIsCleared() throws Exception {
		placeFinger(1);
		host.exec("PritanexFingerprint", "[{command:'enrolFingerprintToDatabase', " + ENROL + ", numFingers:1, userRecord:{userID:'alice', userData:[1,2,255]}}]");
		// Discards the prompt; the next message reports the enrolled record.
		message();
		assertEquals("alice", message().getJSONObject("userRecord").getString("userID"));

		placeFinger(1);
		JSONObject match = identify();
		assertEquals("alice", match.getJSONObject("userRecord").getString("userID"));
		// The userData byte 255 comes back as 255, not as a signed -1.
		assertEquals("[1,2,255]", match.getJSONObject("userRecord").getJSONArray("userData").toString());

		placeFinger(2);
		JSONObject noMatch = identify();
		assertFalse(noMatch.has("userRecord"));
		// A non-match reports a different message id from a match, and no `userRecord`.
		assertNotEquals(match.getInt("id"), noMatch.getInt("id"));

		// Both commands are checked the same way: bob is enrolled with finger 1, the database is
		// cleared, and then finger 1, enrolled as alice and as bob, must give the no-match id.
		for (String clear : new String[] { "clearFingerprintDatabase", "resetFingerprintDatabase" }) {
			placeFinger(1);
			host.exec("PritanexFingerprint", "[{command:'enrolFingerprintToDatabase', " + ENROL + ", numFingers:1, userRecord:{userID:'bob', userData:[]}}]");
			message();
			message();
			host.exec("PritanexFingerprint", "[{command:'" + clear + "'}]");
			// The clear command's reply is not awaited, so this pause lets it take effect before
			// the identify.
			Thread.sleep(500);
			placeFinger(1);
			assertEquals(noMatch.getInt("id"), identify().getInt("id"));
		}
	}

	@Test
	public void enrolToDatabaseWithoutUserRecordAnswersAnError() throws Exception {
		host.error(host.exec("PritanexFingerprint", "[{command:'enrolFingerprintToDatabase', " + ENROL + ", numFingers:1}]"));
	}

	@Test
	public void verifyMatchesTheTemplatesOwnFingerOnly() throws Exception {
		placeFinger(1);
		host.exec("PritanexFingerprint", "[{command:'enrolFingerprint', " + ENROL + ", numFingers:1}]");
		JSONObject template = new JSONObject(host.ok(templates));
		message();
		message();

		// The enrolled template's data and `typeInt` are sent back as the arguments of verify.
		String verify = "[{command:'verifyFingerprint', data:" + template.getJSONArray("data") + ", typeInt:" + template.getInt("typeInt") + "}]";
		placeFinger(1);
		host.exec("PritanexFingerprint", verify);
		message();
		int match = message().getInt("id");
		placeFinger(2);
		host.exec("PritanexFingerprint", verify);
		message();
		// A different finger gives a different result id from the template's own finger.
		assertNotEquals(match, message().getInt("id"));
	}

	@Test
	public void abortEndsAWaitingIdentifyAndNoFingerTimesOut() throws Exception {
		// Identify with no finger placed waits after its prompt, so the abort lands while it is
		// waiting.
		host.exec("PritanexFingerprint", "[{command:'identifyFingerprint'}]");
		message();
		host.exec("PritanexFingerprint", "[{command:'abort'}]");
		JSONObject aborted = message();
		// No finger is placed for this identify, so it ends with a different message from the
		// aborted one, the timeout, whose text matches its id's lookup string.
		JSONObject timedOut = identify();
		assertNotEquals(aborted.getInt("id"), timedOut.getInt("id"));
		assertEquals(com.pritanex.PritanexFingerprint.getUserMessageStringFromIndex(timedOut.getInt("id")), timedOut.getString("text"));
	}

	@Test
	public void convertImageToBase64GivesAPngOfTheImage() throws Exception {
		placeFinger(1);
		host.exec("PritanexFingerprint", "[{command:'enrolFingerprint', " + ENROL + ", numFingers:1}]");
		// The image event object is sent back unchanged as the conversion's `image` argument.
		JSONObject image = new JSONObject(host.ok(images));

		String url = host.ok(host.exec("PritanexFingerprint", "[{command:'convertImageToBase64', image:" + image + "}]"));
		assertTrue(url.startsWith("data:image/png;base64,"));
		byte[] png = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(4, bitmap.getWidth());
		assertEquals(3, bitmap.getHeight());
		// Pixel x 2, y 1 is row 1, column 2, which is raw index 1 * 4 + 2 = 6: 142 for seed 1. The
		// pixel is grey, so its low byte equals the raw value.
		assertEquals(image.getJSONArray("data").getInt(6), bitmap.getPixel(2, 1) & 0xFF);

		image.put("typeInt", 2);
		// An unsupported `typeInt` still gets an OK reply, carrying the error text as its message.
		assertEquals("Error: Image type decoding not supported.", host.ok(host.exec("PritanexFingerprint", "[{command:'convertImageToBase64', image:" + image + "}]")));
	}
}
