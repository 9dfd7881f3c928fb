/*
 * Stand-in for the app's web servers, which are not here (station.example, weather-station.example,
 * forecast.example, alerts.example, webcam-service.example, conditions.example, apps-server.example).
 * One JDK HttpServer on an ephemeral loopback port serves them all; the JVM's http.proxyHost and
 * http.proxyPort point the app's requests at it, so the URLs in the code stay as they are.
 * A GET answers the file data/<host>/<path> (for get_wu_conditions.php, <path>/<location>.json),
 * or 404. gcm_register.php keeps the set of registration ids whose notifications are on.
 */
package com.gardanor.meteobellaria;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class StandInServers {
	private final HttpServer server;
	private final File data;
	private final Set<String> registeredIds = new LinkedHashSet<String>();

	private StandInServers(File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the servers on the given data folder and points the JVM's HTTP proxy at them. */
	public static StandInServers start(File data) throws IOException {
		StandInServers servers = new StandInServers(data);
		System.setProperty("http.keepAlive", "false");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(servers.server.getAddress().getPort()));
		return servers;
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	/** The registration ids whose notifications are on. */
	public synchronized Set<String> registeredIds() {
		return new LinkedHashSet<String>(registeredIds);
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		byte[] body = null;
		if (path.endsWith("/gcm_register.php")) {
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
