/*
 * Checks LoginTool's three server calls against TestServer and LoginPopup's cancel path. login
 * posts form-encoded credentials in the body without a cookie and accepts only status 201.
 * getUserLoginName sends the session as a cookie. isValidLogin sends it as the sess query
 * parameter and returns true on 200, false on 401 or 500. The last test needs a display.
 */
package com.valraria.client.tools.login;

import static org.junit.Assert.*;

import com.valraria.client.tools.TestServer;

import java.awt.event.WindowEvent;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import net.model3.guice.DependencyInjector;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoginToolTest {
	static LoginTool tool;

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
		tool = DependencyInjector.getInstance(LoginTool.class);
	}

	@Test
	public void loginGivesSessionIdOnlyOn201() {
		TestServer.reply(LoginTool.Path_Login, 201, "s-42");
		assertEquals("s-42", tool.login("ann lee", "p&w"));
		assertEquals("POST", TestServer.seen.get(LoginTool.Path_Login).method);
		assertNull(TestServer.seen.get(LoginTool.Path_Login).query);
		// The space in the user name becomes + and the & in the password becomes %26, so the
		// password cannot split the form.
		assertEquals("u=ann+lee&p=p%26w", TestServer.seen.get(LoginTool.Path_Login).body);
		assertNull(TestServer.seen.get(LoginTool.Path_Login).cookie);
		// A 200 is refused like a 401 even with a body; any RuntimeException counts as refusal.
		for (int code : new int[] { 200, 401 }) {
			TestServer.reply(LoginTool.Path_Login, code, "s-42");
			try {
				tool.login("ann", "bad");
				fail("login accepted status " + code);
			} catch (RuntimeException expected) {
			}
		}
	}

	@Test
	public void userNameIsAskedWithSessionCookie() {
		TestServer.reply(LoginTool.Path_GetUserName, 200, "ann");
		assertEquals("ann", tool.getUserLoginName("s-42"));
		assertEquals("sess=s-42", TestServer.seen.get(LoginTool.Path_GetUserName).cookie);
	}

	@Test
	public void validLoginFollowsPingStatus() {
		TestServer.reply(LoginTool.Path_ValidateLogin, 200, "ok");
		assertTrue(tool.isValidLogin("s 1"));
		// The space in the session id is encoded as + in the query.
		assertEquals("sess=s+1", TestServer.seen.get(LoginTool.Path_ValidateLogin).query);
		for (int code : new int[] { 401, 500 }) {
			TestServer.reply(LoginTool.Path_ValidateLogin, code, "no");
			assertFalse(tool.isValidLogin("s-1"));
		}
	}

	/** Needs a display. */
	@Test
	public void closingTheLoginWindowCancels() throws Exception {
		LoginPopup popup = DependencyInjector.getInstance(LoginPopup.class);
		CountDownLatch cancelled = new CountDownLatch(1);
		SwingUtilities.invokeAndWait(() -> popup.showLogin(new LoginPopup.CallBack() {
			public void loggedIn(String sessionId) {
			}

			public void cancelled() {
				cancelled.countDown();
			}
		}));
		// Sending WINDOW_CLOSING on the event thread acts like the user closing the window, and
		// cancelled must follow within five seconds.
		SwingUtilities.invokeAndWait(() -> popup._frame.dispatchEvent(new WindowEvent(popup._frame, WindowEvent.WINDOW_CLOSING)));
		assertTrue(cancelled.await(5, TimeUnit.SECONDS));
	}
}
