/*
 * Tests StubbyLauncher's single-instance behaviour in two ways. The first test runs the launcher
 * in this JVM and reads the port, pid and uuid it wrote to AHS/session-default.ini in a temporary
 * home. It checks that the sample app's window shows the start arguments, then hands over command
 * lines through the socket. The second test holds the session lock itself and starts another JVM
 * through DialogAnsweringMain, which must show the lock message and exit with status 1.
 */
package com.valraria.client.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JLabel;

import net.model3.guice.DependencyInjector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The single-instance launcher hosting StubbySampleApp. */
public class StubbyLauncherTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void startWritesTheSessionFileShowsTheArgumentsAndTakesHandOvers() throws Exception {
		// user.home is pointed at the temporary folder before the launcher is built or run, so its
		// session files land there.
		System.setProperty("user.home", home.getRoot().getPath());
		StubbyLauncher launcher = DependencyInjector.getInstance(StubbyLauncher.class);
		launcher.run(new String[] { "open", "batch 42" });

		Properties ini = new Properties();
		try (FileInputStream in = new FileInputStream(new File(home.getRoot(), "AHS/session-default.ini"))) {
			ini.load(in);
		}
		int port = Integer.parseInt(ini.getProperty("port"));
		assertEquals(launcher.getPort(), port);
		assertEquals(launcher.getPid(), ini.getProperty("pid"));
		JFrame frame = (JFrame) launcher._app.getMainView();
		assertEquals("Stubby", frame.getTitle());
		assertTrue(frame.isVisible());
		JLabel label = ((StubbySampleApp) launcher._app)._label;
		// The two start arguments appear joined by a space.
		assertTrue(label.getText().contains("open batch 42"));

		// A hand-over with the uuid from the session file gets SUCCESS and its command line
		// reaches the label. A wrong uuid gets FAILED and leaves the label unchanged.
		assertEquals("SUCCESS", handOver(port, ini.getProperty("uuid"), "show 7"));
		assertTrue(label.getText().contains("show 7"));
		assertEquals("FAILED", handOver(port, "not-the-uuid", "show 8"));
		assertFalse(label.getText().contains("show 8"));
		frame.dispose();
	}

	@Test
	public void aSecondStartWhileTheLockIsHeldShowsTheMessageAndExitsWith1() throws Exception {
		File lockFile = new File(home.newFolder("AHS"), "session-default.lock");
		// A file lock belongs to this JVM, so the child process sees the lock file as held by
		// another process for the whole try block.
		try (RandomAccessFile raf = new RandomAccessFile(lockFile, "rw"); FileLock lock = raf.getChannel().lock()) {
			// The second start needs its own JVM because that launcher ends its process. The child
			// gets the same classpath and temporary home, and stderr is merged into the output the
			// asserts read.
			Process second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("java.class.path"), "-Duser.home=" + home.getRoot(),
					DialogAnsweringMain.class.getName(), "second").redirectErrorStream(true).start();
			// readAllBytes returns only once the child has closed its output, that is, when it
			// exits.
			String out = new String(second.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(out, 1, second.waitFor());
			assertTrue(out, out.contains("MESSAGE: Unable to start ahs stubby the lock file is already locked by another process"));
		}
	}

	/**
	 * Sends the uuid line and the command line as one UTF-8 message. It then shuts down its output
	 * so the other end reads end of stream, and collects the reply character by character until
	 * the connection closes.
	 */
	private static String handOver(int port, String uuid, String commandLine) throws Exception {
		try (Socket socket = new Socket("localhost", port)) {
			socket.getOutputStream().write((uuid + "\n" + commandLine).getBytes(StandardCharsets.UTF_8));
			socket.shutdownOutput();
			Reader reader = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
			StringBuilder reply = new StringBuilder();
			for (int c; (c = reader.read()) != -1;) {
				reply.append((char) c);
			}
			return reply.toString();
		}
	}
}
