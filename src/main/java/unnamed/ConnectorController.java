package unnamed;

import java.util.Vector;

/**
 * Builtin functions for managing interconnections.
 */
public final class ConnectorController {

    /**
     * The one shared instance. Every execute call replaces its host, so runScript runs through
     * the host of the most recent call.
     */
    public static ConnectorController instance = new ConnectorController();

    private ConnectorController() {
        // Starts with room for five handles and grows five at a time.
        this.handles = new Vector(5, 5);
    }

    /**
     * A handle is an index into this vector. Closed connections leave a null slot and
     * registerHandle always appends, so indexes are never reused and live handles keep their
     * numbers.
     */
    public Vector handles; //registered connection & message handles
    public AppController host;

    /**
     * Runs one connector command chosen by mc.method. open, createmessage and read turn any
     * failure into an empty Value. write yields 0 on success and 507 on any failure. The other
     * commands leave mc.result as it was. Four exception types are turned into ScriptExceptions
     * for the script. The return value is always null.
     */
    public static Object execute(ModuleCommand mc, AppController host) {

        instance.host = host;
        try {
            int handle;
            if ("open".equals(mc.method)) {
                ScriptEngine.checkArgs(mc.args, 1, 1, mc);
                String url = mc.args[0].toString();
                try {
                    handle = instance.openConnection(url);
                    mc.result = new Value(handle);
                } catch (Exception e) {
                    mc.result = new Value();
                }
            } else if ("createmessage".equals(mc.method)) {
                try {
                    handle = instance.createMessage();
                    mc.result = new Value(handle);
                } catch (Exception e) {
                    mc.result = new Value();
                }
            } else if ("read".equals(mc.method)) {
                ScriptEngine.checkArgs(mc.args, 1, 1, mc);
                byte[] chars = null;
                try {
                    // The handle is parsed inside this try, so a non-integer, closed or wrong-kind
                    // handle gives an empty result here instead of a script error.
                    handle = Integer.parseInt(
                            mc.args[0].toString());
                    chars = instance.readBytes(handle);
                    try {
                        // Decodes as UTF-8 and falls back to the platform default encoding if
                        // UTF-8 is refused.
                        mc.result = new Value(new String(chars, "UTF-8"));
                    } catch (Exception e) {
                        mc.result = new Value(new String(chars));
                    }
                } catch (Exception e) {
                    mc.result = new Value();
                }
            } else if ("write".equals(mc.method)) {
                // The optional third argument is the append flag.
                ScriptEngine.checkArgs(mc.args, 2, 3, mc);
                boolean append = false;
                byte[] chars = null;
                try {
                    handle = Integer.parseInt(
                            mc.args[0].toString());

                    try {
                        chars = mc.args[1].toString().getBytes(
                                "UTF-8");
                    } catch (Exception e) {
                        chars = mc.args[1].toString().getBytes();
                    }
                    if (mc.args.length > 2) {
                        append = mc.args[2].toBoolean();
                    }
                    instance.writeBytes(handle, chars, append);
                    mc.result = new Value(0);
                } catch (Exception e) {
                    // Every failure, a bad handle included, becomes 507 and never a script error.
                    mc.result = new Value(507);
                }
            } else if ("addfile".equals(mc.method)) {
                ScriptEngine.checkArgs(mc.args, 2, 4, mc);
                String name = null;
                String mimeType = null;
                // Parsed outside any inner try, so a non-integer handle reaches the
                // NumberFormatException handler below.
                handle = Integer.parseInt(
                        mc.args[0].toString());
                String path = mc.args[1].toString();
                if (mc.args.length > 2) {
                    name = mc.args[2].toString();
                }
                if (mc.args.length > 3) {
                    mimeType = mc.args[3].toString();
                }
                instance.addFile(handle, path, name, mimeType);
            } else if ("close".equals(mc.method)) {
                ScriptEngine.checkArgs(mc.args, 1, 2, mc);
                handle = Integer.parseInt(
                        mc.args[0].toString());
                boolean closeStreams = false;
                // closeStreams is true only when a second argument is given and is true.
                if (mc.args.length > 1 && mc.args[1].toBoolean()) {
                    closeStreams = true;
                }
                instance.closeConnection(handle, closeStreams);
            } else if ("sendmessage".equals(mc.method)) {
                ScriptEngine.checkArgs(mc.args, 3, 3, mc);
                handle = Integer.parseInt(
                                mc.args[0].toString());
                int msg = Integer.parseInt(
                                mc.args[1].toString());
                String logTag = mc.args[2].toString();
                instance.sendMessage(handle, msg, logTag);
            } else if ("setproperty".equals(mc.method)) {
                ScriptEngine.checkArgs(mc.args, 3, 3, mc);
                handle = Integer.parseInt(
                                mc.args[0].toString());
                String key = mc.args[1].toString();
                String value = mc.args[2].toString();
                instance.setProperty(handle, key, value);

            } else if ("listen".equals(mc.method)) {
                ScriptEngine.checkArgs(mc.args, 2, 2, mc);
                handle = Integer.parseInt(
                        mc.args[0].toString());
                String logTag = mc.args[1].toString();
                instance.listen(handle, logTag);
            } else if ("getproperty".equals(mc.method)) {
                ScriptEngine.checkArgs(mc.args, 2, 2, mc);
                handle = Integer.parseInt(
                        mc.args[0].toString());
                String s = instance.getProperty(handle,
                        mc.args[1].toString());
                // A missing property becomes UNDEFINED rather than an empty string.
                if (s == null) {
                    mc.result = Value.UNDEFINED;
                } else {
                    mc.result = new Value(s);
                }
            } else {
                throw new ScriptException(new ErrorInfo(
                    "Invalid/unknown connector command: " + mc.method, "", 3));
            }

        } catch (ClassCastException e) {
            // This is raised when a handle names the other kind of object, for example a message
            // handle given to read or write.
            throw new ScriptException(new ErrorInfo(
                    "Attempt to use wrong type of handle for connector operation "
                    + mc.method, "", 3));
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ScriptException(new ErrorInfo(
                    "Invalid number of parameters for connector operation "
                    + mc.method, "", 3));
        } catch (NullPointerException e) {
            // getHandle returns null for out-of-range indexes, and closed handles hold null, so
            // both end up here.
            throw new ScriptException(new ErrorInfo(
                    "Invalid connector/message handle for connector operation "
                    + mc.method, "", 3));
        } catch (NumberFormatException e) {
            throw new ScriptException(new ErrorInfo(
                    "Connector/message handle not an integer for connector operation "
                    + mc.method, "", 3));
        }

        return null;
    }

