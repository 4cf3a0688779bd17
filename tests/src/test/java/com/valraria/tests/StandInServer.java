package com.valraria.tests;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import com.valraria.client.scanning.FixedPageCountIndexer;
import com.valraria.client.scanning.ImportProcessor;
import com.valraria.client.scanning.ImportProcessorImpl;
import com.valraria.client.scanning.TiffImageSource;
import com.valraria.client.tools.ServerUrlProvider;
import com.valraria.client.tools.SessionIdProvider;
import com.valraria.client.tools.login.LoginTool;
import com.valraria.corp.BatchType;
import com.valraria.corp.Doctor;
import com.valraria.corp.Location;
import com.valraria.corp.ScanBatch;
import com.valraria.corp.User;
import com.valraria.corp.rules.Stage;
import com.valraria.scanning.dao.ClientScanningDao;
import com.valraria.scanning.rpc.UpStreamServerUrlProvider;

import net.model3.chrono.DateOnly;
import net.model3.guice.DependencyInjector;
import net.model3.net.UrlX;

/**
 * The server stand-in in its own process on a free loopback port (in this JVM it would take over
 * the client's DAO), with this JVM's client pointed at it and its config directory in a temp folder;
 * and the batches the tests start from.
 */
public class StandInServer {

	static String _url;

	public static synchronized String url() throws Exception {
		if (_url == null) {
			System.setProperty("config.dir", Files.createTempDirectory("ahs-config").toString());
			int port = freePort();
			Runtime.getRuntime().addShutdownHook(new Thread(start(port)::destroy));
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

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts a stand-in on the port (its log in the config directory) and returns its process once it listens. */
	static Process start(int port) throws Exception {
		File log = new File(System.getProperty("config.dir"), "server-" + port + ".log");
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"com.valraria.server.ServerStandIn", String.valueOf(port)).redirectErrorStream(true).redirectOutput(log).start();
		for (int i = 0; !listening(port); i++) {
			if (i > 300 || !process.isAlive()) {
				process.destroy();
				throw new IllegalStateException("the server stand-in did not start, see " + log);
			}
			Thread.sleep(100);
		}
		return process;
	}

	private static boolean listening(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/** A batch as the Create Scan Batch form makes it: CHAM/AAL/HAIP, doctor D100, today, being scanned; not stored yet. */
	static ScanBatch newBatch(String batchType) {
		ScanBatch batch = new ScanBatch();
		batch.setId(ClientScanningDao.Impl.get().nextControlNumber(ScanBatch.class));
		batch.setLocation(Location.fetchByPk("CHAM", "AAL", "HAIP"));
		batch.doctor.set(Doctor.fetchByPk("CHAM", "AAL", "D100"));
		batch.setBatchType(BatchType.fetchByPk(batchType));
		batch.setStage(Stage.ScanningInProgress.get());
		batch.setDateOfService(new java.sql.Date(new DateOnly().inMillis()));
		return batch;
	}

	/** Stores the batch and imports a TIFF of that many pages into it as a scan does, perFile pages to a patient file; the batch as stored. */
	static ScanBatch scannedBatch(ScanBatch batch, int pages, int perFile) throws Exception {
		ClientScanningDao.Impl.get().insert(batch);
		CountDownLatch complete = new CountDownLatch(1);
		ImportProcessor importer = new ImportProcessorImpl(DependencyInjector.get(), batch,
				new TiffImageSource(new net.model3.newfile.File(Gui.tiff("pages", "x".repeat(pages))), false), new FixedPageCountIndexer(perFile), null,
				false, new ImportProcessor.ListenerAdapter() {
					@Override
					public void complete(boolean success) {
						complete.countDown();
					}
				});
		// process() returns only at its next 15 second check; the listener hears the end at once
		new Thread(importer::process).start();
		assertTrue(complete.await(60, TimeUnit.SECONDS));
		return ClientScanningDao.Impl.get().loadScanBatch(batch.getId(), 0);
	}

	static List<Long> batchIds() {
		return ClientScanningDao.Impl.get().selectAll(ScanBatch.class).stream().map(ScanBatch::getId).collect(Collectors.toCollection(ArrayList::new));
	}

	static User user(String loginName) {
		return User.selectAll().stream().filter(user -> user.getLoginName().equals(loginName)).findFirst().get();
	}
}
