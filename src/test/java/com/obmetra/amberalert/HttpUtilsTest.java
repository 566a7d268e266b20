package com.obmetra.amberalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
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
		return CompletableFuture.supplyAsync(() -> {
			List<String> request = new ArrayList<String>();
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
					request.add(line);
				}
				OutputStream out = s.getOutputStream();
				out.write("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nhello body".getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return request;
		});
	}

	@Test
	public void rawGetReturnsTheBodyAndSendsBasicCredentials() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			String url = "http://localhost:" + server.getLocalPort() + "/feed";
			CompletableFuture<List<String>> request = answerOnce(server);
			assertEquals("hello body", HttpUtils.loadWebTextManual(url, "a%40b", "secret"));
			assertEquals("GET /feed HTTP/1.0", request.get().get(0));
			String basic = "Authorization: Basic "
					+ Base64.getEncoder().encodeToString("a@b:secret".getBytes(StandardCharsets.UTF_8));
			assertTrue(request.get().contains(basic));

			request = answerOnce(server);
			assertEquals("hello body", HttpUtils.loadWebTextManual(url, null, null));
			for (String line : request.get()) {
				assertTrue(line, !line.startsWith("Authorization"));
			}
		}
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		assertNull(HttpUtils.loadWebTextManual("http://localhost:" + closed.getLocalPort() + "/", "user", "pw"));
	}
}
