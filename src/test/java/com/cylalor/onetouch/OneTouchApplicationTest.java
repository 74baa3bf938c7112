/*
 * Runs the whole application through MockMvc against a separate SwivelServer process, so every
 * request goes through the app and over HTTP to that stub. The stub is launched once, before the
 * Spring context starts, and its port is injected into the app's properties. All tests share that
 * process and its in-memory users and sessions, so each test starts its own sessions.
 * startAndAccept plays the phone's part: fetching the image marks a session as notified, and only
 * after that will the stub record an accept.
 */
package com.cylalor.onetouch;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.matchesPattern;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.cylalor.onetouch.utility.SwivelCoreConnector;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/** ------------------------------------------
 * 
 * The pages of the app against stubs/SwivelServer.java, started on a free port
 * 
 ------------------------------------------*/
@SpringBootTest
@AutoConfigureMockMvc
class OneTouchApplicationTest {

	/**
	 * The tests expect login posts with this return URL to redirect, while other URLs get a page
	 * instead.
	 */
	private static final String BACK = "http://back.test/vpn";

	/**
	 * Set in startSwivel before the context starts; later tests read it to reach the stub
	 * directly.
	 */
	private static int port;

	private static Process swivel;

	@Autowired
	private MockMvc mvc;

	@Autowired
	private SwivelCoreConnector connector;

