package com.pritanex.cordova;

import com.pritanex.PritanexProxcardListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*******************************************************************************
 * @class PritanexProxcard
 * 
 * @brief Cordova plugin for the Pritanex proxcard feature.
 ******************************************************************************/
public class PritanexProxcard implements PritanexCordovaInterface {
	
	/*************************************************************************** 
	 * Member variables.
	 **************************************************************************/
	private CallbackContext triggeredCallback = null; 	/** Callback for trigger events. */
	private CallbackContext timeoutCallback = null; 	/** Callback for timeout events. */
	private CallbackContext stoppedCallback = null; 	/** Callback for stopped events. */
	private CallbackContext scannedCallback = null; 	/** Callback for proxcard scan events. */
	
	
	/*************************************************************************** 
	 * Singleton implementation.
	 **************************************************************************/
	
	private static PritanexProxcard instance; /** Singleton instance. */

	/**
	 * Constructor. Private for singleton design pattern.
	 */
	private PritanexProxcard() { };
	
	/**
	 * Returns the singleton instance.
	 * @return Singleton instance.
	 */
	public static PritanexProxcard getInstance() {

		if (instance == null) {
			instance = new PritanexProxcard();
		}

		return instance;
	}
	
	/***************************************************************************
	 * @name PritanexCordovaInterface
	 **************************************************************************/
	/*@{*/
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleOnResume() {
		com.pritanex.PritanexProxcard.getInstance().addEventListener(listener);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleOnPause() {
		com.pritanex.PritanexProxcard.getInstance().removeEventListener(listener);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean execute(String action, JSONObject args, CallbackContext cbc) {

		if (action.equals("isSupported")) {
			isSupported(cbc);
			return true;
		}
		else if (action.equals("clearCallbacks")) {
			clearCallbacks();
			return true;
		}
		else if (action.equals("registerCallbackTriggered")) {
			triggeredCallback = PritanexPlugin.setCallback(triggeredCallback, cbc);
			return true;
		}
		else if (action.equals("registerCallbackTimeout")) {
			timeoutCallback = PritanexPlugin.setCallback(timeoutCallback, cbc);
			return true;
		}
		else if (action.equals("registerCallbackStopped")) {
			stoppedCallback = PritanexPlugin.setCallback(stoppedCallback, cbc);
			return true;
		}
		else if (action.equals("registerCallbackScanned")) {
			scannedCallback = PritanexPlugin.setCallback(scannedCallback, cbc);
			return true;
		}
		else if (action.equals("trigger")) {
			trigger(cbc, args);
			return true;
		}
		
		return false;
	}
	/*@}*/
	
	/**
	 * Starts or stops the proxcard scanner based on the given command given.
	 * @param cbc Callback context.
	 * @param args Arguments passed from the JSON object.
	 */
	private void trigger(final CallbackContext cbc, final JSONObject args) {
		Thread thread = new Thread() {

			public void run() {

				boolean enable = args.optBoolean("enable", false);

				try {
					com.pritanex.PritanexProxcard.getInstance().trigger(enable);
				} catch (Exception e) {
					cbc.error("Error: " + e.toString());
					return;
				}
				cbc.success();
			}
		};
		thread.start();
	}
	
	/**
	 * Checks on a background thread whether the proxcard reader is supported
	 * and sends the result back.
	 * @param cbc Callback context for sending back results.
	 */	
	private void isSupported(final CallbackContext cbc) {

		Thread thread = new Thread() {
			
			public void run() {
				
				boolean ret = com.pritanex.PritanexProxcard.getInstance().isProxcardSupported();
				cbc.sendPluginResult(new PluginResult(PluginResult.Status.OK,ret));
			}
		};
		
		thread.start();
	}
	
	/**
	 * Clears the callbacks associated with proxcard events.
	 */
	private void clearCallbacks() {
		triggeredCallback = PritanexPlugin.clearCallback(triggeredCallback);
		timeoutCallback = PritanexPlugin.clearCallback(timeoutCallback);
		stoppedCallback = PritanexPlugin.clearCallback(stoppedCallback);
		scannedCallback = PritanexPlugin.clearCallback(scannedCallback);
	}

	/**
	 * Implementation of proxcard listener. This listener method is called whenever data
	 * is received from the reader.
	 */
	private final PritanexProxcardListener listener = new PritanexProxcardListener() {
		
		public void proxcardScanningStopped() {
			final CallbackContext stoppedCallback = PritanexProxcard.this.stoppedCallback; // read once, as clearCallbacks may set the field to null meanwhile
			if (stoppedCallback != null) {
				stoppedCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true));
			}
		}

		public void proxcardScannedEvent(byte[] data, int type) {
			final CallbackContext scannedCallback = PritanexProxcard.this.scannedCallback; // read once, as clearCallbacks may set the field to null meanwhile
			if (scannedCallback != null) {
				JSONObject proxcardData = new JSONObject();
				
				try {
					JSONArray jsonData = PritanexJSONUtil.byteArrayToJsonArray(data);
					proxcardData.put("data", jsonData);
					proxcardData.put("type", com.pritanex.PritanexProxcard.TYPE.getString(type));
					proxcardData.put("typeInt", type);
				}
				catch (JSONException e) {
					scannedCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.ERROR, true, "Error creating JSON object."));
					return;
				}
				
				scannedCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, proxcardData));
			}	
		}

		public void proxcardScanTriggerEvent() {
			final CallbackContext triggeredCallback = PritanexProxcard.this.triggeredCallback; // read once, as clearCallbacks may set the field to null meanwhile
			if (triggeredCallback != null) {
				triggeredCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true));
			}
		}

		public void proxcardScanTimeoutEvent() {
			final CallbackContext timeoutCallback = PritanexProxcard.this.timeoutCallback; // read once, as clearCallbacks may set the field to null meanwhile
			if (timeoutCallback != null) {
				timeoutCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true));
			}
		}
	};
}
