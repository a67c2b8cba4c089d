/*
 * Wraps Cordova's PluginResult so that each constructor also sets whether the JavaScript callback
 * stays registered after this result is delivered.
 */
package com.pritanex.cordova;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class PritanexPluginResult extends PluginResult {

	/**
	 * With NO_RESULT, true registers a callback without sending data and false releases it;
	 * setCallback and clearCallback rely on this pairing.
	 */
	public PritanexPluginResult(Status status, boolean keepCallback) {
		super(status);
		setKeepCallback(keepCallback);
	}

	public PritanexPluginResult(Status status, boolean keepCallback, boolean message) {
		super(status, message);
		setKeepCallback(keepCallback);
	}

	public PritanexPluginResult(Status status, boolean keepCallback, byte[] data) {
		super(status, data);
		setKeepCallback(keepCallback);
	}

	/**
	 * Here data comes before keepCallback, and binaryString, which picks how the base class
	 * encodes the bytes, comes last; swapping the two booleans still compiles.
	 */
	public PritanexPluginResult(Status status, byte[] data, boolean keepCallback, boolean binaryString) {
		super(status, data, binaryString);
		setKeepCallback(keepCallback);
	}

	public PritanexPluginResult(Status status, boolean keepCallback, float value) {
		super(status, value);
		setKeepCallback(keepCallback);
	}

	public PritanexPluginResult(Status status, boolean keepCallback, int value) {
		super(status, value);
		setKeepCallback(keepCallback);
	}

	public PritanexPluginResult(Status status, boolean keepCallback, JSONArray message) {
		super(status, message);
		setKeepCallback(keepCallback);
	}

	public PritanexPluginResult(Status status, boolean keepCallback, JSONObject message) {
		super(status, message);
		setKeepCallback(keepCallback);
	}

	public PritanexPluginResult(Status status, boolean keepCallback, String message) {
		super(status, message);
		setKeepCallback(keepCallback);
	}

}
