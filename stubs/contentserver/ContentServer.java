/* Stand-in for the content server that the client syncs with, which cannot be had here. */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import unnamed.ServerResponse;

/**
 * Stands in for the content server that the client syncs with (settings SKServer + SKServlet),
 * which cannot be had here. It serves a folder on this machine:
 * <pre>java -cp target/classes contentserver.ContentServer FOLDER PORT</pre>
 * A POST is a sync: its body holds the client's blocks (see UpdateManager); the queued items are
 * appended to FOLDER/items.txt one a line, the logs to FOLDER/events_log and FOLDER/event_log. The
 * reply holds every file under FOLDER/content as a block in the layout ServerResponse reads. A GET
 * of a folder under FOLDER (a package) gets its files the same way.
 */
public final class ContentServer implements HttpHandler {
	private final File folder;
	private HttpServer server;

	private ContentServer(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		ContentServer cs = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("content server on http://localhost:" + cs.port() + " serving " + args[0]);
	}

	/** Starts serving folder on localhost; port 0 takes a free one. */
	public static ContentServer start(File folder, int port) throws IOException {
		ContentServer cs = new ContentServer(folder);
		cs.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		cs.server.createContext("/", cs);
		cs.server.start();
		return cs;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		File root = new File(folder, exchange.getRequestURI().getPath());
		boolean post = "POST".equals(exchange.getRequestMethod());
		if (post) {
			// Read whole first: the body stream's skip, which ServerResponse uses, passes its end.
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			for (int b; (b = in.read()) >= 0;) {
				body.write(b);
			}
			receive(new DataInputStream(new ByteArrayInputStream(body.toByteArray())));
			root = new File(folder, "content");
		}
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		if (root.isDirectory()) {
			addFiles(reply, root, "", 1);
		}
		if (post || root.isDirectory()) {
			reply.write("00000000\n".getBytes());
		}
		exchange.sendResponseHeaders(reply.size() > 0 ? 200 : 404, reply.size() > 0 ? reply.size() : -1);
		OutputStream out = exchange.getResponseBody();
		reply.writeTo(out);
		out.close();
	}

	private synchronized void receive(DataInputStream in) throws IOException {
		ServerResponse block;
		while ((block = ServerResponse.parse(in)) != null) {
			byte[] data = new byte[block.responseCode];
			in.readFully(data);
			if (block.statusChar == 'Q') {
				append("items.txt", (block.responseName + "\n").getBytes("UTF-8"));
			} else if (block.statusChar != 'S') {
				append(new File(block.responseName).getName(), data);
			}
		}
	}

	private void append(String name, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(folder, name), true);
		out.write(data);
		out.close();
	}

	/** Adds the blocks of the files under dir, numbered from id on; returns the next number. */
	private static int addFiles(ByteArrayOutputStream reply, File dir, String prefix, int id) throws IOException {
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				id = addFiles(reply, f, prefix + f.getName() + "/", id);
			} else {
				byte[] data = Files.readAllBytes(f.toPath());
				reply.write(String.format("%08x %08d F %s\n", id++, data.length, prefix + f.getName()).getBytes("UTF-8"));
				reply.write(data);
			}
		}
		return id;
	}
}
