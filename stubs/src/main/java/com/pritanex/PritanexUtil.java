/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

import com.github.jaiimageio.jpeg2000.impl.J2KImageReader;
import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

public class PritanexUtil {

	/** Upper-case hex, no separators. */
	public static String getHexString(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			hex.append(String.format("%02X", b & 0xFF));
		}
		return hex.toString();
	}

	/**
	 * Decodes a JPEG 2000 image (codestream or JP2 file) and returns it as PNG bytes; data it
	 * cannot decode gives an empty array.
	 */
	public static byte[] decodeJpeg2k(byte[] data, int offset, int length) throws PritanexNoExclusiveAccessException {
		Pritanex.getInstance().checkAccess();
		// The reader is made directly: ImageIO's plugin lookup may not see it from every class loader.
		J2KImageReader reader = new J2KImageReader(new J2KImageReaderSpi());
		try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(data, offset, length))) {
			reader.setInput(input);
			BufferedImage image = reader.read(0);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			return png.toByteArray();
		} catch (Exception e) {
			return new byte[0];
		} finally {
			reader.dispose();
		}
	}

	/** The name at index in a name table, or "Unknown" outside it. */
	static String name(String[] names, int index) {
		return index >= 0 && index < names.length ? names[index] : "Unknown";
	}
}
