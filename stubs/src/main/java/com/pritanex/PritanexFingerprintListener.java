/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

public interface PritanexFingerprintListener {

	void imageDataEvent(byte[] data, int imageType, int numRows, int numColumns);
	void templateDataEvent(byte[] data, int templateType);
	void userMessageEvent(int messageId, int number, int total, PritanexFingerprintUserRecord userRecord);
}
