/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

public class PritanexNoExclusiveAccessException extends PritanexException {

	public PritanexNoExclusiveAccessException(String message) {
		super(message);
	}
}
