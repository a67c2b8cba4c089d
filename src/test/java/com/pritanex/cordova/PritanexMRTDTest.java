/*
 * Drives the PritanexMRTD chip bridge and PritanexUtil's image conversion through CordovaHost's
 * PluginManager. Each test gets a new host and first waits for the OK that answers registering the
 * exclusive-access callback. The chip tests place a document with `PritanexMRTD.placeDocument` —
 * its MRZ and files keyed by file id — and then read a file with `getDataFromMRZ`, checking the
 * bytes and the progress reports. The conversion tests send JPEG, JPEG 2000 and non-image bytes,
 * and check the PNG size or the error text.
 */
package com.pritanex.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.github.jaiimageio.jpeg2000.impl.J2KImageWriter;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriterSpi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Collections;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The MRTD chip bridge and image conversion, through Cordova's PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class PritanexMRTDTest {

	/**
	 * The same track data is used to place the document and to read it; the wrong-MRZ test alters
	 * one letter of it.
	 */
	private static final String MRZ = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<L898902C36UTO7408122F1204159ZE184226B<<<<<10";

	private CordovaHost host;

	@Before
	public void start() throws Exception {
		host = new CordovaHost(false);
		// The registration reply must be consumed here so later checks on the same host see only
		// their own replies.
		host.ok(host.exec("Pritanex", "[{command:'registerExclusiveAccessCallback'}]"));
	}

	@Test
	public void getDataFromMRZReadsTheChipFileWithProgress() throws Exception {
		// A face file: 75 (600 bytes) holding 5F2E (595 bytes).
		byte[] file = new byte[604];
		System.arraycopy(new byte[] { 0x75, (byte) 0x82, 0x02, 0x58, 0x5F, 0x2E, (byte) 0x82, 0x02, 0x53 }, 0, file, 0, 9);
		// The last byte is set so the read can be checked to reach the end of the file, as 255 at
		// index 603.
		file[603] = (byte) 0xFF;
		com.pritanex.PritanexMRTD.getInstance().placeDocument(MRZ, Collections.singletonMap(2, file));
		// Registered before the read, so every progress report from the read reaches this
		// callback.
		String progress = host.exec("PritanexMRTD", "[{command:'registerCallbackMRTDProgress'}]");

		JSONArray data = new JSONArray(host.ok(host.exec("PritanexMRTD", "[{command:'getDataFromMRZ', trackData:'" + MRZ + "', fileID:2}]")));
		// The reply is the whole 604-byte file as a JSON array of numbers.
		assertEquals(file.length, data.length());
		// 0x82 comes back as 130, not as a negative signed byte.
		assertEquals(0x82, data.getInt(1));
		assertEquals(255, data.getInt(603));
		int last = 0;
		// Progress must rise strictly on each report until it reaches 100.
		while (last < 100) {
			int percentage = Integer.parseInt(host.ok(progress));
			assertTrue(percentage > last);
			last = percentage;
		}
		assertEquals(100, last);
	}

	@Test
	public void getDataFromMRZRefusesAWrongMRZOrAMissingFile() throws Exception {
		com.pritanex.PritanexMRTD.getInstance().placeDocument(MRZ, Collections.singletonMap(2, new byte[] { 0x75, 0x00 }));
		// Changing one letter gives a track that no longer matches the placed document, so the
		// read fails.
		host.error(host.exec("PritanexMRTD", "[{command:'getDataFromMRZ', trackData:'" + MRZ.replace('L', 'M') + "', fileID:2}]"));
		// Only file 2 was placed, so file 14 is missing and gets an error.
		host.error(host.exec("PritanexMRTD", "[{command:'getDataFromMRZ', trackData:'" + MRZ + "', fileID:14}]"));
	}

	/** Decodes a PNG data URL. */
	private static Bitmap png(String url) {
		assertTrue(url.startsWith("data:image/png;base64,"));
		byte[] png = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(png, 0, png.length);
	}

	private String convert(byte[] image, int offset) throws Exception {
		// Builds the argument array for `convertJpegToBase64`: the offset and the image as a JSON
		// byte array.
		return "[{command:'convertJpegToBase64', offset:" + offset + ", image:" + PritanexJSONUtil.byteArrayToJsonArray(image) + "}]";
	}

	@Test
	public void convertJpegToBase64GivesAPngOfAJpegAtItsOffset() throws Exception {
		Bitmap picture = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		// Three junk bytes go before the JPEG; the offset 3 passed below skips them.
		image.write(new byte[] { 1, 2, 3 });
		picture.compress(Bitmap.CompressFormat.JPEG, 90, image);

		Bitmap converted = png(host.ok(host.exec("PritanexUtil", convert(image.toByteArray(), 3))));
		assertEquals(7, converted.getWidth());
		assertEquals(5, converted.getHeight());
	}

	@Test
	public void convertJpegToBase64DecodesJpeg2000() throws Exception {
		BufferedImage picture = new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		// Writes a JPEG 2000 stream, which reaches `decodeJpeg2k` if `BitmapFactory` returns null
		// for it.
		J2KImageWriter writer = new J2KImageWriter(new J2KImageWriterSpi());
		try (ImageOutputStream output = ImageIO.createImageOutputStream(image)) {
			writer.setOutput(output);
			writer.write(picture);
		}

		Bitmap converted = png(host.ok(host.exec("PritanexUtil", convert(image.toByteArray(), 0))));
		assertEquals(6, converted.getWidth());
		assertEquals(4, converted.getHeight());
	}

	@Test
	public void convertJpegToBase64RefusesBytesThatAreNoImage() throws Exception {
		// Plain text decodes by neither path, so the reply is the error text from PritanexUtil.
		assertEquals("Error: unable to decode image.", host.error(host.exec("PritanexUtil", convert("not an image".getBytes(), 0))));
	}
}
