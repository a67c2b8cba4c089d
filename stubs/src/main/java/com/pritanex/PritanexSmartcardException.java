/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

public class PritanexSmartcardException extends PritanexException {

	public PritanexSmartcardException(String message) {
		super(message);
	}
}
