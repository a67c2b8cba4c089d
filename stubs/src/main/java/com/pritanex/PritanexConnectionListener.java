/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

public interface PritanexConnectionListener {

	void pritanexConnectedEvent();
	void pritanexDisconnectedEvent();
}
