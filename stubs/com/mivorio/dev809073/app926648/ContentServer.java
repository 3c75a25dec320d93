package com.mivorio.dev809073.app926648;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in content server for runs and tests: the remote entries of the audio screens' arrays
 * point at it (http://localhost:18080/). It serves, on loopback only:
 * /stream (an endless live stream of silent MP3 frames), /7.html (its SHOUTcast-style status
 * page), /files/*.mp3 (a one-second silent MP3), /feed.xml (an RSS 2.0 feed whose items enclose
 * /files/track2.mp3 and /files/track3.mp3) and /page.html (an HTML page, for a refused download).
 * Tests start it in-process: new ContentServer(port).start() ... stop(). By hand:
 * java ContentServer [port]; an emulator reaches it after `adb reverse tcp:18080 tcp:18080`.
 */
public class ContentServer implements HttpHandler {

	/** One MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz, mono, all-zero data: 26 ms of silence. */
	private static final byte[] FRAME = new byte[417];
	private static final int FILE_FRAMES = 40;

	static {
		FRAME[0] = (byte) 0xFF;
		FRAME[1] = (byte) 0xFB;
		FRAME[2] = (byte) 0x90;
		FRAME[3] = (byte) 0xC0;
	}

	private final int port;
	private HttpServer server;

	public ContentServer(int port) {
		this.port = port;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		// The stream never ends, so each request gets its own (daemon) thread.
		server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable);
				thread.setDaemon(true);
				return thread;
			}
		}));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/stream")) {
				exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
				exchange.getResponseHeaders().set("icy-name", "Stand-in radio");
				exchange.sendResponseHeaders(200, 0);
				OutputStream out = exchange.getResponseBody();
				// Paced like a live stream until the client goes away.
				while (true) {
					out.write(FRAME);
					out.flush();
					Thread.sleep(26);
				}
			} else if (path.equals("/7.html")) {
				send(exchange, "text/html", "<html><body>3,1,7,100,5,128,Song Title</body></html>".getBytes("UTF-8"));
			} else if (path.startsWith("/files/") && path.endsWith(".mp3")) {
				byte[] file = new byte[FRAME.length * FILE_FRAMES];
				for (int i = 0; i < FILE_FRAMES; i++)
					System.arraycopy(FRAME, 0, file, i * FRAME.length, FRAME.length);
				send(exchange, "audio/mpeg", file);
			} else if (path.equals("/feed.xml")) {
				send(exchange, "application/rss+xml", feed().getBytes("UTF-8"));
			} else if (path.equals("/page.html")) {
				send(exchange, "text/html", "<html><body><p>This is a web page, not audio.</p></body></html>".getBytes("UTF-8"));
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	private String feed() {
		String base = "http://localhost:" + port;
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\"><channel>\n"
				+ "<title>Example podcast</title>\n"
				+ "<description>Two short episodes from the stand-in server.</description>\n"
				+ "<author>Example Author</author>\n"
				+ "<link>" + base + "/page.html</link>\n"
				+ "<category>Music</category>\n"
				+ "<image><url>" + base + "/image.png</url><title>Example podcast</title><link>" + base + "/page.html</link></image>\n"
				+ item(base, "Episode 1", "The first episode.", "track2.mp3")
				+ item(base, "Episode 2", "The second episode.", "track3.mp3")
				+ "</channel></rss>\n";
	}

	private static String item(String base, String title, String description, String file) {
		return "<item><title>" + title + "</title><description>" + description + "</description>"
				+ "<enclosure url=\"" + base + "/files/" + file + "\" length=\"" + (FRAME.length * FILE_FRAMES) + "\" type=\"audio/mpeg\"/>"
				+ "<guid>" + base + "/files/" + file + "</guid></item>\n";
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		new ContentServer(port).start();
		System.out.println("Content server on http://localhost:" + port + "/");
	}
}
