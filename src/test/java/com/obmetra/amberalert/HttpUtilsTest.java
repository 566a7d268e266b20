/*
 * Checks HttpUtils.loadWebTextManual against a one-shot socket server on a free local port. It
 * checks the request line and Basic credentials the call writes, the body it returns, and null
 * when the scheme is https or nothing listens. answerOnce reads the request headers up to the
 * blank line, then answers with a body whose UTF-8 "é" is split across two writes, so decoding
 * must join bytes from separate reads. getResponseAsString is also fed a split stream directly.
 */
package com.obmetra.amberalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class HttpUtilsTest extends AppTestBase {
	/** Answers one request on this machine and hands back the request's lines. */
	static CompletableFuture<List<String>> answerOnce(final ServerSocket server) {
		// Runs off the test thread because loadWebTextManual blocks until the response arrives.
		// The future is read only after that call returns.
		return CompletableFuture.supplyAsync(() -> {
			List<String> request = new ArrayList<String>();
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				// Stops at the blank line that ends the headers, or at end of stream. A GET sends
				// nothing after that line.
				for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
					request.add(line);
				}
				// the body's "é" comes in two writes, split between its bytes
				OutputStream out = s.getOutputStream();
				out.write("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nh\u00c3".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				// The pause makes it likely that the client receives the two halves in separate
				// reads.
				Thread.sleep(200);
				out.write("\u00a9llo body".getBytes(StandardCharsets.ISO_8859_1));
				// a server that honours keep-alive keeps the connection until the client closes it
				if (request.contains("Connection: Keep-Alive")) {
					in.read();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return request;
		});
	}

	@Test
	public void rawGetReturnsTheBodyAndSendsBasicCredentials() throws Exception {
		// Port 0 lets the system pick a free port, which getLocalPort then reports.
		try (ServerSocket server = new ServerSocket(0)) {
			String url = "http://localhost:" + server.getLocalPort();
			CompletableFuture<List<String>> request = answerOnce(server);
			// The user is given percent-encoded as "a%40b", but the expected header encodes
			// "a@b:secret". So the name must be decoded before the credentials are Base64-encoded.
			assertEquals("h\u00e9llo body", HttpUtils.loadWebTextManual(url + "/feed?state=CA", "a%40b", "secret"));
			assertEquals("GET /feed?state=CA HTTP/1.0", request.get().get(0));
			String basic = "Authorization: Basic "
					+ Base64.getEncoder().encodeToString("a@b:secret".getBytes(StandardCharsets.UTF_8));
			assertTrue(request.get().contains(basic));

			request = answerOnce(server);
			// A URL with no path must still send "/" in the request line. Null user and password
			// must send no Authorization header at all.
			assertEquals("h\u00e9llo body", HttpUtils.loadWebTextManual(url, null, null));
			assertEquals("GET / HTTP/1.0", request.get().get(0));
			for (String line : request.get()) {
				assertTrue(line, !line.startsWith("Authorization"));
			}

			// a secure scheme speaks TLS: its first byte opens a handshake record, not "GET"
			CompletableFuture<Integer> first = CompletableFuture.supplyAsync(() -> {
				try (Socket s = server.accept()) {
					return s.getInputStream().read();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			// The accepting side closes after reading one byte, so the handshake cannot finish.
			// The call is expected to return null rather than throw.
			assertNull(HttpUtils.loadWebTextManual("https://localhost:" + server.getLocalPort() + "/feed", "user", "pw"));
			assertEquals(0x16, (int) first.get());
		}
		// text split between reads keeps its characters
		InputStream split = new SequenceInputStream(new ByteArrayInputStream(new byte[] { 'h', (byte) 0xc3 }),
				new ByteArrayInputStream(new byte[] { (byte) 0xa9, 'l' }));
		// The bytes 0xc3 and 0xa9 are the two UTF-8 bytes of "é", and each comes from a different
		// underlying stream.
		assertEquals("h\u00e9l", HttpUtils.getResponseAsString(split, 0));
		// Binding a port and then closing it leaves a port with no listener. The connection is
		// refused, and null is expected.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		assertNull(HttpUtils.loadWebTextManual("http://localhost:" + closed.getLocalPort() + "/", "user", "pw"));
	}
}
