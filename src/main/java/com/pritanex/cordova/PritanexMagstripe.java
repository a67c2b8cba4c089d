package com.pritanex.cordova;

import com.pritanex.PritanexMagstripeListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*******************************************************************************
 * @class PritanexMagstripe
 * 
 * @brief Cordova plugin for the Pritanex magstripe feature.
 ******************************************************************************/
public class PritanexMagstripe implements PritanexCordovaInterface {
	
	/*************************************************************************** 
	 * Member variables.
	 **************************************************************************/
	private CallbackContext magstripeReadCallback = null; 		/** Cordova callback for read events. */
	private CallbackContext magstripeRawReadCallback = null;	/** Cordova callback for raw read events. */
	
	
	/*************************************************************************** 
	 * Singleton implementation.
	 **************************************************************************/
	private static PritanexMagstripe instance;

	
	/***************************************************************************
	 * @name PritanexCordovaInterface
	 **************************************************************************/
	/*@{*/
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleOnResume() {
		com.pritanex.PritanexMagstripe.getInstance().addEventListener(magstripeListener);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleOnPause() {
		com.pritanex.PritanexMagstripe.getInstance().removeEventListener(magstripeListener);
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
		else if (action.equals("registerReadCallback")) {
			magstripeReadCallback = PritanexPlugin.setCallback(magstripeReadCallback, cbc);
			return true;
		}
		else if (action.equals("registerRawReadCallback")) {
			magstripeRawReadCallback = PritanexPlugin.setCallback(magstripeRawReadCallback, cbc);
			return true;
		}
		
		return false;
	}
	/*@}*/
	
	/**
	 * Returns a Pritanex Magstripe instance.
	 * @return Pritanex Magstripe instance.
	 */
	public static PritanexMagstripe getInstance() {

		if (instance == null) {
			instance = new PritanexMagstripe();
		}

		return instance;
	}
	
	/**
	 * Constructor creating an instance of PritanexMagstripe. Private
	 * because it is a singleton pattern.
	 */
	private PritanexMagstripe() {
		
	}
	
	/**
	 * Checks on a background thread whether the feature is supported and
	 * sends the result back.
	 * @param cbc Callback context for sending back results.
	 */
	private void isSupported(final CallbackContext cbc) {

		Thread thread = new Thread() {
			
			public void run() {
				
				boolean ret = com.pritanex.PritanexMagstripe.getInstance().isMagstripeSupported();
				cbc.sendPluginResult(new PluginResult(PluginResult.Status.OK,ret));
			}
		};
		
		thread.start();
	}
	
	/**
	 * Clears the callbacks which have been registered.
	 */
	public void clearCallbacks() {
		magstripeReadCallback = PritanexPlugin.clearCallback(magstripeReadCallback);
		magstripeRawReadCallback = PritanexPlugin.clearCallback(magstripeRawReadCallback);
	}
	
	/**
	 * Implementation of the magstripe listener.
	 */
	private final PritanexMagstripeListener magstripeListener = new PritanexMagstripeListener() {
		
		/**
		 * Called when an event occurs from the magstripe reader.
		 */
		public void magstripeReadEvent(byte[] track1, byte[] track2, byte[] track3) {
			final CallbackContext magstripeReadCallback = PritanexMagstripe.this.magstripeReadCallback; // read once, as clearCallbacks may set the field to null meanwhile
			if (magstripeReadCallback != null) {
				JSONObject magstripeTracks = createMagstripeTrackJSONObject(track1, track2, track3);
				
				if (magstripeTracks == null) {
					magstripeReadCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.ERROR, true, "Error creating JSON object."));
					return;
				}
				
				magstripeReadCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, magstripeTracks));
			}
		}
		
		/**
		 * Called when a raw event occurs from the magstripe reader.
		 */
		public void magstripeRawReadEvent(byte[] track1, byte[] track2, byte[] track3) {
			final CallbackContext magstripeRawReadCallback = PritanexMagstripe.this.magstripeRawReadCallback; // read once, as clearCallbacks may set the field to null meanwhile
			if (magstripeRawReadCallback != null) {
				JSONObject magstripeTracks = createRawMagstripeTrackJSONObject(track1, track2, track3);
				
				if (magstripeTracks == null) {
					magstripeReadCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.ERROR, true, "Error creating JSON object."));
					return;
				}
				
				magstripeRawReadCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, magstripeTracks));
			}
		}
		
		/**
		 * Creates a JSON object from the magstripe tracks.
		 * @param track1 Track 1 data.
		 * @param track2 Track 2 data.
		 * @param track3 Track 3 data.
		 * @return A JSON object containing the data.
		 */
		private JSONObject createMagstripeTrackJSONObject(byte[] track1, byte[] track2, byte[] track3) {
			JSONObject magstripeTracks = new JSONObject();
			
			try {
				if (track1 != null) {
					magstripeTracks.put("track1", new String(track1));
				}
				if (track2 != null) {
					magstripeTracks.put("track2", new String(track2));
				}
				if (track3 != null) {
					magstripeTracks.put("track3", new String(track3));
				}
			}
			catch (JSONException e) {
				// Return null if an error occurs.
				return null;
			}
			
			return magstripeTracks;
		}
		
		/**
		 * Creates a JSON object from the raw magstripe tracks.
		 * @param track1 Track 1 data.
		 * @param track2 Track 2 data.
		 * @param track3 Track 3 data.
		 * @return A JSON object containing the data.
		 */
		private JSONObject createRawMagstripeTrackJSONObject(byte[] track1, byte[] track2, byte[] track3) {
			JSONObject magstripeTracks = new JSONObject();
			
			try {
				JSONArray magstripeData = new JSONArray(); 
				
				// Add track 1.
				if (track1 != null) {
					for (int i = 0; i < track1.length; i++) {
						magstripeData.put(track1[i]);
					}
					
					magstripeTracks.put("track1", magstripeData);
				}
				
				// Add track 2.
				magstripeData = new JSONArray();
				
				if (track2 != null) {
					for (int i = 0; i < track2.length; i++) {
						magstripeData.put(track2[i]);
					}
					
					magstripeTracks.put("track2", magstripeData);
				}
				
				// Add track 3.
				magstripeData = new JSONArray();
				
				if (track3 != null) {
					for (int i = 0; i < track3.length; i++) {
						magstripeData.put(track3[i]);
					}
					
					magstripeTracks.put("track3", magstripeData);
				}
			}
			catch (JSONException e) {
				// Return null if an error occurs.
				return null;
			}
			
			return magstripeTracks;
		}
	};
}
