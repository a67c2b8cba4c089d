package com.pritanex.cordova;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;

/**
 * Forwards comms events to a debug viewer as UDP datagrams, one per message. Each is STX 0x02, a
 * 4-byte timestamp, the message ID, a 2-byte length and the payload, with multi-byte fields sent
 * low byte first. Sending runs on a background thread, so report calls never wait on the network.
 */
public class CommsDebugBridge {

	/** The IP Address of the machine to report logging to */
	private final String ipAddress;

	/** The port to report logging to on the target IP Address */
	private final int ipPort;

	/** The offset, in milliseconds, to apply to all timestamps */
	private long timestampOffset = 0;


	//The following constants represent debug messages that can be sent to the debug interface

	private static class DEBUG_MESSAGE {
		static final byte SFP_TRAFFIC_IN = 7;
		static final byte SFP_TRAFFIC_OUT = 8;

		static final byte UTIL_LOG = 9; //Log messages

		static final byte DATA_IN = 16;
		static final byte DATA_OUT = 17;
		static final byte CONNECTED = 18;
		static final byte DISCONNECTED = 19;
	}


	/**
	 * Creates a new CommsDebugBridge for sending data to a comms debugging viewer over UDP
	 * @param ipAddress The address of the machine the debugging viewer is running on; empty disables reporting
	 */
	public CommsDebugBridge(String ipAddress) {
		// Timestamps count milliseconds from this point, and reportConnected resets them.
		this.timestampOffset = System.currentTimeMillis();
		this.ipAddress = ipAddress;
		this.ipPort = 5556;

		if(ipAddress.length() > 0) {
			// All field initialisers, including the queue, this thread and its running flag, run
			// before the constructor body, so the thread sees them set. With an empty address the
			// thread never starts and sendMessage returns at once.
			backgroundThread.start();
		}
	}

	public void reportConnected() {
		this.timestampOffset = System.currentTimeMillis();
		sendMessage(DEBUG_MESSAGE.CONNECTED, null);
	}

	public void reportDisconnected() {
		sendMessage(DEBUG_MESSAGE.DISCONNECTED, null);
	}

	public void reportSentMessage(byte[] message) {
		sendMessage(DEBUG_MESSAGE.DATA_OUT, message);
	}

	/** Reports that a message was received to the remote recipient */
	public void reportReceivedMessage(byte[] message) {
		sendMessage(DEBUG_MESSAGE.DATA_IN, message);
	}

	/**
	 * Reports an SFP message
	 * @param in True if the message is incoming, false if it is outgoing
	 * @param message The SFP message data
	 */
	public void reportSFPMessage(boolean in, byte[] message) {
		if(in) {
			sendMessage(DEBUG_MESSAGE.SFP_TRAFFIC_IN, message);
		} else {
			sendMessage(DEBUG_MESSAGE.SFP_TRAFFIC_OUT, message);
		}
	}

	public void log(String text) {
		sendMessage(DEBUG_MESSAGE.UTIL_LOG, text.getBytes());
	}

	// = Internal class functionality ======================================================================================= =

	/** Sends a message of an ID and supplied data to debugging recipient */
	private void sendMessage(byte msgId, byte[] data) {
		//If the IP address !exists, reporting is disabled so we just won't send anything
		if(ipAddress.length() == 0) return;

		//Null messages are treated as 0 length
		if(data == null) data = new byte[0];
		
		// The length field is two bytes, low byte first, so it covers 0..65535. For example, a
		// 300-byte payload is sent as 0x2C 0x01.
		int messageLength = data.length;
		// Only the low 32 bits of this value are sent, so the viewer's timestamp wraps after about
		// 49.7 days.
		long timestamp = System.currentTimeMillis() - timestampOffset;

		ByteArrayOutputStream msg = new ByteArrayOutputStream();

		// The catch exists because write(byte[]) is declared by OutputStream with IOException.
		// Writing to memory does not raise it.
		try {
			msg.write(0x02); //STX

			msg.write(((int)timestamp) & 0xFF);
			msg.write(((int)(timestamp >>> 8)) & 0xFF);
			msg.write(((int)(timestamp >>> 16)) & 0xFF);
			msg.write(((int)(timestamp >>> 24)) & 0xFF);
			msg.write(msgId);
			// write(int) keeps only the low 8 bits, so no mask is needed here.
			msg.write(messageLength);
			msg.write(messageLength >>> 8);

			msg.write(data);
		} catch (IOException e) {}

		byte[] finishedMsg = msg.toByteArray();
		try {
			msg.close();
		} catch (IOException e) {}

		//Enqueue message for sending
		synchronized (pendingPacketQueue) {
			// The queue has no size limit, and messages gather here while the host cannot be
			// reached.
			pendingPacketQueue.add(finishedMsg);
			pendingPacketQueue.notify(); //Notify sending thread that there's data to send			
		}
	}

	// Data structures

	/** A queue containing any messages waiting to be dispatched to the debug host */
	private final ArrayDeque<byte[]> pendingPacketQueue = new ArrayDeque<byte[]>();

	/** The background thread running to:
	 *  1. Connect a UDP socket to the debug host, retrying every 500ms on failure
	 *  2. Send any pending messages from the queue */
	private final Thread backgroundThread = new Thread() {
	    private DatagramSocket sock = null;

	    private void send(byte[] bytes) throws IOException {
	    	DatagramPacket pkt = new DatagramPacket(bytes, bytes.length);
	    	sock.send(pkt);
	    }
		
		public void run() {
			boolean connected = false;
			// A message taken from the queue stays here until it is sent. A failed send drops it,
			// so one that can never be sent does not hold up the rest, and reopens the socket.
			byte[] nextSendMessage = null; //A message to be sent

			while(backgroundThreadRunning) {
				if(!connected) {
					try {
						sock = new DatagramSocket();
						// Connecting a UDP socket only fixes the destination for send(). It does
						// not check that anything is listening. An unresolvable address lands in
						// the retry branch.
						sock.connect(new InetSocketAddress(ipAddress, ipPort));
						connected = true;
					} catch (Exception tryAgain) {
						//If we couldn't connect, wait 500ms then try again
						try { Thread.sleep(500); } catch (InterruptedException e) {}
					}
				}

				if(connected) { //...and if we're connected then try and process some elements of the message queue
					if(nextSendMessage != null) { //If there's a message waiting to be sent try and send it
						try {
							send(nextSendMessage);
						} catch (IOException e) { //If an exception, assume !connected
							// The next pass of the loop opens a new socket.
							sock.close();
							connected = false;
						}
						nextSendMessage = null;
					} else { //else take the next message from the queue, waiting up to 500 ms
						synchronized (pendingPacketQueue) {
						    if(pendingPacketQueue.size() == 0) {
						    	try {
									// The wait is bounded so the loop keeps re-checking
									// backgroundThreadRunning. The queue size is read again
									// afterwards, which covers timeouts and spurious wakeups.
									pendingPacketQueue.wait(500); //Wait until some data to send
								} catch (InterruptedException e) { } //Ignore interruptions
						    }
						    
							if(!sock.isConnected()) {
								connected = false;
							} else {
								if(pendingPacketQueue.size() > 0) {
									nextSendMessage = pendingPacketQueue.remove(); //If we have a pending message, send it next
								}
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Keeps the backgroundThread loop running while true
	 */
	private boolean backgroundThreadRunning = true;
}
