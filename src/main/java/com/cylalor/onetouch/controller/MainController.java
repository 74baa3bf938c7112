package com.cylalor.onetouch.controller;

import com.cylalor.onetouch.utility.SwivelCoreConnector;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/** ------------------------------------------
 * 
 *Controller to manage actions and views in 
 * one-touch login form 
 *  
 ------------------------------------------*/
@Controller
public class MainController {
	
	private static final String ERROR = "error";

	private static final String START_TIME = "startTime";
	
	private static final String CHALLENGE = "challenge";
	
	private static final String ID = "id";
	
	private static final String TIMEOUT_POLLING = "timeoutPolling";
	
	private static final String VPN_HOME_URL_FOR2_STAGES = "vpnHomeURLFor2Stages";

	private static final String SESSION_ID = "sessionId";
	
	private static final String AUTHENTICATION_STATE = "authState";
	
	private static final Logger LOGGER =
			  LoggerFactory.getLogger(MainController.class);

	

	private static final String RETURNURL = "returnurl";

	/* Attributes & views names */
	private static final String PASSWORD = "password";

	private static final String SESSIONID = "sessionId";

	private static final String USERNAME = "username";

	private static final String SERVERURL = "pinsafeURL";

	private static final String ONE_TOUCH_PAGE = "oneTouchPage";

	private static final String ONE_TOUCH_SECOND_STAGE_PAGE = "oneTouch2StagePage";

	@Autowired
	private MessageSource messageSource;
	
	@Autowired
	private SwivelCoreConnector swivelCoreConnector;

	@Value("${vpnHomeURLFor2Stages:https://vpn1.example/onetouch2stages}")
	private String vpnHomeURLFor2Stages;
	
	@Value("${timeoutPolling:60000}")
	private String timeoutPolling;
	
	/** --------------
	 * request logon page
	 *
	 *	@return name of the one touch logon page view
	 ----------------*/
	@RequestMapping(value = "/", method = RequestMethod.GET)
	public String defaultPage() {

		return ONE_TOUCH_PAGE;
	}
	
	/** --------------
	 * Recover onetouch login page and initialize model attributes
	 * 
	 * @param model Model of the MVC is used to manage onetouch login page connection to model from controller
	 * @param request HttpServletRequet to manage request and responses
	 *
	 *	@return name of the one touch page view
	 ----------------*/
	@RequestMapping(value = "/onetouch", method = RequestMethod.GET)
	public String menu(Model model, HttpServletRequest request) {
		
		model.addAttribute(RETURNURL, request.getParameter(RETURNURL));
		return ONE_TOUCH_PAGE;

	}
	
	/** --------------
	 * Manages POST action of onetouch login page, starts a session calling
	 * to SwivelCoreConnector to manage online authentication through notifications and image
	 * 
	 * @param model Model of the MVC is used to manage onetouch login page connection to model from controller
	 * @param request HttpServletRequet to manage request and responses
	 *
	 *	@return name of the one touch page view
	 ----------------*/
	@RequestMapping(value = "/onetouch/startsession", method = RequestMethod.POST)
	public String startOneTouchSession(Model model,
			HttpServletRequest request) {

		String username = request.getParameter(USERNAME);
		String password = request.getParameter(PASSWORD);
		model.addAttribute(SERVERURL, swivelCoreConnector.getExternalPINsafeLocation());
		model.addAttribute(RETURNURL, request.getParameter(RETURNURL));
		model.addAttribute(START_TIME, new Date().getTime());
		String sessionId = "";
		if (username != null && !username.isEmpty()) {
			sessionId = swivelCoreConnector.startSession(username);
			model.addAttribute(SESSIONID, sessionId);
			if (sessionId == null || sessionId.isEmpty()) {
				model.addAttribute(ERROR, "login.error");
			}
		}

		model.addAttribute(USERNAME, username);
		model.addAttribute(PASSWORD, password);
		model.addAttribute(TIMEOUT_POLLING, this.timeoutPolling);
		return ONE_TOUCH_PAGE;

	}
	
