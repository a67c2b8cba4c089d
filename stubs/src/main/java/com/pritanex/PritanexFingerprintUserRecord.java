/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

/** A user stored with a fingerprint in the reader's database. */
public class PritanexFingerprintUserRecord {

	private final String userID;
	private final byte[] userData;

	public PritanexFingerprintUserRecord(String userID, byte[] userData) {
		this.userID = userID;
		this.userData = userData;
	}

	public String getDatabaseUserID() {
		return userID;
	}

	public byte[] getUserData() {
		return userData;
	}
}
