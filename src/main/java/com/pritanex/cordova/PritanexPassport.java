package com.pritanex.cordova;

import com.pritanex.PritanexPassportListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

/*******************************************************************************
 * @class PritanexPassport
 * 
 * @brief Cordova plugin for the Pritanex passport feature.
 ******************************************************************************/
public class PritanexPassport implements PritanexCordovaInterface {
	
	/*************************************************************************** 
	 * Member variables.
	 **************************************************************************/
	private CallbackContext passportReadCallback = null; /** Cordova callback for read events. */
	
	
	/*************************************************************************** 
	 * Singleton implementation.
	 **************************************************************************/
	private static PritanexPassport instance;

	
	/***************************************************************************
	 * @name PritanexCordovaInterface
	 **************************************************************************/
	/*@{*/
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleOnResume() {
		com.pritanex.PritanexPassport.getInstance().addEventListener(passportListener);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleOnPause() {
		com.pritanex.PritanexPassport.getInstance().removeEventListener(passportListener);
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
		else if (action.equals("registerCallback")) {
			passportReadCallback = PritanexPlugin.setCallback(passportReadCallback, cbc);
			return true;
		}
		
		return false;
	}
	/*@}*/
	
	/**
	 * Returns a Pritanex Passport instance.
	 * @return Pritanex Passport instance.
	 */
	public static PritanexPassport getInstance() {

		if (instance == null) {
			instance = new PritanexPassport();
		}

		return instance;
	}
	
	/**
	 * Constructor creating an instance of PritanexPassport. Private
	 * because it is a singleton pattern.
	 */
	private PritanexPassport() {
		
	}
	
	/**
	 * Checks on a background thread whether the passport reader is supported
	 * and sends the result back.
	 * @param cbc Callback context for sending back results.
	 */	
	private void isSupported(final CallbackContext cbc) {

		Thread thread = new Thread() {
			
			public void run() {
				
				boolean ret = com.pritanex.PritanexPassport.getInstance().isPassportSupported();
				cbc.sendPluginResult(new PluginResult(PluginResult.Status.OK,ret));
			}
		};
		
		thread.start();
	}
	
	/**
	 * Clears the callbacks which have been registered.
	 */
	public void clearCallbacks() {
		passportReadCallback = PritanexPlugin.clearCallback(passportReadCallback);
	}
	
	/**
	 * Implementation of the passport listener.
	 */
	private final PritanexPassportListener passportListener = new PritanexPassportListener() {
		
		/**
		 * Called when an event occurs from the passport reader.
		 */
		public void passportReadEvent(String passportString) {
			final CallbackContext passportReadCallback = PritanexPassport.this.passportReadCallback; // read once, as clearCallbacks may set the field to null meanwhile
			if (passportReadCallback != null) {
				passportReadCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, passportString));
			}
		}
	};
}