	/** --------------
	 * Manages POST action of login page, checks the login calling
	 * to SwivelCoreConnector or redirects to the return url when it is on the vpn site
	 * 
	 * @param model Model of the MVC is used to manage onetouch login page connection to model
	 * from controller, only model attributes values are able to be returned to template page
	 * @param request HttpServletRequet to manage request and responses
	 *
	 *	@return name of the one touch page view, or a redirect to the return url
	 ----------------*/
	@RequestMapping(value = "/onetouch/login", method = RequestMethod.POST)
	public String login(ModelMap model, HttpServletRequest request) {


		String username = request.getParameter(USERNAME);
		String password = request.getParameter(PASSWORD);
		String sessionId = request.getParameter(SESSION_ID);
		String returnUrl = request.getParameter(RETURNURL);
		String authenticationState = request.getParameter(
				AUTHENTICATION_STATE);
		
		if (authenticationState != null && 
				authenticationState.equals(ERROR)){
			model.addAttribute(ERROR, "login.error");
		}else if (authenticationState != null && 
				authenticationState.equals("cancelled")){
			model.addAttribute(ERROR, "login.cancelled");
		} else if (authenticationState != null && 
				authenticationState.equals("timeout")){
			model.addAttribute(ERROR, "login.timeout");
		}else {
			if (username == null || username.isEmpty() || sessionId == null || sessionId.isEmpty()){}
			else if (isVpnURL(returnUrl)){
				model.addAttribute(USERNAME, username);
				model.addAttribute(PASSWORD, password);
				model.addAttribute(SESSIONID, sessionId);
				return "redirect:" + returnUrl;
			} else if (swivelCoreConnector.isLogged(username, password, sessionId))
			{
				model.addAttribute("message", "login.successful");
			} else 			{
				model.addAttribute(ERROR, "login.failed");
			}
		}
		model.addAttribute(TIMEOUT_POLLING, this.timeoutPolling);
		model.addAttribute(USERNAME, username);
		model.addAttribute(SERVERURL, swivelCoreConnector.getExternalPINsafeLocation());
		model.addAttribute(RETURNURL, returnUrl);
		return ONE_TOUCH_PAGE;

	}
	
	/** --------------
	 * manages image input stream and call to provide external image fetching with 
	 * required parameters as sessionid is used.
	 * If the image can not be recovered an error is logged.
	 * 
	 * @param sessionId Sentry session token id
	 *
	 *@throws IOException if the image can not be written to the response
	 ----------------*/
	@RequestMapping("/TCImageAndCall")
	public void getTCImageAndCall(@RequestParam(SESSIONID) final String sessionId,
			final HttpServletResponse response) throws IOException {
		InputStream is = swivelCoreConnector.getTuringAndSendNotificationOrCallbySession(
				sessionId);
		if (is != null) {
			response.setContentType("image/png");
			IOUtils.copy(is, response.getOutputStream());
		} else {
			LOGGER.error(messageSource.getMessage("login.imageError", null, null));
		}

	}
	
	/*---------
	 * Returns onetouch2stage page updating model atributes values
	 * fill values are the same of first logon
	 * 
	 * @param model Model of the MVC is used to manage onetouch login page connection to model
	 * from controller, only model attributes values are able to be returned to template page
	 * 
	 *@param request HttpServletRequet to manage request and responses
	 *
	 *@return string with the name of one touch second stage page template 
	 * -----------*/
	@RequestMapping(value = "/onetouchsecondstage", method = RequestMethod.GET)
	public String secondStage(ModelMap model, HttpServletRequest request) {
		model.addAttribute(SERVERURL, swivelCoreConnector.getExternalPINsafeLocation());
		model.addAttribute(RETURNURL, request.getParameter(RETURNURL));
		model.addAttribute(CHALLENGE, request.getParameter(CHALLENGE));
		model.addAttribute(START_TIME, new Date().getTime());
		String username = request.getParameter(USERNAME);
		String sessionId = swivelCoreConnector.startSession(username);
		model.addAttribute(SESSIONID, sessionId);
		model.addAttribute(USERNAME, request.getParameter(USERNAME));
		model.addAttribute(ID, request.getParameter(ID));
		model.addAttribute(VPN_HOME_URL_FOR2_STAGES, vpnHomeURLFor2Stages);
		model.addAttribute(TIMEOUT_POLLING, timeoutPolling);
		return ONE_TOUCH_SECOND_STAGE_PAGE;
	}
	
	/*----------
	 * Manages response from one touch second stage form returning to
	 * the given return url
	 * 
	 *@param model Model of the MVC is used to manage onetouch login page connection to model
	 * from controller, only model attributes values are able to be returned to template page
	 * 
	 *@param request HttpServletRequet to manage request and responses
	 * 
	 *@return String redirect to the return url, passing id and the session id as password,
	 * or to vpnHomeURLFor2Stages when the return url is not on its site
	 * ___________*/
	@RequestMapping(value = "/onetouchsecondstage/response", 
			method = RequestMethod.POST)
	public String secondStageResponse(ModelMap model, HttpServletRequest request) {
		String returnUrl = request.getParameter(RETURNURL);
		model.addAttribute(PASSWORD, request.getParameter(SESSIONID));
		model.addAttribute(ID, request.getParameter(ID));
		return "redirect:" + (isVpnURL(returnUrl) ? returnUrl : vpnHomeURLFor2Stages);
	}

	/** --------------
	 * @return true when the url is on the site of vpnHomeURLFor2Stages
	 ----------------*/
	private boolean isVpnURL(String url) {
		URI vpn = URI.create(vpnHomeURLFor2Stages);
		return url != null && url.startsWith(vpn.getScheme() + "://" + vpn.getRawAuthority() + "/");
	}


}
