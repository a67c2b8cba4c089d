/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

import android.graphics.Bitmap;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The fingerprint reader. Each acquisition prompts for a finger and takes the next one placed;
 * a template is a digest of the finger's image, so the same finger gives the same template.
 */
public class PritanexFingerprint {

	private static final int IMAGE_TYPE_NONE = 0;
	private static final int IMAGE_TYPE_RAW = 1;

	private static final int MESSAGE_PLACE_FINGER = 0;
	private static final int MESSAGE_ENROLMENT_COMPLETE = 1;
	private static final int MESSAGE_MATCH = 2;
	private static final int MESSAGE_NO_MATCH = 3;
	private static final int MESSAGE_TIMEOUT = 4;
	private static final int MESSAGE_ABORTED = 5;

	private static final String[] TEMPLATE_TYPES = { "ISO 19794-2", "ANSI INCITS 378" };
	private static final String[] IMAGE_TYPES = { "None", "Raw 8-bit greyscale", "WSQ" };
	private static final String[] USER_MESSAGES = { "Place your finger on the sensor", "Enrolment complete",
			"Fingerprint matched", "Fingerprint not matched", "Timed out waiting for a finger", "Operation aborted" };

	/** How long an acquisition waits for a finger. */
	private static final int FINGER_WAIT_SECONDS = 3;

	/** Device's part: whether the peripheral has a fingerprint reader. */
	public boolean supported = true;

	private static class Finger {
		final byte[] image;
		final int numRows;
		final int numColumns;

		Finger(byte[] image, int numRows, int numColumns) {
			this.image = image;
			this.numRows = numRows;
			this.numColumns = numColumns;
		}
	}

	private final List<PritanexFingerprintListener> listeners = new CopyOnWriteArrayList<PritanexFingerprintListener>();
	private final LinkedBlockingQueue<Finger> fingers = new LinkedBlockingQueue<Finger>();
	/** Enrolled templates, as hex, and their users. */
	private final Map<String, PritanexFingerprintUserRecord> database = new ConcurrentHashMap<String, PritanexFingerprintUserRecord>();
	/** The operation waiting for a finger, which abort interrupts. */
	private volatile Thread waitingOperation = null;

	PritanexFingerprint() {
	}

	public static PritanexFingerprint getInstance() {
		return Pritanex.getInstance().fingerprint;
	}

	public void addEventListener(PritanexFingerprintListener listener) {
		Pritanex.addListener(listeners, listener);
	}

	public void removeEventListener(PritanexFingerprintListener listener) {
		listeners.remove(listener);
	}

	public boolean isFingerprintSupported() {
		return supported;
	}

	public void enrolFingerprint_v2(int templateType, int imageType, int numAcquisitions, int numFingers) throws PritanexException {
		enrol(templateType, imageType, numAcquisitions, numFingers, null);
	}

	public void enrolFingerprintToDatabase_v2(int templateType, int imageType, int numAcquisitions, int numFingers, PritanexFingerprintUserRecord userRecord) throws PritanexException {
		enrol(templateType, imageType, numAcquisitions, numFingers, userRecord);
	}

	/** Enrols each finger from its acquisitions; with a record, stores the templates under it. */
	private void enrol(int templateType, int imageType, int numAcquisitions, int numFingers, PritanexFingerprintUserRecord userRecord) throws PritanexException {
		Pritanex.getInstance().checkDevice();
		int total = numAcquisitions * numFingers;
		for (int finger = 0; finger < numFingers; finger++) {
			Finger acquired = null;
			for (int acquisition = 1; acquisition <= numAcquisitions; acquisition++) {
				acquired = acquire(finger * numAcquisitions + acquisition, total);
				if (acquired == null) {
					return;
				}
				if (imageType != IMAGE_TYPE_NONE) {
					for (PritanexFingerprintListener listener : listeners) {
						listener.imageDataEvent(acquired.image, imageType, acquired.numRows, acquired.numColumns);
					}
				}
			}
			if (acquired != null) {
				byte[] template = template(acquired);
				if (userRecord != null) {
					database.put(PritanexUtil.getHexString(template), userRecord);
				}
				for (PritanexFingerprintListener listener : listeners) {
					listener.templateDataEvent(template, templateType);
				}
			}
		}
		message(MESSAGE_ENROLMENT_COMPLETE, 0, 0, userRecord);
	}

