/*
 * Exposes the driver singleton to JavaScript. execute maps an action name to a handler. Each
 * handler that queries or changes the driver runs on a new thread and answers through the
 * CallbackContext it was given. Listener objects push driver events to whichever callbacks the
 * register actions stored. handleOnResume and handleOnPause bracket the driver session: they add
 * the listeners then acquire, and remove them then release. The exclusive-access callback and
 * granted flag are touched by both the Cordova caller and driver events, so every read and write
 * of them here takes exclusiveAccessCallbackLock. The other callback fields are copied into locals
 * before use.
 */
package com.pritanex.cordova;

import com.pritanex.PritanexButtonListener;
import com.pritanex.PritanexConnectionListener;
import com.pritanex.PritanexExclusiveAccessListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges Cordova actions to the Pritanex driver singleton and forwards driver events to registered
 * JavaScript callbacks. Listener events pass true as the second PritanexPluginResult argument, while
 * one-off replies pass false.
 */
public class Pritanex implements PritanexCordovaInterface
{
	/**
	 * The single shared bridge, created on the first getInstance call. The private constructor
	 * keeps callers from making others.
	 */
	private static Pritanex instance;
	private Pritanex() {};
	
	public static Pritanex getInstance() {
		if (instance == null) {
			instance = new Pritanex();
		}
		
		return instance;
	}
	
	/** Initialise interaction with Pritanex driver software and register callbacks */
	public void handleOnResume() {
    	// Listeners are added before acquirePritanex so that events raised by acquiring reach them.
    	com.pritanex.Pritanex.getInstance().addExclusiveAccessListener(pritanexExclusiveAccessListener);
    	// Connection and button listeners are added in the same step, so connection and button
    	// events raised while acquiring can also reach their JavaScript callbacks.
    	com.pritanex.Pritanex.getInstance().addConnectionListener(pritanexConnectionListener);
    	com.pritanex.Pritanex.getInstance().addButtonListener(pritanexButtonListener);
    	
    	com.pritanex.Pritanex.getInstance().acquirePritanex();
	}
	
	/** Unregister Pritanex callbacks and remove access to driver. */
	public void handleOnPause() {
		// Listeners are removed before releasing, so events raised by the release are not seen
		// here and exclusiveAccessGranted is cleared here instead.
		com.pritanex.Pritanex.getInstance().removeExclusiveAccessListener(pritanexExclusiveAccessListener);
		// Cleared under the lock, so a registerExclusiveAccessCallback running at the same time
		// cannot replay a granted state that pause has already given up.
		synchronized (exclusiveAccessCallbackLock) {
			exclusiveAccessGranted = false;
		}
    	com.pritanex.Pritanex.getInstance().removeConnectionListener(pritanexConnectionListener);
    	com.pritanex.Pritanex.getInstance().removeButtonListener(pritanexButtonListener);
    	
    	// Release comes last, after all three listeners have been removed.
    	com.pritanex.Pritanex.getInstance().releasePritanex();
	}
	
