/*
 * Talks to the server's login API through HttpStringTransaction. It logs in with form parameters,
 * looks up the user id or name for a session cookie, and checks whether a session is still valid
 * by pinging. Every URL is the ServerUrlProvider base plus one of the path constants, built via
 * getRequestUrl.
 */
package com.valraria.client.tools.login;

import com.valraria.client.tools.DeveloperProperties;
import com.valraria.client.tools.ServerUrlProvider;
import com.valraria.client.tools.http.HttpRequest;
import com.valraria.client.tools.http.HttpStringTransaction;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import net.model3.lang.ExceptionPropagator;
import net.model3.lang.ThreadX;
import net.model3.lang.TimeDuration;
import net.model3.logging.Logger;
import net.model3.logging.LoggerHelper;
import net.model3.net.UrlX;


@Singleton
public class LoginTool {

	public static final String Path_Login = "/api/login";
	public static final String Path_GetUserName = "/api/getUserName";
	public static final String Path_GetUserId = "/api/getUserId";
	public static final String Path_ValidateLogin= "/actions/ping";
	
	Logger logger = LoggerHelper.getLogger();
	
	@Inject
	DeveloperProperties _developerProperties;
	
	@Inject
	ServerUrlProvider _serverUrlProvider;
	
	/**
	 * Uses the eaxUser and eaxPassword developer properties; if either is absent it returns null
	 * without contacting the server.
	 */
	public String login(){
		String eaxUser = _developerProperties.getProperty("eaxUser");
		String eaxPassword = _developerProperties.getProperty("eaxPassword");
		if(eaxUser==null || eaxPassword==null){
			return null;
		}
		return login(eaxUser, eaxPassword);
	}
	
	public String getUserId(final String sessionId) {
		return new HttpStringTransaction() {
			@Override
			public HttpRequest prepareRequest() {
				return new HttpRequest(){{
					setUrl(getRequestUrl(Path_GetUserId));
					addCookie("sess", sessionId);
				}};
			}
		}.execute();
	}
	
	public String getUserLoginName(final String sessionId) {
		return new HttpStringTransaction() {
			@Override
			public HttpRequest prepareRequest() {
				return new HttpRequest(){{
					setUrl(getRequestUrl(Path_GetUserName));
					addCookie("sess", sessionId);
				}};
			}
		}.execute();
	}
	

	public UrlX getRequestUrl(String path){
		return _serverUrlProvider.get().subPath(path);
	}
	
	/**
	 * Retries only on IOException, sleeping five seconds each time. Failures with tries 0 to 5
	 * sleep, and the seventh failure (tries 6) is rethrown, so there are at most seven attempts
	 * and thirty seconds of sleep. The outer catch turns that, or any other exception, into false.
	 */
	public boolean isValidLogin(final String sessionId) {
		try {
			
			int tries = 0;
			while(true){
				try {
					// execute() may rethrow an IOException unchecked; this keeps the retry catch below legal
					if (Boolean.FALSE) {
						throw new IOException();
					}
					new HttpStringTransaction() {
						@Override
						public HttpRequest prepareRequest() {
							return new HttpRequest(){{
								setUrl(getRequestUrl(Path_ValidateLogin));
								// Unlike the lookups, the ping passes the session as a URL
								// parameter, not as the sess cookie.
								addUrlParm("sess", sessionId);
							}};
						}
					}.execute();
					return true;
					
				} catch (IOException e) {
					if(tries>5){
						throw ExceptionPropagator.throwUnchecked(e);
					}
					tries++;
					logger.warn(e);
					ThreadX.sleep(new TimeDuration("5 seconds"));
				}
			}
		} catch (Exception e) {
			return false;
		}
	}
	
	public String login(final String user, final String password) {
		
			String response = new HttpStringTransaction() {
				
				@Override
				public HttpRequest prepareRequest() {
					return new HttpRequest(){{
						setUrl(getRequestUrl(Path_Login));
						addPostParm("u", user);
						addPostParm("p", password);
					}};
				}

				@Override
				public boolean isSuccess(int statusCode) {
					return statusCode==201;
				}
				
			}.execute();
			logger.debug("User {} login response received", user);		
		return response;
	}
	

}
