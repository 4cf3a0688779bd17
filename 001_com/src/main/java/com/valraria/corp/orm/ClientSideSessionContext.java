package com.valraria.corp.orm;

import com.google.inject.Singleton;

import net.java.dev.properties.jdbc.Session;

/**
 * Keeps the client's sessions: the current one, and the one bound to each import thread. Bean
 * persistence on a thread uses the thread's session, else the current one.
 */
@Singleton
public class ClientSideSessionContext {

	private final ThreadLocal<Session> _threadSessions = new ThreadLocal<Session>();
	private Session _currentSession;

	/** A fresh session of its own, not made current. */
	public Session newSession() {
		return new Session();
	}

	/** The session of this thread, else the current one; with create a missing current one is made. */
	public synchronized Session currentSession(boolean create) {
		Session session = _threadSessions.get();
		if (session != null) {
			return session;
		}
		if (_currentSession == null && create) {
			_currentSession = newSession();
		}
		return _currentSession;
	}

	/** Binds the session to the calling thread; null unbinds it. */
	public void setSessionForThread(Session session) {
		if (session == null) {
			_threadSessions.remove();
		} else {
			_threadSessions.set(session);
		}
	}

	/** Drops the current session; the next currentSession(true) starts a new one. */
	public synchronized void resetSession() {
		_currentSession = null;
	}
}
