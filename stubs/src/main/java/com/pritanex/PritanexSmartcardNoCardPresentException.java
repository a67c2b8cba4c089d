/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

public class PritanexSmartcardNoCardPresentException extends PritanexException {

	public PritanexSmartcardNoCardPresentException(String message) {
		super(message);
	}
}
