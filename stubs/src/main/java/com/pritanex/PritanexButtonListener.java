/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

public interface PritanexButtonListener {

	void pritanexLeftButtonEvent(boolean pressed);
	void pritanexRightButtonEvent(boolean pressed);
}
