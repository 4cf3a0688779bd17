package com.valraria.client.scanning;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.valraria.client.scanning.gui.PanelPopupHelper;
import com.valraria.client.tools.DeveloperProperties;
import com.valraria.client.tools.Initializer;
import com.valraria.client.tools.ServerUrlProvider;
import com.valraria.client.tools.SessionIdProvider;
import com.valraria.client.tools.login.LoginPopup;
import com.valraria.client.tools.login.LoginTool;
import com.valraria.client.tools.rpc.RPCStatusChecker;
import com.valraria.scanning.app.client.ImageUploadService;
import com.valraria.scanning.rpc.UpStreamServerUrlProvider;

import net.model3.guice.DependencyInjector;
import net.model3.logging.Logger;
import net.model3.logging.LoggerHelper;
import net.model3.net.UrlX;

/**
 * Starts the standalone scanning app: logging, the server URLs from build.properties (serverUrl,
 * and upStreamServerUrl for images, which defaults to serverUrl), the login (eaxUser/eaxPassword,
 * else the login window), then the "Standalone AHS Scanning App" window; closing it ends the program.
 */
public class StandaloneScanningApp {

	static Logger logger = LoggerHelper.getLogger();

	public static void main(String[] args) {
		new Initializer();
		DeveloperProperties properties = DependencyInjector.getInstance(DeveloperProperties.class);
		String serverUrl = properties.getProperty("serverUrl");
		String upStreamServerUrl = properties.getProperty("upStreamServerUrl");
		DependencyInjector.getInstance(ServerUrlProvider.class).set(new UrlX(serverUrl));
		DependencyInjector.getInstance(UpStreamServerUrlProvider.class).set(new UrlX(upStreamServerUrl != null ? upStreamServerUrl : serverUrl));

		// starts the heartbeat and the "Server Unavailable" popup that follows it
		DependencyInjector.getInstance(RPCStatusChecker.class);
		// sends the images a previous run left in the upload queue
		DependencyInjector.getInstance(ImageUploadService.class);

		String sessionId = null;
		try {
			sessionId = DependencyInjector.getInstance(LoginTool.class).login();
		}
		catch (Exception e) {
			logger.warn("login with eaxUser failed", e);
		}
		if (sessionId != null) {
			loggedIn(sessionId);
		}
		else {
			DependencyInjector.getInstance(LoginPopup.class).showLogin(new LoginPopup.CallBack() {
				@Override
				public void loggedIn(String sessionId) {
					StandaloneScanningApp.loggedIn(sessionId);
				}

				@Override
				public void cancelled() {
					System.exit(0);
				}
			});
		}
	}

	static void loggedIn(final String sessionId) {
		DependencyInjector.getInstance(SessionIdProvider.class).set(sessionId);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JFrame frame = DependencyInjector.getInstance(PanelPopupHelper.class).showDeveloperHelperPanel();
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			}
		});
	}
}
