/*
 * Checks the Pritanex core bridge end to end. Each test execs an action name and a JSON argument
 * array on a CordovaHost, gets back a callback id, and checks the replies for that id with ok,
 * error, reply or noReply. Device-side events are played by calling the driver singleton directly,
 * and the plugin's listeners are expected to turn them into replies: detach, attach, button
 * presses, another app taking access and field writes. Pause and resume go through the host's
 * PluginManager, and preferences are checked across a second host. The last test listens on a UDP
 * socket for CommsDebugBridge datagrams.
 */
package com.pritanex.cordova;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plugin's start and the driver core, through Cordova's PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class PritanexPluginTest {

	private CordovaHost host;

	@Before
	public void start() throws Exception {
		host = new CordovaHost(false);
	}

	/**
	 * Looked up on every call instead of kept in a field, so it names whichever driver instance is
	 * current at that moment, including after the host is rebuilt.
	 */
	private com.pritanex.Pritanex driver() {
		return com.pritanex.Pritanex.getInstance();
	}

	@Test
	public void initializeOpensTheDriverAndTakesExclusiveAccess() throws Exception {
		// No command has asked for access yet, so this immediate "true" shows access was already
		// taken while the host started.
		assertEquals("true", host.ok(host.exec("Pritanex", "[{command:'registerExclusiveAccessCallback'}]")));
	}

	@Test
	public void withoutTheDriverEveryCallAnswersNotInstalled() throws Exception {
		com.pritanex.Pritanex.driverInstalled = false;
		// Both the core and the barcode bridge must answer with this exact text. It is the
		// plugin's own wording, not the message Pritanex.open puts in its exception.
		String notInstalled = "Could not bind to Pritanex driver. Pritanex driver is not installed.";
		assertEquals(notInstalled, host.error(host.exec("Pritanex", "[{command:'getModel'}]")));
		assertEquals(notInstalled, host.error(host.exec("PritanexBarcode", "[{command:'isSupported'}]")));
	}

	@Test
	public void unknownActionOrMissingCommandIsInvalid() throws Exception {
		PluginResult.Status invalid = PluginResult.Status.INVALID_ACTION;
		// Four malformed calls, each expected to give INVALID_ACTION: a service name with no
		// plugin, an unknown command, an object with no command, and an empty argument array.
		host.reply(host.exec("PritanexNothing", "[{command:'getModel'}]"), invalid);
		host.reply(host.exec("Pritanex", "[{command:'getNothing'}]"), invalid);
		host.reply(host.exec("Pritanex", "[{}]"), invalid);
		host.reply(host.exec("Pritanex", "[]"), invalid);
	}

	@Test
	public void pauseReleasesAccessAndResumeTakesItBack() throws Exception {
		String access = host.exec("Pritanex", "[{command:'registerExclusiveAccessCallback'}]");
		String connection = host.exec("Pritanex", "[{command:'registerConnectionCallback'}]");
		String left = host.exec("Pritanex", "[{command:'registerLeftButtonCallback'}]");
		assertEquals("true", host.ok(access));

		// Pausing must release access, so getModel then fails with a message about exclusive
		// access. The detach and button press that follow must reach none of the three callbacks,
		// and the access loss caused by the pause must not reply either.
		host.pluginManager.onPause(false);
		assertTrue(host.error(host.exec("Pritanex", "[{command:'getModel'}]")).contains("exclusive access"));
		driver().detach();
		driver().pressLeftButton(true);
		host.noReply(connection);
		host.noReply(left);
		host.noReply(access);

		// After resume, the access callback must say "true" again. The connection callback's next
		// reply must be the attach's "true", so the detach seen while paused is not replayed.
		host.pluginManager.onResume(false);
		assertEquals("true", host.ok(access));
		driver().attach();
		assertEquals("true", host.ok(connection));
		assertEquals("Stand-in", host.ok(host.exec("Pritanex", "[{command:'getModel'}]")));
	}

	@Test
	public void exclusiveAccessCallbackFollowsOtherApps() throws Exception {
		String access = host.exec("Pritanex", "[{command:'registerExclusiveAccessCallback'}]");
		assertEquals("true", host.ok(access));
		// Another app taking access must give a "false" reply; a pause and resume then win access
		// back with "true".
		driver().grantAccessTo("Other app");
		assertEquals("false", host.ok(access));
		host.pluginManager.onPause(false);
		host.pluginManager.onResume(false);
		assertEquals("true", host.ok(access));

		// Once cleared, the callback must stay silent even when access is lost again.
		host.exec("Pritanex", "[{command:'clearExclusiveAccessCallback'}]");
		driver().grantAccessTo("Other app");
		host.noReply(access);
	}

	@Test
	public void connectionCallbackFollowsTheCable() throws Exception {
		String connection = host.exec("Pritanex", "[{command:'registerConnectionCallback'}]");
		driver().detach();
		assertEquals("false", host.ok(connection));
		driver().attach();
		assertEquals("true", host.ok(connection));
	}

	@Test
	public void buttonsReachTheirOwnCallbacksUntilCleared() throws Exception {
		String left = host.exec("Pritanex", "[{command:'registerLeftButtonCallback'}]");
		String right = host.exec("Pritanex", "[{command:'registerRightButtonCallback'}]");
		// The left press and release arrive as two replies on the left callback, read in order as
		// "true" then "false". The right press reaches only its own callback.
		driver().pressLeftButton(true);
		driver().pressLeftButton(false);
		assertEquals("true", host.ok(left));
		assertEquals("false", host.ok(left));
		host.noReply(right);
		driver().pressRightButton(true);
		assertEquals("true", host.ok(right));
		host.noReply(left);

		// One clear removes both button callbacks, so later presses on either side give no reply.
		host.exec("Pritanex", "[{command:'clearButtonCallbacks'}]");
		driver().pressLeftButton(true);
		driver().pressRightButton(true);
		host.noReply(left);
		host.noReply(right);
	}

	@Test
	public void gettersAnswerThePeripheralsState() throws Exception {
		host.exec("Pritanex", "[{command:'registerExclusiveAccessCallback'}]");
		// The getters below must echo these fields exactly, each as its string form; for example,
		// the int 42 comes back as "42".
		driver().batteryLevel = 42;
		driver().firmwareVersion = "2.1.0";
		driver().hardwareVersion = "C";
		driver().model = "PX-2";
		driver().serialNumber = "SN123";
		driver().pressRightButton(true);
		assertEquals("42", host.ok(host.exec("Pritanex", "[{command:'getBatteryLevel'}]")));
		assertEquals("2.1.0", host.ok(host.exec("Pritanex", "[{command:'getFirmwareVersion'}]")));
		assertEquals("C", host.ok(host.exec("Pritanex", "[{command:'getHardwareVersion'}]")));
		assertEquals("PX-2", host.ok(host.exec("Pritanex", "[{command:'getModel'}]")));
		assertEquals("SN123", host.ok(host.exec("Pritanex", "[{command:'getSerialNumber'}]")));
		// Only the right button was pressed, so left reads "false" and right reads "true".
		assertEquals("false", host.ok(host.exec("Pritanex", "[{command:'getLeftButtonState'}]")));
		assertEquals("true", host.ok(host.exec("Pritanex", "[{command:'getRightButtonState'}]")));
		assertEquals("true", host.ok(host.exec("Pritanex", "[{command:'isConnected'}]")));
		assertEquals("stand-in 1.0", host.ok(host.exec("Pritanex", "[{command:'getDriverVersion'}]")));
	}

	@Test
	public void gettersAnswerErrorsWhileDetachedOrWithoutAccess() throws Exception {
		host.exec("Pritanex", "[{command:'registerExclusiveAccessCallback'}]");
		// Detached but still holding access, isConnected answers "false" instead of failing,
		// because the driver checks only access for it. getBatteryLevel also needs an attached
		// device, so it fails with a message naming PritanexNotConnectedException.
		driver().detach();
		assertEquals("false", host.ok(host.exec("Pritanex", "[{command:'isConnected'}]")));
		assertTrue(host.error(host.exec("Pritanex", "[{command:'getBatteryLevel'}]")).contains("PritanexNotConnectedException"));

		// Without access the two calls fail differently: isConnected gives a fixed message, while
		// getSerialNumber's message contains the exception's class name.
		driver().grantAccessTo("Other app");
		assertEquals("Error: You do not have exclusive access to the Pritanex driver", host.error(host.exec("Pritanex", "[{command:'isConnected'}]")));
		assertTrue(host.error(host.exec("Pritanex", "[{command:'getSerialNumber'}]")).contains("PritanexNoExclusiveAccessException"));
	}

	@Test
	public void preferencesAreSetReadAndSavedAcrossARestart() throws Exception {
		host.ok(host.exec("Pritanex", "[{command:'setIntPref', prefID:'volume', newValue:5}]"));
		host.ok(host.exec("Pritanex", "[{command:'setBoolPref', prefID:'beep', newValue:true}]"));
		assertEquals("5", host.ok(host.exec("Pritanex", "[{command:'getIntPref', prefID:'volume'}]")));
		assertEquals("true", host.ok(host.exec("Pritanex", "[{command:'getBoolPref', prefID:'beep'}]")));
		host.ok(host.exec("Pritanex", "[{command:'savePreferences'}]"));
		// This 9 is never saved, so after the restart below volume must still read 5, the saved
		// value.
		host.ok(host.exec("Pritanex", "[{command:'setIntPref', prefID:'volume', newValue:9}]"));

		// A new host stands for an app restart; it must find what savePreferences wrote.
		host = new CordovaHost(false);
		assertEquals("5", host.ok(host.exec("Pritanex", "[{command:'getIntPref', prefID:'volume'}]")));
		assertEquals("true", host.ok(host.exec("Pritanex", "[{command:'getBoolPref', prefID:'beep'}]")));
	}

	@Test
	public void badPreferenceArgumentsAnswerErrors() throws Exception {
		// Each call must give an error reply: a get with no prefID, a set with no prefID, a text
		// value for an int preference, and a prefID never set, whose name must appear in the
		// message.
		host.error(host.exec("Pritanex", "[{command:'getIntPref'}]"));
		host.error(host.exec("Pritanex", "[{command:'setBoolPref', newValue:true}]"));
		host.error(host.exec("Pritanex", "[{command:'setIntPref', prefID:'volume', newValue:'loud'}]"));
		assertTrue(host.error(host.exec("Pritanex", "[{command:'getIntPref', prefID:'never'}]")).contains("never"));
	}

	@Test
	public void commsDebugBridgeSendsEachReportAsOneDatagram() throws Exception {
		// The viewer binds the loopback port 5556 the bridge is expected to send to. The
		// three-second timeout makes a missing datagram fail the test instead of hanging it.
		try (DatagramSocket viewer = new DatagramSocket(5556, InetAddress.getByName("127.0.0.1"))) {
			viewer.setSoTimeout(3000);
			new CommsDebugBridge("127.0.0.1").reportSentMessage(new byte[300]);
			byte[] buffer = new byte[1024];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			viewer.receive(packet);
			// The 308 bytes are an 8-byte header plus the 300-byte payload.
			assertEquals(308, packet.getLength());
			assertEquals(0x02, buffer[0]);
			// Byte 5 must be 17 for a sent message; the log line below gives 9 there.
			assertEquals(17, buffer[5]);
			// Bytes 6 and 7 hold the payload length, low byte first: 300 is 0x012C, so 0x2C comes
			// first, then 0x01.
			assertArrayEquals(new byte[] { 0x2C, 0x01 }, Arrays.copyOfRange(buffer, 6, 8));

			// The largest payload the length field allows does not fit a datagram; later reports still go.
			CommsDebugBridge bridge = new CommsDebugBridge("127.0.0.1");
			// 65535 payload bytes plus the 8-byte header make 65543, above the largest UDP
			// datagram, so the viewer never gets this report.
			bridge.reportReceivedMessage(new byte[65535]);
			bridge.log("after");
			viewer.receive(packet);
			// The next datagram must be the log line: 8 header bytes plus the 5 bytes of "after".
			assertEquals(8 + 5, packet.getLength());
			assertEquals(9, buffer[5]);

			// A bridge built with an empty host sends nothing; the viewer waits 700 ms, and the
			// test passes only on a timeout.
			new CommsDebugBridge("").log("not sent");
			viewer.setSoTimeout(700);
			try {
				viewer.receive(packet);
				throw new AssertionError("a disabled bridge sent a datagram");
			} catch (SocketTimeoutException expected) {
			}
		}
	}
}
