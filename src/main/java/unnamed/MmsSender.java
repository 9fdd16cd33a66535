/*
 * Sends one multipart MMS on a background thread. sendMessage stores the request and log tag and
 * starts run. run opens a MessageConnection to the normalized address and builds the message from
 * the request's body, subject and recipient attributes plus its files. It then sends the message
 * and closes the connection. Progress and failures are reported as numeric codes through logEvent,
 * and each failure path closes the connection and ends the thread.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

public final class MmsSender extends ConnectorBase implements Runnable {
	public ConnectorMessage request;
	/**
	 * Opened by run and cleared by close.
	 */
	private MessageConnection connection = null;

	public MmsSender(String address) {
		protocol = "MMS";
		url = normalizeAddress(address);
	}

	public final void sendMessage(ConnectorMessage message, String aLogTag) {
		logTag = aLogTag;
		request = message;
		
		new Thread(this).start();
	}
	
	public final void close(boolean closeStreams) {
		// The closeStreams flag is not used, and an IOException leaves the field set.
		if (connection != null) {
			try {
				((Connection)connection).close();
				connection = null;
			} catch (IOException e) {}
		}
	}
	
	public final void run() {
		MultipartMessage msg;
		
		Vector files = request.files;

		try {
			
			/* Attempt connection */

			logEvent(301, 0, 0);

			try {
				connection = (MessageConnection)Connector.open(url);

				logEvent(303, 0, 0);
			} catch (IllegalArgumentException e) {
				logEvent(501, 0, 0);
				throw e;
			} catch (ConnectionNotFoundException e) {
				logEvent(306, 0, 0);
				throw e;
			} catch (IOException e) {
				logEvent(500, 0, 0);
				throw e;
			} catch (SecurityException e) {
				logEvent(500, 0, 0);
				throw e;
			}

		} catch (Exception e) {
			// A failed open with one of the caught types has already logged its own code, so it
			// logs two codes, the second being this one.
			logEvent(511, 0, 0);
			close(false);

			e.printStackTrace();
			
			return;
		}

		/* Build multipart-message  */
		
		msg = (MultipartMessage)connection.newMessage("multipart");
		
		try {
			String body;
			String subject;
			String recipient;
	
			if ((body = request.getAttribute("body")) != null) {
				// The text part uses the UTF-8 bytes and passes the body text itself as both
				// content id and location.
				byte[] bytes = body.getBytes("UTF-8");
				msg.addMessagePart(new MessagePart(bytes, 0, bytes.length, "text/plain", body, body, "UTF-8"));
			}
			
			if ((subject = request.getAttribute("subject")) != null) {
				msg.setSubject(subject);
			}
			
			if ((recipient = request.getAttribute("recipient")) != null) {
				msg.setAddress("mms://" + recipient);
			}
			
			/* Attach requested files */

			for (int i = 0; i < files.size(); i++) {
				MessageFile finalFile;
				String contentType = null;
				byte[] data;
				String contentId;
				finalFile = (MessageFile)files.elementAt(i);
				
				// A missing file aborts the whole message; the outer catch logs 501 and closes.
				if ((data = AppController.instance.storage.readFile(finalFile.path, forceFile)) == null) {
					throw new Exception("File data could not be found with path: " + finalFile.path);
				}

				contentId = null;

				if (finalFile.name != null) {
					contentId = finalFile.name;
				}

				if (finalFile.mimeType != null) {
					contentType = finalFile.mimeType;
				} else {
					contentType = Storage.getMimeType(finalFile.path);
				}
				
				// The item's name field serves as the content id. Without it, the path is
				// both content id and location.
				if (contentId != null) {
					msg.addMessagePart(new MessagePart(data, contentType, contentId, finalFile.path, null));
				} else {
					msg.addMessagePart(new MessagePart(data, contentType, finalFile.path, finalFile.path, null));
				}
			}
			
			logEvent(100, 0, 0);

			connection.send(msg);

			logEvent(101, 0, 0);
			
			((Connection)connection).close();
			
			logEvent(310, 0, 0);
			
		} catch (Exception e) {
			logEvent(501, 0, 0);
			close(false);
		}
	}
	
	/* Drops a third slash directly after the "mms://" prefix. */
	private static String normalizeAddress(String addr) {
		try {
			if (addr.charAt("mms://".length()) != '/') {
				return addr;
			}
			return "mms://" + addr.substring("mms://".length() + 1);
		} catch (StringIndexOutOfBoundsException e) {
			return addr;
		}
	}
}
