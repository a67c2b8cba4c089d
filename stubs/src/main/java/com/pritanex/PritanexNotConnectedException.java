/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

public class PritanexNotConnectedException extends PritanexException {

	public PritanexNotConnectedException(String message) {
		super(message);
	}
}
