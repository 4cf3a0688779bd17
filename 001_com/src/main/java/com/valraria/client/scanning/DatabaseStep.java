/*
 * Creates database records for each imported image and then forwards the image downstream.
 * Original documents get a standalone scanned-image row in the batch. Other images are grouped
 * into patient files: a new file opens at the first valid image or after an image asks for a new
 * one, and later valid images join it. start reads the batch, so it must run before images arrive,
 * and the current patient file is state kept between messages.
 */
package com.valraria.client.scanning;

import com.valraria.corp.PatientFile;
import com.valraria.corp.ScanBatch;
import com.valraria.corp.ScannedImage;
import com.valraria.scanning.app.client.beans.CorrespondenceScanningInfo;
import com.valraria.scanning.dao.ClientScanningDao;
import com.valraria.scanning.dao.ScanningDao;

import net.java.dev.properties.jdbc.Session;
import net.model3.collections.Queue;

/**
 * Whenever we see an ImportMessage.ImportedImage we should have information
 * about what it is, whether it should be put in an existing patient file, or is
 * a new patient file, etc. So, when an image is first seen we note to the
 * database what it is like, then we pass on the information in the
 * message.
 */
public class DatabaseStep extends ImportStep {

	/**
	 * Taken from the processor in start and used to add new patient files.
	 */
	ScanBatch _scanBatch;
	/**
	 * File that receives valid non-original images; null until the first valid image, and again
	 * after a new-patient-file marker.
	 */
	PatientFile _currentPatientFile;

	private final ClientScanningDao _dao;

	private final CorrespondenceScanningInfo _correspondenceScanningInfo;

	public DatabaseStep(final ClientScanningDao dao,
			final CorrespondenceScanningInfo correspondenceScanningInfo) {

		_dao = dao;

		// A null info is replaced by a default instance, so the resolve calls in
		// updatePatientFileCorrespondenceScanningFields always have an object to call.
		if (correspondenceScanningInfo != null)
			_correspondenceScanningInfo = correspondenceScanningInfo;
		else
			_correspondenceScanningInfo = new CorrespondenceScanningInfo();

	}

	@Override
	public void start(ImportProcessor proc, Queue<QueueMessage> in,
			Queue<QueueMessage> out, Session session) {

		super.start(proc, in, out, session);
		_scanBatch = proc.getScanBatch();
	}

	@Override
	public void processImage(ImportedImage image) {

		String fileName = image.getImageData().getFileName();

		logger.debug("PDF_DEBUG: DatabaseStep.processImage() for " + fileName);
		logger.debug("PDF_DEBUG: isOriginalDocument=" + image.isOriginalDocument() +
			", isValidImage=" + image.isValidImage() +
			", startNewPatientFile=" + image.getStartNewPatientFile());

		// Original document: its record belongs to the batch, takes the next control number and is
		// linked to no patient file.
		if (image.isOriginalDocument()) {
			logger.debug("importedImage.import source image");

			ScannedImage scannedImage = new ScannedImage();
			scannedImage.setBatch(_importProcessor.getScanBatch());
			scannedImage.setId(ScanningDao.Impl.get().nextControlNumber(ScannedImage.class));

			scannedImage.setFileName(fileName);

			image.setScannedImage(scannedImage);
		}
		else {
			// non source image with a scanned image
			if (image.getStartNewPatientFile()) {
				logger.debug("importedImage.getStartNewPatientFile() == true");
				logger.debug("PDF_DEBUG: Resetting _currentPatientFile to null");
				_currentPatientFile = null;
			}
			if (_currentPatientFile == null && image.isValidImage()) {
				logger.debug("importedImage.isValidImage() == true");
				logger.debug("PDF_DEBUG: Creating new patient file");
				_currentPatientFile = updatePatientFileCorrespondenceScanningFields();
				logger.debug("current patient file | " + _currentPatientFile);
			}

			// Invalid images get neither a record nor a patient file but are still sent on.
			if (image.isValidImage()) {
				logger.debug("importedImage.isValidImage() == true");
				logger.debug("PDF_DEBUG: Creating ScannedImage for patient file " + (_currentPatientFile != null ? _currentPatientFile.getId() : "NULL"));
				ScannedImage scannedImage = _currentPatientFile
						.newScannedImage(false);
				scannedImage.setFileName(fileName);
				image.setScannedImage(scannedImage);

				image.setPatientFile(_currentPatientFile);
			} else {
				logger.debug("PDF_DEBUG: Skipping image (not valid)");
			}
		}

		// Both branches insert here before send, so downstream steps receive images whose records
		// are already stored.
		if (image.getScannedImage() != null) {
			logger.debug("PDF_DEBUG: Inserting ScannedImage into database");
			image.getScannedImage().insert();
		} else {
			logger.debug("PDF_DEBUG: No ScannedImage to insert");
		}
		send(image);

	}

	/**
	 * Adds a patient file to the batch and fills the patient number and encounter from the
	 * correspondence info. The DAO update runs only when at least one was set; number "" with
	 * encounter 0 leaves the new file as added.
	 */
	public PatientFile updatePatientFileCorrespondenceScanningFields() {
		PatientFile pf = _scanBatch.addPatientFile();

		String patientNumber = _correspondenceScanningInfo
				.resolvePatientNumberString();

		final boolean patientNumberNotEmpty = patientNumber.isEmpty() ? false
				: true;
		if (patientNumberNotEmpty) {
			pf.setPatientNumber(patientNumber);
		}

		Long encounter = _correspondenceScanningInfo.resolveEncounter();

		final boolean encounterExists = (encounter == 0) ? false : true;
		if (encounterExists) {
			pf.setEncounter(encounter);
		}

		if (encounterExists || patientNumberNotEmpty) {
			_dao.update(pf);
		}

		return pf;
	}

	/**
	 * Lets a caller choose the file that following valid images join, until a new-patient-file
	 * marker resets it.
	 */
	public void setCurrentPatientFile(PatientFile patientFile) {
		_currentPatientFile = patientFile;
	}

}
