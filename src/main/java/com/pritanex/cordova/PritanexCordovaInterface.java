/*
 * Contract each device wrapper meets: attach and detach listeners on resume and pause, and
 * dispatch named actions.
 */
package com.pritanex.cordova;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public interface PritanexCordovaInterface {

	public void handleOnResume();
	public void handleOnPause();

	public boolean execute(final String action, final JSONObject args, final CallbackContext cbc);

}
