/*
 * Talks to a Swivel agent over HTTP or HTTPS. Each public call builds a URL from the configured
 * server, port and context, sends one request and maps the reply to a plain Java result.
 * startSession and login POST the same XML envelope to /AgentXML and read its Result element,
 * while the image call sends a GET to /SCImage for a session. The string settings start as null,
 * so every setting a call uses must be set first. Network, TLS and parse failures are logged and
 * come back as null or false.
 */
package com.cylalor.swivelclient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/** ------------------------------------------
 * 
 * Client of the Swivel agent API: starts sessions, checks logins
 * and fetches the one-touch image over http or https
 * 
 ------------------------------------------*/
public class SwivelClient {

	private static final Logger LOGGER =
			  LoggerFactory.getLogger(SwivelClient.class);

	/**
	 * Compared with equals, so a reply such as pass or " PASS " counts as a failure.
	 */
	private static final String PASS = "PASS";

	/**
	 * Path segment between the port and each endpoint, without slashes: sentry gives
	 * .../sentry/AgentXML.
	 */
	private String context;

	private String port;

	/**
	 * Sent in the Secret element of every agent request; a null secret becomes an empty element.
	 */
	private String secret;

	private String server;

	private boolean ssl;

	private boolean selfSigned;

	/**
	 * Name passed to SSLContext.getInstance; it is used only when the connection is https.
	 */
	private String sslProtocol;

	public void setContext(final String context) {
		this.context = context;
	}

	public void setPort(final String port) {
		this.port = port;
	}

	public void setSecret(final String secret) {
		this.secret = secret;
	}

	public void setServer(final String server) {
		this.server = server;
	}

	public void setSSL(final boolean ssl) {
		this.ssl = ssl;
	}

	public void setSelfSigned(final boolean selfSigned) {
		this.selfSigned = selfSigned;
	}

	public void setSSLProtocol(final String sslProtocol) {
		this.sslProtocol = sslProtocol;
	}

	/** --------------
	 * Starts a Swivel session for the user
	 *
	 * @return the session id, or null when Swivel does not answer PASS
	 ----------------*/
	public String startSession(final String username) {
		// Only the username is known here, so escape turns the null password and session id into
		// empty elements.
		Document answer = agent("sessionstart", username, null, null);
		if (answer == null || !PASS.equals(text(answer, "Result"))) {
			return null;
		}
		// A PASS reply that has no SessionID element also gives null, because text returns null
		// for a missing tag.
		return text(answer, "SessionID");
	}

	/** --------------
	 * Checks the login of the user in the session
	 *
	 * @return true when Swivel answers PASS
	 ----------------*/
	public boolean login(final String username, final String password,
			final String sessionId) {
		Document answer = agent("login", username, password, sessionId);
		// A null answer means the request or the parse failed, and that counts as a refused login.
		return answer != null && PASS.equals(text(answer, "Result"));
	}

	/** --------------
	 * Fetches the session's image, Swivel sends the user's phone its notification
	 *
	 * @return the PNG stream, or null when there is none
	 ----------------*/
	public InputStream generateOneTouchSessionAndReturnImage(
			final String sessionId) {
		try {
			// The id is URL-encoded as UTF-8, so characters such as & or a space stay inside the
			// query value.
			HttpURLConnection connection = open("/SCImage?sessionid="
					+ URLEncoder.encode(sessionId, StandardCharsets.UTF_8));
			// getInputStream throws an IOException on an error status such as 404, and the catch
			// turns that into null.
			try (InputStream in = connection.getInputStream()) {
				// The whole body is copied into memory before the try closes the network stream,
				// so the returned stream is still readable afterwards.
				return new ByteArrayInputStream(IOUtils.toByteArray(in));
			}
		} catch (IOException | GeneralSecurityException e) {
			LOGGER.error("Swivel image request failed: {}", e.toString());
			return null;
		}
	}

	/**
	 * Posts one SASRequest and returns the parsed reply, or null on any failure, including an
	 * error status or unparsable XML. action goes in unescaped, so it must be one of the fixed
	 * names the public methods pass.
	 */
	private Document agent(final String action, final String username,
			final String password, final String sessionId) {
		String request = "<SASRequest><Secret>" + escape(secret)
				+ "</Secret><Action>" + action + "</Action><Username>"
				+ escape(username) + "</Username><Password>" + escape(password)
				+ "</Password><SessionID>" + escape(sessionId)
				+ "</SessionID></SASRequest>";
		try {
			HttpURLConnection connection = open("/AgentXML");
			connection.setRequestMethod("POST");
			// setDoOutput must come before getOutputStream. Writing and closing the body before
			// getInputStream sends the request before the reply is read.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request.getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = connection.getInputStream()) {
				return DocumentBuilderFactory.newInstance()
						.newDocumentBuilder().parse(in);
			}
		} catch (Exception e) {
			LOGGER.error("Swivel agent request {} failed: {}", action, e.toString());
			return null;
		}
	}

	private HttpURLConnection open(final String path)
			throws IOException, GeneralSecurityException {
		URL url = new URL((ssl ? "https://" : "http://") + server + ":" + port
				+ "/" + context + path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		if (connection instanceof HttpsURLConnection) {
			HttpsURLConnection https = (HttpsURLConnection) connection;
			// sslProtocol must name a protocol the JVM supports, or getInstance throws
			// NoSuchAlgorithmException, which both callers catch.
			SSLContext sslContext = SSLContext.getInstance(sslProtocol);
			sslContext.init(null, selfSigned ? new TrustManager[] {
					new X509TrustManager() {
						public void checkClientTrusted(X509Certificate[] chain, String type) {
						}

						public void checkServerTrusted(X509Certificate[] chain, String type) {
						}

						public X509Certificate[] getAcceptedIssuers() {
							return new X509Certificate[0];
						}
					} } : null, null);
			https.setSSLSocketFactory(sslContext.getSocketFactory());
			if (selfSigned) {
				https.setHostnameVerifier((host, session) -> true);
			}
		}
		return connection;
	}

	/**
	 * Returns the text of the first element with this tag anywhere in the reply, or null when
	 * there is none.
	 */
	private static String text(final Document document, final String tag) {
		return document.getElementsByTagName(tag).getLength() == 0 ? null
				: document.getElementsByTagName(tag).item(0).getTextContent();
	}

	/**
	 * Null becomes an empty string. & is replaced first so that the & of each new &lt; is not
	 * escaped again: a<b&c becomes a&amp; step then a&lt;b&amp;c.
	 */
	private static String escape(final String value) {
		return value == null ? "" : value.replace("&", "&amp;")
				.replace("<", "&lt;");
	}
}
