/*
 * Bridges Cordova barcode actions to the device barcode singleton and relays its events back to
 * JavaScript. execute dispatches on the action string. The register actions store one
 * CallbackContext per event kind, and clearCallbacks drops all four. isSupported and trigger call
 * the device on a new thread and reply on the context they were given. handleOnResume attaches the
 * single listener and handleOnPause detaches it, so events reach the stored contexts only between
 * those calls; the callback fields are shared between the execute caller and the thread that fires
 * device events.
 */
package com.pritanex.cordova;

import com.pritanex.PritanexBarcodeListener;
import com.pritanex.PritanexBarcodeSymbology;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class PritanexBarcode implements PritanexCordovaInterface {

	@Override
	public void handleOnResume() {
		com.pritanex.PritanexBarcode.getInstance().addEventListener(barcodeListener);
	}

	@Override
	public void handleOnPause() {
		com.pritanex.PritanexBarcode.getInstance().removeEventListener(barcodeListener);
	}
	
	// Private attributes.
	private CallbackContext triggeredCallback = null;
	/**
	 * Together with triggeredCallback above, these hold one context per event kind; while a field
	 * is null the listener drops that event.
	 */
	private CallbackContext timeoutCallback = null;
	private CallbackContext stoppedCallback = null;
	private CallbackContext scannedCallback = null;

	// Singleton.

	private PritanexBarcode() {
	}

	private static PritanexBarcode instance;

	/**
	 * Creates the instance on first call; every later call returns the same object, so callbacks
	 * registered through it persist across execute calls.
	 */
	public static PritanexBarcode getInstance() {
		if (instance == null)
			instance = new PritanexBarcode();
		return instance;
	}

	// Plugin code.

	@Override
	public boolean execute(String action, JSONObject args, final CallbackContext cbc) {
		// Every handled action returns true at once, although most replies come later from another
		// thread or from device events; false is returned only for an unrecognised action string.
		if (action.equals("isSupported")) {
			isSupported(cbc);
			return true;

		} else if (action.equals("clearCallbacks")) {
			clearCallbacks();
			return true;

		} else if (action.equals("registerCallbackTriggered")) {
			triggeredCallback = PritanexPlugin.setCallback(triggeredCallback, cbc);
			return true;

		} else if (action.equals("registerCallbackTimeout")) {
			timeoutCallback = PritanexPlugin.setCallback(timeoutCallback, cbc);
			return true;

		} else if (action.equals("registerCallbackStopped")) {
			stoppedCallback = PritanexPlugin.setCallback(stoppedCallback, cbc);
			return true;

		} else if (action.equals("registerCallbackScanned")) {
			scannedCallback = PritanexPlugin.setCallback(scannedCallback, cbc);
			return true;

		} else if (action.equals("trigger")) {
			trigger(cbc, args);
			return true;
		}

		return false;
	}

	private void isSupported(final CallbackContext cbc) {
		new Thread() {
			public void run() {
				boolean ret = com.pritanex.PritanexBarcode.getInstance().isBarcodeSupported();
				cbc.sendPluginResult(new PluginResult(PluginResult.Status.OK, ret));
			};
		}.start();
	}

	private void clearCallbacks() {
		triggeredCallback = PritanexPlugin.clearCallback(triggeredCallback);
		timeoutCallback = PritanexPlugin.clearCallback(timeoutCallback);
		stoppedCallback = PritanexPlugin.clearCallback(stoppedCallback);
		scannedCallback = PritanexPlugin.clearCallback(scannedCallback);
	}

	private void trigger(final CallbackContext cbc, final JSONObject args) {
		new Thread() {
			public void run() {
				// A missing enable key yields false, so the device is then asked to turn the
				// trigger off.
				boolean enable = args.optBoolean("enable", false);
				try {
					com.pritanex.PritanexBarcode.getInstance().trigger(enable);
				} catch(Exception e) {
					// Any exception from the device ends the thread here with an error reply, so
					// success is sent only when trigger returns normally.
					cbc.error("Error: " + e.toString());
					return;
				}
				cbc.success();
			};
		}.start();
	}

	/**
	 * Kept in one final field so removeEventListener in handleOnPause receives the same object
	 * that handleOnResume added.
	 */
	private final PritanexBarcodeListener barcodeListener = new PritanexBarcodeListener() {

		@Override
		public void barcodeTriggeredEvent() {
			final CallbackContext triggeredCallback = PritanexBarcode.this.triggeredCallback; // read once, as clearCallbacks may set the field to null meanwhile
			if (triggeredCallback != null)
				triggeredCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true));
		}

		@Override
		public void barcodeTimeoutEvent() {
			final CallbackContext timeoutCallback = PritanexBarcode.this.timeoutCallback; // read once, as clearCallbacks may set the field to null meanwhile
			if (timeoutCallback != null)
				timeoutCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true));
		}

		@Override
		public void barcodeScanningStopped() {
			final CallbackContext stoppedCallback = PritanexBarcode.this.stoppedCallback; // read once, as clearCallbacks may set the field to null meanwhile
			if (stoppedCallback != null)
				stoppedCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true));
		}

		@Override
		public void barcodeScannedEvent(final String barcode, final int symbologyType) {
			final CallbackContext scannedCallback = PritanexBarcode.this.scannedCallback; // read once, as clearCallbacks may set the field to null meanwhile
			if (scannedCallback != null) {
				// The scan is sent as an object holding the raw text, the symbology name looked up
				// from its index, and the index itself.
				JSONObject barcodeData = new JSONObject();
				try {
					barcodeData.put("data", barcode);
					barcodeData.put("symbology", PritanexBarcodeSymbology.getSymbologyStringFromIndex(symbologyType));
					barcodeData.put("symbologyInt", symbologyType);
				} catch (JSONException e) {
					scannedCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.ERROR, true, "Error creating JSON object."));
					return;
				}

				scannedCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, barcodeData));
			}
		}
	};
}
