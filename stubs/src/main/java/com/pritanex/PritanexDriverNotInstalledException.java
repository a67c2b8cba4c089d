/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

public class PritanexDriverNotInstalledException extends PritanexException {

	public PritanexDriverNotInstalledException(String message) {
		super(message);
	}
}
