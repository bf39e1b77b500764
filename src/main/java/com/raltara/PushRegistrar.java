/*
 * Registers a device for push delivery by running a two-step JSON handshake over HTTP POST and
 * returning an endpoint, its URL, a server time and a derived shared key. register sends an INIT
 * request carrying a SHA-256 hash of the uuid. It then answers the server's p, g, B and c with a
 * Diffie-Hellman public value A and a digest CR in a COMPLETE request. postJson carries both
 * requests, follows 302 redirects and captures a JSESSIONID cookie. The COMPLETE request must
 * reuse the URL and session id that the INIT reply produced. Failures come back as a
 * RegistrationResult holding only an error message, except IOException, which propagates.
 */
package com.raltara;

import com.connection.auth2.ByteArrayUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import utils.CommonUtils2;
import app.text.Log2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration process is used to obtain endpoint and endpoint url from server
 */
public class PushRegistrar {
	
	/**
	 * Result of one postJson call, where a non-null error tells register the request failed.
	 */
	public static class PostResponse {
		// the message passed here is kept as both the body and the error
		public PostResponse(String url, int responseCode, String body) {
			this(url, responseCode, body, null, body);
		}

		/**
		 * Success form: error stays null, and sessionId is the one passed in or read from
		 * Set-Cookie.
		 */
		public PostResponse(String url, int responseCode, String body, String sessionId) {
			this(url, responseCode, body, sessionId, null);
		}

		public PostResponse(String url, int responseCode, String body, String sessionId, String error) {
			super();
			this.url = url;
			this.responseCode = responseCode;
			this.body = body;
			this.sessionId = sessionId;
			this.error = error;
		}

		final public int responseCode;
		final public String body;
		final public String sessionId;
		final public String error;
		public String getError() {
			return error;
		}

		final public String url;
		public String getBody() {
			return body;
		}

		public String getSessionId() {
			return sessionId;
		}

		public String getUrl() {
			return url;
		}

		@Override
		public String toString() {
			return body;
		}
		
	}
	
	/**
	 * Outcome of register: on success, endpoint, URL, server time and hashed key; on failure, only
	 * errorMessage, with nulls and a timestamp of 0.
	 */
	public static class RegistrationResult {
		public RegistrationResult(String endpoint, String endpointUrl, long timestamp, BigInteger sharedKey) {
			this(endpoint, endpointUrl, timestamp, sharedKey, null);
		}
		
		public RegistrationResult(String errorMessage) {
			this(null, null, 0l, null, errorMessage);
		}
		
		public RegistrationResult(String endpoint, String endpointUrl, long timestamp, BigInteger sharedKey, String errorMessage) {
			super();
			this.endpoint = endpoint;
			this.endpointUrl = endpointUrl;
			this.timestamp = timestamp;
			this.sharedKey = sharedKey;
			this.errorMessage = errorMessage;
		}

		public String getError() {
			return errorMessage;
		}

		public String getEndpointUrl() {
			return endpointUrl;
		}

		public BigInteger getSharedKey() {
			return sharedKey;
		}

		public long getTimestamp() {
			return timestamp;
		}

		final public String endpoint, endpointUrl;
		final public long timestamp;
		final public BigInteger sharedKey;
		final public String errorMessage;
		
		/**
		 * A timestamp of Long.MAX_VALUE marks a "t" value that would not parse, so no date is
		 * printed; only the first three hex digits of the key are shown.
		 */
		public String toString() {
			return new StringBuilder()
			.append("K: ").append(sharedKey.toString(16).substring(0,3)).append("... ; ")
			.append("Endpoint: ").append(endpoint).append(" ; ")
			.append("Timestamp: ").append( (timestamp!=Long.MAX_VALUE)? new Date(timestamp) : ("--; error="+errorMessage) ).toString();
		}
		
	}
	
	/**
	 * Reads the session id from Set-Cookie headers, e.g. "JSESSIONID=abc123; Path=/" gives
	 * "abc123"; null when no such cookie is present.
	 */
	public static String getSessionId(HttpURLConnection conn) {
		String res = null;
		List<String> setCookie = conn.getHeaderFields().get("Set-Cookie");
		if(setCookie != null) {
			for(String v:setCookie) {
				if(v.toUpperCase().startsWith("JSESSIONID")) {
					// Drops the 10-character cookie name plus its '=' sign.
					v = v.substring(11);
					int pos = v.indexOf(";");
					if(pos>-1) v = v.substring(0, pos);
					// If several cookies match, the last non-empty one wins.
					if(v.length()>0) res = v;
				}
			}
		}
		return res;
	}
	
