/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

public class PritanexNotOpenException extends RuntimeException {

	public PritanexNotOpenException(String message) {
		super(message);
	}
}
