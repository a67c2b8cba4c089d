/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

public class PritanexIOException extends PritanexException {

	public PritanexIOException(String message) {
		super(message);
	}
}
