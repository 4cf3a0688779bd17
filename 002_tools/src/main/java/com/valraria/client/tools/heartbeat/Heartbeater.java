/*
 * Pings the server's heartbeat endpoint every _frequency while the application shows a visible
 * window, and reports the outcome to listeners as alive or dead. start, reached through
 * configComplete, begins a self-renewing chain of scheduled tasks and is guarded so the chain
 * begins once. Each beat sends GET <root>/api/heartbeat?sess=<session id> with timeouts from
 * DeveloperProperties and passes the status to RPCStatusChecker; success sets alive true, and any
 * exception sets it false.
 */
package com.valraria.client.tools.heartbeat;

import com.valraria.client.tools.DeveloperProperties;
import com.valraria.client.tools.ServerUrlProvider;
import com.valraria.client.tools.SessionIdProvider;
import com.valraria.client.tools.login.LoginTool;
import com.valraria.client.tools.rpc.RPCStatusChecker;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.Window;
import java.io.IOException;

import net.model3.chrono.DateTime;
import net.model3.guice.LifeCycleListeners;
import net.model3.io.IOHelper;
import net.model3.lang.StringX;
import net.model3.lang.ThreadScheduler;
import net.model3.lang.TimeDuration;
import net.model3.lang.Visitor;
import net.model3.logging.Log;
import net.model3.logging.LogHelper;
import net.model3.net.UrlX;
import net.model3.swing.EventManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

@Singleton
public class Heartbeater implements LifeCycleListeners.Config {
	public static final String Path = "/api/heartbeat";
	private static final Log logger = LogHelper.getLog(Heartbeater.class);

	/**
	 * Keeps start idempotent, so a second call does not begin a second scheduling chain.
	 */
	boolean _started = false;
	/**
	 * Starts true, so listeners see no failure until a beat actually fails.
	 */
	boolean _alive = true;

	@Inject
	ThreadScheduler _threadScheduler;
	@Inject
	ServerUrlProvider _serverUrlProvider;
	@Inject
	SessionIdProvider _sessionIdProvider;
	@Inject
	RPCStatusChecker _rpcStatusChecker;
	@Inject
	DeveloperProperties _developerProperties;

	@Inject
	LoginTool _loginTool;

	/**
	 * Read each time a beat is scheduled, so setFrequency takes effect from the next scheduling.
	 */
	TimeDuration _frequency = TimeDuration.fromMinutes(1.0);
	EventManager<Listener> _eventManager = EventManager.create();

	@Inject
	private Heartbeater() {
	}

	/**
	 * Starting here rather than in the constructor means the injected fields are already set
	 * before the first task is scheduled.
	 */
	@Override
	public void configComplete() throws Exception {
		start();
	}

	public void start() {
		if (!_started) {
			_started = true;
			submitNextHeartbeat();
		}
	}

	/**
	 * Each run re-submits itself in finally, so an exception or a skipped beat never ends the
	 * chain; with no visible window the beat is skipped and the alive state stays as it is.
	 */
	void submitNextHeartbeat() {
		_threadScheduler.schedule("hearbeater", _frequency, new Runnable() {
			@Override
			public void run() {
				try {
					if (hasActiveWindows()) {
						doHeartbeat();
					} else {
						logger.debug("No active windows!!");
					}
				} finally {
					submitNextHeartbeat();
				}
			}
		});
	}

	/**
	 * Null or unparsable input yields defaultValue: "5000" gives 5000, while "5s" logs a warning
	 * and gives the default.
	 */
	private int convertStringToInt(String value, int defaultValue) {
		try {
			if (value == null) return defaultValue;
			return Integer.parseInt(value);
		} catch (Exception e) {
			logger.warn("convertStringToInt -- value={} developer property cannot be parsed as an int", value);
			return defaultValue;
		}
	}

