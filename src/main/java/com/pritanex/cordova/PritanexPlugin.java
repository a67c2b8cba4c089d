package com.pritanex.cordova;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.pritanex.PritanexDriverNotInstalledException;
import com.pritanex.PritanexNotOpenException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*******************************************************************************
 * @class PritanexPlugin
 * 
 * @brief Cordova plugin handling all Pritanex device interfaces.
 ******************************************************************************/
public class PritanexPlugin extends CordovaPlugin {
	
	private static final String TAG = "PritanexPlugin";	/** Tag string for log messages. */
	
	private String fatalError = null;					/** String used for error handling. */

	private static final CommsDebugBridge cdb = new CommsDebugBridge("");
	
	/**
	 * Writes a message to the error log.
	 * @param message Message to write.
	 */
	public static void log(String message) {
		Log.e(TAG, "PritanexPlugin " + message);
		cdb.log("PritanexPlugin " + message);
	}
	
	/**
	 * Deregisters the old callback by sending a NO_RESULT result without keep
	 * callback, then registers a new callback by sending a NO_RESULT result with
	 * keep callback.
	 * 
	 * @param oldcbc The old callback context to deregister.
	 * @param newcbc The new callback context which will be use.
	 * @return A new callback context.
	 */
	public static CallbackContext setCallback(CallbackContext oldcbc, CallbackContext newcbc) {
		// Deregister old callback.
		if (oldcbc != null) {
			oldcbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.NO_RESULT, false));
		}


		if (newcbc != null) {
			newcbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.NO_RESULT, true));
		}

		return newcbc;
	}

	/**
	 * Deregisters the callback by sending a NO_RESULT result without keep callback.
	 * @param cbc The old callback context to deregister.
	 * @return A null value.
	 */
	public static CallbackContext clearCallback(CallbackContext cbc) {
		// Deregister old callback.
		if (cbc != null) {
			cbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.NO_RESULT, false));
		}

		return null;
	}

	/**
	 * Resumes the plugin.
	 * 
	 * @param multitasking Whether multitasking is enabled.
	 */
	@Override
	public void onResume(boolean multitasking) {

		super.onResume(multitasking);
		handleOnResume();

	}
	
	/**
	 * Handles resuming of the driver.
	 */
	private void handleOnResume() {
		try {
			Pritanex.getInstance().handleOnResume();
			PritanexBarcode.getInstance().handleOnResume();
			PritanexProxcard.getInstance().handleOnResume();
			PritanexPassport.getInstance().handleOnResume();
			PritanexMagstripe.getInstance().handleOnResume();
			PritanexFingerprint.getInstance().handleOnResume();
			PritanexMRTD.getInstance().handleOnResume();
			PritanexUtil.getInstance().handleOnResume();
			PritanexSmartcard.getInstance().handleOnResume();
		}
		catch (PritanexNotOpenException e) {}
	}
	
	/**
	 * Puts the plugin into a sleep state.
	 * 
	 * @param multitasking Whether multitasking is enabled.
	 */
	@Override
	public void onPause(boolean multitasking) {
		handleOnPause();
		super.onPause(multitasking);
	}
	
	/**
	 * Handles sleeping of the driver.
	 */
	private void handleOnPause() {
		try {
			Pritanex.getInstance().handleOnPause();
			PritanexBarcode.getInstance().handleOnPause();
			PritanexProxcard.getInstance().handleOnPause();
			PritanexPassport.getInstance().handleOnPause();
			PritanexMagstripe.getInstance().handleOnPause();
			PritanexFingerprint.getInstance().handleOnPause();
			PritanexMRTD.getInstance().handleOnPause();
			PritanexUtil.getInstance().handleOnPause();
			PritanexSmartcard.getInstance().handleOnPause();
		}
		catch (PritanexNotOpenException e) {}
	}

	/**
	 * Called when the webview is refreshed.
	 */
	@Override
	public void onReset() {
	}
	
	/**
	 * Overridden method which is called by cordova when the plugin is first initialised.
	 * This method manages the initialisation of all the other plugin classes.
	 * @param cordova Cordova plugin interface.
	 * @param webView Cordova web view.
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

		Context ctx = cordova.getActivity();
		String appName = "Generic Cordova Application";

		try{
			PackageManager pm = ctx.getPackageManager();

			ApplicationInfo ai = pm.getApplicationInfo(ctx.getPackageName(), 0);
			appName = (String)pm.getApplicationLabel(ai);
		}
		catch(Exception e){
			log("Could not get application name: " + e.toString());
		}

		try {
			com.pritanex.Pritanex.open(ctx, appName);
		} catch (PritanexDriverNotInstalledException e) {
			log("Could not bind to Pritanex driver: " + e.toString());
			fatalError = "Could not bind to Pritanex driver. Pritanex driver is not installed.";
		}

		handleOnResume();
	}
	
	/**
	 * Method called by cordova when a plugin is invoked.
	 * This method manages all communication between cordova and the
	 * different plugin classes.
	 * @param action Command given by web interface.
	 * @param args Arguments given by web interface.
	 * @param cbc Callback context.
	 * @return A boolean indicating the success, or failure, of the action.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext cbc) {
		if (fatalError != null) {
			cbc.error(fatalError);
			return true;
		}

		boolean success = false;
		String command;
		JSONObject arguments;
		
		try {
			arguments = args.getJSONObject(0);
			command = arguments.getString("command");
		}
		catch (JSONException e) {
			log("JSON exception, missing command.");
			return false;
		}

		log("Cordova invoked: " + action);
		log("Command: " + command);

		if (action.length() > 0) {
			if (action.equals("Pritanex")) {
				success = Pritanex.getInstance().execute(command, arguments, cbc);
			}
			else if (action.equals("PritanexBarcode")) {
				success = PritanexBarcode.getInstance().execute(command, arguments, cbc);
			}
			else if (action.equals("PritanexProxcard")) {
				success = PritanexProxcard.getInstance().execute(command, arguments, cbc);
			}
			else if (action.equals("PritanexPassport")) {
				success = PritanexPassport.getInstance().execute(command, arguments, cbc);
			}
			else if (action.equals("PritanexMagstripe")) {
				success = PritanexMagstripe.getInstance().execute(command, arguments, cbc);
			}
			else if (action.equals("PritanexFingerprint")) {
				success = PritanexFingerprint.getInstance().execute(command, arguments, cbc);
			}
			else if (action.equals("PritanexMRTD")) {
				success = PritanexMRTD.getInstance().execute(command, arguments, cbc);
			}
			else if (action.equals("PritanexUtil")) {
				success = PritanexUtil.getInstance().execute(command, arguments, cbc);
			}
			else if (action.equals("PritanexSmartcard")) {
				success = PritanexSmartcard.getInstance().execute(command, arguments, cbc);
			}

			if (!success) {
				log("Error: Unknown action.");
			}
		}

		return success;
	}
}