    /**
     * Open connection and return its handle.
     */
    private int openConnection(String locator) {
        return registerHandle(ConnectorBase.create(locator));
    }

    private int createMessage() {
        return registerHandle(ConnectorMessage.create());
    }

    private void writeBytes(int handle, byte[] chars, boolean append) {
        ConnectorBase connObj = (ConnectorBase) this.getHandle(handle);
        connObj.write(chars, append);

    }

    private byte[] readBytes(int handle) {
        ConnectorBase connObj = (ConnectorBase) this.getHandle(handle);
        return connObj.read();
    }

    /**
     * Add a file upload to the message
     * @param handle message handle
     * @param path
     * @param name
     * @param mimeType
     */
    private void addFile(int handle, String path, String name, String mimeType) {
        // A connection handle in place of a message, or an invalid handle, reaches the script as
        // an error through execute.
        ConnectorMessage message = (ConnectorMessage) this.getHandle(handle);
        message.add(path, name, mimeType);
    }

    private void setProperty(int handle, String name, String value) {
        Handle connObj = this.getHandle(handle);
        connObj.setAttribute(name, value);

    }

    private String getProperty(int handle, String name) {
        Handle connObj = this.getHandle(handle);
        return connObj.getAttribute(name);
    }

    /**
     * Close a connector and release its handle.
     * @param handle connection handle
     * @param closeStreams
     */
    private void closeConnection(int handle, boolean closeStreams) {
        try {
            // If the cast or close throws, the slot is left as it is; a message handle
            // therefore can't be released here.
            ConnectorBase connObj = (ConnectorBase) this.getHandle(handle);
            connObj.close(closeStreams);
            // Sets the slot to null instead of removing it, so other handles keep their indexes.
            // Later use of this handle ends in the invalid-handle error.
            handles.setElementAt(null, handle);
        } catch (Exception e) {
        }
    }

    /**
     * Send a message over a connection.
     * @param handle connection handle
     * @param messageHandle message handle
     * @param logTag
     */
    private void sendMessage(int handle, int messageHandle, String logTag) {
        ConnectorBase connObj = (ConnectorBase) this.getHandle(handle);
        // The second handle must name a message; a connection handle there raises
        // ClassCastException.
        connObj.sendMessage((ConnectorMessage) this.getHandle(messageHandle), logTag);

    }

    /**
     * Listen for incoming connections on specified URI.
     * @param handle Inbound connection handle
     * @param logTag Script function that gets the listen events
     */
    private void listen(int handle, String logTag) {
        ConnectorBase connObj = (ConnectorBase) this.getHandle(handle);
        connObj.listen(logTag);
    }

    /**
     * Pass a string to the host's script engine.
     */
    public static void runScript(String script) {

        // Uses the host stored by the latest execute call, so it needs at least one execute
        // beforehand.
        instance.host.scriptEngine.runScript(script);
    }

    /**
     * Return connection or message handle as an object, or null if the
     * handle is out of range.
     */
    private Handle getHandle(int handle) {
        try {
            // Vector.elementAt throws for negative indexes and for those at or past the size; both
            // map to null.
            return (Handle) handles.elementAt(handle);
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Save a handle to a handles vector, return the index.
     */
    private synchronized int registerHandle(Handle connection) {
        // Synchronized so that reading the size and appending happen together, and two
        // registrations can't get the same index.
        int handle = handles.size();
        // Each object records its own slot number.
        connection.index = handle;
        this.handles.addElement(connection);
        return handle;
    }
}
