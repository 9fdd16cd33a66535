/*
 * Empty type whose only shown use is as the ignored ChannelRequest constructor argument.
 */
package unnamed;

public final class ChannelRequestTag {}
