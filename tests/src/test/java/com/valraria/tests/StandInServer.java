package com.valraria.tests;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import com.valraria.client.tools.ServerUrlProvider;
import com.valraria.client.tools.SessionIdProvider;
import com.valraria.client.tools.login.LoginTool;
import com.valraria.scanning.rpc.UpStreamServerUrlProvider;

import net.model3.guice.DependencyInjector;
import net.model3.net.UrlX;

/**
 * The server stand-in in its own process on a free loopback port (in this JVM it would take over
 * the client's DAO), with this JVM's client pointed at it and its config directory in a temp folder.
 */
public class StandInServer {

	static Process _process;
	static String _url;

	public static synchronized String url() throws Exception {
		if (_process == null) {
			File config = Files.createTempDirectory("ahs-config").toFile();
			System.setProperty("config.dir", config.getPath());
			int port;
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			_process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("java.class.path"), "com.valraria.server.ServerStandIn", String.valueOf(port))
					.redirectErrorStream(true).redirectOutput(new File(config, "server.log")).start();
			Runtime.getRuntime().addShutdownHook(new Thread(_process::destroy));
			for (int i = 0; !listening(port); i++) {
				if (i > 300 || !_process.isAlive()) {
					throw new IllegalStateException("the server stand-in did not start, see " + config + "/server.log");
				}
				Thread.sleep(100);
			}
			_url = "http://127.0.0.1:" + port;
			DependencyInjector.getInstance(ServerUrlProvider.class).set(new UrlX(_url));
			DependencyInjector.getInstance(UpStreamServerUrlProvider.class).set(new UrlX(_url));
		}
		return _url;
	}

	/** Logs this JVM's client in as that user; returns the session id. */
	public static String login(String user, String password) throws Exception {
		url();
		String sessionId = DependencyInjector.getInstance(LoginTool.class).login(user, password);
		DependencyInjector.getInstance(SessionIdProvider.class).set(sessionId);
		return sessionId;
	}

	private static boolean listening(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
}