	/**
	 * Returns true for every known action, even though most handlers reply later from their own
	 * thread, and returns false for any other name. Only the four preference actions read args.
	 * Left and right button callbacks each have their own register action but share one clear
	 * action.
	 */
	public boolean execute(String action, JSONObject args, CallbackContext cbc) {
		
		// Registering / clearing callbacks
		if (action.equals("registerExclusiveAccessCallback")) {
			this.registerExclusiveAccessCallback(cbc);
			return true;
		} else if (action.equals("clearExclusiveAccessCallback")) {
			// The handler only replaces the stored callback. This call sends no reply on cbc.
			this.clearExclusiveAccessCallback(cbc);
			return true;
		} else if (action.equals("registerConnectionCallback")) {
			// The connection and both button callbacks are stored without the lock. Whatever
			// PritanexPlugin.setCallback returns replaces the field, and the listeners read that
			// field later.
			this.pritanexConnectedCallback = PritanexPlugin.setCallback(pritanexConnectedCallback, cbc);
			return true;
		} else if (action.equals("clearConnectionCallback")) {
			this.pritanexConnectedCallback = PritanexPlugin.clearCallback(pritanexConnectedCallback);
			return true;
		} else if (action.equals("registerLeftButtonCallback")) {
			this.pritanexLeftButtonCallback = PritanexPlugin.setCallback(pritanexLeftButtonCallback, cbc);
			return true;
		} else if (action.equals("registerRightButtonCallback")) {
			this.pritanexRightButtonCallback = PritanexPlugin.setCallback(pritanexRightButtonCallback, cbc);
			return true;
		} else if (action.equals("clearButtonCallbacks")) {
			// Clears both button callbacks in one action. No reply is sent on cbc here.
			this.clearButtonCallbacks(cbc);
			return true;
		}
		
		// Getters
		else if (action.equals("isConnected")) {
			this.isConnected(cbc);
			return true;
		} else if (action.equals("getBatteryLevel")) {
			this.getBatteryLevel(cbc);
			return true;
		} else if (action.equals("getDriverVersion")) {
			this.getDriverVersion(cbc);
			return true;
		} else if (action.equals("getFirmwareVersion")) {
			this.getFirmwareVersion(cbc);
			return true;
		} else if (action.equals("getHardwareVersion")) {
			this.getHardwareVersion(cbc);
			return true;
		} else if (action.equals("getModel")) {
			this.getModel(cbc);
			return true;
		} else if (action.equals("getLeftButtonState")) {
			this.getLeftButtonState(cbc);
			return true;
		} else if (action.equals("getRightButtonState")) {
			this.getRightButtonState(cbc);
			return true;
		} else if (action.equals("getSerialNumber")) {
			this.getSerialNumber(cbc);
			return true;
		} 
		
		// Pritanex preferences bridge
		else if (action.equals("getIntPref")) {
			this.getIntPref(cbc, args);
			return true;
		} else if (action.equals("setIntPref")) {
			this.setIntPref(cbc, args);
			return true;
		} else if (action.equals("getBoolPref")) {
			this.getBoolPref(cbc, args);
			return true;
		} else if (action.equals("setBoolPref")) {
			this.setBoolPref(cbc, args);
			return true;
		} else if (action.equals("savePreferences")) {
			this.savePreferences(cbc);
			return true;
		}
		
		return false; // Returning false results in a "MethodNotFound" error.
	}
	
	// = Registering listeners ============================================================= =
	
	private CallbackContext pritanexLeftButtonCallback = null;
    private CallbackContext pritanexRightButtonCallback = null;

    private CallbackContext pritanexConnectedCallback = null;

    /** Used for sending events on the exclusive access callback */
    private CallbackContext exclusiveAccessCallback = null;

	/** Locks access to the exclusive access callback and whether we have access to the pritanex */
    private final Object exclusiveAccessCallbackLock = new Object();
	/** Guarded by exclusiveAccessCallbackLock */
    private volatile boolean exclusiveAccessGranted = false;
    
