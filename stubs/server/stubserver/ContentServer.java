// Stand-in for the DDML content server, which cannot be had: a small HTTP server on localhost:8725.
// GET /xml/<id>?lang=..&t=1 answers <folder>/xml/<id>.xml, 404 for an id it has no file for; every
// other path serves the file at that path under the folder (stubs/content by default).
// By hand: java stubs/server/stubserver/ContentServer.java [folder]
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ContentServer {
	public static final int PORT = 8725;

	/** Serves the folder; returns false when the port is already served (by another run or test). */
	public static boolean start(String folder) throws IOException {
		Path root = Paths.get(folder).toAbsolutePath().normalize();
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		} catch (BindException e) {
			return false;
		}
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/xml/")) path += ".xml";
			Path file = root.resolve(path.substring(1)).normalize();
			byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) try (OutputStream os = exchange.getResponseBody()) { os.write(body); }
			exchange.close();
		});
		server.start();
		return true;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? args[0] : "stubs/content");
		System.out.println("content server on http://localhost:" + PORT + "/");
	}
}
