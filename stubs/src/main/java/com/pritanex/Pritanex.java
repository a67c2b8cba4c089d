/* Stand-in for the Pritanex driver library (see ../shared/STANDIN.md and README.md). */
package com.pritanex;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The driver core: exclusive access, connection, buttons, identity and preferences. The peripheral
 * is plain state here; the feature parts hang off the open driver, so a new open starts afresh.
 */
public class Pritanex {

	/** Device's part: false plays a phone without the Pritanex driver installed. */
	public static boolean driverInstalled = true;

	private static final String PREFERENCES_NAME = "com.pritanex.preferences";

	private static Pritanex instance;

	// Device's part: the peripheral's identity and battery.
	public int batteryLevel = 100;
	public String firmwareVersion = "1.0.0";
	public String hardwareVersion = "A";
	public String model = "Stand-in";
	public String serialNumber = "00000000";

	final PritanexBarcode barcode = new PritanexBarcode();
	final PritanexProxcard proxcard = new PritanexProxcard();
	final PritanexPassport passport = new PritanexPassport();
	final PritanexMagstripe magstripe = new PritanexMagstripe();
	final PritanexFingerprint fingerprint = new PritanexFingerprint();
	final PritanexMRTD mrtd = new PritanexMRTD();
	final PritanexSmartcard smartcard = new PritanexSmartcard();

	private final SharedPreferences savedPreferences;
	private final Map<String, Object> preferences = new ConcurrentHashMap<String, Object>();

	private volatile boolean exclusiveAccess = false;
	private volatile boolean connected = true;
	private volatile boolean leftButton = false;
	private volatile boolean rightButton = false;

	private final List<PritanexExclusiveAccessListener> exclusiveAccessListeners = new CopyOnWriteArrayList<PritanexExclusiveAccessListener>();
	private final List<PritanexConnectionListener> connectionListeners = new CopyOnWriteArrayList<PritanexConnectionListener>();
	private final List<PritanexButtonListener> buttonListeners = new CopyOnWriteArrayList<PritanexButtonListener>();

	private Pritanex(Context context) {
		savedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		preferences.putAll(savedPreferences.getAll());
	}

	/** Binds to the driver; saved preferences are read back. */
	public static Pritanex open(Context context, String appName) throws PritanexDriverNotInstalledException {
		instance = driverInstalled ? new Pritanex(context) : null;
		if (instance == null) {
			throw new PritanexDriverNotInstalledException("The Pritanex driver is not installed");
		}
		return instance;
	}

	public static Pritanex getInstance() {
		Pritanex driver = instance;
		if (driver == null) {
			throw new PritanexNotOpenException("Pritanex.open has not been called");
		}
		return driver;
	}

	// = Access and listeners ============================================================= =

	/** Throws unless this app holds exclusive access. */
	void checkAccess() throws PritanexNoExclusiveAccessException {
		if (!exclusiveAccess) {
			throw new PritanexNoExclusiveAccessException("This app does not have exclusive access to the Pritanex");
		}
	}

	/** Throws unless this app holds exclusive access and the peripheral is attached. */
	void checkDevice() throws PritanexNoExclusiveAccessException, PritanexNotConnectedException {
		checkAccess();
		if (!connected) {
			throw new PritanexNotConnectedException("The Pritanex is not connected");
		}
	}