	/**
	 * Timeouts are in milliseconds; a missing or bad property gives 0, which HttpClient treats as
	 * no timeout.
	 */
	private RequestConfig getHttpConfig() {

		String connectTimeoutProperty = _developerProperties.getProperty("http.connect.timeout");
		String socketTimeoutProperty = _developerProperties.getProperty("http.socket.timeout");


		int connectTimeout =  convertStringToInt(connectTimeoutProperty, 0); // default to 0 if the value is not found or is not an int
		int socketTimeout = convertStringToInt(socketTimeoutProperty, 0); // default to 0 if the value is not found or is not an int

		logger.debug("getHttpConfig -- connectionTimeoutDevProp={}, socketTimeoutDevProp={}, connectTimeoutInt={}, socketTimeoutInt={}",
				connectTimeoutProperty, socketTimeoutProperty, connectTimeout, socketTimeout);

		return RequestConfig
				.custom()
				.setConnectTimeout(connectTimeout)
				.setSocketTimeout(socketTimeout)
				.build();
	}

	/**
	 * A blank session id skips the beat without changing the alive state; each beat uses a new
	 * client, which is closed in finally.
	 */
	private void doHeartbeat() {
		CloseableHttpClient httpClient = null;
		try {
			if (StringX.isNotBlank(_sessionIdProvider.get())) {
				httpClient = HttpClients.createDefault();
				HttpGet get = new HttpGet(_serverUrlProvider.get().subPath(Path).asString() + "?sess=" + _sessionIdProvider.get());
				get.setConfig(getHttpConfig());
				// The handler receives every status, so a non-2xx reply does not make execute
				// throw; RPCStatusChecker alone decides, and any exception it throws marks the
				// server dead.
				httpClient.execute(get, new ResponseHandler<Void>() {
					@Override
					public Void handleResponse(HttpResponse resp)
							throws ClientProtocolException, IOException {
						int statusCode = resp.getStatusLine().getStatusCode();
						try {
							_rpcStatusChecker.processHttpStatus(statusCode,
									null);
							logger.debug("successful heartbeat | {}", statusCode);
							setAlive(true);
						} catch (Exception e) {
							logger.error(heartbeatLogWarningMessage(), e);
							setAlive(false);
						}
						return null;
					}
				});
			}
		} catch (Exception e) {
			// Connection failures, timeouts and errors while building the request end up here and
			// mark the server dead.
			setAlive(false);
			logger.error("Heartbeat Error " + heartbeatLogWarningMessage(), e);
		} finally {
			IOHelper.close(httpClient);
		}
	}

	/**
	 * Rebuilds the request config only to report the connect timeout, and asks LoginTool for the
	 * login name tied to the current session.
	 */
	private String heartbeatLogWarningMessage() {
		String url = _serverUrlProvider.get().toString();
		int connectTimeout = getHttpConfig().getConnectTimeout();
		DateTime now = new DateTime();
		String userLoginName = _loginTool.getUserLoginName(_sessionIdProvider.get());
		return "doHeartbeat failed while " + userLoginName + " trying to connect to " + url + " at " + now.asFriendlyString() + " with connectTimeout=" + connectTimeout + " milliseconds";
	}

	public boolean isAlive() {
		return _alive;
	}

	/**
	 * Notifies listeners on every call, not only on a change, and on the caller's thread, so
	 * listeners must compare isAlive with wasAlive themselves.
	 */
	public void setAlive(final boolean alive) {
		final boolean previousAlive = _alive;
		this._alive = alive;
		_eventManager.safeDispatch(new Visitor<Listener>() {
			@Override
			public void visit(Listener v) {
				v.alivenessStateChange(alive, previousAlive);
			}
		});
	}

	public void setFrequency(TimeDuration frequency) {
		_frequency = frequency;
	}

	/**
	 * Will check if the desktop app has any active, visible frames (windows).
	 * If it does not, it will return false.
	 * 
	 * @return true if the application has any active windows. false if there is
	 *         no active windows.
	 */
	private boolean hasActiveWindows() {
		// A visible ServerUnavailablePopup counts too, so heartbeats keep running while it is
		// shown and can hide it again.
		Window[] windows = Window.getWindows();
		for (Window window : windows) {
			if (window.isVisible()) {
				return true;
			}
		}
		return false;
	}

	public interface Listener {
		void alivenessStateChange(boolean isAlive, boolean wasAlive);
	}

	public EventManager<Listener> getEventManager() {
		return _eventManager;
	}
}
