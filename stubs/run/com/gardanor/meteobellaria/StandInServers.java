/*
 * Stand-in for the app's web servers, which are not here (station.example, weather-station.example,
 * forecast.example, alerts.example, webcam-service.example, conditions.example, apps-server.example).
 * One JDK HttpServer on an ephemeral loopback port serves them all; the JVM's http.proxyHost and
 * http.proxyPort point the app's requests at it, so the URLs in the code stay as they are.
 * HTTPS requests go through a CONNECT tunnel (https.proxyHost, https.proxyPort) to a JDK HttpsServer
 * whose self-signed certificate, made by the JDK's keytool for apps-server.example, the JVM's
 * default HttpsURLConnection socket factory trusts.
 * A GET answers the file data/<host>/<path> (for get_wu_conditions.php, <path>/<location>.json),
 * or 404. gcm_register.php, over HTTPS only, keeps the set of registration ids whose notifications
 * are on.
 */
package com.gardanor.meteobellaria;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StandInServers {
	private static SSLContext tlsContext;
	private final HttpServer server;
	private final HttpsServer tls;
	private final ServerSocket tunnel;
	private final File data;
	private final Set<String> registeredIds = new LinkedHashSet<String>();

	private StandInServers(File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		tls = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
		tls.createContext("/", this::handle);
		tls.start();
		tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(this::tunnel);
	}

	/** A TLS context whose key and only trusted certificate are one made for apps-server.example. */
	private static synchronized SSLContext tlsContext() throws IOException {
		if (tlsContext == null) {
			try {
				File store = File.createTempFile("stand-in", ".p12");
				store.delete();
				char[] password = "stand-in".toCharArray();
				new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
						"-keystore", store.getPath(), "-storepass", "stand-in", "-keyalg", "RSA", "-validity", "2",
						"-dname", "CN=apps-server.example", "-ext", "san=dns:apps-server.example")
						.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start().waitFor();
				KeyStore keys = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(store)) {
					keys.load(in, password);
				}
				store.delete();
				KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keyManagers.init(keys, password);
				TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagers.init(keys);
				tlsContext = SSLContext.getInstance("TLS");
				tlsContext.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			} catch (Exception e) {
				throw new IOException("no stand-in TLS certificate", e);
			}
		}
		return tlsContext;
	}

	/** The HTTPS proxy: skips each CONNECT request, then passes the bytes on to the TLS server and back. */
	private void tunnel() {
		try {
			while (true) {
				Socket client = tunnel.accept();
				InputStream in = client.getInputStream();
				String end = "\r\n\r\n";
				for (int matched = 0, b; matched < end.length() && (b = in.read()) >= 0;) {
					matched = b == end.charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
				}
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
				Socket server = new Socket(InetAddress.getLoopbackAddress(), tls.getAddress().getPort());
				InputStream back = server.getInputStream();
				daemon(() -> pipe(in, server));
				daemon(() -> pipe(back, client));
			}
		} catch (IOException e) {
			// stop() closed the tunnel
		}
	}

	private static void pipe(InputStream from, Socket to) {
		try (Socket closing = to) {
			from.transferTo(to.getOutputStream());
		} catch (IOException e) {
			// the other way closed both sockets
		}
	}

	private static void daemon(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	/** Starts the servers on the given data folder and points the JVM's HTTP and HTTPS proxies at them. */
	public static StandInServers start(File data) throws IOException {
		StandInServers servers = new StandInServers(data);
		System.setProperty("http.keepAlive", "false");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(servers.server.getAddress().getPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(servers.tunnel.getLocalPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(tlsContext().getSocketFactory());
		return servers;
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		server.stop(0);
		tls.stop(0);
		try {
			tunnel.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** The registration ids whose notifications are on. */
	public synchronized Set<String> registeredIds() {
		return new LinkedHashSet<String>(registeredIds);
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		byte[] body = null;
		if (path.endsWith("/gcm_register.php") && exchange instanceof HttpsExchange) {
			body = register(parse(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")));
		} else {
			if (path.endsWith("/get_wu_conditions.php")) {
				path += "/" + parse(uri.getRawQuery()).get("location") + ".json";
			}
			File file = new File(new File(data, uri.getHost()), path);
			if (file.isFile()) {
				body = Files.readAllBytes(file.toPath());
			}
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private synchronized byte[] register(Map<String, String> params) throws IOException {
		if ("attiva_notifiche".equals(params.get("action"))) {
			registeredIds.add(params.get("regId"));
		} else if ("disattiva_notifiche".equals(params.get("action"))) {
			registeredIds.remove(params.get("regId"));
		}
		return String.join("\n", registeredIds).getBytes("UTF-8");
	}

	/** Form or query parameters; where one comes more than once, the last value counts, as in PHP. */
	private static Map<String, String> parse(String form) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (form != null && form.length() > 0) {
			for (String pair : form.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return params;
	}
}
