/*
 * Converts between byte arrays and JSON arrays of integers so binary data can pass through
 * Cordova.
 */
package com.pritanex.cordova;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class PritanexJSONUtil {

	public static byte[] jsonArrayToByteArray(JSONArray array) throws JSONException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		for (int i = 0; i < array.length(); i++) {
			// Only the low 8 bits of each value are kept, so 300 becomes 44 and -1 becomes byte
			// 255; a non-numeric entry throws JSONException.
			stream.write(array.getInt(i));
		}
		return stream.toByteArray();
	}

	public static JSONArray byteArrayToJsonArray(byte[] array) {
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < array.length; i++)
			jsonArray.put(unsigned(array[i]));
		return jsonArray;
	}

	public static int unsigned(byte in) {
		// Masking gives 0 to 255, so byte -1 becomes 255.
		return 0xff & in;
	}
}
