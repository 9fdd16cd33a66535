package unnamed;

/**
 * A collection that scripts can read but not change: Value ignores add and addcontents on it.
 * ChannelManager builds the channel tree from these. Any method but getXML is an activity on the
 * channel: root.item(0).join() queues "join" for the channel's id for the next commit.
 */
public final class ReadOnlyNodeList extends SimpleNodeList {
	public void invoke(ModuleCommand command) {
		if ("getXML".equals(command.method)) {
			super.invoke(command);
		} else {
			ChannelManager.register(getProperty("id").toString(), command.method);
		}
	}
}
