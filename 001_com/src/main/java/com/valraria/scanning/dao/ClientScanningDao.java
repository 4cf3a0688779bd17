package com.valraria.scanning.dao;

import com.google.inject.ImplementedBy;
import com.valraria.corp.PatientFile;
import com.valraria.corp.ScanBatch;
import com.valraria.corp.User;
import com.valraria.corp.dto.ScanBatchDTO;
import com.valraria.corp.rules.Stage;

import net.model3.guice.DependencyInjector;

/**
 * The client's data access. On the client it is RpcClientScanningDao, which sends each call to the
 * server; the server binds it to its own store.
 */
@ImplementedBy(RpcClientScanningDao.class)
public interface ClientScanningDao extends ScanningDao {

	public static class Impl {
		public static ClientScanningDao get() {
			return DependencyInjector.getInstance(ClientScanningDao.class);
		}
	}

	/** The batch by id, or (patientFileId != 0) the batch that holds that patient file; null if none. */
	ScanBatch loadScanBatch(long batchId, long patientFileId);

	void cancelScanBatch(ScanBatch scanBatch);

	void finishScanning(ScanBatch scanBatch, Stage nextStage, User coder);

	void splitPatientFile(PatientFile patientFile, int pageNumber, Stage stage);

	ScanBatchDTO getScanBatchDTO(Long batchId);

	void resetSession();

	/** null: no such object; TRUE: the current user may access it; FALSE: not authorised. */
	Boolean validateUserToObject(Class<?> type, Long id);
}
