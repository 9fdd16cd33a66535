/* Stand-in for the phone's WMA 2.0 (JSR-205) multipart API, which no registry serves (microemu-jsr-120 has only WMA 1.x): only the members this project calls. */
package javax.wireless.messaging;

public class MessagePart {
	private final byte[] content;
	private final String mimeType;
	private final String contentId;

	public MessagePart(byte[] contents, int offset, int length, String mimeType,
			String contentId, String contentLocation, String enc) throws SizeExceededException {
		this.content = new byte[length];
		System.arraycopy(contents, offset, this.content, 0, length);
		this.mimeType = mimeType;
		this.contentId = contentId;
	}

	public MessagePart(byte[] contents, String mimeType, String contentId,
			String contentLocation, String enc) throws SizeExceededException {
		this(contents, 0, contents.length, mimeType, contentId, contentLocation, enc);
	}

	/* read by the receiver of the message */
	public byte[] getContent() {
		return content;
	}

	public String getMIMEType() {
		return mimeType;
	}

	public String getContentID() {
		return contentId;
	}
}
