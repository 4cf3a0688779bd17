package com.valraria.tests;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valraria.client.scanning.StandaloneScanningApp;
import com.valraria.client.tools.DeveloperProperties;
import com.valraria.client.tools.ServerUrlProvider;
import com.valraria.client.tools.SessionIdProvider;
import com.valraria.client.tools.heartbeat.Heartbeater;
import com.valraria.client.tools.login.LoginTool;
import com.valraria.corp.User;
import com.valraria.scanning.dao.ClientScanningDao;

import net.model3.guice.DependencyInjector;
import net.model3.net.UrlX;

/** Jobs 5 and 6: the standalone app starts and logs in; the heartbeat follows the server and the session. */
public class StandaloneAppStartTest {

	static final String HelperWindow = "Standalone AHS Scanning App";

	@BeforeClass
	@AfterClass
	public static void logInAsAdmin() throws Exception {
		StandInServer.login("admin", "admin1");
		System.clearProperty("eaxUser");
		// main sets up DEBUG logging for the rest of this JVM
		org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.INFO);
	}

	/** Starts the app by its main, with these settings as system properties. */
	static void start(String user, String password) throws Exception {
		System.setProperty("serverUrl", StandInServer.url());
		System.setProperty("eaxUser", user);
		System.setProperty("eaxPassword", password);
		// the settings are read once per JVM, and other tests may have read them already
		Field read = DeveloperProperties.class.getDeclaredField("_buildProperties");
		read.setAccessible(true);
		read.set(DependencyInjector.getInstance(DeveloperProperties.class), null);
		StandaloneScanningApp.main(new String[0]);
	}

	@Test
	public void theRightLoginOpensTheHelperWindow() throws Exception {
		start("scan1", "scan1pw");
		Window helper = window(HelperWindow);
		for (String button : new String[] { "Create Scan Batch", "View Scan", "Indexing", "Coding" }) {
			assertNotNull(find(helper, AbstractButton.class, button));
		}
		assertEquals("scan1", DependencyInjector.getInstance(LoginTool.class)
				.getUserLoginName(DependencyInjector.getInstance(SessionIdProvider.class).get()));
		dispose(helper);
	}

	@Test
	public void aWrongPasswordGetsTheLoginWindow() throws Exception {
		start("admin", "wrong");
		Window login = window("Please Log In");
		assertNull(showing(HelperWindow));
		logIn(login, "admin", "still-wrong");
		Window failure = window("Log in Failure");
		assertEquals("Invalid username and/or password.", find(failure, JOptionPane.class, null).getMessage());
		dispose(failure);
		logIn(login, "admin", "admin1");
		dispose(window(HelperWindow));
		assertFalse(login.isVisible());
	}

	/**
	 * A stand-in of its own is stopped ("Server Unavailable"), started again (the window goes) and
	 * no longer knows the session: the logged-out message and the login window, where logging in
	 * carries on.
	 */
	@Test
	public void theHeartbeatFollowsTheServerAndTheSession() throws Exception {
		Heartbeater heartbeater = DependencyInjector.getInstance(Heartbeater.class);
		SessionIdProvider session = DependencyInjector.getInstance(SessionIdProvider.class);
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Process server = startServer(port);
		try {
			DependencyInjector.getInstance(ServerUrlProvider.class).set(new UrlX("http://127.0.0.1:" + port));
			session.set(DependencyInjector.getInstance(LoginTool.class).login("admin", "admin1"));
			beat(heartbeater);
			assertTrue(heartbeater.isAlive());

			server.destroy();
			server.waitFor();
			beat(heartbeater);
			assertFalse(heartbeater.isAlive());
			window("Server Unavailable");

			server = startServer(port);
			beat(heartbeater);
			waitFor(() -> showing("Server Unavailable") == null);

			new Thread(() -> beat(heartbeater)).start();
			Window notice = window("Login Required");
			assertTrue(find(notice, JOptionPane.class, null).getMessage().toString().startsWith("You have been logged out"));
			dispose(notice);
			logIn(window("Please Log In"), "coder1", "coder1pw");
			waitFor(() -> session.get() != null && showing("Server Unavailable") == null);
			assertFalse(ClientScanningDao.Impl.get().selectAll(User.class).isEmpty());
		}
		finally {
			server.destroy();
			DependencyInjector.getInstance(ServerUrlProvider.class).set(new UrlX(StandInServer.url()));
			logInAsAdmin();
			heartbeater.setAlive(true);
		}
	}

	static Process startServer(int port) throws Exception {
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"com.valraria.server.ServerStandIn", String.valueOf(port)).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		waitFor(() -> {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return true;
			}
			catch (Exception e) {
				return false;
			}
		});
		return server;
	}

	/** One heartbeat now, as its timer runs one each minute. */
	static void beat(Heartbeater heartbeater) {
		try {
			Method beat = Heartbeater.class.getDeclaredMethod("doHeartbeat");
			beat.setAccessible(true);
			beat.invoke(heartbeater);
		}
		catch (InvocationTargetException e) {
			// with the server down, the failed beat's log message (it asks the server for the user name) fails too
		}
		catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Types into the login window and clicks Login (a failure's message then holds the event thread). */
	static void logIn(Window login, String user, String password) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			find(login, JTextField.class, null).setText(user);
			find(login, JPasswordField.class, null).setText(password);
		});
		SwingUtilities.invokeLater(() -> find(login, AbstractButton.class, "Login").doClick());
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	static Window showing(String title) {
		for (Window w : Window.getWindows()) {
			String t = w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null;
			if (w.isShowing() && title.equals(t)) {
				return w;
			}
		}
		return null;
	}

	static Window window(String title) throws Exception {
		waitFor(() -> showing(title) != null);
		return showing(title);
	}

	static void dispose(Window window) throws Exception {
		SwingUtilities.invokeAndWait(window::dispose);
	}

	/** The first component of the type (text fields: not the password field; buttons: with that text). */
	static <T> T find(Container container, Class<T> type, String text) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && !(type == JTextField.class && c instanceof JPasswordField)
					&& (text == null || text.equals(((AbstractButton) c).getText()))) {
				return type.cast(c);
			}
			T found = c instanceof Container ? find((Container) c, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