	public void identifyFingerprint_v2() throws PritanexException {
		Pritanex.getInstance().checkDevice();
		Finger finger = acquire(1, 1);
		if (finger != null) {
			PritanexFingerprintUserRecord record = database.get(PritanexUtil.getHexString(template(finger)));
			message(record != null ? MESSAGE_MATCH : MESSAGE_NO_MATCH, 0, 0, record);
		}
	}

	public void verifyFingerprint_v2(byte[] templateData, int templateType) throws PritanexException {
		Pritanex.getInstance().checkDevice();
		Finger finger = acquire(1, 1);
		if (finger != null) {
			message(Arrays.equals(template(finger), templateData) ? MESSAGE_MATCH : MESSAGE_NO_MATCH, 0, 0, null);
		}
	}

	public void clearFingerprintDatabase() throws PritanexException {
		Pritanex.getInstance().checkDevice();
		database.clear();
	}

	public void resetFingerprintDatabase() throws PritanexException {
		clearFingerprintDatabase();
	}

	/** Ends the operation that is waiting for a finger. */
	public void abort() throws PritanexException {
		Pritanex.getInstance().checkDevice();
		Thread operation = waitingOperation;
		if (operation != null) {
			operation.interrupt();
		}
	}

	/** Prompts for a finger and takes the next one placed; null after a timeout or abort, which are reported. */
	private Finger acquire(int number, int total) {
		waitingOperation = Thread.currentThread();
		try {
			message(MESSAGE_PLACE_FINGER, number, total, null);
			Finger finger = fingers.poll(FINGER_WAIT_SECONDS, TimeUnit.SECONDS);
			if (finger == null) {
				message(MESSAGE_TIMEOUT, 0, 0, null);
			}
			return finger;
		} catch (InterruptedException e) {
			message(MESSAGE_ABORTED, 0, 0, null);
			return null;
		} finally {
			waitingOperation = null;
		}
	}

	private void message(int messageId, int number, int total, PritanexFingerprintUserRecord userRecord) {
		for (PritanexFingerprintListener listener : listeners) {
			listener.userMessageEvent(messageId, number, total, userRecord);
		}
	}

	private static byte[] template(Finger finger) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(finger.image);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Device's part: places a finger (a raw 8-bit grey image) for the next acquisition. */
	public void placeFinger(byte[] image, int numRows, int numColumns) {
		fingers.add(new Finger(image, numRows, numColumns));
	}

	/** The raw grey type gives an ARGB bitmap numColumns wide; other types give null. */
	public static Bitmap getBitmapFromImageData(byte[] data, int imageType, int numRows, int numColumns) {
		if (imageType != IMAGE_TYPE_RAW) {
			return null;
		}
		int[] pixels = new int[numRows * numColumns];
		for (int i = 0; i < pixels.length; i++) {
			int grey = data[i] & 0xFF;
			pixels[i] = 0xFF000000 | (grey << 16) | (grey << 8) | grey;
		}
		return Bitmap.createBitmap(pixels, numColumns, numRows, Bitmap.Config.ARGB_8888);
	}

	public static String getTemplateTypeStringFromIndex(int index) {
		return PritanexUtil.name(TEMPLATE_TYPES, index);
	}

	public static String getImageTypeStringFromIndex(int index) {
		return PritanexUtil.name(IMAGE_TYPES, index);
	}

	public static String getUserMessageStringFromIndex(int index) {
		return PritanexUtil.name(USER_MESSAGES, index);
	}
}
