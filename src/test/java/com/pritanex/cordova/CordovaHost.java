package com.pritanex.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.util.Xml;

import java.io.FileReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

/**
 * Does a Cordova app's part: joins the plugin as plugin.xml declares it to Cordova's PluginManager,
 * with a web view that keeps each reply (and prints it, for the example).
 */
class CordovaHost {

	final PluginManager pluginManager;
	private final Map<String, LinkedBlockingQueue<PluginResult>> replies = new ConcurrentHashMap<String, LinkedBlockingQueue<PluginResult>>();
	private final AtomicInteger callbackIds = new AtomicInteger();

	CordovaHost(final boolean print) throws Exception {
		com.pritanex.Pritanex.driverInstalled = true;
		XmlPullParser xml = Xml.newPullParser();
		xml.setInput(new FileReader("plugin.xml"));
		ConfigXmlParser config = new ConfigXmlParser();
		config.parse(xml);
		CordovaWebViewImpl webView = new CordovaWebViewImpl(null) {
			@Override
			public void sendPluginResult(PluginResult result, String callbackId) {
				if (print) {
					System.out.println(callbackId + " " + PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage());
				}
				if (result.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) {
					queue(callbackId).add(result);
				}
			}
		};
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), config.getPluginEntries());
	}

	private LinkedBlockingQueue<PluginResult> queue(String callbackId) {
		return replies.computeIfAbsent(callbackId, id -> new LinkedBlockingQueue<PluginResult>());
	}

	/** Execs action with the JSON argument array, as cordova.exec does; returns the callback id. */
	String exec(String action, String args) {
		String callbackId = "PritanexPlugin" + callbackIds.incrementAndGet();
		pluginManager.exec("PritanexPlugin", action, callbackId, args);
		return callbackId;
	}

	/** The next reply on the callback, which may come from a worker thread. */
	PluginResult reply(String callbackId) throws InterruptedException {
		PluginResult result = queue(callbackId).poll(8, TimeUnit.SECONDS);
		assertNotNull("no reply on " + callbackId, result);
		return result;
	}

	/** The next reply's message, after checking its status; a string comes unquoted. */
	String reply(String callbackId, PluginResult.Status status) throws InterruptedException {
		PluginResult result = reply(callbackId);
		assertEquals(result.getMessage(), status.ordinal(), result.getStatus());
		return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
	}

	String ok(String callbackId) throws InterruptedException {
		return reply(callbackId, PluginResult.Status.OK);
	}

	String error(String callbackId) throws InterruptedException {
		return reply(callbackId, PluginResult.Status.ERROR);
	}

	/** Checks that nothing reaches the callback for a while. */
	void noReply(String callbackId) throws InterruptedException {
		assertNull(queue(callbackId).poll(300, TimeUnit.MILLISECONDS));
	}
}
