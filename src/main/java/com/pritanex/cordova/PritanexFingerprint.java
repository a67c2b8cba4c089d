/*
 * Exposes fingerprint enrolment, identification, verification, database maintenance and image
 * conversion to Cordova, and relays device events to stored JavaScript callbacks. execute maps
 * each action string to a handler. Most handlers check their JSON arguments on the calling thread,
 * then start a thread that calls the device and replies through cbc only on failure. Beyond those
 * replies, output reaches JavaScript as listener events: template, image and user-message data are
 * turned into JSON objects and sent on the three registered contexts. The listener is attached in
 * handleOnResume and detached in handleOnPause, and the event thread reads the callback fields
 * while execute may change them.
 */
package com.pritanex.cordova;

import android.graphics.Bitmap;
import android.util.Base64;

import com.pritanex.PritanexException;
import com.pritanex.PritanexFingerprintListener;
import com.pritanex.PritanexFingerprintUserRecord;

import java.io.ByteArrayOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PritanexFingerprint implements PritanexCordovaInterface {

	/**
	 * Attaching here and detaching in handleOnPause means device events that arrive while paused
	 * reach no callback.
	 */
	@Override
	public void handleOnResume() {
		com.pritanex.PritanexFingerprint.getInstance().addEventListener(fingerprintListener);
	}

	@Override
	public void handleOnPause() {
		com.pritanex.PritanexFingerprint.getInstance().removeEventListener(fingerprintListener);
	}
	

	// Private attributes.
	private CallbackContext templateCallback = null;
	/**
	 * Together with templateCallback above, these hold one stored context per event kind; a null
	 * field makes the listener skip that event.
	 */
	private CallbackContext imageCallback = null;
	private CallbackContext userMessageCallback = null;

	// Singleton.

	private PritanexFingerprint() {
	}

	private static PritanexFingerprint instance;

	/**
	 * Creates the shared instance on first use; every later call returns it, so registered
	 * contexts stay with that one object.
	 */
	public static PritanexFingerprint getInstance() {
		if (instance == null)
			instance = new PritanexFingerprint();
		return instance;
	}

	// Plugin code.

	@Override
	public boolean execute(String action, JSONObject args, final CallbackContext cbc) {
		// Every recognised action returns true at once, before its thread or device event has
		// replied; only an unknown action yields false.
		if (action.equals("isSupported")) {
			isSupported(cbc);
			return true;

		} else if (action.equals("clearCallbacks")) {
			clearCallbacks();
			return true;

		} else if (action.equals("registerTemplateDataCallback")) {
			templateCallback = PritanexPlugin.setCallback(templateCallback, cbc);
			return true;

		} else if (action.equals("registerImageDataEventCallback")) {
			imageCallback = PritanexPlugin.setCallback(imageCallback, cbc);
			return true;

		} else if (action.equals("registerUserMessageEventCallback")) {
			userMessageCallback = PritanexPlugin.setCallback(userMessageCallback, cbc);
			return true;

		} else if (action.equals("enrolFingerprint")) {
			enrolFingerprint(cbc, args);
			return true;

		} else if(action.equals("enrolFingerprintToDatabase")) {
			enrolFingerprintToDatabase(cbc, args);
			return true;

		} else if(action.equals("identifyFingerprint")) {
			identifyFingerprint(cbc, args);
			return true;

		} else if(action.equals("verifyFingerprint")) {
			verifyFingerprint(cbc, args);
			return true;

		} else if (action.equals("clearFingerprintDatabase")) {
			clearFingerprintDatabase(cbc, args);
			return true;

		} else if (action.equals("resetFingerprintDatabase")) {
			resetFingerprintDatabase(cbc, args);
			return true;

		} else if(action.equals("abort")) {
			abort(cbc, args);
			return true;

		} else if(action.equals("convertImageToBase64")) {
			performImageConversion(cbc, args);
			return true;
		}

		return false;
	}

	private void isSupported(final CallbackContext cbc) {
		new Thread() {
			public void run() {
				// The support query runs off the calling thread, and its boolean is the only reply
				// sent on cbc.
				boolean ret = com.pritanex.PritanexFingerprint.getInstance().isFingerprintSupported();
				cbc.sendPluginResult(new PluginResult(PluginResult.Status.OK, ret));
			};
		}.start();
	}

	private void clearCallbacks() {
		templateCallback = PritanexPlugin.clearCallback(templateCallback);
		imageCallback = PritanexPlugin.clearCallback(imageCallback);
		userMessageCallback = PritanexPlugin.clearCallback(userMessageCallback);
	}

	private void enrolFingerprint(final CallbackContext cbc, final JSONObject args) {
		int templateType = 0;
		int imageType = 0;
		int numAcquisitions = 0;
		int numFingers = 0;
		try {
			// getInt requires each key to be present and numeric; a missing one throws, sends an
			// ERROR result and starts no thread.
			templateType = args.getInt("templateType");
			imageType = args.getInt("imageType");
			numAcquisitions = args.getInt("numAcquisitions");
			numFingers = args.getInt("numFingers");
		} catch(JSONException e) {
			cbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.ERROR, false, e.toString()));
			return;
		}

		// Final copies let the anonymous thread capture values that the try block assigned.
		final int _templateType = templateType;
		final int _imageType = imageType;
		final int _numAcquisitions = numAcquisitions;
		final int _numFingers = numFingers;

		new Thread() {
			public void run() {
				try {
					// Nothing is sent through cbc on success. Only a PritanexException produces a
					// result here.
					com.pritanex.PritanexFingerprint.getInstance().enrolFingerprint_v2(_templateType, _imageType, _numAcquisitions, _numFingers);

				} catch (PritanexException e) {
					cbc.error("Error: " + e.toString());
				}
			};
		}.start();
	}

	private final void enrolFingerprintToDatabase(final CallbackContext cbc, final JSONObject args) {
		int templateType = 0;
		int imageType = 0;
		int numAcquisitions = 0;
		int numFingers = 0;
		PritanexFingerprintUserRecord userRecord = null;
		try {
			templateType = args.getInt("templateType");
			imageType = args.getInt("imageType");
			numAcquisitions = args.getInt("numAcquisitions");
			numFingers = args.getInt("numFingers");
			// userRecord must be an object with a string userID and a userData array. All of them
			// are parsed before the thread starts, so bad input fails without touching the device.
			JSONObject user = args.getJSONObject("userRecord");
			String userID = user.getString("userID");
			JSONArray data = user.getJSONArray("userData");
			// Each userData entry keeps only its low 8 bits; see PritanexJSONUtil.
			byte[] userData = PritanexJSONUtil.jsonArrayToByteArray(data);
			userRecord = new PritanexFingerprintUserRecord(userID, userData);
		} catch(JSONException e) {
			cbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.ERROR, false, e.toString()));
			return;
		}

		final int _templateType = templateType;
		final int _imageType = imageType;
		final int _numAcquisitions = numAcquisitions;
		final int _numFingers = numFingers;
		final PritanexFingerprintUserRecord _userRecord = userRecord;

		new Thread() {
			public void run() {
				try {
					com.pritanex.PritanexFingerprint.getInstance().enrolFingerprintToDatabase_v2(_templateType, _imageType, _numAcquisitions, _numFingers, _userRecord);
				} catch(PritanexException e) {
					cbc.error("Error: " + e.toString());
				}
			};
		}.start();
	}

	private final void identifyFingerprint(final CallbackContext cbc, final JSONObject args) {
		new Thread() {
			public void run() {
				try {
					// Takes nothing from args; only a PritanexException is reported on cbc, and a
					// normal return sends nothing here.
					com.pritanex.PritanexFingerprint.getInstance().identifyFingerprint_v2();
				} catch(PritanexException e) {
					cbc.error("Error: " + e.toString());
				}
			};
		}.start();
	}

	private final void verifyFingerprint(final CallbackContext cbc, final JSONObject args) {
		byte[] templateData;
		int templateType;
		try {
			// The keys data and typeInt match those createTemplateJSONObject builds, so a template
			// object received through templateCallback can be passed back unchanged. Its unsigned
			// 0 to 255 values are written back as the original bytes.
			templateData = PritanexJSONUtil.jsonArrayToByteArray(args.getJSONArray("data"));
			templateType = args.getInt("typeInt");
		} catch(JSONException e) {
			// Parse failures here reply with cbc.error, unlike the enrol handlers, which send an
			// ERROR PritanexPluginResult.
			cbc.error("Error: " + e.toString());
			return;
		}

		new Thread() {
			public void run() {
				try {
					com.pritanex.PritanexFingerprint.getInstance().verifyFingerprint_v2(templateData, templateType);
				} catch(PritanexException e) {
					cbc.error("Error: " + e.toString());
				}
			};
		}.start();
	}

	/**
	 * Clear, reset and abort share this shape: no arguments are read, the device call runs on a
	 * new thread, and only a PritanexException produces a reply.
	 */
	private final void clearFingerprintDatabase(final CallbackContext cbc, final JSONObject args) {
		new Thread() {
			public void run() {
				try {
					com.pritanex.PritanexFingerprint.getInstance().clearFingerprintDatabase();
				} catch(PritanexException e) {
					cbc.error("Error: " + e.toString());
				}
			};
		}.start();
	}

	private final void resetFingerprintDatabase(final CallbackContext cbc, final JSONObject args) {
		new Thread() {
			public void run() {
				try {
					com.pritanex.PritanexFingerprint.getInstance().resetFingerprintDatabase();
				} catch(PritanexException e) {
					cbc.error("Error: " + e.toString());
				}
			};
		}.start();
	}

	private final void abort(final CallbackContext cbc, final JSONObject args) {
		new Thread() {
			public void run() {
				try {
					com.pritanex.PritanexFingerprint.getInstance().abort();
				} catch(PritanexException e) {
					cbc.error("Error: " + e.toString());
				}
			};
		}.start();
	}

	/**
	 * Runs on the calling thread, unlike the other handlers. It replies with a data URI, with a
	 * message for an unsupported type, or with an error.
	 */
	private final void performImageConversion(final CallbackContext cbc, final JSONObject args) {
		try {
			// Reads the same keys createImageJSONObject writes, so an image from imageCallback can
			// be converted as received.
			JSONObject image = args.getJSONObject("image");
			int numColumns = image.getInt("numColumns");
			int numRows = image.getInt("numRows");
			int imageType = image.getInt("typeInt");
			JSONArray jsonData = image.getJSONArray("data");
			byte[] data = PritanexJSONUtil.jsonArrayToByteArray(jsonData);

			// TODO: Run in thread?
			Bitmap bmp = com.pritanex.PritanexFingerprint.getBitmapFromImageData(data, imageType, numRows, numColumns);
			// A null bitmap is reported with OK status and a message string, so it reaches the
			// success side in JavaScript rather than the error side.
			if (bmp == null) {
				cbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, false, "Error: Image type decoding not supported."));
				return;
			}

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 100 does not change the output.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] processedData = stream.toByteArray();
			// Prefixing the Base64 text with the PNG data URI header makes the string usable
			// directly as an image source.
			String convertedString = "data:image/png;base64," + new String(Base64.encode(processedData, Base64.DEFAULT));

			cbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, false, convertedString));

		} catch(Exception e) {
			cbc.error("Error: " + e.toString());
		}
	}

	/**
	 * Returns null rather than throwing on a JSON failure; the template listener turns that null
	 * into an ERROR result.
	 */
	private final JSONObject createTemplateJSONObject(byte[] data, int templateType) {
		JSONObject templateData = new JSONObject();
		try {
			JSONArray jsonData = PritanexJSONUtil.byteArrayToJsonArray(data);
			templateData.put("data", jsonData);
			// type holds the name for the index and typeInt the index itself, which
			// verifyFingerprint reads back.
			templateData.put("type", com.pritanex.PritanexFingerprint.getTemplateTypeStringFromIndex(templateType));
			templateData.put("typeInt", templateType);

		} catch(JSONException e) {
			PritanexPlugin.log(e.toString());
			return null;
		}
		return templateData;
	}

	/**
	 * Same shape as the template object plus the dimensions; any exception, not just
	 * JSONException, is logged and yields null.
	 */
	private final JSONObject createImageJSONObject(byte[] data, int imageType, int numRows, int numColumns) {
		JSONObject imageData = new JSONObject();
		try {
			JSONArray dataRaw = PritanexJSONUtil.byteArrayToJsonArray(data);
			imageData.put("data", dataRaw);
			imageData.put("numRows", numRows);
			imageData.put("numColumns", numColumns);
			imageData.put("type", com.pritanex.PritanexFingerprint.getImageTypeStringFromIndex(imageType));
			imageData.put("typeInt", imageType);
		} catch(Exception e) {
			PritanexPlugin.log(e.toString());
			return null;
		}
		return imageData;
	}

	/**
	 * userRecord is attached only when the event carries one, with userData converted to unsigned
	 * 0 to 255 values; otherwise the key is absent.
	 */
	private final JSONObject createUserMessageJSONObject(int messageId, int number, int total, PritanexFingerprintUserRecord userRecord) {
		JSONObject userMessage = new JSONObject();
		JSONObject record = new JSONObject();
		try {
			userMessage.put("text", com.pritanex.PritanexFingerprint.getUserMessageStringFromIndex(messageId));
			userMessage.put("id", messageId);
			userMessage.put("number", number);
			userMessage.put("total", total);

			if (userRecord != null) {
				JSONArray data = PritanexJSONUtil.byteArrayToJsonArray(userRecord.getUserData());
				record.put("userID", userRecord.getDatabaseUserID());
				record.put("userData", data);
				userMessage.put("userRecord", record);
			}
		} catch(Exception e) {
			PritanexPlugin.log(e.toString());
			return null;
		}
		return userMessage;
	}

	/**
	 * Each method skips the event when its context is null, sends ERROR when the JSON builder
	 * returned null, and otherwise sends OK with the built object.
	 */
	private final PritanexFingerprintListener fingerprintListener = new PritanexFingerprintListener() {

		@Override
		public void imageDataEvent(byte[] data, int imageType, int numRows, int numColumns) {
			final CallbackContext imageCallback = PritanexFingerprint.this.imageCallback; // read once, as clearCallbacks may set the field to null meanwhile
			if (imageCallback != null) {
				JSONObject imageData = createImageJSONObject(data, imageType, numRows, numColumns);
				if (imageData == null) {
					imageCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.ERROR, true, "Error creating JSON object."));
					return;
				}
				imageCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, imageData));
			}
		}

		@Override
		public void templateDataEvent(byte[] data, int templateType) {
			final CallbackContext templateCallback = PritanexFingerprint.this.templateCallback; // read once, as clearCallbacks may set the field to null meanwhile
			if (templateCallback != null) {

				JSONObject templateData = createTemplateJSONObject(data, templateType);
				if (templateData == null) {
					templateCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.ERROR, true, "Error creating JSON object."));
					return;
				}
				templateCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, templateData));
			}
		}

		@Override
		public void userMessageEvent(int messageId, int number, int total, PritanexFingerprintUserRecord userRecord) {
			final CallbackContext userMessageCallback = PritanexFingerprint.this.userMessageCallback; // read once, as clearCallbacks may set the field to null meanwhile
			if (userMessageCallback != null) {

				JSONObject userMessageData = createUserMessageJSONObject(messageId, number, total, userRecord);
				if (userMessageData == null) {
					userMessageCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.ERROR, true, "Error creating JSON object."));
					return;
				}
				userMessageCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, userMessageData));
			}
		}
	};
}
