/*
 * Exposes the device MRTD functions to Cordova: a support check, a read of one file keyed by MRZ
 * data, and progress events. getDataFromMRZ runs the device call on a new thread and replies with
 * the file's raw BER-TLV bytes. Progress percentages arrive through the listener on the single
 * registered context. The listener is attached in handleOnResume and detached in handleOnPause.
 */
package com.pritanex.cordova;

import com.pritanex.PritanexBerTlv;
import com.pritanex.PritanexMRTDProgressListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class PritanexMRTD implements PritanexCordovaInterface {
	private static PritanexMRTD instance;
	/**
	 * Holds the one context registered for progress; while it is null, progress events are
	 * dropped.
	 */
	private CallbackContext mrtdProgressCallback = null;

	private PritanexMRTD() {
	};

	/**
	 * Creates the single instance lazily, so the registered context persists across execute calls.
	 */
	public static PritanexMRTD getInstance() {
		if (instance == null)
			instance = new PritanexMRTD();
		return instance;
	}

	@Override
	public void handleOnResume() {
		com.pritanex.PritanexMRTD.getInstance().addEventListener(listener);
	}

	@Override
	public void handleOnPause() {
		com.pritanex.PritanexMRTD.getInstance().removeEventListener(listener);
	}

	@Override
	public boolean execute(final String action, final JSONObject args, final CallbackContext cbc) {
		if (action.equals("isSupported")) {
			isSupported(cbc);
			return true;

		} else if (action.equals("clearCallbacks")) {
			clearCallbacks();
			return true;
			
		} else if (action.equals("registerCallbackMRTDProgress")) {
			mrtdProgressCallback = PritanexPlugin.setCallback(mrtdProgressCallback, cbc);
			return true;
			
		} else if (action.equals("getDataFromMRZ")) {
			getDataFromMRZ(cbc, args);
			return true;
		}

		return false;
	}

	private void isSupported(final CallbackContext cbc) {
		new Thread() {
			public void run() {
				boolean ret = com.pritanex.PritanexMRTD.getInstance().isPritanexMRTDSupported();
				cbc.sendPluginResult(new PluginResult(PluginResult.Status.OK, ret));
			};
		}.start();
	}

	private void getDataFromMRZ(final CallbackContext cbc, final JSONObject args) {
		new Thread() {
			@Override
			public void run() {
				// Missing keys fall back to an empty string and file 0, and the device call is
				// still made with those defaults.
				String trackData = args.optString("trackData", "");
				int fileID = args.optInt("fileID", 0);
				
				// The MRZ is the chip access key, so only its length is logged.
				PritanexPlugin.log("trackData: " + trackData.length() + " characters");
				PritanexPlugin.log("fileID: " + fileID);
				
				try {
					PritanexBerTlv tlv = com.pritanex.PritanexMRTD.getDataFromMRZ(trackData, fileID);
					// The reply is an array of unsigned 0 to 255 values holding the raw BER-TLV
					// encoding, left for the caller to parse.
					JSONArray jsonBERTLV = PritanexJSONUtil.byteArrayToJsonArray(tlv.getRawData());
					cbc.sendPluginResult(new PluginResult(PluginResult.Status.OK, jsonBERTLV));
					
				} catch (Exception e) {
					cbc.error("Error: " + e.toString());
					return;
				}
			}
		}.start();
	}
	
	private void clearCallbacks() {
		mrtdProgressCallback = PritanexPlugin.clearCallback(mrtdProgressCallback);
	}
	
	private PritanexMRTDProgressListener listener = new PritanexMRTDProgressListener() {
		
		@Override
		public void progressUpdate(int percentage) {
			final CallbackContext mrtdProgressCallback = PritanexMRTD.this.mrtdProgressCallback; // read once, as clearCallbacks may set the field to null meanwhile
			if(mrtdProgressCallback != null) {
				// Each update is sent as an OK result that carries the percentage as a number.
				mrtdProgressCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, percentage));
			}
		}
	};
}