	/**
	 * Hex SHA-256 of the message, with leading zero digits lost through BigInteger, so a digest
	 * starting 0x0a yields a string starting "a", shorter than 64 characters; "0" if SHA-256 is
	 * unavailable.
	 */
	public static String sha256Hex(String message) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "0";
		}
		// Uses the platform default charset and passes the bytes through stripLeadingZeros before
		// hashing.
		byte[] messageBytes = ByteArrayUtils.stripLeadingZeros(message.getBytes());
		digest.update(messageBytes);
		byte[] hashedBytes = (digest != null) ? digest.digest() : null;
		return (hashedBytes != null) ? new BigInteger(1, hashedBytes).toString(16) : "0";
	}

	/**
	 * Sends init, complete requests to host 
	 */
	public static RegistrationResult register(final PushRegistrationHost host, final String uuid, String dgaHubValue, String deviceId) throws IOException {
		// Flow: INIT, validate, derive A, k and CR, COMPLETE, validate, then build the result;
		// each check returns early with its own error text.
		Log2.logInfo(String.format("PushRegister.register:IB Push Endpoint Register Start @%s, uuid=%s, app=%s, deviceId=%s", 
				host.host(), uuid, dgaHubValue, deviceId), true);
		try {
			// Only this hash of the uuid goes to the server; an empty app value falls back to a
			// fixed default.
			String uuidHash = PushRegistrar.sha256Hex(uuid);
			if(CommonUtils2.isEmptyText(dgaHubValue)) dgaHubValue = "IBKR";
			///////////////////////////////////////////////////////////////
			// INIT request
			JSONObject initRequest = new JSONObject();
			initRequest.put("action", "INIT_GEN");
			initRequest.put("huuid", uuidHash);
			initRequest.put("version", "1");
			initRequest.put("app", dgaHubValue);
			initRequest.put("deviceId", deviceId);

			// No session exists yet, so postJson may pick one up from this reply's cookies.
			PostResponse post1 = PushRegistrar.postJson(host.host(), host.allowedSslHost(), initRequest.toString(), (String)null);
			String error = post1.getError();
			// A non-200 status sets error to "Response Code: N", so it lands here.
			if(CommonUtils2.isEmptyText(post1.getBody()) || CommonUtils2.isNotEmpty(error)) {
				Log2.logError("PushRegister.register: Endpoint Register INIT failed");
				return new RegistrationResult(error);
			}
			JSONObject initResponse = new JSONObject(post1.getBody());
			// A missing RESULT counts as false; ERROR is tested first so its message takes
			// precedence.
			boolean initResponseResult = initResponse.has("RESULT") ? initResponse.getBoolean("RESULT") : false;
			String initResponseError = initResponse.has("ERROR")?initResponse.getString("ERROR"):null;

			if(initResponseError != null) {
				Log2.logError(String.format("PushRegister.register:INIT response contains ERROR: %s", post1));
				return new RegistrationResult("response contains ERROR");
			}
			if(!initResponseResult) {
				Log2.logError(String.format("PushRegister.register:INIT failed: %s", post1));
				return new RegistrationResult("INIT failed");
			}
			/////////////////////////////////////////////////////
			// INIT response: hex encoded p, g, B and c
			///////////////////////////////////////////////////////////////////

			String p = initResponse.has("p") ? initResponse.getString("p") : null;
			String g = initResponse.has("g") ? initResponse.getString("g") : null;
			String B = initResponse.has("B") ? initResponse.getString("B") : null;
			String c = initResponse.has("c") ? initResponse.getString("c") : null;

			if(p == null || g == null || B == null || c == null) {
				Log2.logError(String.format("PushRegister.register:Incomplete INIT response"));
				return new RegistrationResult("Incomplete INIT response");
			}
			
			///////////////////////////////////////////////////////////////////
			// interpret INIT response
			///////////////////////////////////////////////////////////////////
			
			// parameters from the server
			final BigInteger prime = new BigInteger(p, 16);
			final BigInteger genr = new BigInteger(g, 16);
			final BigInteger Bb = new BigInteger(B, 16);
			final BigInteger cc = new BigInteger(c, 16);
			
			// Random exponent a of up to 1024 bits, range 0 to 2^1024-1; non-hex p, g, B or c
			// throws NumberFormatException, caught below.
			final int requiredKeySize = 1024;
			SecureRandom random = new SecureRandom();
			BigInteger aa = new BigInteger(requiredKeySize, random);

			// A = g^a mod p is sent to the server; k = B^a mod p is the shared secret both sides
			// can compute.
			BigInteger AA = genr.modPow(aa, prime);
			BigInteger kk =  Bb.modPow(aa, prime); 
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			
			// The raw secret is hashed after stripLeadingZeros, so any change to this byte
			// encoding changes both the stored key and CR.
			byte[] kkBytes = ByteArrayUtils.stripLeadingZeros(kk.toByteArray());
			sha256.update(kkBytes);
			byte[] kkHash = sha256.digest();
			// From here kk holds the SHA-256 of the secret; this value, not the raw secret, goes
			// into CR and the result.
			kk = new BigInteger(1, kkHash); 

			// CR=sha256hex(c + k)
			sha256.update(ByteArrayUtils.stripLeadingZeros(cc.toByteArray()));
			// CR = SHA-256(bytes of c followed by bytes of the hashed k); the same digest object
			// is reused after digest() reset it.
			sha256.update(ByteArrayUtils.stripLeadingZeros(kk.toByteArray()));
			BigInteger CR = new BigInteger(1, sha256.digest());
			
			///////////////////////////////////////////////////////////////////
			// postion client public key (AA) and hashed shared secret (CR) to server
			JSONObject completeRequest = new JSONObject();
			completeRequest.put("action", "COMPL_GEN");
			completeRequest.put("A", AA.toString(16));
			completeRequest.put("CR", CR.toString(16));
			completeRequest.put("deviceId", deviceId);

			///////////////////////////////////////////////////////////////////
			PostResponse post2 = postJson(post1.getUrl(), host.allowedSslHost(), completeRequest.toString(), post1.getSessionId());
			// Goes to the URL that finally answered INIT, which differs from host.host() after a
			// redirect, and carries INIT's session id.
			if(CommonUtils2.isNotEmpty(post2.getError())) {
				Log2.logError("PushRegister.register: Endpoint Register COMPLETE failed");
				return new RegistrationResult(post2.getError());
			}
			if(CommonUtils2.isEmptyText(post2.getBody())) {
				Log2.logError(String.format("PushRegister.register:Empty COMPLETE response"));
				return new RegistrationResult("Empty COMPLETE response");
			}
			JSONObject completeResponse = new JSONObject(post2.getBody());
			// Same rule as INIT: ERROR text fails first, then a missing or false RESULT.
			boolean compResponseResult = completeResponse.has("RESULT")?completeResponse.getBoolean("RESULT"):false;
			String response2error = completeResponse.has("ERROR")?completeResponse.getString("ERROR"):null;

			if(response2error != null) {
				Log2.logError("COMPLETE response contains ERROR: " + post2);
				return new RegistrationResult("COMPLETE response contains ERROR");
			}
			if(!compResponseResult) {
				Log2.logError(String.format("PushRegister.register:COMPLETE failed: %s", post2));
				return new RegistrationResult("COMPLETE failed");
			}
			
			///////////////////////////////////////////////////////////////////
			// interpret COMPLETE response
			String responseTime = completeResponse.has("t") ? completeResponse.getString("t") : null;
			String endpoint = completeResponse.has("ENDPOINT") ? completeResponse.getString("ENDPOINT") : null;
			String endpointUrl = completeResponse.has("ENDPOINT_URL") ? completeResponse.getString("ENDPOINT_URL") : null;

			// All three fields are required; a missing one fails the whole registration.
			if(responseTime == null || endpoint == null || endpointUrl == null) {
				Log2.logError(String.format("PushRegister.register:Incomplete COMPLETE response: time=\"%s\", endpoint=\"%s\", endpointURL=\"%s\"",
						responseTime, endpoint, endpointUrl));
				return new RegistrationResult("Incomplete COMPLETE response");
			}

			// Long.MAX_VALUE stays as a sentinel when "t" is not a decimal number, and
			// registration still succeeds.
			long timestamp = Long.MAX_VALUE;
			try {
				timestamp = Long.parseLong(responseTime);
			} catch(Exception e) {
				Log2.logException(e);
			}
			
			RegistrationResult regResult = new RegistrationResult(endpoint, endpointUrl, timestamp, kk);
			Log2.logInfo("PushRegister.register completed:" + regResult);
			return regResult;

		} catch (JSONException | NoSuchAlgorithmException | NumberFormatException e) {
			// JSON, digest and number errors collapse into "general error"; IOException from
			// postJson is not caught and reaches the caller.
			e.printStackTrace();
			Log2.logException(e);
			return new RegistrationResult("general error");
		}
	}

	/**
	 * Post message to server
	 */
	public static PostResponse postJson(String spec, String allowedSslHost, String json, String sessionIdString) throws IOException {
		// Posts json to spec and returns a PostResponse, or the result of a redirected call;
		// IOException from connecting or writing propagates.
		PostResponse result = null; 
		URL url = new URL(spec);
		HttpURLConnection connection;
		DataOutputStream request;
		Log2.logInfo(String.format("PushRegister.restRequestJSON->Sending 'POST' request to URL \"%s\", post data \"%s\" ", spec, json), true);
		// Content-Length must count UTF-8 bytes, not characters, e.g. "é" is two bytes.
		byte[] data = json.getBytes(StandardCharsets.UTF_8);
		int postDataLength = data.length;
		
		// The session travels as a ";jsessionid=" path parameter on the URL rather than as a
		// cookie header.
		if(!CommonUtils2.isEmptyText(sessionIdString)) {
			url = new URL(spec + ";jsessionid=" + sessionIdString);
		}
		connection = (HttpURLConnection)url.openConnection();
		if(connection instanceof HttpsURLConnection) {
			// When allowedSslHost is set, an HTTPS connection accepts certificates valid for
			// either the actual host or allowedSslHost.
			if(CommonUtils2.isNotEmpty(allowedSslHost)) {
				Log2.logWarning(String.format("PushRegister.restRequestJSON->injected SSL HostnameVerifier to accept \"%s\"", allowedSslHost));
				final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
				((HttpsURLConnection)connection).setHostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String host, SSLSession sess) {
						return defaultVerifier.verify(host, sess) || defaultVerifier.verify(allowedSslHost, sess);
					}
				});
			}
		} 			     
		request = null;
		BufferedReader responseBuffer = null;
		InputStreamReader delegate = null; 
	   
	   try {
		   	connection.setDoInput(true);
		   	connection.setDoOutput(true);
		   	// Redirects are handled below by hand so the POST body and session id are sent again
		   	// to the new location.
		   	connection.setInstanceFollowRedirects(false);
		   	connection.setRequestMethod("POST"); 
		   	connection.setConnectTimeout(20000);
		   	connection.setReadTimeout(30000);

            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setRequestProperty("Content-Type", "application/json");      
            connection.setRequestProperty("Accept", "application/json");
            
            connection.setRequestProperty("charset", "utf-8");
			connection.setRequestProperty("Accept-Language", "UTF-8");
			connection.setRequestProperty("Content-Length", Integer.toString(postDataLength));            
				   
			connection.setUseCaches(false);
			request = new DataOutputStream(connection.getOutputStream());
			request.write(data);
			request.flush();

			int responseCode = connection.getResponseCode();
			Log2.debug("PushRegister.restRequestJSON->Response Code: " + responseCode);
			// Only 302 is followed, by recursive postJson with the same body and session id.
			if(responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
				// redirect
				String redirectUrl = connection.getHeaderField("Location");
				Log2.logInfo("PushRegister.restRequestJSON->Redirection to " + redirectUrl);
				result = postJson(redirectUrl, allowedSslHost, json, sessionIdString);
			} else if(responseCode != HttpURLConnection.HTTP_OK) {
				Log2.logError("PushRegister.restRequestJSON->Response Code: \"" + responseCode+"\". Expected: " + HttpURLConnection.HTTP_OK + "; responseMessage: \"" + connection.getResponseMessage() + "\"");
				// Returning inside try still runs the finally block, so the connection is closed
				// on this path too.
				return new PostResponse(spec, responseCode, "Response Code: " + responseCode);
			} else {
				
				//////////////// Response  ////////////////
				delegate = new InputStreamReader(connection.getInputStream());
				responseBuffer = new BufferedReader(delegate);
				StringBuilder response = new StringBuilder();
				String inputLine;
				while ((inputLine = responseBuffer.readLine()) != null) {
					response.append(inputLine);
				}
				Log2.debug("PushRegister.restRequestJSON->response: " + response);
	    				    			
    			// process cookie response
				if(CommonUtils2.isEmptyText(sessionIdString)) {
	    			sessionIdString = getSessionId(connection);
	    			Log2.debug("PushRegister.restRequestJSON Get sessionId: " + sessionIdString);
	    		}
				
				// spec is this call's URL, which is how register learns where a redirect ended.
				result = new PostResponse(spec, responseCode, response.toString(), sessionIdString);
			}
	   } finally {
		   	// Each close is guarded separately so one failure does not skip the rest or the
		   	// disconnect.
		   	if(request != null) try { request.close(); } catch(Exception e) { Log2.logException(e); }
		   	if(responseBuffer != null) try { responseBuffer.close(); } catch(Exception e) { Log2.logException(e); }
		   	if(delegate != null) try { delegate.close(); } catch(Exception e) { Log2.logException(e); }
	    	connection.disconnect();
	   }
		return result;
	}

}
