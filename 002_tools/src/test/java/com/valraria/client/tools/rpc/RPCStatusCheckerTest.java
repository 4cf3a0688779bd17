/*
 * Checks how RPCStatusChecker maps HTTP statuses onto the Heartbeater's alive flag and onto
 * exceptions. The checker, heartbeater and session provider are fetched once into static fields,
 * so each test first sets the alive flag and session it relies on. A 204 makes the client alive,
 * and while dead, 500 and 503 are ignored. While alive, 502 to 504 throw
 * ServerUnavailableException and 500 throws a RuntimeException naming the server URL. A 401 clears
 * the session and opens the login window, and each of these error cases leaves the client dead.
 */
package com.valraria.client.tools.rpc;

import static org.junit.Assert.*;

import com.valraria.client.tools.SessionIdProvider;
import com.valraria.client.tools.TestServer;
import com.valraria.client.tools.heartbeat.Heartbeater;
import com.valraria.client.tools.http.ServerUnavailableException;
import com.valraria.client.tools.login.NotAuthorizedException;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import net.model3.guice.DependencyInjector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Needs a display: the checker's popups are built with it. */
public class RPCStatusCheckerTest {
	static RPCStatusChecker checker;
	static Heartbeater heartbeater;
	static SessionIdProvider session;

	@BeforeClass
	public static void setUp() throws Exception {
		TestServer.start();
		checker = DependencyInjector.getInstance(RPCStatusChecker.class);
		heartbeater = DependencyInjector.getInstance(Heartbeater.class);
		session = DependencyInjector.getInstance(SessionIdProvider.class);
	}

	@Test
	public void successMakesAliveAndFailuresWhileDeadAreIgnored() {
		heartbeater.setAlive(false);
		// Neither call throws, because the client is already dead.
		checker.processHttpStatus(500, "x".getBytes());
		checker.processHttpStatus(503, null);
		assertFalse(heartbeater.isAlive());
		checker.processHttpStatus(204, null);
		assertTrue(heartbeater.isAlive());
	}

	@Test
	public void gatewayErrorsMeanServerUnavailable() {
		for (int code : new int[] { 502, 503, 504 }) {
			heartbeater.setAlive(true);
			try {
				checker.processHttpStatus(code, null);
				fail("no exception for " + code);
			} catch (ServerUnavailableException expected) {
			}
			assertFalse(heartbeater.isAlive());
		}
	}

	@Test
	public void otherCodesAreUnexpected() {
		heartbeater.setAlive(true);
		try {
			checker.processHttpStatus(500, "boom".getBytes());
			fail();
		} catch (RuntimeException e) {
			// The message names the status and the URL that TestServer.start set, not the body.
			assertEquals("invalid status code 500 in response to request to " + TestServer.url(), e.getMessage());
		}
		assertFalse(heartbeater.isAlive());
	}

	@Test
	public void clientStatusWhenDead() {
		// While alive, the check passes silently. When dead, it throws ServerUnavailableException
		// if a session is set and NotAuthorizedException if the session id is blank.
		heartbeater.setAlive(true);
		checker.validateClientStatus();
		heartbeater.setAlive(false);
		session.set("s-1");
		assertFails(ServerUnavailableException.class);
		session.set(" ");
		assertFails(NotAuthorizedException.class);
	}

	void assertFails(Class<? extends RuntimeException> expected) {
		try {
			checker.validateClientStatus();
			fail();
		} catch (RuntimeException e) {
			assertEquals(expected, e.getClass());
		}
	}

	@Test
	public void unauthorizedDropsSessionAndOpensLogin() throws Exception {
		heartbeater.setAlive(true);
		session.set("s-1");
		// Runs on another thread so the test thread stays free to find and close the windows the
		// 401 handling opens.
		FutureTask<Void> call = new FutureTask<>(() -> {
			checker.processHttpStatus(401, null);
			return null;
		});
		new Thread(call).start();
		Window notice = waitForWindow("Login Required");
		SwingUtilities.invokeAndWait(notice::dispose);
		// The "Please Log In" window is awaited only after the "Login Required" notice has been
		// closed.
		Window login = waitForWindow("Please Log In");
		try {
			call.get(10, TimeUnit.SECONDS);
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof NotAuthorizedException);
		}
		// After the 401 the session id is null and the client is dead.
		assertNull(session.get());
		assertFalse(heartbeater.isAlive());
		SwingUtilities.invokeAndWait(login::dispose);
	}

	/**
	 * Checks all windows every 100 ms for about ten seconds for a visible Dialog or Frame with
	 * exactly this title. Windows of other kinds have no title here and never match.
	 */
	static Window waitForWindow(String title) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				String t = w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null;
				if (w.isVisible() && title.equals(t)) {
					return w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window " + title);
	}
}
