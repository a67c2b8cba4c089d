/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

public interface PritanexPassportListener {

	void passportReadEvent(String passportString);
}