	/**
	 * Runs before the application context is built, so the stub is started, and waited for, before
	 * the app reads these properties.
	 */
	@DynamicPropertySource
	static void startSwivel(DynamicPropertyRegistry registry) throws Exception {
		// Binding port 0 lets the OS pick a free port. The socket closes right away so that the
		// stub can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Runs the stub source file with the current JVM's java launcher, resolving the path
		// against the working directory, and gives it the single user alice with password pw1.
		// inheritIO puts the stub's printed notifications in the test output.
		swivel = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dport=" + port,
				"stubs/SwivelServer.java", "alice:pw1").inheritIO().start();
		// Tries up to 300 times, 100 ms apart (about 30 seconds), until a connection succeeds. If
		// none does, the loop just ends and later tests fail.
		for (int tries = 0; tries < 300; tries++) {
			try (Socket socket = new Socket("localhost", port)) {
				break;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		// Both properties get the same port because one stub server answers agent calls and
		// images. The stub keeps its default context, sentry.
		registry.add("pinsafeport", () -> port);
		registry.add("imageport", () -> port);
		registry.add("vpnHomeURLFor2Stages", () -> "http://back.test/home");
	}

	@AfterAll
	static void stopSwivel() {
		swivel.destroy();
	}

	/**
	 * Returns the sessionId model attribute the start page set, or null when the model holds none.
	 */
	private String start(String username) throws Exception {
		return (String) mvc.perform(post("/onetouch/startsession").param("username", username))
				.andReturn().getModelAndView().getModel().get("sessionId");
	}

	/** The image notifies the phone, which accepts */
	private String startAndAccept() throws Exception {
		String sessionId = start("alice");
		// The image request must come first, because the stub rejects an answer for a session it
		// has not notified.
		mvc.perform(get("/TCImageAndCall").param("sessionId", sessionId));
		// Opening and closing the stream only sends the GET that accepts the session, so the
		// stub's state for it becomes ACCEPTED.
		new URL("http://localhost:" + port + "/sentry/OneTouchAnswer?sessionid=" + sessionId
				+ "&answer=accept").openStream().close();
		return sessionId;
	}

	@Test
	void formCarriesReturnUrl() throws Exception {
		mvc.perform(get("/onetouch").param("returnurl", BACK))
				.andExpect(content().string(containsString("value=\"" + BACK + "\"")));
	}

	@Test
	void startSessionShowsImageAndPolling() throws Exception {
		// Thirty-six hex digits and dashes is the length of the UUID the stub issues. poll( checks
		// that the page contains its status polling call.
		mvc.perform(post("/onetouch/startsession").param("username", "alice"))
				.andExpect(content().string(matchesPattern(
						"(?s).*/TCImageAndCall\\?sessionId=[-0-9a-f]{36}.*poll\\(.*")));
	}

	@Test
	void imageIsPng() throws Exception {
		byte[] image = mvc.perform(get("/TCImageAndCall").param("sessionId", start("alice")))
				.andExpect(content().contentType("image/png")).andReturn().getResponse().getContentAsByteArray();
		// Bytes 1 to 3 of the PNG signature, after the leading 0x89 byte, spell PNG.
		assertThat(new String(image, 1, 3)).isEqualTo("PNG");
	}

	@Test
	void acceptedLoginSucceedsOrRedirects() throws Exception {
		// The stub never removes sessions, so one accepted session passes both logins.
		String sessionId = startAndAccept();
		mvc.perform(post("/onetouch/login").param("username", "alice").param("password", "pw1")
				.param("sessionId", sessionId).param("returnurl", "http://other.test/"))
				.andExpect(content().string(containsString("You are logged in.")));
		// Only the expected return URL gets a redirect, which carries the username, password and
		// session id as query parameters.
		mvc.perform(post("/onetouch/login").param("username", "alice").param("password", "pw1")
				.param("sessionId", sessionId).param("returnurl", BACK))
				.andExpect(redirectedUrl(BACK + "?username=alice&password=pw1&sessionId=" + sessionId));
	}

	@Test
	void secondStageShowsChallengeAndSession() throws Exception {
		mvc.perform(get("/onetouchsecondstage").param("username", "alice").param("challenge", "Approve VPN")
				.param("id", "7").param("returnurl", BACK))
				.andExpect(content().string(matchesPattern(
						"(?s).*Approve VPN.*/TCImageAndCall\\?sessionId=[-0-9a-f]{36}.*")));
	}

	@Test
	void secondStageResponseRedirectsWithSessionAsPassword() throws Exception {
		// The session id comes back as the password, next to id. The second post, with another
		// return URL, falls back to the vpnHomeURLFor2Stages value registered above.
		mvc.perform(post("/onetouchsecondstage/response").param("returnurl", BACK).param("sessionId", "s1")
				.param("id", "7")).andExpect(redirectedUrl(BACK + "?password=s1&id=7"));
		mvc.perform(post("/onetouchsecondstage/response").param("returnurl", "http://other.test/"))
				.andExpect(redirectedUrl("http://back.test/home"));
	}

	@Test
	void imageSrcFollowsImageSsl() throws Exception {
		// With imageSsl true, the source switches to https on the stub's port and names the user
		// instead of a session. Only the prefix is compared, since a random value follows it.
		connector.setImageSsl("true");
		assertThat(connector.getImageSrc("alice"))
				.startsWith("https://localhost:" + port + "/sentry/SCImage?username=alice&random=");
		// Back on http, the URL is fetched straight from the stub, which draws an image for a
		// known username without a session.
		connector.setImageSsl("false");
		try (InputStream image = new URL(connector.getImageSrc("alice")).openStream()) {
			assertThat(new String(image.readNBytes(4), 1, 3)).isEqualTo("PNG");
		}
	}

	@Test
	void startSessionRefusesUnknownOrEmptyUser() throws Exception {
		// The stub answers FAIL for a user it does not know, and the app shows that as
		// login.error.
		mvc.perform(post("/onetouch/startsession").param("username", "nobody"))
				.andExpect(model().attribute("error", "login.error"));
		// An empty username leaves the model with neither a session nor an error.
		mvc.perform(post("/onetouch/startsession").param("username", ""))
				.andExpect(model().attributeDoesNotExist("sessionId", "error"));
	}

	@Test
	void unknownSessionImageIsEmpty() throws Exception {
		// The stub answers 404 for an unknown session, and the app's response body stays empty.
		mvc.perform(get("/TCImageAndCall").param("sessionId", "unknown")).andExpect(content().bytes(new byte[0]));
	}

	@Test
	void loginFailsOnWrongPasswordOrUnacceptedSession() throws Exception {
		// This session is accepted but the password is wrong. The next login has the right
		// password, but its session is still PENDING because nobody answered it.
		mvc.perform(post("/onetouch/login").param("username", "alice").param("password", "pw2")
				.param("sessionId", startAndAccept())).andExpect(model().attribute("error", "login.failed"));
		mvc.perform(post("/onetouch/login").param("username", "alice").param("password", "pw1")
				.param("sessionId", start("alice"))).andExpect(model().attribute("error", "login.failed"));
	}

	@Test
	void authStatesShowTheirMessages() throws Exception {
		// Each authState should show its own login.<state> message, and the page must contain no
		// "??".
		for (String state : new String[] {"error", "cancelled", "timeout"}) {
			mvc.perform(post("/onetouch/login").param("authState", state))
					.andExpect(model().attribute("error", "login." + state))
					.andExpect(content().string(not(containsString("??"))));
		}
	}
}
