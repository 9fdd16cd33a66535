package unnamed;

/**
 * A collection that scripts can read but not change: Value ignores add and addcontents on it.
 * ChannelManager builds the channel tree from these.
 */
public final class ReadOnlyNodeList extends SimpleNodeList {
}
