/*
 * Drives Heartbeater against TestServer while a frame is visible. A 503 answer makes it dead, a
 * 200 answer brings it back, and pointing ServerUrlProvider at a port nothing listens on makes it
 * dead again. waitForAlive polls because the heartbeats run after submitNextHeartbeat, not within
 * it.
 */
package com.valraria.client.tools.heartbeat;

import static org.junit.Assert.*;

import com.valraria.client.tools.ServerUrlProvider;
import com.valraria.client.tools.SessionIdProvider;
import com.valraria.client.tools.TestServer;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.swing.JFrame;

import net.model3.guice.DependencyInjector;
import net.model3.lang.TimeDuration;
import net.model3.net.UrlX;

import org.junit.Test;

/** Needs a display: heartbeats are only sent while a window is visible. */
public class HeartbeaterTest {
	@Test
	public void alivenessFollowsHeartbeats() throws Exception {
		TestServer.start();
		Heartbeater heartbeater = DependencyInjector.getInstance(Heartbeater.class);
		DependencyInjector.getInstance(SessionIdProvider.class).set("s-7");
		TestServer.reply("/api/getUserName", 200, "ann");
		JFrame frame = new JFrame("window");
		frame.setVisible(true);
		try {
			TestServer.reply(Heartbeater.Path, 503, "down");
			heartbeater.setAlive(true);
			// 0.005 minutes is 0.3 seconds, so many heartbeats fit into one 10-second wait.
			heartbeater.setFrequency(TimeDuration.fromMinutes(0.005));
			heartbeater.submitNextHeartbeat();
			waitForAlive(heartbeater, false);
			assertEquals("sess=s-7", TestServer.seen.get(Heartbeater.Path).query);
			TestServer.reply(Heartbeater.Path, 200, "ok");
			waitForAlive(heartbeater, true);

			int closedPort;
			// Binding a free port and closing it at once gives a port where connections are most
			// likely refused.
			try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				closedPort = socket.getLocalPort();
			}
			DependencyInjector.getInstance(ServerUrlProvider.class).set(new UrlX("http://localhost:" + closedPort));
			waitForAlive(heartbeater, false);
		} finally {
			// Restores ServerUrlProvider to the test server so later tests do not inherit the
			// closed port.
			TestServer.start();
			frame.dispose();
		}
	}

	/**
	 * Polls up to 100 times at 100 ms, about 10 seconds, then asserts, so a timeout shows as an
	 * assertion failure.
	 */
	static void waitForAlive(Heartbeater heartbeater, boolean alive) throws InterruptedException {
		for (int i = 0; i < 100 && heartbeater.isAlive() != alive; i++) {
			Thread.sleep(100);
		}
		assertEquals(alive, heartbeater.isAlive());
	}
}
