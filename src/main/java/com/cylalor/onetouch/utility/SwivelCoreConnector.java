/*
 * Builds one client at startup from the injected server, port, context, secret and SSL properties,
 * then forwards session start, login and image calls to it. The separate image properties feed
 * only the external URL builder, so the two locations can differ. initializeSwivelClient must run
 * before any forwarding method, because they all share the client field it fills.
 */
package com.cylalor.onetouch.utility;

import com.cylalor.swivelclient.SwivelClient;

import java.io.InputStream;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * Class to manage all Swivel authentication calls through SwivelClient class
 * initialises swivelClient using the application properties
 *
 */

@Component
public class SwivelCoreConnector {
	
	private static final Logger LOGGER =
			  LoggerFactory.getLogger(SwivelCoreConnector.class);

	@Autowired
	private MessageSource messageSource;
	
	@Value("${pinsafecontext:sentry}")
	private String pinsafeContext;
	
	@Value("${pinsafeport:8080}")
	private String pinsafePort;
	
	@Value("${pinsafesecret:secret}")
	private String pinsafeSecret;
	
	@Value("${pinsafeserver:localhost}")
	private String pinsafeServer;
	
	@Value("${pinsafessl:false}")
	private String pinsafeSsl;
	

	@Value("${imagessl:false}")
	private String imageSsl;

	@Value("${imageserver:localhost}")
	private String imageServer;

	@Value("${imageport:8080}")
	private String imagePort;
	
	@Value("${imagecontext:sentry}")
	private String imageContext;
	
	@Value("${selfsigned:false}")
	private String selfSigned;
	
	@Value("${sslprotocol:TLSv1.2}")
	private String sslProtocol;

	/**
	 * Stays null until initializeSwivelClient runs after injection, so every delegating call
	 * depends on that order.
	 */
	private SwivelClient swivelClient;
	
    @PostConstruct
    public void initializeSwivelClient() {
    	this.swivelClient = new SwivelClient();
    	this.swivelClient.setContext(this.pinsafeContext);
    	this.swivelClient.setPort(this.pinsafePort);
    	this.swivelClient.setSecret(this.pinsafeSecret);
    	this.swivelClient.setServer(this.pinsafeServer);
    	// Boolean.valueOf yields true only for the text "true" in any case; any other value,
    	// including null, turns SSL off.
    	this.swivelClient.setSSL(Boolean.valueOf(this.pinsafeSsl));
    	this.swivelClient.setSelfSigned(Boolean.valueOf(this.selfSigned));
    	this.swivelClient.setSSLProtocol(this.sslProtocol);
    	LOGGER.trace("Swivel client set");
    }


	
	public boolean isLogged(final String username, final String password, 
			final String sessionId){
		return swivelClient.login(username, password, sessionId);
	}

	public String startSession(final String username) {
		// The id is returned unchanged even when null or empty, so the caller has to check it.
		String sessionID = swivelClient.startSession(username);
		LOGGER.debug(messageSource.getMessage(
				"logging.clientSessionStarted", new Object[]  {username}, null
				, null));
		return sessionID;
	}
	
	public String getImageSrc(final String username) {
		// Math.round of a value in 0 to 1000000 makes each URL differ, for example 0.1234567 gives
		// 123457.
		return getExternalPINsafeLocation() + "/SCImage?username=" +
				   username + "&random=" +
                   Math.round(Math.random() * 1000000);
	}
	
	/**
	 * Changes which protocol later calls to getExternalPINsafeLocation choose.
	 */
	public void setImageSsl(final String imageSsl) {
		this.imageSsl = imageSsl;
	}

	public InputStream getTuringAndSendNotificationOrCallbySession(
				final String sessionID) {
		return swivelClient.generateOneTouchSessionAndReturnImage(sessionID);
	}

	public String getExternalPINsafeLocation() {
		String protocol;
		if (Boolean.valueOf(imageSsl)) {
			protocol = "https://";
		} else {
			protocol = "http://";
		}
		return protocol + imageServer + ":" + imagePort + "/" + imageContext;
	}
}
