package com.valraria.tests;

import static com.valraria.tests.StandInServer.user;
import static org.junit.Assert.*;

import java.sql.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.valraria.client.tools.SessionIdProvider;
import com.valraria.client.tools.heartbeat.Heartbeater;
import com.valraria.client.tools.login.NotAuthorizedException;
import com.valraria.corp.PatientFile;
import com.valraria.corp.ScanBatch;
import com.valraria.corp.ScannedImage;
import com.valraria.corp.orm.Status;
import com.valraria.corp.rules.Stage;
import com.valraria.scanning.dao.ClientScanningDao;

import net.model3.guice.DependencyInjector;

/** The DAO rules the jobs rest on, through the client DAO over HTTP against the server stand-in. */
public class ScanningDaoTest {

	static final Date Day = Date.valueOf("2024-03-05");
	static ClientScanningDao dao;

	@BeforeClass
	public static void logIn() throws Exception {
		StandInServer.login("admin", "admin1");
		dao = ClientScanningDao.Impl.get();
	}

	/** A stored batch with patient files of these page counts. */
	static ScanBatch newBatch(int... pageCounts) {
		ScanBatch batch = StandInServer.newBatch("1");
		dao.insert(batch);
		for (int pages : pageCounts) {
			PatientFile patientFile = batch.addPatientFile();
			for (int i = 0; i < pages; i++) {
				// as the import's DatabaseStep stores a page
				ScannedImage page = patientFile.newScannedImage(false);
				page.setStatus(Status.Active);
				page.insert();
			}
		}
		return batch;
	}

	@Test
	public void finishingMovesBatchAndFilesToPostScanningStageWithTheChosenUser() {
		ScanBatch batch = newBatch(2, 1, 0);
		dao.finishScanBatch(batch.getId(), false, true, Day, 3, 2, user("coder2"));
		ScanBatch stored = dao.loadScanBatch(batch.getId(), 0);
		assertEquals(Stage.CodingQueue.get(), stored.stage.get());
		assertEquals(3, (int) stored.expectedImageCount.get());
		// the empty patient file still being scanned is dropped
		assertEquals(2, stored.getPatientFiles().size());
		for (PatientFile patientFile : stored.getPatientFiles()) {
			assertEquals(Stage.CodingQueue.get(), patientFile.getStage());
			assertEquals(user("coder2"), patientFile.user.get());
		}
	}

	@Test
	public void cancellingANewBatchOrAFailedImportCancelsItsPatientFiles() {
		ScanBatch created = newBatch(1, 1);
		dao.finishScanBatch(created.getId(), true, true, Day, 2, 2, null);
		ScanBatch failedImport = newBatch(2);
		dao.cancelScanBatch(failedImport);
		for (ScanBatch batch : new ScanBatch[] { created, failedImport }) {
			ScanBatch stored = dao.loadScanBatch(batch.getId(), 0);
			assertEquals(Stage.Canceled.get(), stored.stage.get());
			for (PatientFile patientFile : stored.getPatientFiles()) {
				assertEquals(Stage.Canceled.get(), patientFile.getStage());
			}
		}
	}

	@Test
	public void loadScanBatchByPatientFileId() {
		ScanBatch batch = newBatch(1, 2);
		Long second = batch.getPatientFiles().get(1).getId();
		assertEquals(batch.getId(), dao.loadScanBatch(0, second).getId());
		assertEquals(2, PatientFile.fetchByPk(second).getVisibleImages().size());
		assertNull(dao.loadScanBatch(0, 987654321L));
		assertNull(dao.loadScanBatch(987654321L, 0));
	}

	@Test
	public void aCallWithoutASessionIsRefused() throws Exception {
		SessionIdProvider session = DependencyInjector.getInstance(SessionIdProvider.class);
		String live = session.get();
		session.set("no-such-session");
		FutureTask<Long> call = new FutureTask<Long>(() -> dao.nextControlNumber(ScanBatch.class));
		new Thread(call).start();
		try {
			// the refusal logs the client out: the message, then the login window
			Gui.answer("Login Required");
			Gui.answer("Please Log In");
			call.get(10, TimeUnit.SECONDS);
			fail("the server ran a call without a session");
		}
		catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof NotAuthorizedException);
		}
		finally {
			session.set(live);
			DependencyInjector.getInstance(Heartbeater.class).setAlive(true);
		}
	}
}