    /**
     * Stores the new callback. If access was already granted before this registration, it sends an
     * immediate true so a late registrant still learns the current state. Doing both under the
     * lock keeps a lost-access event from slipping between the check and the send. Such an event
     * waits for the lock and then follows with false.
     */
    private void registerExclusiveAccessCallback(CallbackContext cbc) {
    	synchronized (exclusiveAccessCallbackLock) {
			exclusiveAccessCallback = PritanexPlugin.setCallback(exclusiveAccessCallback, cbc);
			if (exclusiveAccessGranted)
			    exclusiveAccessCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, true));		
		}
    }
    
    /**
     * Holding the lock means an access event in progress cannot send on the callback while it is
     * being replaced.
     */
    private void clearExclusiveAccessCallback(CallbackContext cbc) {
    	synchronized (exclusiveAccessCallbackLock) {
			exclusiveAccessCallback = PritanexPlugin.clearCallback(exclusiveAccessCallback);
		}
    }
    
 // = Getters ============================================================= =
    private void isConnected(final CallbackContext cbc) {
    	// Each getter calls the driver on a new thread so execute does not wait for it. The result
    	// arrives later on cbc as a one-off reply.
    	new Thread() {
			public void run()
			{
				try {
					boolean ret = com.pritanex.Pritanex.getInstance().isConnected();
					// Only PritanexNoExclusiveAccessException is caught here, so the error text is
					// fixed rather than built from the exception.
					cbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, false, ret));
				} catch (com.pritanex.PritanexNoExclusiveAccessException e) {
					cbc.error("Error: You do not have exclusive access to the Pritanex driver");
				}
			}
		}.start();
    }
    
    private void clearButtonCallbacks(CallbackContext cbc) {
    	pritanexLeftButtonCallback = PritanexPlugin.clearCallback(pritanexLeftButtonCallback);
    	pritanexRightButtonCallback = PritanexPlugin.clearCallback(pritanexRightButtonCallback);
    }
    
    private void getBatteryLevel(final CallbackContext cbc) {
    	new Thread() {
			public void run()
			{
				try {
					// The level is sent as an int. Any PritanexException becomes an error reply
					// whose text is the exception's toString.
					int batteryLevel = com.pritanex.Pritanex.getInstance().getBatteryLevel();
					cbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, false, batteryLevel));
				} catch (com.pritanex.PritanexException e) {
					cbc.error("Error: " + e.toString());
				}
			}
		}.start();
    }
    
    private void getDriverVersion(final CallbackContext cbc) {
    	new Thread() {
			public void run()
			{
				// getDriverVersion is called outside any try block, so this getter has no error
				// reply.
				String driverVersion = com.pritanex.Pritanex.getInstance().getDriverVersion();
				cbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, false, driverVersion));
			}
		}.start();
    }
    
    private void getFirmwareVersion(final CallbackContext cbc) {
    	new Thread() {
			public void run()
			{
				try {
					String firmwareVersion = com.pritanex.Pritanex.getInstance().getFirmwareVersion();
					cbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, false, firmwareVersion));
				} catch (com.pritanex.PritanexException e) {
					cbc.error("Error: " + e.toString());
				}
				
			}
		}.start();
    }
    
    private void getHardwareVersion(final CallbackContext cbc) {
    	new Thread() {
			public void run()
			{
		    	try {
					String hardwareVersion = com.pritanex.Pritanex.getInstance().getHardwareVersion();
					cbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, false, hardwareVersion));
				} catch (com.pritanex.PritanexException e) {
					cbc.error("Error: " + e.toString());
				}
			}
		}.start();
    }
    
    private void getModel(final CallbackContext cbc) {
    	new Thread() {
			public void run()
			{
		    	try {
					String model = com.pritanex.Pritanex.getInstance().getModel();
					cbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, false, model));
				} catch (com.pritanex.PritanexException e) {
					cbc.error("Error: " + e.toString());
				}
			}
		}.start();
    }
    
    private void getLeftButtonState(final CallbackContext cbc) {
    	new Thread() {
			public void run()
			{
				try {
					// The driver's boolean is passed through unchanged as the reply value. The
					// right-button getter below does the same.
					boolean state = com.pritanex.Pritanex.getInstance().getLeftButtonState();
					cbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, false, state));
				} catch (com.pritanex.PritanexException e) {
					cbc.error("Error: " + e.toString());
				}
			}
		}.start();
    }
    
    private void getRightButtonState(final CallbackContext cbc) {
    	new Thread() {
			public void run()
			{
				try {
					boolean state = com.pritanex.Pritanex.getInstance().getRightButtonState();
					cbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, false, state));
				} catch (com.pritanex.PritanexException e) {
					cbc.error("Error: " + e.toString());
				}
			}
		}.start();
    }
    
    private void getSerialNumber(final CallbackContext cbc) {
    	new Thread() {
			public void run()
			{
		    	try {
					String serial = com.pritanex.Pritanex.getInstance().getSerialNumber();
					cbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, false, serial));
				} catch (com.pritanex.PritanexException e) {
					cbc.error("Error: " + e.toString());
				}
			}
		}.start();
    }
    
 // = Preference bridging ------------------------------------------------------------------------------------------------- =
    
    private void getIntPref(final CallbackContext cbc, JSONObject args) {
    	// Arguments are read on the calling thread before any thread starts. A missing prefID is
    	// reported at once through the JSONException path, and no thread is created.
    	final String prefID;
    	try {
    		prefID = args.getString("prefID");
    	} catch (JSONException e) {
    		cbc.error("Error: " + e.toString());
    		return;
    	}
    	
    	new Thread() {
			public void run()
			{
				try {
					int result = com.pritanex.Pritanex.getInstance().getIntPreference(prefID);
					// The integer reply goes through cbc.success, whereas boolean replies use
					// PritanexPluginResult.
					cbc.success(result);
				} catch (com.pritanex.PritanexException e) {
					cbc.error("Error: " + e.toString());
				}
			}
		}.start();
    }
    
    private void setIntPref(final CallbackContext cbc, JSONObject args) {
    	final String prefID;
    	final int newValue;
    	try {
    		prefID = args.getString("prefID");
    		// Both keys must be present, and newValue must be readable as an int by getInt.
    		// Otherwise the error is sent and nothing reaches the driver.
    		newValue = args.getInt("newValue");
    	} catch (JSONException e) {
    		cbc.error("Error: " + e.toString());
    		return;
    	}
    	
    	new Thread() {
			public void run()
			{
				try {
					com.pritanex.Pritanex.getInstance().setIntPreference(prefID, newValue);
					// A success with no payload only confirms that setIntPreference returned
					// without throwing.
					cbc.success();
				} catch (com.pritanex.PritanexException e) {
					cbc.error("Error: " + e.toString());
				}
			}
		}.start();
    }
    
    private void getBoolPref(final CallbackContext cbc, JSONObject args) {
    	final String prefID;
    	try {
    		prefID = args.getString("prefID");
    	} catch (JSONException e) {
    		cbc.error("Error: " + e.toString());
    		return;
    	}
    	
    	new Thread() {
			public void run()
			{
				try {
					boolean result = com.pritanex.Pritanex.getInstance().getBoolPreference(prefID);
					cbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, false, result));
				} catch (com.pritanex.PritanexException e) {
					cbc.error("Error: " + e.toString());
				}
			}
		}.start();
    }
    
    private void setBoolPref(final CallbackContext cbc, JSONObject args) {
    	final String prefID;
    	final boolean newValue;
    	try {
    		prefID = args.getString("prefID");
    		// newValue must be readable by getBoolean. Otherwise the JSONException path replies
    		// with an error before any thread is started.
    		newValue = args.getBoolean("newValue");
    	} catch (JSONException e) {
    		cbc.error("Error: " + e.toString());
    		return;
    	}
    	
    	new Thread() {
			public void run()
			{
				try {
					com.pritanex.Pritanex.getInstance().setBoolPreference(prefID, newValue);
					cbc.success();
				} catch (com.pritanex.PritanexException e) {
					cbc.error("Error: " + e.toString());
				}
			}
		}.start();
    }

    /**
     * Takes no arguments, and the success reply carries no value.
     */
    private void savePreferences(final CallbackContext cbc) {
    	new Thread() {
			public void run()
			{
		    	try {
					// Only PritanexNoExclusiveAccessException is caught. The return stops success
					// from being sent after an error.
					com.pritanex.Pritanex.getInstance().savePreferences();
				} catch (com.pritanex.PritanexNoExclusiveAccessException e) {
					cbc.error("Error: " + e.toString());
					return;
				}
		    	cbc.success();
			}
		}.start();
    }
    
 // = Listeners ============================================================= =
    
    /** Listens to changes in the Pritanex's connection state */
    private final PritanexConnectionListener pritanexConnectionListener = new PritanexConnectionListener() {
		@Override
		public void pritanexDisconnectedEvent() {
			PritanexPlugin.log("pritanex disconnected");
			final CallbackContext pritanexConnectedCallback = Pritanex.this.pritanexConnectedCallback; // read once, as clearConnectionCallback may set the field to null meanwhile
			if(pritanexConnectedCallback != null) {
				// Disconnect sends false and connect sends true on the same callback, so
				// JavaScript tells the two apart by the value alone.
				pritanexConnectedCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, false));
			}
		}
	
		@Override
		public void pritanexConnectedEvent() {
			PritanexPlugin.log("pritanexConnectedEvent");
			final CallbackContext pritanexConnectedCallback = Pritanex.this.pritanexConnectedCallback; // read once, as clearConnectionCallback may set the field to null meanwhile
			if(pritanexConnectedCallback != null) {
				pritanexConnectedCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, true));
			}
		}
	};
	
	/**
	 * Keeps exclusiveAccessGranted in step with the driver's access events and forwards each
	 * change to the exclusive access callback. It uses the same lock as
	 * registerExclusiveAccessCallback and handleOnPause.
	 */
	private final PritanexExclusiveAccessListener pritanexExclusiveAccessListener = new PritanexExclusiveAccessListener() {
		@Override
		public void pritanexLostExclusiveAccessEvent(String otherAppTitle) {
		    PritanexPlugin.log("pritanexLostExclusiveAccessEvent");
		    synchronized (exclusiveAccessCallbackLock) {
                // The flag is set before the send, and both happen under the lock. A registration
                // that follows therefore sees false and sends nothing.
                exclusiveAccessGranted = false;
			    if (exclusiveAccessCallback != null)
			        exclusiveAccessCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, false));
            }
		}

		@Override
		public void pritanexAcquiredExclusiveAccessEvent() {
            PritanexPlugin.log("pritanexAcquiredExclusiveAccessEvent");
            synchronized (exclusiveAccessCallbackLock) {
                // Setting true here is what lets a callback registered later get the immediate
                // true reply from registerExclusiveAccessCallback.
                exclusiveAccessGranted = true;
                if (exclusiveAccessCallback != null)
                    exclusiveAccessCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, true));
            }
		}

        // Queued events are ignored, so JavaScript only hears when access is gained or lost.
        @Override
        public void pritanexExclusiveAccessQueuedEvent(String appWithExclusiveAccess) { /* Empty */ }
    };
    
	/** Listens to the Pritanex's left and right button events */
	private final PritanexButtonListener pritanexButtonListener = new PritanexButtonListener() {
		@Override
		public void pritanexRightButtonEvent(boolean pressed) {
			// When no right-button callback is stored, the event is only logged and dropped. It is
			// not kept for a later registration.
			final CallbackContext pritanexRightButtonCallback = Pritanex.this.pritanexRightButtonCallback; // read once, as clearButtonCallbacks may set the field to null meanwhile
			if(pritanexRightButtonCallback != null) {
				PritanexPlugin.log("Dispatching right button");
				// The value sent equals pressed: true on press, false on release. Both are
				// listener results on the same callback.
				if (pressed) {
					pritanexRightButtonCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, true));
				} else {
					pritanexRightButtonCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, false));
				}				
			} else {
				PritanexPlugin.log("Right button was null");
			}
		}
		
		@Override
		public void pritanexLeftButtonEvent(boolean pressed) {
			// Same handling as the right button, using the left-button callback field.
			final CallbackContext pritanexLeftButtonCallback = Pritanex.this.pritanexLeftButtonCallback; // read once, as clearButtonCallbacks may set the field to null meanwhile
			if(pritanexLeftButtonCallback != null) {
				PritanexPlugin.log("Dispatching left button");
				if (pressed) {
					pritanexLeftButtonCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, true));
				} else {
					pritanexLeftButtonCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, false));
				}
				
			} else {
				PritanexPlugin.log("Left button was null");
			}
		}
	};
}
