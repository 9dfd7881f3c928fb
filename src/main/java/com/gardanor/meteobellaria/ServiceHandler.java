/*
 * Sends one HTTP request with optional name-value parameters and reads the whole response body as
 * UTF-8. It returns that body as a String, or null if any IOException occurs.
 */
package com.gardanor.meteobellaria;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Makes one HTTP call and gives back the response body, or null when the call fails.
 */
public class ServiceHandler {

	/**
	 * The method codes that callers pass; any other value sends a plain GET without the
	 * parameters.
	 */
	private final static int GET = 1;
	private final static int POST = 2;

	public String makeServiceCall(String url, int method) {
		return makeServiceCall(url, method, null);
	}

	/**
	 * GET puts the parameters in the query string, POST sends them form-encoded in the body.
	 */
	public String makeServiceCall(String url, int method, List<NameValuePair> params) {
		HttpURLConnection conn = null;
		try {
			// The parameters are encoded once for both methods; for example location=riccione
			// turns a GET to get_wu_conditions.php into get_wu_conditions.php?location=riccione.
			String query = encode(params);
			if (method == GET && query.length() > 0) {
				url += "?" + query;
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(15000 /* milliseconds */);
			if (method == POST) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			// For an HTTP error status such as 404, getInputStream throws IOException, so the
			// caller gets null instead of an error page.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			// Runs on success and on failure alike, releasing the connection.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private String encode(List<NameValuePair> params) throws IOException {
		StringBuilder query = new StringBuilder();
		if (params != null) {
			for (NameValuePair p : params) {
				if (query.length() > 0) {
					query.append('&');
				}
				// Names and values are URL-encoded, so a space becomes '+' and '&' becomes %26; a
				// null value is sent as an empty string, giving "name=".
				query.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
			}
		}
		return query.toString();
	}
}
