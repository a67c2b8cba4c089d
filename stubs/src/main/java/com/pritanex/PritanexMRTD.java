/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The e-passport (MRTD) chip reader. The MRZ is the key to the chip's files. */
public class PritanexMRTD {

	/** Bytes read from the chip between progress reports. */
	private static final int READ_BLOCK = 256;

	/** Device's part: whether the peripheral has an MRTD chip reader. */
	public boolean supported = true;

	private final List<PritanexMRTDProgressListener> listeners = new CopyOnWriteArrayList<PritanexMRTDProgressListener>();
	private volatile String documentMRZ = null;
	private volatile Map<Integer, byte[]> documentFiles = new HashMap<Integer, byte[]>();

	PritanexMRTD() {
	}

	public static PritanexMRTD getInstance() {
		return Pritanex.getInstance().mrtd;
	}

	public void addEventListener(PritanexMRTDProgressListener listener) {
		Pritanex.addListener(listeners, listener);
	}

	public void removeEventListener(PritanexMRTDProgressListener listener) {
		listeners.remove(listener);
	}

	public boolean isPritanexMRTDSupported() {
		return supported;
	}

	/** Reads file fileID from the chip of the document on the reader, with its MRZ as the key. */
	public static PritanexBerTlv getDataFromMRZ(String trackData, int fileID) throws PritanexException {
		Pritanex.getInstance().checkDevice();
		PritanexMRTD reader = getInstance();
		if (reader.documentMRZ == null || !reader.documentMRZ.equals(trackData)) {
			throw new PritanexIOException("Access to the chip was refused: the MRZ does not match the document");
		}
		byte[] file = reader.documentFiles.get(fileID);
		if (file == null) {
			throw new PritanexIOException("The chip has no file " + fileID);
		}
		for (int read = 0; read < file.length; ) {
			read = Math.min(file.length, read + READ_BLOCK);
			for (PritanexMRTDProgressListener listener : reader.listeners) {
				listener.progressUpdate(read * 100 / file.length);
			}
		}
		return new PritanexBerTlv(file);
	}

	/** Device's part: puts an e-passport with the given MRZ and chip files on the reader. */
	public void placeDocument(String mrz, Map<Integer, byte[]> files) {
		documentFiles = new HashMap<Integer, byte[]>(files);
		documentMRZ = mrz;
	}
}
