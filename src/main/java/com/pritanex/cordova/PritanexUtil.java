/*
 * Turns an image held in a JSON byte array into a PNG data URL and sends it back to a Cordova
 * callback. `execute` handles one action, `convertJpegToBase64`, and hands the work to a new
 * thread, so the reply arrives after `execute` returns. The thread first tries `BitmapFactory` on
 * the bytes from the given offset. If that gives no bitmap, it decodes them as JPEG 2000 and tries
 * `BitmapFactory` again on the result. The single lazily made instance keeps no state, and the
 * resume and pause hooks do nothing.
 */
package com.pritanex.cordova;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.pritanex.PritanexNoExclusiveAccessException;

import java.io.ByteArrayOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class PritanexUtil implements PritanexCordovaInterface {
	
	/*************************************************************************** 
	 * Singleton implementation.
	 **************************************************************************/
	private static PritanexUtil instance;

	private PritanexUtil() { };
	
	public static PritanexUtil getInstance() {
		if (instance == null) {
			instance = new PritanexUtil();
		}
		return instance;
	}
	
	@Override
	public void handleOnResume() {
		//nothing to do here
	}
	
	@Override
	public void handleOnPause() {
		//nothing to do here
	}
	
	@Override
	public boolean execute(String action, JSONObject args, CallbackContext cbc) {
		// Only this action is handled; any other returns false so the caller can treat it as not
		// handled here.
		if (action.equals("convertJpegToBase64")) {
			convertJpegToBase64(cbc, args);
			// True only means the action was taken; the worker thread sends the real reply later
			// through `cbc`.
			return true;
		}
		return false;
	}
	
	private void convertJpegToBase64(final CallbackContext cbc,
			final JSONObject args) {
		
		// Decoding and encoding run off the calling thread; any reply, success or error, goes
		// through `cbc` from this thread.
		Thread thread = new Thread() {
			
			public void run() {
				Bitmap fingerImage;
				
				try {
					// Both `image` and `offset` are required; a missing or mistyped one throws
					// `JSONException`, which the catch below reports as an error reply.
					byte[] data = PritanexJSONUtil.jsonArrayToByteArray(args.getJSONArray("image"));
					int offset = args.getInt("offset");
					
					// Decodes from `offset` to the end, so bytes before the image are skipped:
					// with 3 leading bytes and offset 3, a 100-byte array decodes bytes 3 to 99
					// (length 97). The result is null when `BitmapFactory` cannot read the format.
					fingerImage = BitmapFactory.decodeByteArray(data, offset, data.length - offset);
					
					if (fingerImage != null) {
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						fingerImage.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, stream);
						byte[] processedData = stream.toByteArray();
						// `Base64.DEFAULT` inserts line breaks in long output, so the URL text may
						// contain newlines.
						String convertedString = "data:image/png;base64," + new String(Base64.encode(processedData, Base64.DEFAULT));
						cbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, false, convertedString));
						return;
					}
					
					//If the bitmap returned is null it may be a JPEG2K.
					byte[] jpeg2kData = com.pritanex.PritanexUtil.decodeJpeg2k(data, offset, data.length - offset);
					
					// The JPEG 2000 decoder returns a whole new byte array, so this decode starts
					// at 0, not at `offset`.
					fingerImage = BitmapFactory.decodeByteArray(jpeg2kData, 0, jpeg2kData.length);
					
					if (fingerImage != null) {
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						fingerImage.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, stream);
						byte[] processedData = stream.toByteArray();
						String convertedString = "data:image/png;base64," + new String(Base64.encode(processedData, Base64.DEFAULT));
						cbc.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, false, convertedString));
						return;
					}
					
					// Reached only when neither the direct decode nor the JPEG 2000 path gave a
					// bitmap.
					cbc.error("Error: unable to decode image.");
				} catch (JSONException e) {
					cbc.error("Error: " + e.toString());
				} catch (PritanexNoExclusiveAccessException e) {
					// `decodeJpeg2k` can throw this; it is reported like a JSON error, as `"Error:
					// "` plus the exception text.
					cbc.error("Error: " + e.toString());
				}
			}
		};
		
		thread.start();
	}
}
