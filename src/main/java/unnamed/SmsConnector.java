package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * Sms connection can either send or receive an sms message.
 */
public final class SmsConnector 
	extends ConnectorBase 
	implements Runnable, MessageListener {
	
	// Text of the message to send
	public String text;
	// The general message connection
	private MessageConnection connection = null;
	// Payload of the last received message
	public byte[] payload = null;
	// File the received payload is stored in, if set
	private String    outputFile     = null;
	private String    outputFileName = null;
	
	public SmsConnector(String url) {
		super.protocol = "SMS";
		super.url      = url;
	}

	/**
	 * The most recent message payload (bytes), if connected
	 * receiving messages.
	 */
	public final byte[] read() {
		// Only available while listening. The value stays null until the first message arrives.
		if(super.connected) {
			return payload;
		} else {
			throw new ScriptException(new ErrorInfo("Cannot read from SMS connector when not listening", "", 3));
		}
	}
	
	/**
	 * Starts an asynchronous thread to run the send operation.
	 */
	public final void sendMessage(ConnectorMessage message, String logTag) {
		super.logTag = logTag;
		text = message.getAttribute("text");
		
		// run() takes the sending branch because connected is false.
		new Thread(this).start();
	}
	
	/**
	 * To listen for incoming SMS messages, a connection needs to
	 * be made and a message listener attached.
	 */
	public final void listen(String logTag) {
		if(super.connected) {
			throw new ScriptException(new ErrorInfo("Http server is already running.", "", 3));
		}

		if(!super.url.startsWith("sms://:")) {
			throw new ScriptException(new ErrorInfo("listen(): Unsupported operation for server mode with url " + super.url, "", 3));
		}
		
		// Start listening
		super.logTag   = logTag;
		super.connected = true;
		
		try {
			// Each incoming message triggers notifyIncomingMessage, which starts run(); run() then
			// takes the receive branch.
			connection = (MessageConnection) Connector.open(super.url);
			// Notifications of incoming messages are asynchronous
			connection.setMessageListener(this);
			logEvent(309, 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
			super.connected = false;
			logEvent(505, 0, 0);
			return;
		}
	}

	public final void close(boolean closeStreams) {
		if(super.connected && connection != null) {
			try {
				connection.close();
			} catch(Exception e) { }
		}
		
		// 310 is logged whether or not a connection was open.
		logEvent(310, 0, 0);
	}
	
	public final void run() {
		MessageConnection mc = null;
		TextMessage tMessage = null;
		
		// Read on every run. Once set, outputFile keeps its value even if the attribute is later
		// absent.
		outputFileName = getAttribute("OUTPUT_FILE");
		
		if(outputFileName != null) {
			outputFile = outputFileName;
		}
		
		if(super.connected) {
			try {
				receiveMessage();
			} catch (Exception exc) {
				exc.printStackTrace();
				logEvent(505, 0, 0);
			}
		} else {
			try {
				try {
					logEvent(301, 0, 0);

				    try {
						// Each failure logs its own code. The outer catch then logs 511 and ends
						// the run without sending.
						mc = (MessageConnection) Connector.open(super.url);
						logEvent(303, 0, 0);
				    } catch (IllegalArgumentException iae) {
					    logEvent(501, 0, 0);
				    	throw(iae);
				    } catch (ConnectionNotFoundException cnfe) {
					    logEvent(306, 0, 0);
				    	throw(cnfe);
				    } catch (IOException ioe) {
					    logEvent(500, 0, 0);
				    	throw(ioe);
				    } catch (SecurityException se) {
					    logEvent(500, 0, 0);
				    	throw(se);
				    }
			    } catch (Exception exsm) {
				    logEvent(511, 0, 0);
			    	return;
			    }
			    
			    tMessage = (TextMessage) mc.newMessage(MessageConnection.TEXT_MESSAGE);
			    // The destination address is the connector URL itself.
			    tMessage.setAddress(super.url);
			    tMessage.setPayloadText(text);
			    logEvent(100, 0, 0);
			    
			    mc.send(tMessage);
			    logEvent(101, 0, 0);
			    
			    mc.close();
			    logEvent(310, 0, 0);
			} catch (Exception e) {
			    logEvent(501, 0, 0);
			    try {
			    	mc.close();
			    } catch (Exception ce) { }
			}
		}
	}

    private void receiveMessage() throws InterruptedIOException, IOException {
        Message msg = null;
        
        // Announce log
        logEvent(102, 0, 0);
        
        // receive() blocks until a message is available.
        msg = connection.receive();
        if (msg != null) {
	            if (msg instanceof TextMessage) {
	            	// Text is kept as UTF-8, which read decodes. Other message types leave the
	            	// previous payload in place.
	            	payload = ((TextMessage) msg).getPayloadText().getBytes("UTF-8");
	            } else if (msg instanceof BinaryMessage) {
	            	payload = ((BinaryMessage) msg).getPayloadData();
	            }
                setAttribute("from", msg.getAddress());
        }
        logEvent(103, 0, 0);
        
        if(outputFile != null) {
        	logEvent(104, 0, 0);
        	// When OUTPUT_FILE was set, every received payload is written to that file.
        	AppController.instance.storage.write(outputFile, payload, super.forceFile);
        	logEvent(105, 0, 0);
        }
    }
    
    public final void notifyIncomingMessage(MessageConnection conn) {
		// Starts one thread per notification, and each thread reads one message.
		new Thread(this).start();
    }
}
