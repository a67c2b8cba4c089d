/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

public class PritanexBusyException extends PritanexException {

	public PritanexBusyException(String message) {
		super(message);
	}
}
