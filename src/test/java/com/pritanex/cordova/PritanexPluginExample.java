package com.pritanex.cordova;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does a Cordova app's part and no more. Loads the plugin as plugin.xml declares it,
 * then execs each call in the file named by the system property "calls" (one per line: action,
 * a space, the JSON argument array) and prints every reply: callback id, status, message.
 */
@RunWith(RobolectricTestRunner.class)
public class PritanexPluginExample {

	@Test
	public void run() throws Exception {
		CordovaHost host = new CordovaHost(true);
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			if (!line.trim().isEmpty()) {
				int space = line.indexOf(' ');
				host.exec(line.substring(0, space), line.substring(space + 1));
			}
		}
		// Replies from worker threads come a little later.
		Thread.sleep(2000);
	}
}
