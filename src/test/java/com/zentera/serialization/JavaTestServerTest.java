/*
 * Drives JavaTestServer over raw sockets. One server is started on a free port for the whole class
 * and serves a temporary folder of sample files. Each helper request opens a new connection, sends
 * a bare HTTP/1.1 GET and reads until the server closes the connection. The tests cover static
 * files and errors, the parameter-file endpoints that hand out and lock lines, chunked and delayed
 * answers, request counting, serialized and compressed bodies, and shutdown. Every helper reads
 * the static port, so shutdownStopsTheServer points it at a second server only for its own run.
 */
package com.zentera.serialization;

import static org.junit.jupiter.api.Assertions.*;

import com.zentera.compress.CompressHandler;
import com.zentera.plugin.ContentHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JavaTestServerTest {

	/**
	 * JUnit creates one temporary folder for the whole class. Its parent holds outside.txt, which
	 * lets the tests check that requests cannot climb out of the served root.
	 */
	@TempDir
	static Path root;
	static int port;
	static JavaTestServer server;

	@BeforeAll
	static void start() throws Exception {
		Files.write(root.resolve("page.html"), "<p>hi</p>".getBytes());
		Files.write(root.resolve("notes.txt"), "plain".getBytes());
		Files.write(root.resolve("reply.raw"), "HTTP/1.1 204 No Content\r\n\r\n".getBytes());
		Files.write(root.resolve("params.csv"), "one\ntwo\n".getBytes());
		Files.write(root.getParent().resolve("outside.txt"), "secret".getBytes());
		// Binding port 0 makes the system pick a free port. The socket is closed again so that
		// JavaTestServer can bind that number.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new JavaTestServer(port, root.toString());
		server.startServer();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stopServer();
	}

	/**
	 * The read loop ends only when the stream reports end of input. It therefore relies on the
	 * server closing the connection after each answer; a kept-alive connection would block here.
	 */
	static byte[] fetch(String url) throws Exception {
		try (Socket socket = new Socket("localhost", port)) {
			OutputStream out = socket.getOutputStream();
			out.write(("GET " + url + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes());
			out.flush();
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			InputStream in = socket.getInputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				all.write(buffer, 0, n);
			}
			return all.toByteArray();
		}
	}

	static String get(String url) throws Exception {
		return new String(fetch(url), StandardCharsets.UTF_8);
	}

	/**
	 * ISO_8859_1 maps each byte to exactly one char, so the index of the first blank line is also
	 * its byte offset. For example, with "HTTP/1.1 200 OK\r\n\r\nX" the index is 15 and the body
	 * starts at byte 19.
	 */
	static byte[] body(byte[] response) {
		String text = new String(response, StandardCharsets.ISO_8859_1);
		return Arrays.copyOfRange(response, text.indexOf("\r\n\r\n") + 4, response.length);
	}

	@Test
	public void servesPagesFilesAndErrors() throws Exception {
		assertTrue(get("/").contains("<h2>Usage:</h2>"));
		// The cookie_name and cookie_value query parameters come back as a Set-Cookie header.
		String page = get("/page.html?cookie_name=c&cookie_value=v");
		assertTrue(page.startsWith("HTTP/1.1 200 OK"), page);
		assertTrue(page.contains("Set-Cookie: c=v\r\n"), page);
		assertTrue(page.contains("content-type: text/html\r\n"), page);
		assertTrue(page.endsWith("\r\n\r\n<p>hi</p>"), page);
		assertTrue(get("/notes.txt").contains("content-type: text/plain\r\n"));
		// A .raw file is sent exactly as stored, with its own status line and no headers added by
		// the server.
		assertEquals("HTTP/1.1 204 No Content\r\n\r\n", get("/reply.raw"));
		// A path that climbs out of the served root answers 404 rather than the file's content.
		assertTrue(get("/../outside.txt").startsWith("HTTP/1.1 404 Not Found"));
		assertTrue(get("/missing.html").startsWith("HTTP/1.1 404 Not Found"));
		assertTrue(get("/getline").startsWith("HTTP/1.1 500"));
		assertTrue(get("/under").contains("Content-Length: 300"));
		assertTrue(get("/over").contains("Content-Length: 30\r\n"));
	}

	@Test
	public void parameterFileLinesAreHandedOutAndLocked() throws Exception {
		// getline hands out the lines in turn and starts again at the first line after the last,
		// so the sequence is one, two, one.
		assertTrue(get("/getline?file=params.csv").endsWith("\r\n\r\none\r\n\r\n"));
		assertTrue(get("/getline?file=params.csv").endsWith("\r\n\r\ntwo\r\n\r\n"));
		assertTrue(get("/getline?file=params.csv").endsWith("\r\n\r\none\r\n\r\n"));
		assertTrue(get("/reset?file=params.csv").contains("Initialed params.csv"));
		// After reset, lockline prefixes each line with its index and holds it locked.
		assertTrue(get("/lockline?file=params.csv").endsWith("\r\n\r\n0,one\r\n\r\n"));
		assertTrue(get("/lockline?file=params.csv").endsWith("\r\n\r\n1,two\r\n\r\n"));
		assertTrue(get("/status").contains("Locked entries: 2"));
		// The first release of entry 0 succeeds. A second release of the same entry is reported as
		// not blocked.
		assertTrue(get("/lockline?file=params.csv&id=0&release=true").endsWith("\r\n\r\nReleased\r\n\r\n"));
		assertTrue(get("/lockline?file=params.csv&id=0&release=true").contains("Entry 0 was released but not blocked"));
		// Passing id=1 without release hands back entry 1 and locks the next free line, 0. That is
		// why the following call can get 1,two again.
		assertTrue(get("/lockline?file=params.csv&id=1").endsWith("\r\n\r\n0,one\r\n\r\n"));
		assertTrue(get("/lockline?file=params.csv").endsWith("\r\n\r\n1,two\r\n\r\n"));
		// all lines locked: the wait ends after a second
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertTrue(get("/lockline?file=params.csv").startsWith("HTTP/1.1 500")));
	}

	@Test
	public void parameterFilesStayInTheirFolders() throws Exception {
		// Each endpoint refuses a relative path out of the root with 500 and never returns the
		// file's content.
		for (String endpoint : new String[] { "getline", "reset", "lockline" }) {
			String answer = get("/" + endpoint + "?file=../outside.txt");
			assertTrue(answer.startsWith("HTTP/1.1 500") && !answer.contains("secret"), answer);
		}
		// An absolute path to the same file is refused as well.
		assertTrue(get("/getline?file=" + root.getParent().resolve("outside.txt")).startsWith("HTTP/1.1 500"));
		// a file found in the working directory is read there again after its last line
		Path cwdFile = Paths.get("target", "cwd-params.csv");
		// The path is relative to the working directory, so it needs an existing target folder
		// there.
		Files.write(cwdFile, "first\n".getBytes());
		cwdFile.toFile().deleteOnExit();
		assertTrue(get("/getline?file=target/cwd-params.csv").endsWith("\r\n\r\nfirst\r\n\r\n"));
		assertTrue(get("/getline?file=target/cwd-params.csv").endsWith("\r\n\r\nfirst\r\n\r\n"));
		assertTrue(get("/status").startsWith("HTTP/1.1 200"));
	}

	@Test
	public void streamsChunksAndEvents() throws Exception {
		String chunked = get("/chunked");
		assertTrue(chunked.contains("Transfer-Encoding: chunked"));
		// The chunk size c is hexadecimal 12, the length of "final chunk.", and the 0 chunk ends
		// the stream.
		assertTrue(chunked.contains("c\r\nfinal chunk.\r\n0\r\n"), chunked);
		String long_ = get("/long?times=3&sleep=1");
		// The body's character count equals its byte count only because the body is ASCII.
		String longBody = new String(body(long_.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
		assertTrue(long_.contains("Content-Length: " + longBody.length() + "\r\n"), long_);
		assertTrue(get("/longpolling?msg=wake&sleep=1").endsWith("\r\n\r\nwake\r\n\r\n"));
		// times=2 gives two chunks of 3 bytes each, followed by the closing zero-length chunk.
		assertTrue(get("/streaming?msg=abc&sleep=1&times=2").endsWith("3\r\nabc\r\n3\r\nabc\r\n0\r\n\r\n"));
		String sse = get("/sse?times=2&sleep=1");
		assertTrue(sse.contains("text/event-stream") && sse.contains("data: some event 1\r\n\r\n"), sse);
	}

	@Test
	public void countsRequests() throws Exception {
		// Other tests also fetch /under, so the single count checked next holds only if counting
		// begins with this /stats call.
		assertTrue(get("/stats").contains("Starting stats collection"));
		get("/under");
		assertTrue(get("/stats").contains("<tr><td>1</td><td>/under</td></tr>"));
		// reset_stats answers with a 302 redirect back to /stats.
		assertTrue(get("/reset_stats").startsWith("HTTP/1.1 302 Found\r\nServer: RV Server\r\nLocation: /stats"));
		// After the reset, the /stats request itself is the only one counted.
		assertTrue(get("/stats").contains("<tr><td>1</td><td>/stats</td></tr>"));
	}

	@Test
	public void serializedAndCompressedBodiesReadBack() throws Exception {
		String structure = ContentHandler.handleResponse(body(fetch("/java")));
		assertTrue(structure.contains("ArrayList(1199){Test2} = \"Me4\""), structure);
		// CompressHandler inflates the ZLIB body back to its text.
		assertEquals("This is a ZLIB compressed message", CompressHandler.handleResponse(body(fetch("/compress"))));
	}

	@Test
	public void shutdownStopsTheServer() throws Exception {
		JavaTestServer other;
		int otherPort;
		try (ServerSocket s = new ServerSocket(0)) {
			otherPort = s.getLocalPort();
		}
		// A second server with no root is the one shut down, so the shared server stays up for the
		// other tests.
		other = new JavaTestServer(otherPort, null);
		other.startServer();
		int saved = port;
		// get() reads the static port, so swapping it sends the requests to the second server. The
		// finally block restores the port.
		port = otherPort;
		try {
			assertTrue(get("/shutdown").contains("Shutting down..."));
			// the server socket closes just after the answer is sent
			boolean refused = false;
			// Polls up to 50 times with 100 ms pauses, about five seconds in all, until a
			// connection is refused.
			for (int i = 0; i < 50 && !refused; i++) {
				try (Socket socket = new Socket("localhost", otherPort)) {
					Thread.sleep(100);
				} catch (ConnectException e) {
					refused = true;
				}
			}
			assertTrue(refused);
		} finally {
			port = saved;
		}
	}
}
