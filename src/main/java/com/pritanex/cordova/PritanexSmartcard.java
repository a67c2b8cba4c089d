package com.pritanex.cordova;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.pritanex.PritanexAPDU;
import com.pritanex.PritanexBerTlv;
import com.pritanex.PritanexBusyException;
import com.pritanex.PritanexException;
import com.pritanex.PritanexFunctionNotSupportedException;
import com.pritanex.PritanexIOException;
import com.pritanex.PritanexNoExclusiveAccessException;
import com.pritanex.PritanexNotConnectedException;
import com.pritanex.PritanexResponseAPDU;
import com.pritanex.PritanexSmartcardException;
import com.pritanex.PritanexSmartcardListener;
import com.pritanex.PritanexSmartcardNoCardPresentException;
import com.pritanex.PritanexSmartcardSession;
import com.pritanex.PritanexUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager for access to the Pritanex Smartcard Interface.
 */
public class PritanexSmartcard implements PritanexCordovaInterface {

    /**
     * Single plugin-side instance, created lazily by getInstance; the listener and both stored
     * callbacks live on it.
     */
    private static PritanexSmartcard instance;

    @Override
    public void handleOnResume() {
        // Registers the shared listener with the library singleton so insert and remove events
        // reach the stored callbacks.
        com.pritanex.PritanexSmartcard.getInstance().addEventListener(smartcardListener);
        Thread checkCardThread = new Thread() {
            public void run() {
                try {
                    if (com.pritanex.PritanexSmartcard.getInstance().isSmartcardInserted()) {
                        smartcardListener.smartcardInsertedEvent();
                    }
                } catch (PritanexException e) {
                    // no card can be reported without access to a connected reader
                }
            }
        };
        checkCardThread.start();
    }

    @Override
    public void handleOnPause() {
        com.pritanex.PritanexSmartcard.getInstance().removeEventListener(smartcardListener);
    }

    @Override
    public boolean execute(String action, JSONObject args, final CallbackContext cbc) {

        // Each handled action returns true; Cordova treats false from execute as an unknown
        // action.
        if ( action.equals("isSupported")) {

            isSupported( cbc);
            return true;

        } else if ( action.equals("isInserted")) {

            isInserted(cbc);
            return true;

        } else if ( action.equals("clearCallbacks")) {
            clearCallbacks();
            return true;
        } else if ( action.equals("registerCallbackInserted")) {

            // The stored context is answered later, once per inserted card, from
            // smartcardInsertedEvent.
            insertedCallback = PritanexPlugin.setCallback(insertedCallback, cbc);
            return true;

        } else if ( action.equals("registerCallbackRemoved")) {

            removedCallback = PritanexPlugin.setCallback(removedCallback, cbc);
            return true;

        } else {
            return false;
        }

    }

    /**
     * Null means no listener is registered for that event kind, and the event then sends nothing.
     */
    CallbackContext removedCallback = null;
    CallbackContext insertedCallback = null;
    private PritanexSmartcard() {}

    /**
     * Returns the singleton object
     * @return
     */
    public static PritanexSmartcard getInstance() {
        // Created on first use.
        if (instance == null) {
            instance = new PritanexSmartcard();
        }

        return instance;
    }

    private void isSupported(final CallbackContext cbc) {
        // Queries the library off the calling thread; the result reaches JavaScript later through
        // cbc.
        Thread thr = new Thread() {
            public void run() {
                boolean ret = com.pritanex.PritanexSmartcard.getInstance().isSmartcardSupported();
                cbc.sendPluginResult(new PluginResult(PluginResult.Status.OK, ret));
            }
        };
        thr.start();
    }

