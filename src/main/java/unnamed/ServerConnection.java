package unnamed;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.ServerSocketConnection;

/**
 * Wraps a server socket connection.
 */
public final class ServerConnection implements Connection {

    private ServerSocketConnection connection;

    public final void close() throws IOException {
        // Closes the wrapped server socket, if one was set.
        if (this.connection != null) {
            this.connection.close();
        }
    }
}
