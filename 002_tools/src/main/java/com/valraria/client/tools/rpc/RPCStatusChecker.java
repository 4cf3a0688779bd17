/*
 * Turns HTTP status codes from RPC calls into updates of the Heartbeater's shared alive flag and
 * into exceptions. A 2xx marks the server alive. The first failing status while alive marks it
 * dead and, for 401/403, clears the session, warns the user and opens the login popup, whose
 * callback stores the new session and marks the server alive again. validateClientStatus lets
 * callers fail fast while the flag is down.
 */
package com.valraria.client.tools.rpc;

import com.valraria.client.tools.ServerUrlProvider;
import com.valraria.client.tools.SessionIdProvider;
import com.valraria.client.tools.heartbeat.Heartbeater;
import com.valraria.client.tools.http.ServerUnavailableException;
import com.valraria.client.tools.http.ServerUnavailablePopup;
import com.valraria.client.tools.login.LoginPopup;
import com.valraria.client.tools.login.NotAuthorizedException;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.model3.lang.StringX;
import net.model3.logging.Log;
import net.model3.logging.LogHelper;

@Singleton
public class RPCStatusChecker {

	private static final Log logger = LogHelper.getLog(RPCStatusChecker.class);
	
	@Inject Heartbeater _heartbeater;
	@Inject ServerUrlProvider _serverUrlProvider;
	@Inject SessionIdProvider _sessionIdProvider;
	@Inject LoginPopup _loginPopup;
	@Inject ServerUnavailablePopup _serverUnavailablePopup;
	
	LoginPopup.CallBack _callback = new LoginPopup.CallBack() {
		@Override
		public void loggedIn(String sessionId) {
			logger.debug("New session established");
			_sessionIdProvider.set(sessionId);
			// the server answered the login: the "Server Unavailable" window the 401 raised goes
			_heartbeater.setAlive(true);
		}
		@Override
		public void cancelled() {
			logger.warn("Login was cancelled.");
		}
	};
		
	
	@Inject
	protected RPCStatusChecker() {
	}

	/**
	 * Last resort for statuses outside the handled sets; it always throws, and because it is
	 * protected it can be overridden to treat them differently.
	 */
	protected void handleUnexpectedResponse(int statusCode, byte[] bytes) {
		String msg = "invalid status code "+statusCode+" in response to request to "+_serverUrlProvider.get();
		throw new RuntimeException(msg);
	}

	public void processHttpStatus(int statusCode, byte[] bytes) {
		if (statusCode>=200 && statusCode<=299) {
			_heartbeater.setAlive(true);
		}
		else {
			// Only the first failure after a live period is reported; while the flag is already
			// false, later non-2xx codes return quietly without throwing.
			if (_heartbeater.isAlive()) {
				logger.debug("processing non-okay status code "+statusCode);
				_heartbeater.setAlive(false);
			
				if (statusCode==401 || statusCode==403) {
					_sessionIdProvider.set(null);
					logger.debug("401 status returned. Invalidated current session");
					Runnable relogin = new Runnable() {
						@Override
						public void run() {
							JOptionPane.showMessageDialog(null, "You have been logged out and will need to login again.", "Login Required", JOptionPane.WARNING_MESSAGE);
							_loginPopup.showLogin(_callback);
						}
					};
					// Off the event thread, as from the heartbeat: there the message would wait for the "Server Unavailable" dialog to close.
					if (SwingUtilities.isEventDispatchThread()) new Thread(relogin, "relogin").start(); else relogin.run();
					// On the inline path this is thrown only after the user dismisses the message,
					// since showMessageDialog blocks; showLogin itself returns at once.
					throw new NotAuthorizedException();
				}
				else if (statusCode==502 || statusCode==503 || statusCode==504) {
					logger.warn("{} status returned. Giving user option for retry", statusCode);
					throw new ServerUnavailableException();
				}
				else {
					logger.error("unexpected status code {} in response to request to {}\n{}", statusCode, _serverUrlProvider.get(), new String(bytes));
					handleUnexpectedResponse(statusCode, bytes);
				}
			}
		}
	}
	
	public void validateClientStatus(){
		if(!_heartbeater.isAlive()){
			// A blank session id means no one is logged in, so the dead flag is read as an
			// authorization problem rather than an outage.
			if(StringX.isNotBlank(_sessionIdProvider.get())){
				throw new ServerUnavailableException();
			}else{				
				throw new NotAuthorizedException();
			}
		}
	}

}
