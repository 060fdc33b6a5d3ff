/*
 * Starts a local JDK HttpServer on a free port, posts two form fields through Utils.doPost and
 * checks that the handler saw a POST whose body decodes back to exactly those fields.
 */
package com.bellefen.kolobok.util;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in Robolectric's sandbox, where the platform's own org.apache.http classes come first. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void doPostSendsTheFormFields() throws IOException {
		// Filled by the server's handler and read only after the server stops.
		final Map<String, String> received = new TreeMap<String, String>();
		// A one-element array lets the lambda record the method.
		final String[] method = new String[1];
		// Port 0 lets the system choose a free port, which is read back when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/addsub.php", exchange -> {
			method[0] = exchange.getRequestMethod();
			InputStream in = exchange.getRequestBody();
			for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				// A limit of 2 keeps any '=' inside the value.
				String[] kv = pair.split("=", 2);
				received.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
			// A length of -1 sends no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("game", "Kolobok");
			// A '+' that is not percent-encoded would decode as a space, so this value checks that
			// doPost encodes it.
			params.put("email", "a+b@mail.example.com");
			Utils.doPost("http://127.0.0.1:" + server.getAddress().getPort() + "/addsub.php", params);
		} finally {
			// In finally, so the server stops even when doPost throws.
			server.stop(0);
		}
		assertEquals("POST", method[0]);
		assertEquals(Map.of("game", "Kolobok", "email", "a+b@mail.example.com"), received);
	}
}