    private void isInserted(final CallbackContext cbc) {

        Thread thr = new Thread() {
            public void run() {
                boolean ret = false;
                try {
                    // isSmartcardInserted throws when the reader is not connected or access is not
                    // exclusive.
                    ret = com.pritanex.PritanexSmartcard.getInstance().isSmartcardInserted();
                } catch (PritanexNotConnectedException e) {
                    cbc.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toString()));
                    return;
                } catch (PritanexNoExclusiveAccessException e) {
                    cbc.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toString()));
                    return;
                }
                cbc.sendPluginResult(new PluginResult(PluginResult.Status.OK, ret));
            }
        };
        thr.start();
    }

    /**
     * The smartcard events listener.
     */
    private final PritanexSmartcardListener smartcardListener = new PritanexSmartcardListener() {
        public void smartcardInsertedEvent() {
            // Without a registered inserted callback the card is not read at all.
            final CallbackContext insertedCallback = PritanexSmartcard.this.insertedCallback; // read once, as clearCallbacks may set the field to null meanwhile
            if ( insertedCallback != null ) {
                JSONObject smartcardData = new JSONObject();
                try {

                    boolean cardIdentified = false;

                    // Every later exchange in this handler uses this session, and its ATR is
                    // reported as hex.
                    PritanexSmartcardSession session = com.pritanex.PritanexSmartcard.getInstance().startSession();
                    smartcardData.put("atr", PritanexUtil.getHexString(session.getATR()));

                    // Step 1: Select ICC's main application
                    // in this case the ICC's Master File (3f 00) is selected
                    byte[] selectCommand = {
                            (byte)0x00,     // CLA
                            (byte)0xA4,		// Command
                            (byte)0x00,		// P1
                            (byte)0x04,		// P2
                            (byte)0x02,		// Length
                            (byte)0x3f,		// 3F
                            (byte)0x00,		// 00
                    };

                    PritanexAPDU apdu = new PritanexAPDU(0, 0xA4, 0x00, 0x04, Arrays.copyOfRange(selectCommand, 5, 7), 0);
                    PritanexResponseAPDU response = com.pritanex.PritanexSmartcard.getInstance().exchangeAPDU(session, apdu);
                    smartcardData.put("apdu", PritanexUtil.getHexString(response.getAPDU()));

                    // Send a PPS exchange
                    try {
                        // If the PPS exchange throws PritanexSmartcardException, a new session
                        // replaces the current one and all checks below use it.
                        com.pritanex.PritanexSmartcard.getInstance().exchangePPS(session, 24);
                    } catch (PritanexSmartcardException e) {
                        // the PPS failed - start a new session
                        session = com.pritanex.PritanexSmartcard.getInstance().startSession();
                    }

                    // attempt to read the Pritanex demo smartcard, which has an app id of {1, 2, 3, 4, 5, 6, 7, 8 }
                    cardIdentified = checkPritanexDemoCard(session);
                    if ( !cardIdentified && checkEMVCard(session)) {
                        // EMV credit/debit card identified
                        cardIdentified = true;
                    }
                    // The "other" report, carrying only the ATR, is sent when neither the demo
                    // card check nor the EMV check identified the card.
                    if (!cardIdentified) {
                        doNonEMVCardProcessing(session);
                    }

                } catch (PritanexException e) {
                    insertedCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.ERROR, true, e.toString()));
                    return;
                } catch (JSONException e) {
                    insertedCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.ERROR, true, e.toString()));
                    return;
                }
                insertedCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK,true,smartcardData));
            }
        }

        public void smartcardRemovedEvent() {

            // Remove events carry no card data, only an OK status.
            if ( removedCallback != null ) {
                removedCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK,true));
            }

        }

    };

    private void clearCallbacks() {
        insertedCallback = PritanexPlugin.clearCallback(insertedCallback);
        removedCallback = PritanexPlugin.clearCallback(removedCallback);
    }

    /**
     * Reads the demo card's fields and photo. Returns false only when its application cannot be
     * selected; every other outcome, including having no inserted callback, returns true so the
     * caller stops probing this card.
     */
    final boolean checkPritanexDemoCard(PritanexSmartcardSession session) throws PritanexFunctionNotSupportedException, PritanexSmartcardException, PritanexIOException, PritanexNotConnectedException, PritanexSmartcardNoCardPresentException, PritanexBusyException, PritanexNoExclusiveAccessException {
        final CallbackContext insertedCallback = this.insertedCallback; // read once, as clearCallbacks may set the field to null meanwhile
        if ( insertedCallback != null ) {
            JSONObject pritanexData= new JSONObject();
            try {
                // attempt to select the Pritanex smartcard application
                byte[] applicationID = {1, 2, 3, 4, 5, 6, 7, 8};

                // Step 1: Select the application
                PritanexAPDU apdu = new PritanexAPDU(0, 0xA4, 0x04, 0, applicationID);
                // The application ID is sent as SELECT-by-name data; a non-success status means
                // this is some other card.
                PritanexResponseAPDU response = com.pritanex.PritanexSmartcard.getInstance().exchangeAPDU(session, apdu);
                if(!response.isSuccessful() ) {
                    // no Pritanex smartcard present
                    return false;
                }
                // read the name from the smartcard
                PritanexAPDU readNameAPDU = new PritanexAPDU(0, 1, 0, 0, 0);
                // Instructions 1, 2, 0x11, 0x13 and 0x17 each read one field; a field whose read
                // fails is simply left out of pritanexData.
                response = com.pritanex.PritanexSmartcard.getInstance().exchangeAPDU(session, readNameAPDU);
                if( response.isSuccessful() ) {
                    try {
                        // Field bytes are decoded with the platform default charset.
                        pritanexData.put("smartcard_name", new String(response.getData()));
                        pritanexData.put("smartcard_type", "pritanex test card");

                    } catch ( JSONException e ) {
                        e.printStackTrace();
                    }
                }

                // read the address from the smartcard
                PritanexAPDU readAddressAPDU = new PritanexAPDU(0, 2, 0, 0, 0);
                response = com.pritanex.PritanexSmartcard.getInstance().exchangeAPDU(session, readAddressAPDU);
                if( response.isSuccessful() ) {
                    try {
                        pritanexData.put("smartcard_address", new String(response.getData()));
                    } catch ( JSONException e ) {
                        e.printStackTrace();
                    }
                }

                // read the ID number from the smartcard
                PritanexAPDU readNumberAPDU = new PritanexAPDU(0, 0x11, 0, 0, 0);
                response = com.pritanex.PritanexSmartcard.getInstance().exchangeAPDU(session, readNumberAPDU);
                if( response.isSuccessful() ) {

                    try {
                        pritanexData.put("smartcard_id", new String(response.getData()));
                    } catch ( JSONException e ) {
                        e.printStackTrace();
                    }
                }

                // read the gender from the smartcard
                PritanexAPDU readSexAPDU = new PritanexAPDU(0, 0x13, 0, 0, 0);
                response = com.pritanex.PritanexSmartcard.getInstance().exchangeAPDU(session, readSexAPDU);
                if( response.isSuccessful() ) {
                    try {
                        pritanexData.put("smartcard_sex", new String(response.getData()));
                    } catch ( JSONException e ) {
                        e.printStackTrace();
                    }
                }
                // read the height from the smartcard
                PritanexAPDU readHeightAPDU = new PritanexAPDU(0, 0x17, 0, 0, 0);
                response = com.pritanex.PritanexSmartcard.getInstance().exchangeAPDU(session, readHeightAPDU);
                if( response.isSuccessful() ) {
                    try {
                        pritanexData.put("smartcard_height",  new String(response.getData()));
                    } catch ( JSONException e ) {
                        e.printStackTrace();
                    }
                }


                // Read the image
                PritanexAPDU[] readImageSegmentAPDUs = {
                        new PritanexAPDU(0, 0x07, 0, 0, 128),
                        new PritanexAPDU(0, 0x09, 0, 0, 128),
                        new PritanexAPDU(0, 0x0B, 0, 0, 128),
                        new PritanexAPDU(0, 0x0D, 0, 0, 128),
                        new PritanexAPDU(0, 0x19, 0, 0, 128),
                        new PritanexAPDU(0, 0x1B, 0, 0, 128),
                        new PritanexAPDU(0, 0x1D, 0, 0, 128),
                        new PritanexAPDU(0, 0x1F, 0, 0, 128),
                        new PritanexAPDU(0, 0x23, 0, 0, 128),
                };
                // The photo is read as nine segments of up to 128 bytes; their bodies are joined
                // in array order, so reordering the array scrambles the image bytes.
                ByteArrayOutputStream image = new ByteArrayOutputStream();
                for (int i = 0; i < readImageSegmentAPDUs.length ; i++ ) {
                    response = com.pritanex.PritanexSmartcard.getInstance().exchangeAPDU(session, readImageSegmentAPDUs[i]);
                    try {
                        image.write(response.getData());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The joined bytes are decoded by BitmapFactory and re-encoded as PNG, and left out
                // when they are no image; PNG is lossless, so the quality value 100 has no effect.
                Bitmap photo = BitmapFactory.decodeByteArray(image.toByteArray(),0,image.size());
                if (photo != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] processedData = stream.toByteArray();
                    // The result is a data URL that can be used directly as an image source;
                    // Base64.DEFAULT inserts line breaks in the encoded text.
                    String convertedString = "data:image/png;base64,"+ new String(Base64.encode(processedData, Base64.DEFAULT));
                    try {
                        pritanexData.put("smartcard_image", convertedString );
                    } catch ( JSONException e ) {
                        e.printStackTrace();
                    }
                }
            } catch (PritanexException e) {
                insertedCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.ERROR, true, e.toString()));
                return true;
            }

            insertedCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, pritanexData));
            return true;
        }
        // if callback function not defined, just return true to prevent further processing
        return true;
    }

    /**
     * Reports a payment card when a PAN can be read from one of its applications. Returns false
     * when no application yields a PAN or any step throws.
     */
    final boolean checkEMVCard(PritanexSmartcardSession session) {
        JSONObject paymentcardData = new JSONObject();
        final CallbackContext insertedCallback = this.insertedCallback; // read once, as clearCallbacks may set the field to null meanwhile

        if ( insertedCallback != null ) {

            try {

                // Applications listed by the card itself are tried first; the fixed default list
                // is used only when the directory select fails or lists no AID.
                Vector<byte[]> applicationList = buildApplicationList(session);
                if (applicationList.size() == 0) {
                    populateApplicationListDefaults(applicationList);
                }

                String pan = searchApplicationsForPAN(session, applicationList);
                // An empty string from searchApplicationsForPAN means no PAN was found.
                if (pan.length() > 0) {
                    paymentcardData.put("smartcard_type", "payment");
                    // The PAN is sent grouped in fours under the key smartcard_atr.
                    paymentcardData.put("smartcard_atr", formatAccountNumberWithSpaces(pan));
                } else {
                    // not able to read PAN with the listed EMV applications
                    return false;
                }

            } catch (Exception e) {
                insertedCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.ERROR, true, e.toString()));
                return false;
            }
            insertedCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, paymentcardData));
        }

        return true;
    }

    /**
     * Reports a card that is neither a Pritanex demo card nor a readable EMV card, along with its ATR.
     * @param session
     */
    final void doNonEMVCardProcessing(PritanexSmartcardSession session) {
        JSONObject othercardData = new JSONObject();
        final CallbackContext insertedCallback = this.insertedCallback; // read once, as clearCallbacks may set the field to null meanwhile

        if ( insertedCallback != null ) {
            try {
                othercardData.put("smartcard_type", "other");
                // The ATR hex string is the only identifying data sent for such cards.
                othercardData.put("smartcard_atr", PritanexUtil.getHexString(session.getATR()));
            } catch ( JSONException e ) {
                e.printStackTrace();
            }
            insertedCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK, true, othercardData));
        }
    }

    /**
     * Returns the formatted primary account number (PAN) with spaces added every 4 characters.
     * @param pan
     * @return
     */
    private String formatAccountNumberWithSpaces(String pan) {
        // Example: "123456789012" becomes "1234 5678 9012"; a space goes before every index
        // divisible by 4 except index 0.
        StringBuilder output = new StringBuilder();

        for (int i = 0; i < pan.length(); i++) {
            if (i > 0 && (i % 4) == 0) {
                output.append(' ');
            }
            output.append(pan.charAt(i));
        }

        return output.toString();
    }

    /**
     * Builds and returns a list of applications (AID's) to be checked for the presence of the PAN (card number).
     * @param session
     * @return
     * @throws PritanexFunctionNotSupportedException
     * @throws PritanexSmartcardException
     * @throws PritanexIOException
     * @throws PritanexNotConnectedException
     * @throws PritanexSmartcardNoCardPresentException
     * @throws PritanexBusyException
     * @throws PritanexNoExclusiveAccessException
     */
    private Vector<byte[]> buildApplicationList(PritanexSmartcardSession session) throws PritanexFunctionNotSupportedException, PritanexSmartcardException, PritanexIOException, PritanexNotConnectedException, PritanexSmartcardNoCardPresentException, PritanexBusyException, PritanexNoExclusiveAccessException {

        // Never null; stays empty when the directory select fails.
        Vector<byte[]> applicationList = new Vector<byte[]>();

        // select the payment system environment directory
        byte[] data = "1PAY.SYS.DDF01".getBytes();
        // SELECT by DF name (P1 0x04) of the payment system environment directory.
        PritanexAPDU apdu = new PritanexAPDU(0, 0xA4, 0x04, 0, data, 0);
        PritanexResponseAPDU response = com.pritanex.PritanexSmartcard.getInstance().exchangeAPDU(session, apdu);
        if ( response.isSuccessful() ) {

            // parse the BER-TLV response here
            PritanexBerTlv fci = new PritanexBerTlv(response.getData());
            final int ADFNAME = 0x4F;

            // Collects every 4F object in the order found, and that order is the order in which
            // applications are tried.
            PritanexBerTlv adf = fci.findObjectByTag(ADFNAME);

            while ( adf != null ) {
                applicationList.addElement(adf.getPrimitiveValue());
                adf = fci.findNextObjectByTag(ADFNAME);
            }
        }
        return applicationList;
    }

    /**
     * Adds defaults to the application list if there are no entries in the 1PAY.SYS.DDF01 directory.
     * @param applicationList
     */
    private void populateApplicationListDefaults(Vector<byte[]> applicationList) {
        // Order matters: searchApplicationsForPAN stops at the first entry that yields a PAN.
        byte[] aid0 = {(byte)0xa0, 0x00, 0x00, 0x00, 0x04, 0x10, 0x10};
        applicationList.add(aid0);
        byte[] aid1 = {(byte)0xa0, 0x00, 0x00, 0x00, 0x03};
        applicationList.add(aid1);
        byte[] aid2 = {(byte)0xa0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10};
        applicationList.add(aid2);
        byte[] aid3 = {(byte)0xa0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10, 0x01};
        applicationList.add(aid3);
        byte[] aid4 = {(byte)0xa0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10, 0x02};
        applicationList.add(aid4);
        byte[] aid5 = {(byte)0xa0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10, 0x04};
        applicationList.add(aid5);
        byte[] aid6 = {(byte)0xa0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10, 0x05};
        applicationList.add(aid6);
        byte[] aid7 = {(byte)0xa0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10, 0x08};
        applicationList.add(aid7);
        byte[] aid8 = {(byte)0xa0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10, 0x09};
        applicationList.add(aid8);
        byte[] aid9 = {(byte)0xa0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10, 0x02};
        applicationList.add(aid9);
        byte[] aid10 = {(byte)0xa0, 0x00, 0x00, 0x00, 0x03, 0x20, 0x10};
        applicationList.add(aid10);
        byte[] aid11 = {(byte)0xa0, 0x00, 0x00, 0x00, 0x03, 0x30, 0x10};
        applicationList.add(aid11);
        byte[] aid12 = {(byte)0xa0, 0x00, 0x00, 0x00, 0x03, (byte)0x80, 0x10};
        applicationList.add(aid12);
        byte[] aid13 = {(byte)0xa0, 0x00, 0x00, 0x00, 0x03, (byte)0x99, (byte)0x99, 0x10};
        applicationList.add(aid13);

        byte[] aid14 = {(byte)0xa0, 0x00, 0x00, 0x00, 0x04, 0x30, 0x60};
        applicationList.add(aid14);
        byte[] aid15 = {(byte)0xa0, 0x00, 0x00, 0x00, 0x05, 0x00, 0x01};
        applicationList.add(aid15);
        byte[] aid16 = {(byte)0xb0, 0x12, 0x34, 0x56, 0x78};
        applicationList.add(aid16);

        byte[] aid17 = {(byte)0xa0, 0x00, 0x00, 0x00, 0x24, 0x01};
        applicationList.add(aid17);
        byte[] aid18 = {(byte)0xa0, 0x00, 0x00, 0x00, 0x25};
        applicationList.add(aid18);
        byte[] aid19 = {(byte)0xa0, 0x00, 0x00, 0x00, 0x25, 0x01, 0x07, 0x01};
        applicationList.add(aid19);

        byte[] aid20 = {(byte)0xa0, 0x00, 0x00, 0x00, 0x29, 0x10, 0x10};
        applicationList.add(aid20);
        byte[] aid21 = {(byte)0xa0, 0x00, 0x00, 0x00, 0x29, 0x10, 0x10};
        applicationList.add(aid21);
    }

    /**
     * Attempts to locate the Primary Account Number for a payment card by searching the card directories.
     * @param session
     * @param applicationList
     * @return
     * @throws PritanexFunctionNotSupportedException
     * @throws PritanexSmartcardException
     * @throws PritanexIOException
     * @throws PritanexNotConnectedException
     * @throws PritanexSmartcardNoCardPresentException
     * @throws PritanexBusyException
     * @throws PritanexNoExclusiveAccessException
     */
    private String searchApplicationsForPAN(PritanexSmartcardSession session, Vector<byte[]> applicationList) throws PritanexFunctionNotSupportedException, PritanexSmartcardException, PritanexIOException, PritanexNotConnectedException, PritanexSmartcardNoCardPresentException, PritanexBusyException, PritanexNoExclusiveAccessException {

        // Applications are tried in list order; the first PAN found is returned and later
        // applications are never selected.
        for (int applicationIndex = 0; applicationIndex < applicationList.size(); applicationIndex++) {
            byte[] applicationID = applicationList.elementAt(applicationIndex);

            // An empty array means the select failed and this application is skipped.
            byte[] fci = selectApplication(session, applicationID);

            if ( fci.length > 0 ) {
                // select applications returns an FCI (file control information) BerTLV object

                // Get processing options of this application.
                Vector<AFLEntry> applicationFileLocatorList = new Vector<AFLEntry>();

                // GET PROCESSING OPTIONS must follow the select of this application; its response
                // supplies the AFL that lists which records to read.
                byte[] gpoResponse = getProcessingOptions(session, fci);

                if ( gpoResponse.length > 0 ) {
                    // parse the Application File Locators (AFL)
                    parseApplicationFileLocatorList(applicationFileLocatorList, gpoResponse);
                }

                if ( applicationFileLocatorList.size() > 0) {

                    // Read all records listed in the application file locators
                    for (int aflIndex = 0; aflIndex < applicationFileLocatorList.size(); aflIndex++) {
                        AFLEntry afl = applicationFileLocatorList.elementAt(aflIndex);

                        // Start and end records are inclusive; a start greater than the end reads
                        // nothing.
                        for (int record = afl.startRecord; record <= afl.endRecord; record++) {
                            /**
                             * A failed read returns an empty array, which searchForPan treats as
                             * no PAN.
                             */
                            byte[] recordData = readFromFileRecord(session, afl.SFI, record);

                            byte[] pan = searchForPan(recordData);
                            if (pan.length > 0) {
                                return convertCNToNumeric(pan);
                            }
                        }
                    }
                }
            }
        }

        return "";
    }

    /**
     * Converts compressed numeric (BCD) data into a String of its decimal digits, dropping padding nibbles.
     * @param cn
     * @return
     */
    private String convertCNToNumeric(byte[] cn) {
        // Example: bytes 0x12 0x34 0x5F give hex "12345F" and output "12345"; only '0' to '9' are
        // kept, so the F padding nibble is dropped.
        String pan = PritanexUtil.getHexString(cn);

        String output = "";

        for (int i = 0; i < pan.length(); i++) {
            char cc = pan.charAt(i);
            if (cc >= '0' && cc <= '9') {
                output += cc;
            }
        }

        return output;
    }

    /**
     * Searches for the PAN in a BER-TLV object: first tag 5A, then the track 2 equivalent (57),
     * then track 1 data (56).
     * @param data
     * @return A zero-length byte array if PAN is not found
     */
    private byte[] searchForPan(byte[] data) {
        // An empty record has no PAN, and no parse is attempted.
        if (data.length == 0) {
            return new byte[0];
        }

        PritanexBerTlv recordObject;
        try {
            // An unparseable record means no PAN here, not an error for the caller.
            recordObject = new PritanexBerTlv(data);
        } catch (PritanexIOException e) {
            // bad data returned
            return new byte[0];
        }

        final int PAN = 0x5A;
        final int TRACK2 = 0x57;
        final int TRACK1 = 0x56;

        // First, attempt to search tag 5a for the PAN
        PritanexBerTlv panDataObject = recordObject.findObjectByTag(PAN);
        if (panDataObject != null) {
            return panDataObject.getPrimitiveValue();
        }

        // Next, attempt to search tag 57 for a track2 equivalent and extract the PAN from it.
        PritanexBerTlv track2DataObject = recordObject.findObjectByTag(TRACK2);
        if (track2DataObject != null) {
            // Whatever track 2 yields is returned, even an empty array; track 1 is then not
            // consulted.
            return readPanFromTrack2Data(track2DataObject.getPrimitiveValue());
        }

        PritanexBerTlv track1DataObject = recordObject.findObjectByTag(TRACK1);
        if (track1DataObject != null) {
            return readPanFromTrack1Data(track1DataObject.getPrimitiveValue());
        }

        return new byte[0];
    }

    /**
     * Reads a PAN from track 1 data.
     * @param track1Data
     * @return A zero-length byte array if data is invalid.
     */
    private byte[] readPanFromTrack1Data(byte[] track1Data) {
        // uses zero-length strings instead of null
        String pan = "";
        ByteArrayInputStream data = new ByteArrayInputStream(track1Data);

        if (track1Data.length == 0) {
            return new byte[0];
        }

        // Track 1 must begin with the format code 'B'; any other first byte yields no PAN.
        if (data.read() != 'B') {
            // not valid track1 data
            return new byte[0];
        }

        // Digits are collected up to the first non-digit, which is the field separator. Example:
        // "B1234^..." yields "1234", packed as 0x12 0x34.
        while (data.available() > 0) {
            int currentByte = data.read();

            if (currentByte < '0' || currentByte > '9') {
                break;
            }

            pan += (char)currentByte;
        }

        return convertNumericStringToCN(pan);
    }

    /**
     * Reads the PAN from Track 2 Data.
     * @param track2Data
     * @return A zero-length byte array if the data is invalid.
     */
    private byte[] readPanFromTrack2Data(byte[] track2Data) {
        // Track 2 is packed nibbles with D as the field separator.
        ByteArrayOutputStream ret = new ByteArrayOutputStream();
        ByteArrayInputStream data = new ByteArrayInputStream(track2Data);

        while (data.available() > 0) {
            int currentByte = data.read();

            // Separator in the low nibble: that byte is kept with F padding. Example: 12 34 5D 67
            // gives 12 34 5F.
            if ((currentByte & 0x0F) == 0x0D) {
                ret.write(currentByte | 0x0F);
                return ret.toByteArray();
            }

            // Separator in the high nibble: the byte is dropped. Example: 12 34 D5 gives 12 34.
            if ((currentByte & 0xF0) == 0xD0) {
                return ret.toByteArray();
            }

            // Without any D nibble the whole value is rejected.
            ret.write(currentByte);
        }

        // no field separator found
        return new byte[0];
    }

    /**
     * Returns a byte array containing CN digits.
     * @param number
     * @return
     */
    private byte[] convertNumericStringToCN(String number) {
        // Packs two digits per byte, high nibble first. Example: "12345" gives 0x12 0x34 0x5F and
        // "1234" gives 0x12 0x34; packing stops at the first non-digit, and an empty string gives
        // an empty array.
        ByteArrayOutputStream ret = new ByteArrayOutputStream();

        int currentByte = 0;
        boolean currentNibble = false;

        for (int i = 0; i < number.length(); i++) {
            char currentChar = number.charAt(i);
            if (currentChar < '0' || currentChar > '9') {
                break;
            }

            int currentDigit = currentChar - '0';

            if (currentNibble == false) {
                currentByte = (currentDigit << 4);
                currentNibble = true;
            } else {
                currentByte |= (currentDigit & 0xF);
                currentNibble = false;
                ret.write(currentByte);
            }
        }

        if (currentNibble == true) {
            // Odd number of digits - add 'F' padding to last byte
            currentByte |= 0xF;
            currentNibble = false;
            ret.write(currentByte);
        }

        return ret.toByteArray();
    }

    /**
     * All record reads in this class pass through here.
     */
    private byte[] readFromFileRecord(PritanexSmartcardSession session, int sfi, int record) {
        return readRecordFromEF_SEFI(session, sfi, record);
    }

    private byte[] readRecordFromEF_SEFI(PritanexSmartcardSession session, int fileSFI, int record) {
        byte cla = 0x00;	// Command class
        byte ins = (byte)0xB2;	// Command
        byte p1 = (byte)record;		// Record number
        // The SFI sits in bits 8 to 4, and 0x04 marks P1 as a record number. Example: SFI 1 gives
        // P2 0x0C, SFI 2 gives 0x14.
        byte p2 = (byte)((fileSFI << 3) | 0x04);		// SFI encoding and reference control
        byte le = 0x00;		// Length

        try {
            PritanexAPDU apdu = new PritanexAPDU(cla,ins,p1,p2,le);
            PritanexResponseAPDU response = com.pritanex.PritanexSmartcard.getInstance().exchangeAPDU(session, apdu);

            // Any status other than success, or any PritanexException, ends in an empty array
            // instead of an exception.
            if ( response.isSuccessful() ) {
                return response.getData();
            }
        } catch (PritanexException e) {
            // ignore
        }

        // the read failed
        return new byte[0];
    }

    /**
     * One four-byte AFL entry, with the SFI already shifted down to its plain value.
     */
    static class AFLEntry {
        int SFI;
        int startRecord;
        int endRecord;
        int numRecordsForOfflineAuth;
    }

    /**
     * Parses the supplied GPO response APDU filling the Application File Locator List.
     * The response is either a primitive tag 80 object (AIP followed by AFL) or a
     * constructed tag 77 object containing the AFL in tag 94.
     * @param applicationFileLocatorList
     * @param gpoResponse
     */
    private void parseApplicationFileLocatorList(Vector<AFLEntry> applicationFileLocatorList, byte[] gpoResponse) {
        // Stays empty when no AFL is found, which adds no entries.
        byte[] aflData = new byte[0];
        // first, get the AFL from the gpoResponse

        try {
            PritanexBerTlv gpoResponseObject = new PritanexBerTlv(gpoResponse);
            // A primitive response must be tag 80 and a constructed one tag 77; any other tag is
            // treated as malformed.
            if (gpoResponseObject.isValuePrimitive()) {
                // The GPO has returned AIP and AFL - need to parse out the first two bytes to get the AFL
                if (gpoResponseObject.getTag() != 0x80) {
                    // malformed GPO response
                    throw new PritanexIOException("Expected Tag of 80 in primitive GPO response");
                }
                // skip the 2-byte AIP; the rest is the AFL
                if (gpoResponseObject.getPrimitiveValue().length > 2) {
                    // Example: value 19 80 08 01 01 00 drops the two AIP bytes and leaves AFL 08
                    // 01 01 00; a value of two bytes or fewer carries no AFL.
                    aflData = Arrays.copyOfRange(gpoResponseObject.getPrimitiveValue(), 2,
                            gpoResponseObject.getPrimitiveValue().length);
                }
            } else {
                // The GPO has returned the AIP and/or AFL in a constructed
                // GPO format response

                if (gpoResponseObject.getTag() != 0x77) {
                    // malformed GPO response
                    throw new PritanexIOException("Expected Tag of 77 in constructed GPO response");
                }

                // find the AFL object
                PritanexBerTlv aflObject = gpoResponseObject.findObjectByTag(0x94);

                // Without a 94 object the AFL stays empty.
                if ((aflObject != null) && (aflObject.getPrimitiveValue() != null)) {
                    aflData = aflObject.getPrimitiveValue();
                }
            }
        } catch (PritanexIOException e) {
            // A malformed or unparseable response adds no entries, so no records are read for this
            // application.
            return;
        }

        ByteArrayInputStream aflStream = new ByteArrayInputStream(aflData);
        // Fewer than four leftover bytes are ignored.
        while (aflStream.available() >= 4) {
            AFLEntry aflEntry = new AFLEntry();

            // four bytes to each entry, in order:
            // b1: short EF identifier, b2-4 unsigned info (start rec #, end rec #, # recs for offline auth)
            aflEntry.SFI = aflStream.read() >>> 3;
            // Example: entry 08 01 03 00 gives SFI 1 and records 1 to 3.
            aflEntry.startRecord = aflStream.read();
            aflEntry.endRecord = aflStream.read();
            aflEntry.numRecordsForOfflineAuth = aflStream.read();

            applicationFileLocatorList.addElement(aflEntry);
        }
    }

    /**
     * SELECT by name. Returns the FCI bytes, or an empty array on a non-success status; exchange
     * exceptions propagate to the caller.
     */
    private byte[] selectApplication(PritanexSmartcardSession session, byte[] applicationID) throws PritanexFunctionNotSupportedException, PritanexSmartcardException, PritanexIOException, PritanexNotConnectedException, PritanexSmartcardNoCardPresentException, PritanexBusyException, PritanexNoExclusiveAccessException {

        PritanexResponseAPDU response = com.pritanex.PritanexSmartcard.getInstance().exchangeAPDU(
                session,
                new PritanexAPDU(
                        0,	// CLAss of instruction
                        0xA4,	// INStruction
                        0x04,	// Parameter 1
                        0x00,	// Parameter 2
                        applicationID,
                        0	// expected length
                )
        );
        if ( response.isSuccessful() ) {
            return response.getData();
        }
        // reading failed
        return new byte[0];
    }

    /**
     * Calls the GET PROCESSING OPTIONS command and returns the response APDU.
     * Builds the PDOL command data (value of field 83 in PDOL-related data), by parsing PDOL data found in FCI.
     * Constructs the value field of Tag 83 and calculates the length in its header.
     * Then constructs the full TLV object for Tag 83 and adds it to the body of the command.
     * @param session
     * @param fci
     * @return
     * @throws PritanexIOException 
     * @throws PritanexFunctionNotSupportedException 
     * @throws PritanexSmartcardException 
     * @throws PritanexNotConnectedException 
     * @throws PritanexSmartcardNoCardPresentException 
     * @throws PritanexBusyException 
     * @throws PritanexNoExclusiveAccessException 
     */
    private byte[] getProcessingOptions(PritanexSmartcardSession session, byte[] fci) throws PritanexIOException, PritanexFunctionNotSupportedException, PritanexSmartcardException, PritanexNotConnectedException, PritanexSmartcardNoCardPresentException, PritanexBusyException, PritanexNoExclusiveAccessException {
        // first, find Tag 9F38 - Processing Data Object List (PDOL)
        byte[] pdol = null;
        // With an empty FCI the default '83 00' is sent; a parse failure of a non-empty FCI throws
        // to the caller.
        if (fci.length > 0) {
            PritanexBerTlv fciObject = new PritanexBerTlv(fci);

            PritanexBerTlv pdolObject = fciObject.findObjectByTag(0x9F38);
            if (pdolObject != null) {
                pdol = pdolObject.getPrimitiveValue();
            }
        }

        byte[] pdolRelatedData = null;
        if (pdol != null) {
            // The PDOL was found in the FCI template, so we will build the PDOL-related data from this list

            ByteArrayInputStream pdolStream = new ByteArrayInputStream(pdol);
            ByteArrayOutputStream constructedOptionsList = new ByteArrayOutputStream();

            // PDOL entries are tag and length pairs with no values; the card expects exactly
            // length bytes for each, in PDOL order.
            while (pdolStream.available() > 0) {
                int tag = parsePDOLTag(pdolStream);
                // Example: PDOL 9F 66 04 9F 02 06 asks for 4 and then 6 bytes, giving 10 bytes of
                // data.
                int length = parsePDOLLength(pdolStream);

                // the length header of tag 83 below holds at most one length byte
                if (length > 0xFF - constructedOptionsList.size()) {
                    throw new PritanexIOException("PDOL-related data is longer than 255 bytes");
                }

                // Append the value field
                writeOptionForTag(constructedOptionsList, tag, length);
            }
            byte[] constructedOptions = constructedOptionsList.toByteArray();

            // full (BER-TLV) object must contain tag, length, value, in that order
            ByteArrayOutputStream pdolBos = new ByteArrayOutputStream();
            pdolBos.write(0x83); // for PDOL, always 0x83
            // Example: 10 bytes of data give 83 0A followed by the data; 200 bytes give 83 81 C8
            // followed by the data. Anything over 255 bytes was rejected above.
            if ( constructedOptions.length <= 127 ) {
                pdolBos.write(constructedOptions.length);
            }
            if ( constructedOptions.length > 127 ) {
                // long form: 0x81 followed by one length byte
                pdolBos.write(0x81);
                pdolBos.write(constructedOptions.length);
            }
            try {
                pdolBos.write(constructedOptions);
            } catch (IOException e) {
                e.printStackTrace();
            }
            pdolRelatedData = pdolBos.toByteArray();
        }
        else {
            // no PDOL was found in the FCI, so we will send the PDOL-related data as '83 00' instead
            pdolRelatedData = new byte[] {(byte) 0x83, (byte) 0x00};
        }


        // Class 0x80 with instruction 0xA8 is GET PROCESSING OPTIONS.
        PritanexResponseAPDU response = com.pritanex.PritanexSmartcard.getInstance().exchangeAPDU(
                session,
                new PritanexAPDU(
                        0x80,	// CLAss of instruction
                        0xA8,	// INStruction
                        0x00,	// Parameter 1
                        0x00,	// Parameter 2
                        pdolRelatedData,
                        0	// expected length
                )
        );

        // A non-success status returns an empty array, so no AFL is parsed and no records are
        // read.
        if ( response.isSuccessful() ) {
            return response.getData();
        }

        // failed
        return new byte[0];
    }

    /**
     * Parses a tag from Processing Data Object List (PDOL).
     * Tag can be up to 3 bytes long, first byte with last 5 bits set, then next bytes until b8 is 0.
     * @param dataStream
     * @return
     * @throws PritanexIOException 
     */
    int parsePDOLTag(ByteArrayInputStream dataStream) throws PritanexIOException {
        // Example: 9F 38 has all five low bits set in 0x9F, and 0x38 has b8 clear, giving tag
        // 0x9F38; 9A alone stays 0x9A.
        int tag = 0;
        int tagLength = 0;
        int currentByte = readNonZero(dataStream);

        tag = currentByte;
        tagLength++;

        if ((currentByte & 0x1F) == 0x1F) {
            do {
                // A tag longer than three bytes is rejected.
                if (tagLength > 3) {
                    // Tags cannot have a length more than 3
                    throw new PritanexIOException("Tag length is greater than 3");
                }
                currentByte = readNonZero(dataStream);

                if (currentByte < 0) {
                    throw new PritanexIOException("Unexpected end of data");
                }
                tag = (tag << 8) | currentByte;
                tagLength++;
            } while ((currentByte & 0x80) != 0);
        }

        return tag;
    }

    int parsePDOLLength(ByteArrayInputStream dataStream) throws PritanexIOException {
        int currentByte = readNonZero(dataStream);

        if (currentByte < 0) {
            throw new PritanexIOException("Unexpected end of data");
        }

        // Short form: a byte below 0x80 is the length itself.
        if (currentByte < 0x80) {
            // One-byte length
            return currentByte;
        }

        // Long form: the low 7 bits count the length bytes that follow. Example: 81 C8 gives 200,
        // and 82 01 00 gives 256.
        int fieldLength = currentByte & 0x7F;

        // More than four length bytes is rejected; four bytes can still exceed int, which is
        // checked below.
        if (fieldLength > 4) {
            // a length more than 2GB is not supported
            throw new PritanexIOException("Length is longer than 2GB - this is unsupported");
        }

        long length = 0;
        for (int i = 0; i < fieldLength; i++) {
            currentByte = dataStream.read();

            if (currentByte < 0) {
                throw new PritanexIOException("Unexpected end of data");
            }
            length = (length << 8) | currentByte;
        }

        if (length > Integer.MAX_VALUE) {
            throw new PritanexIOException("Length is longer than 2GB - this is unsupported");
        }

        return (int)length;
    }

    /**
     * Skips 0x00 filler bytes; read() returns -1 at end of stream, which ends the loop and is
     * returned for callers to check.
     */
    int readNonZero(ByteArrayInputStream dataStream) {
        int currentByte = 0;
        while (currentByte == 0) {
            currentByte = dataStream.read();
        }

        return currentByte;
    }

    private void writeOptionForTag(ByteArrayOutputStream constructedOptionsList, int tag, int length) {
        byte[] option;

        if (tag == 0x9F37) {
            // unpredictable number - four random non-zero bytes
            option = new byte[4];
            Random rnd = new Random();
            // 1 + nextInt(254) gives 1 to 254, so no byte is ever zero.
            option[0] = (byte)(1 + (rnd.nextInt(254)));
            option[1] = (byte)(1 + (rnd.nextInt(254)));
            option[2] = (byte)(1 + (rnd.nextInt(254)));
            option[3] = (byte)(1 + (rnd.nextInt(254)));
        }
        else if ( tag == 0x9A ) {
            // transaction date - set current date
            Date date = new Date();
            // Locale.US keeps the digits ASCII; the date is taken in the device's default time
            // zone.
            DateFormat yearFormat = new SimpleDateFormat("yy", Locale.US);
            DateFormat monthFormat = new SimpleDateFormat("MM", Locale.US);
            DateFormat dayFormat = new SimpleDateFormat("dd", Locale.US);

            String yearString = yearFormat.format(date);
            String monthString = monthFormat.format(date);
            String dayString = dayFormat.format(date);

            // The two decimal digits are parsed as hex so each byte holds them as BCD. Example:
            // day "15" becomes 0x15.
            int YY = Integer.parseInt(yearString, 16);
            int MM = Integer.parseInt(monthString, 16);
            int DD = Integer.parseInt(dayString, 16);
            option = new byte[3];
            option[0] = (byte)YY;
            option[1] = (byte)MM;
            option[2] = (byte)DD;
        }
        else {
            // all non-special tags just take the value from the option
            option = processingDataOptionsList.get(tag);
        }

        if (option != null) {
            // Longer values are cut to the requested length, and shorter values are padded with
            // zeros. Example: a two-byte value with length 3 writes the value and then 00; a tag
            // missing from the table writes only zeros.
            if (option.length > length) {
                // truncate the option
                option = Arrays.copyOf(option, length);
            }

            try {
                constructedOptionsList.write(option);
            } catch (IOException e) {
                e.printStackTrace();
            }
            length -= option.length;
        }

        // pad the remainder of the field with zeros
        for (; length > 0; length--) {
            constructedOptionsList.write(0x00);
        }
    }

    /**
     * Default values keyed by the integer tag, with multi-byte tags written as one number such as
     * 0x9F1A. Filled once in the static block and shared by all calls; truncation in
     * writeOptionForTag makes a copy, so these arrays are not altered.
     */
    private static final Hashtable<Integer, byte[]> processingDataOptionsList = new Hashtable<Integer, byte[]>();

    static {
        // default values for tags a card may request in its PDOL
        processingDataOptionsList.put(0x9F1A, new byte[]{(byte)0x08, (byte)0x40});

        processingDataOptionsList.put(0x5F2A, new byte[]{(byte)0x08, (byte)0x40});

        processingDataOptionsList.put(0x9F02, new byte[]{(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x00});

        processingDataOptionsList.put(0x9C, new byte[]{(byte)0x00});

        processingDataOptionsList.put(0x9F66, new byte[]{(byte)0xa6, (byte)0x00, (byte)0x00, (byte)0x00});

        processingDataOptionsList.put(0x9F55, new byte[]{(byte)0x01});

        processingDataOptionsList.put(0x9F03, new byte[]{(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x50});
    }
}
