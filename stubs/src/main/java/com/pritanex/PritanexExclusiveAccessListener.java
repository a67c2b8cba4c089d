/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

public interface PritanexExclusiveAccessListener {

	void pritanexAcquiredExclusiveAccessEvent();
	void pritanexLostExclusiveAccessEvent(String otherAppTitle);
	void pritanexExclusiveAccessQueuedEvent(String appWithExclusiveAccess);
}
