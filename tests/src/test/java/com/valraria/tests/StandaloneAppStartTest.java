package com.valraria.tests;

import static org.junit.Assert.*;

import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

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

/** Jobs 5 and 6: the standalone app starts and logs in; the heartbeat and the calls follow the server and the session. */
public class StandaloneAppStartTest extends Gui {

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
		Window helper = waitFor(() -> window(Helper));
		for (String button : new String[] { "Create Scan Batch", "View Scan", "Indexing", "Coding" }) {
			assertNotNull(edt(() -> find(helper, AbstractButton.class, button)));
		}
		assertEquals("scan1", DependencyInjector.getInstance(LoginTool.class)
				.getUserLoginName(DependencyInjector.getInstance(SessionIdProvider.class).get()));
	}

	@Test
	public void aWrongPasswordGetsTheLoginWindow() throws Exception {
		start("admin", "wrong");
		Window login = waitFor(() -> window("Please Log In"));
		assertNull(window(Helper));
		logIn(login, "admin", "still-wrong");
		assertEquals("Invalid username and/or password.", answer("Log in Failure"));
		logIn(login, "admin", "admin1");
		waitFor(() -> window(Helper));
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
		int port = StandInServer.freePort();
		Process server = StandInServer.start(port);
		try {
			DependencyInjector.getInstance(ServerUrlProvider.class).set(new UrlX("http://127.0.0.1:" + port));
			session.set(DependencyInjector.getInstance(LoginTool.class).login("admin", "admin1"));
			beat(heartbeater);
			assertTrue(heartbeater.isAlive());

			server.destroy();
			server.waitFor();
			beat(heartbeater);
			assertFalse(heartbeater.isAlive());
			waitFor(() -> window("Server Unavailable"));

			server = StandInServer.start(port);
			beat(heartbeater);
			waitFor(() -> window("Server Unavailable") == null);

			new Thread(() -> beat(heartbeater)).start();
			logInAgain(session);
			assertFalse(ClientScanningDao.Impl.get().selectAll(User.class).isEmpty());

			// the same after a restart, met by a call on the event thread
			server.destroy();
			server.waitFor();
			server = StandInServer.start(port);
			fromHelper("View Scan", 1);
			logInAgain(session);
		}
		finally {
			server.destroy();
			DependencyInjector.getInstance(ServerUrlProvider.class).set(new UrlX(StandInServer.url()));
			logInAsAdmin();
			heartbeater.setAlive(true);
		}
	}

	/** OK on the logged-out message, then logging in as coder1 closes "Server Unavailable". */
	static void logInAgain(SessionIdProvider session) throws Exception {
		assertTrue(String.valueOf(answer("Login Required")).startsWith("You have been logged out"));
		logIn(waitFor(() -> window("Please Log In")), "coder1", "coder1pw");
		waitFor(() -> session.get() != null && window("Server Unavailable") == null);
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

	/** Types into the login window and clicks Login. */
	static void logIn(Window login, String user, String password) throws Exception {
		edt(() -> {
			find(login, JTextField.class, field -> !(field instanceof JPasswordField)).setText(user);
			find(login, JPasswordField.class).setText(password);
			return null;
		});
		click(login, "Login");
	}
}
