/*
 * STAND-IN for the push (TPNS) server at AgzaConfig.TPNS_URI: HTTPS on 127.0.0.1:7380, path /tpns.
 * It records the query of each request and answers 200. Its key and certificate for relay.example
 * are made at build time with keytool (system properties tpns.keystore and tpns.storepass).
 */
package tpns;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TpnsServer {
	private static HttpsServer sServer;
	private static final List<String> sQueries = new ArrayList<String>();

	public static synchronized void start() throws Exception {
		if (sServer != null)
			return;
		char[] pass = System.getProperty("tpns.storepass").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("tpns.keystore"))) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 7380), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/tpns", exchange -> {
			synchronized (sQueries) {
				sQueries.add(exchange.getRequestURI().getRawQuery());
				sQueries.notifyAll();
			}
			byte[] body = "OK".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		sServer = server;
	}

	/** The queries recorded so far, oldest first. */
	public static List<String> queries() {
		synchronized (sQueries) {
			return new ArrayList<String>(sQueries);
		}
	}

	/** Waits at most timeoutMs for a query that contains part; returns it, or null. */
	public static String await(String part, long timeoutMs) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMs;
		synchronized (sQueries) {
			for (long left = timeoutMs; left > 0; left = deadline - System.currentTimeMillis()) {
				for (String query : sQueries)
					if (query != null && query.contains(part))
						return query;
				sQueries.wait(left);
			}
		}
		return null;
	}
}
