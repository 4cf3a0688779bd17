/*
 * Checks the domain rules directly against the logged-in server, with no windows. The rule set of
 * a batch type chooses the stage after scanning and the users of the coding stage. Only active
 * pages inside a patient file count as visible. An ASA code belongs to a CPT procedure only on the
 * dates it is valid for. StandInServer.newBatch builds batches of a given type, and the rule sets,
 * users and codes are the seeded ones.
 */
package com.valraria.tests;

import static com.valraria.tests.StandInServer.newBatch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.valraria.corp.Company;
import com.valraria.corp.Location;
import com.valraria.corp.PatientFile;
import com.valraria.corp.ScanBatch;
import com.valraria.corp.ScannedImage;
import com.valraria.corp.User;
import com.valraria.corp.dto.CptProcedure;
import com.valraria.corp.orm.Status;
import com.valraria.corp.rules.RuleManager;
import com.valraria.corp.rules.Stage;
import com.valraria.scanning.dao.ClientScanningDao;

import net.model3.chrono.DateOnly;
import net.model3.chrono.Month;

/** The rules the scanning and coding jobs rest on, with the stand-in's seeded rule sets and codes. */
public class DomainRulesTest {

	@BeforeClass
	public static void login() throws Exception {
		StandInServer.login("admin", "admin1");
	}

	@Test
	public void theBatchTypesRuleSetDecidesTheStagesAfterScanningAndTheirUsers() {
		// Batch type "1" requires coding: after scanning comes the coding queue, and data entry is
		// the next required stage after it.
		ScanBatch coded = newBatch("1");
		RuleManager rules = coded.getRuleManager();
		assertEquals(Stage.CodingQueue.get(), rules.getRuleSet().getPostScanningRule().getStage());
		assertTrue(rules.getRuleSet().isCodingRequired());
		assertEquals(Stage.DataEntryQueue.get(), rules.getNextRequiredRule(Stage.CodingQueue.get()).getStage());
		for (User user : rules.getPossibleUsers(Stage.CodingQueue.get())) {
			// Each possible user of the coding queue must be a coder, and the login name serves as
			// the failure message.
			assertTrue(user.getLoginName(), user.isCoder());
		}
		assertEquals("coder1", rules.getDefaultUser(Stage.CodingQueue.get()).getLoginName());
		User coder2 = StandInServer.user("coder2");
		// The default coding user is coder1 until the batch has a coder; after that it is the
		// batch's own coder.
		coded.setCoder(coder2);
		assertEquals(coder2, rules.getDefaultUser(Stage.CodingQueue.get()));

		// Batch type "2" needs no coding and goes from scanning straight to data entry.
		RuleManager uncoded = newBatch("2").getRuleManager();
		assertEquals(Stage.DataEntryQueue.get(), uncoded.getRuleSet().getPostScanningRule().getStage());
		assertFalse(uncoded.getRuleSet().isCodingRequired());
	}

	@Test
	public void onlyActivePagesOfAPatientFileAreVisibleAndCounted() {
		ScanBatch batch = newBatch("1");
		// The batch is inserted first, so the images and the patient file can refer to its id.
		ClientScanningDao.Impl.get().insert(batch);
		PatientFile patientFile = batch.addPatientFile();
		ScannedImage original = new ScannedImage();
		original.setBatch(batch);
		original.setId(ClientScanningDao.Impl.get().nextControlNumber(ScannedImage.class));
		// A hidden original document that belongs to the batch but to no patient file must not
		// count.
		original.isOriginalDocument.set(true);
		original.setStatus(Status.Hidden);
		original.insert();
		// Pages are added as Active, Superceded, Active, Active.
		for (Status status : Arrays.asList(Status.Active, Status.Superceded, Status.Active, Status.Active)) {
			ScannedImage page = patientFile.newScannedImage(false);
			page.setStatus(status);
			page.insert();
		}
		ScannedImage removed = patientFile.getAllImages().get(3);
		// Clearing patientFileId takes that image out of the patient file. After reloading, only
		// pages 1 and 3 remain visible, since page 2 is Superceded.
		removed.patientFileId.set(null);
		removed.update();

		// Reloading makes the counts come from the stored rows rather than from the objects built
		// above.
		ScanBatch loaded = ClientScanningDao.Impl.get().loadScanBatch(batch.getId(), 0);
		assertEquals(2, loaded.getVisibleImageCount());
		assertEquals(Integer.valueOf(1), loaded.getVisibleImages().get(0).getPageNumber());
		assertEquals(Integer.valueOf(3), loaded.getVisibleImages().get(1).getPageNumber());
		assertEquals(2, loaded.getPatientFiles().get(0).getVisibleImageProxies().size());
	}

	@Test
	public void anAsaCodeCountsOnlyOnTheDatesOfServiceItIsValidFor() {
		// The company is reached through the location CHAM/AAL/HAIP, so its CPT codes are the ones
		// of that company.
		Company company = Location.fetchByPk("CHAM", "AAL", "HAIP").getCDLEntity().getCompany();
		CptProcedure parotid = company.getCPTCodes().lookupProcedure("42415");
		DateOnly in2014 = new DateOnly(2014, Month.June, 1);
		DateOnly in2016 = new DateOnly(2016, Month.June, 1);
		assertNotNull(parotid.getAsaProcedure("00100", in2014));
		// ASA 00100 is valid for 42415 in June 2014 but not in June 2016, when 00102 is valid
		// instead.
		assertNull(parotid.getAsaProcedure("00100", in2016));
		assertNotNull(parotid.getAsaProcedure("00102", in2016));
		// Only one ASA code of 42415 counts on the 2016 date.
		assertEquals(1, parotid.getAsaProcedureCount(in2016));
		// A CPT code that is not on the company's list gives null.
		assertNull(company.getCPTCodes().lookupProcedure("99999"));
	}
}
