/*
 * Stand-in for an mms:// connection, which MicroEmulator lacks: its Connector.open loads
 * "org.microemu.cldc.mms.Connection" by name. It works as the sms:// stand-in does (see there),
 * with multipart messages.
 */
package org.microemu.cldc.mms;

public class Connection extends org.microemu.cldc.sms.Connection {
}
