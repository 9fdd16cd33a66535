/* Stand-in for the phone's WMA 2.0 (JSR-205) multipart API, which no registry serves (microemu-jsr-120 has only WMA 1.x): only the members this project calls. */
package javax.wireless.messaging;

public interface MultipartMessage extends Message {
	void addMessagePart(MessagePart part) throws SizeExceededException;

	MessagePart[] getMessageParts();

	String getSubject();

	void setSubject(String subject);
}
