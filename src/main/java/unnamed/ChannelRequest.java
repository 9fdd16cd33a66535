/*
 * Holds one queued channel id and activity pair; the public constructor ignores its third
 * argument.
 */
package unnamed;

public final class ChannelRequest {
	public String channelId;
	public String activity;
	
	private ChannelRequest(String channelId, String activity) {
		super();
		
		this.channelId = channelId;
		this.activity = activity;
	}

	public ChannelRequest(String channelId, String activity, ChannelRequestTag unused) {
		this(channelId, activity);
	}
}
