package com.valraria.scanning.dao;

import java.util.List;

import com.google.inject.ImplementedBy;
import com.valraria.core.virtualmanager.PatientDTO;
import com.valraria.core.virtualmanager.ReferralDTO;
import com.valraria.corp.Division;
import com.valraria.corp.PatientFile;
import com.valraria.corp.User;
import com.valraria.corp.rules.Stage;

/**
 * Data access shared by the scanning screens and the import steps. On the client every call goes
 * to the server (see ClientScanningDao).
 */
@ImplementedBy(ClientScanningDao.class)
public interface ScanningDao {

	public static class Impl {
		public static ScanningDao get() {
			return ClientScanningDao.Impl.get();
		}
	}

	/** Reads and increments the server's control-number sequence of the entity class. */
	Long nextControlNumber(Class<?> entityClass);

	void insert(Object bean);

	void update(Object bean);

	void delete(Object bean);

	<T> List<T> selectAll(Class<T> type);

	void finishScanBatch(Long batchId, boolean cancel, boolean newlyCreatedBatch, java.sql.Date dateOfService,
			int expectedImageCount, int expectedVisitCount, User nextUser);

	void updateStage(PatientFile patientFile, Stage stage, User user);

	boolean practiceGroupExists(Long batchId, String doctorId, String locationId);

	List<PatientDTO> patientLookup(Division division, String searchText);

	List<ReferralDTO> referralLookup(Division division, String searchText);

	boolean useImageEncryption();
}
