/*
 * Turns each data access method into a DaoCall named after that method and hands it to the
 * injected HttpRpcClient, which blocks until the server answers. Each name string must match a
 * ClientScanningDao method exactly, because DaoCall finds the server method by name alone.
 * resetSession is the one method that stays local; it resets the client session context instead.
 */
package com.valraria.scanning.dao;

import java.sql.Date;
import java.util.List;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.valraria.core.virtualmanager.PatientDTO;
import com.valraria.core.virtualmanager.ReferralDTO;
import com.valraria.corp.Division;
import com.valraria.corp.PatientFile;
import com.valraria.corp.ScanBatch;
import com.valraria.corp.User;
import com.valraria.corp.dto.ScanBatchDTO;
import com.valraria.corp.orm.ClientSideSessionContext;
import com.valraria.corp.rules.Stage;
import com.valraria.scanning.rpc.HttpRpcClient;

/**
 * The client's DAO: every call goes to the server as a DaoCall. The server works on copies, so a
 * bean sent by insert or update keeps its own values here (ids are assigned before insert).
 */
@Singleton
public class RpcClientScanningDao implements ClientScanningDao {

	@Inject
	HttpRpcClient _rpcClient;
	@Inject
	ClientSideSessionContext _sessionContext;

	<T> T call(String method, Object... args) {
		// T is inferred from the caller's return type and the cast is unchecked, so a server
		// answer of another type fails with ClassCastException at the caller. For void methods the
		// answer is dropped.
		return _rpcClient.execute(new DaoCall(method, args));
	}

	@Override
	public Long nextControlNumber(Class<?> entityClass) {
		return call("nextControlNumber", entityClass);
	}

	@Override
	public void insert(Object bean) {
		call("insert", bean);
	}

	@Override
	public void update(Object bean) {
		call("update", bean);
	}

	@Override
	public void delete(Object bean) {
		call("delete", bean);
	}

	@Override
	public <T> List<T> selectAll(Class<T> type) {
		return call("selectAll", type);
	}

	@Override
	public void finishScanBatch(Long batchId, boolean cancel, boolean newlyCreatedBatch, Date dateOfService,
			int expectedImageCount, int expectedVisitCount, User nextUser) {
		// The arguments go in the interface's parameter order, because the server invokes the
		// method positionally with this array.
		call("finishScanBatch", batchId, cancel, newlyCreatedBatch, dateOfService, expectedImageCount,
				expectedVisitCount, nextUser);
	}

	@Override
	public void updateStage(PatientFile patientFile, Stage stage, User user) {
		call("updateStage", patientFile, stage, user);
	}

	@Override
	public boolean practiceGroupExists(Long batchId, String doctorId, String locationId) {
		// The explicit Boolean type argument gives a Boolean that is unboxed to boolean, so a null
		// answer would throw NullPointerException here.
		return this.<Boolean>call("practiceGroupExists", batchId, doctorId, locationId);
	}

	@Override
	public List<PatientDTO> patientLookup(Division division, String searchText) {
		return call("patientLookup", division, searchText);
	}

	@Override
	public List<ReferralDTO> referralLookup(Division division, String searchText) {
		return call("referralLookup", division, searchText);
	}

	@Override
	public boolean useImageEncryption() {
		return this.<Boolean>call("useImageEncryption");
	}

	@Override
	public ScanBatch loadScanBatch(long batchId, long patientFileId) {
		return call("loadScanBatch", batchId, patientFileId);
	}

	@Override
	public void cancelScanBatch(ScanBatch scanBatch) {
		call("cancelScanBatch", scanBatch);
	}

	@Override
	public void finishScanning(ScanBatch scanBatch, Stage nextStage, User coder) {
		call("finishScanning", scanBatch, nextStage, coder);
	}

	@Override
	public void splitPatientFile(PatientFile patientFile, int pageNumber, Stage stage) {
		call("splitPatientFile", patientFile, pageNumber, stage);
	}

	@Override
	public ScanBatchDTO getScanBatchDTO(Long batchId) {
		return call("getScanBatchDTO", batchId);
	}

	@Override
	public void resetSession() {
		_sessionContext.resetSession();
	}

	@Override
	public Boolean validateUserToObject(Class<?> type, Long id) {
		// The Boolean comes back as sent, so null, TRUE and FALSE all survive the round trip.
		return call("validateUserToObject", type, id);
	}
}
