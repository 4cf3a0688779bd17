package com.valraria.util;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.valraria.client.tools.SessionIdProvider;
import com.valraria.client.tools.login.LoginTool;
import com.valraria.corp.User;

import net.model3.guice.DependencyInjector;

/**
 * The logged-in user: the server names the user id of the current session, and the User with that
 * id is looked up once per session.
 */
@Singleton
public class UserContext {

	public static class Impl {
		public static UserContext get() {
			return DependencyInjector.getInstance(UserContext.class);
		}
	}

	/** What the logged-in user may do. */
	public class Authenticator {
		public boolean canEnterCharges() {
			return getUser().canEnterCharges();
		}
	}

	@Inject
	SessionIdProvider _sessionIdProvider;
	@Inject
	LoginTool _loginTool;

	private String _sessionId;
	private User _user;

	public synchronized User getUser() {
		String sessionId = _sessionIdProvider.get();
		if (_user == null || !_sessionId.equals(sessionId)) {
			String userId = _loginTool.getUserId(sessionId).trim();
			_user = null;
			for (User user : User.selectAll()) {
				if (userId.equals(String.valueOf(user.getId()))) {
					_user = user;
				}
			}
			if (_user == null) {
				throw new IllegalStateException("no user with id " + userId);
			}
			_sessionId = sessionId;
		}
		return _user;
	}

	public Authenticator getAuthenticator() {
		return new Authenticator();
	}
}