	static <T> void addListener(List<T> listeners, T listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void addExclusiveAccessListener(PritanexExclusiveAccessListener listener) {
		addListener(exclusiveAccessListeners, listener);
	}

	public void removeExclusiveAccessListener(PritanexExclusiveAccessListener listener) {
		exclusiveAccessListeners.remove(listener);
	}

	public void addConnectionListener(PritanexConnectionListener listener) {
		addListener(connectionListeners, listener);
	}

	public void removeConnectionListener(PritanexConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	public void addButtonListener(PritanexButtonListener listener) {
		addListener(buttonListeners, listener);
	}

	public void removeButtonListener(PritanexButtonListener listener) {
		buttonListeners.remove(listener);
	}

	public void acquirePritanex() {
		exclusiveAccess = true;
		for (PritanexExclusiveAccessListener listener : exclusiveAccessListeners) {
			listener.pritanexAcquiredExclusiveAccessEvent();
		}
	}

	public void releasePritanex() {
		loseAccess(null);
	}

	private void loseAccess(String otherAppTitle) {
		exclusiveAccess = false;
		for (PritanexExclusiveAccessListener listener : exclusiveAccessListeners) {
			listener.pritanexLostExclusiveAccessEvent(otherAppTitle);
		}
	}

	// = Getters ============================================================= =

	public boolean isConnected() throws PritanexNoExclusiveAccessException {
		checkAccess();
		return connected;
	}

	public int getBatteryLevel() throws PritanexNoExclusiveAccessException, PritanexNotConnectedException {
		checkDevice();
		return batteryLevel;
	}

	public String getDriverVersion() {
		return "stand-in 1.0";
	}

	public String getFirmwareVersion() throws PritanexNoExclusiveAccessException, PritanexNotConnectedException {
		checkDevice();
		return firmwareVersion;
	}

	public String getHardwareVersion() throws PritanexNoExclusiveAccessException, PritanexNotConnectedException {
		checkDevice();
		return hardwareVersion;
	}

	public String getModel() throws PritanexNoExclusiveAccessException, PritanexNotConnectedException {
		checkDevice();
		return model;
	}

	public String getSerialNumber() throws PritanexNoExclusiveAccessException, PritanexNotConnectedException {
		checkDevice();
		return serialNumber;
	}

	public boolean getLeftButtonState() throws PritanexNoExclusiveAccessException, PritanexNotConnectedException {
		checkDevice();
		return leftButton;
	}

	public boolean getRightButtonState() throws PritanexNoExclusiveAccessException, PritanexNotConnectedException {
		checkDevice();
		return rightButton;
	}

	// = Preferences ============================================================= =

	private Object getPreference(String prefID, Class<?> type) throws PritanexException {
		checkAccess();
		Object value = preferences.get(prefID);
		if (!type.isInstance(value)) {
			throw new PritanexException("No " + type.getSimpleName() + " preference " + prefID);
		}
		return value;
	}

	public int getIntPreference(String prefID) throws PritanexException {
		return (Integer) getPreference(prefID, Integer.class);
	}

	public boolean getBoolPreference(String prefID) throws PritanexException {
		return (Boolean) getPreference(prefID, Boolean.class);
	}

	public void setIntPreference(String prefID, int value) throws PritanexNoExclusiveAccessException {
		checkAccess();
		preferences.put(prefID, value);
	}

	public void setBoolPreference(String prefID, boolean value) throws PritanexNoExclusiveAccessException {
		checkAccess();
		preferences.put(prefID, value);
	}

	/** Writes the preferences to the Context's SharedPreferences, where the next open finds them. */
	public void savePreferences() throws PritanexNoExclusiveAccessException {
		checkAccess();
		SharedPreferences.Editor editor = savedPreferences.edit().clear();
		for (Map.Entry<String, Object> preference : preferences.entrySet()) {
			if (preference.getValue() instanceof Integer) {
				editor.putInt(preference.getKey(), (Integer) preference.getValue());
			} else {
				editor.putBoolean(preference.getKey(), (Boolean) preference.getValue());
			}
		}
		editor.commit();
	}

	// = Device's part ============================================================= =

	public void attach() {
		connected = true;
		for (PritanexConnectionListener listener : connectionListeners) {
			listener.pritanexConnectedEvent();
		}
	}

	public void detach() {
		connected = false;
		for (PritanexConnectionListener listener : connectionListeners) {
			listener.pritanexDisconnectedEvent();
		}
	}

	public void pressLeftButton(boolean pressed) {
		leftButton = pressed;
		for (PritanexButtonListener listener : buttonListeners) {
			listener.pritanexLeftButtonEvent(pressed);
		}
	}

	public void pressRightButton(boolean pressed) {
		rightButton = pressed;
		for (PritanexButtonListener listener : buttonListeners) {
			listener.pritanexRightButtonEvent(pressed);
		}
	}

	/** Another app takes the peripheral. */
	public void grantAccessTo(String otherAppTitle) {
		loseAccess(otherAppTitle);
	}
}
