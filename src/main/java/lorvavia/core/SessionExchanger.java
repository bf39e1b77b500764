package lorvavia.core;

import AlvoVik.IPlatformAccessor;
import AlvoVik.ServerEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The HTTP transport of the LorvaVia requests: posts a form request to a server URL and keeps the
 * session id the server hands back, so that later requests of the same exchange share it.
 */
public class SessionExchanger {
	private static final String SESSION_COOKIE = "JSESSIONID";
	private static final int TIMEOUT_MS = 30000;

	private String m_sessionId;

	/** The authenticator manager URL of a server environment, or the one the login options set. */
	public static String authUrl(ServerEnvironment environment) {
		String url = host.AppContext.getState() == null ? null : host.AppContext.getState().getAuthKeyUrl();
		if (url != null && !url.isEmpty()) {
			return url;
		}
		if (environment == null) {
			return CellHolder.authUrls[0];
		}
		switch (environment) {
			case QA: return CellHolder.authUrls[1];
			case HK: return CellHolder.authUrls[4];
			case HANDYKEY: return CellHolder.authUrls[5];
			case HANDYKEY_HK: return CellHolder.authUrls[6];
			case INTERNAL: return CellHolder.authUrls[7];
			case CN: return CellHolder.authUrls[8];
			case PROD:
			default: return CellHolder.authUrls[0];
		}
	}

	/** The URL a QR code activation starts at: the environment's authenticator manager. */
	public static String qrCodeUrl(ServerEnvironment environment) {
		return authUrl(environment);
	}

	/** Whether the server at the URL answers at all, whatever its answer. */
	public static boolean isReachable(String url, IPlatformAccessor accessor) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod("HEAD");
			return connection.getResponseCode() > 0;
		} catch (IOException e) {
			accessor.logException("LorvaVia HttpClient", "host not reachable: " + url, e);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public String getSessionId() {
		return m_sessionId;
	}

	public void setSessionId(String sessionId) {
		m_sessionId = sessionId;
	}

	/**
	 * Posts the form request to the URL and returns the response body; null when the exchange
	 * failed. The request is logged only when log is set.
	 */
	public String exchangeData2(boolean log, String url, String request, IPlatformAccessor accessor) {
		return post(log, url, request, "application/x-www-form-urlencoded", request, accessor);
	}

	/**
	 * Sends the request in the query string and the JSON object as the body.
	 */
	public String exchangeDataWithJson(boolean log, String url, String request, JSONObject body, IPlatformAccessor accessor) {
		String fullUrl = url + (url.indexOf('?') < 0 ? "?" : "&") + request;
		return post(log, fullUrl, request, "application/json", body.toString(), accessor);
	}

	private String post(boolean log, String url, String request, String contentType, String body, IPlatformAccessor accessor) {
		if (log) {
			accessor.log2("LorvaVia HttpClient", 2, "exchangeData " + url + "?" + request);
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			if (m_sessionId != null) {
				connection.setRequestProperty("Cookie", SESSION_COOKIE + "=" + m_sessionId);
			}
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			readSessionId(connection);
			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			String response = in == null ? null : readAll(in);
			if (log) {
				accessor.log2("LorvaVia HttpClient", 2, "response " + code + ": " + response);
			}
			return response;
		} catch (IOException e) {
			accessor.logException("LorvaVia HttpClient", "exchangeData failed: " + url, e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void readSessionId(HttpURLConnection connection) {
		java.util.List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
		if (cookies == null) {
			return;
		}
		for (String cookie : cookies) {
			if (cookie.startsWith(SESSION_COOKIE + "=")) {
				int end = cookie.indexOf(';');
				m_sessionId = cookie.substring(SESSION_COOKIE.length() + 1, end < 0 ? cookie.length() : end);
			}
		}
	}

	private static String readAll(InputStream in) throws IOException {
		try (InputStream stream = in) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int read;
			while ((read = stream.read(chunk)) != -1) {
				buffer.write(chunk, 0, read);
			}
			return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
