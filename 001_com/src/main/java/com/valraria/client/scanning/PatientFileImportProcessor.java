/*
 * Builds an import pipeline that adds pages to an existing patient file, passing images through
 * the source, database, save and completion-notification steps in that order.
 */
package com.valraria.client.scanning;

import com.valraria.corp.PatientFile;
import com.valraria.scanning.dao.ClientScanningDao;
import com.google.inject.Injector;

public class PatientFileImportProcessor extends AbstractImportProcessor {

	final DatabaseStep _databaseStep;

	public PatientFileImportProcessor(Injector injector, PatientFile patientFile, ImageSource imageSource, ImportProcessor.Listener listener) {
		super(patientFile.getBatch(), imageSource, null, false);
		steps.add(new ImageSourceStep(imageSource, false));
		steps.add(_databaseStep = new DatabaseStep(injector.getInstance(ClientScanningDao.class), null)); 
		steps.add(injector.getInstance(SaveImageStep.class));
		steps.add(new CompletionNotificationStep());
		listeners.addListener(listener);
		// The database step is given the target patient file so that new images attach to it.
		_databaseStep.setCurrentPatientFile(patientFile);
	}

}
