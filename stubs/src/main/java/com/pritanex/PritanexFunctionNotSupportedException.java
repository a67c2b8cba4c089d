/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

public class PritanexFunctionNotSupportedException extends PritanexException {

	public PritanexFunctionNotSupportedException(String message) {
		super(message);
	}
}
