// Stand-in for the Swivel (PINsafe) server and the user's phone, which this machine lacks:
// users from the arguments as name:password, sessions in memory, the notification printed.
// Run: java [-Dport=8080] [-Dcontext=sentry] [-Dsecret=secret] stubs/SwivelServer.java alice:pw1 bob:pw2

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Answers Swivel-style HTTP calls from users given as name:password arguments, with sessions kept
 * in memory. An XML sessionstart with the matching secret opens a PENDING session for a known
 * user. Fetching SCImage for that session marks it notified and prints an accept or decline link.
 * OneTouchAnswer then sets ACCEPTED or DECLINED, and only for a notified session. OneTouchStatus
 * reports the state. An XML login passes only when the session is ACCEPTED, its user matches, and
 * the password matches that user's.
 */
public class SwivelServer {

	/** A one-touch session: its user, PENDING, ACCEPTED or DECLINED, and whether the phone was told */
	static class Session {
		final String username;
		String state = "PENDING";
		boolean notified;

		Session(String username) {
			this.username = username;
		}
	}

	static final Map<String, String> USERS = new ConcurrentHashMap<>();
	static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
	static final String SECRET = System.getProperty("secret", "secret");
	static String base;

	public static void main(String[] args) throws IOException {
		for (String user : args) {
			String[] parts = user.split(":", 2);
			USERS.put(parts[0], parts[1]);
		}
		int port = Integer.getInteger("port", 8080);
		String context = "/" + System.getProperty("context", "sentry");
		base = "http://localhost:" + port + context;
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext(context + "/AgentXML", SwivelServer::agent);
		server.createContext(context + "/SCImage", SwivelServer::image);
		server.createContext(context + "/OneTouchStatus", SwivelServer::status);
		server.createContext(context + "/OneTouchAnswer", SwivelServer::answer);
		server.start();
		System.out.println("Swivel stand-in at " + base + " for users " + USERS.keySet());
	}

	static void agent(HttpExchange exchange) throws IOException {
		String result = "ERROR";
		String sessionId = "";
		try {
			Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(exchange.getRequestBody());
			String action = SECRET.equals(text(request, "Secret")) ? text(request, "Action") : "";
			String username = text(request, "Username");
			if ("sessionstart".equals(action)) {
				result = "FAIL";
				if (USERS.containsKey(username)) {
					sessionId = UUID.randomUUID().toString();
					SESSIONS.put(sessionId, new Session(username));
					result = "PASS";
				}
			} else if ("login".equals(action)) {
				Session session = SESSIONS.get(text(request, "SessionID"));
				boolean pass = session != null && session.username.equals(username)
						&& "ACCEPTED".equals(session.state)
						&& text(request, "Password").equals(USERS.get(username));
				result = pass ? "PASS" : "FAIL";
			}
		} catch (Exception e) {
			System.out.println("Bad agent request: " + e);
		}
		send(exchange, 200, "text/xml", ("<SASResponse><Result>" + result + "</Result><SessionID>"
				+ sessionId + "</SessionID></SASResponse>").getBytes(UTF_8));
	}

	static void image(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		Session session = SESSIONS.get(query.getOrDefault("sessionid", ""));
		String seed = query.get("sessionid");
		if (session != null) {
			session.notified = true;
			System.out.println("Notification to the phone of " + session.username + ": accept with "
					+ base + "/OneTouchAnswer?sessionid=" + seed + "&answer=accept (or answer=decline)");
		} else if (USERS.containsKey(query.getOrDefault("username", ""))) {
			seed = query.get("username");
		} else {
			send(exchange, 404, "text/plain", "No such session or user".getBytes(UTF_8));
			return;
		}
		BufferedImage picture = new BufferedImage(200, 50, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 200 * 50; x++) {
			picture.setRGB(x % 200, x / 200, seed.hashCode() * (x % 200 / 20 + 1));
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", png);
		send(exchange, 200, "image/png", png.toByteArray());
	}

	static void status(HttpExchange exchange) throws IOException {
		Session session = SESSIONS.get(query(exchange).getOrDefault("sessionid", ""));
		exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
		send(exchange, 200, "text/plain",
				(session == null ? "ERROR" : session.state).getBytes(UTF_8));
	}

	static void answer(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		Session session = SESSIONS.get(query.getOrDefault("sessionid", ""));
		String answer = query.getOrDefault("answer", "");
		if (session == null || !session.notified || !answer.matches("accept|decline")) {
			send(exchange, 404, "text/plain",
					"No notified session, or no answer accept|decline".getBytes(UTF_8));
			return;
		}
		session.state = "accept".equals(answer) ? "ACCEPTED" : "DECLINED";
		send(exchange, 200, "text/plain", session.state.getBytes(UTF_8));
	}

	static String text(Document document, String tag) {
		return document.getElementsByTagName(tag).getLength() == 0 ? ""
				: document.getElementsByTagName(tag).item(0).getTextContent();
	}

	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> values = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] parts = pair.split("=", 2);
			values.put(URLDecoder.decode(parts[0], UTF_8),
					parts.length > 1 ? URLDecoder.decode(parts[1], UTF_8) : "");
		}
		return values;
	}

	static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
