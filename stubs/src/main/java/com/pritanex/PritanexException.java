/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

public class PritanexException extends Exception {

	public PritanexException(String message) {
		super(message);
	}
}
