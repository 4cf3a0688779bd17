/*
 * Creates the ScannedImage record for each image of a rescan and passes replacement images on to
 * the next step.
 */
package com.valraria.client.scanning;

import com.valraria.corp.ScannedImage;
import com.valraria.corp.orm.Status;
import com.valraria.scanning.dao.ClientScanningDao;
import com.valraria.scanning.dao.ScanningDao;
import com.google.inject.Inject;

public class RescanDatabaseStep extends ImportStep {

	@Inject
	ClientScanningDao _dao;

	@Inject
	private RescanDatabaseStep() {
	}

	@Override
	public void processImage(ImportedImage importedImage) {
		// An original document gets a fresh record in the processor's batch, with the next control
		// number as id; only the other branch inserts its record and forwards the image.
		if (importedImage.isOriginalDocument()) {
			logger.debug("importedImage.import source image");
			ScannedImage scannedImage = new ScannedImage();
			scannedImage.setBatch(_importProcessor.getScanBatch());
			scannedImage.setId(ScanningDao.Impl.get().nextControlNumber(ScannedImage.class));
			scannedImage.setFileName(importedImage.getImageData().getFileName());
			importedImage.setScannedImage(scannedImage);
		} else {
			// The cast requires this step to run inside a RescanImportProcessor. The old image is
			// marked Superceded and saved, then the new version is inserted with a link through
			// previousVersion and the same page number and document type.
			ScannedImage imageBeingRescanned = ((RescanImportProcessor) getImportProcessor()).imageBeingRescanned;
			imageBeingRescanned.setStatus(Status.Superceded);
			imageBeingRescanned.update();
			ScannedImage scannedImage = imageBeingRescanned.getPatientFile().newScannedImage(false);
			scannedImage.setPreviousVersion(imageBeingRescanned.getId());
			scannedImage.setPageNumber(imageBeingRescanned.getPageNumber());
			scannedImage.setDocumentType(imageBeingRescanned.getDocumentType());
			importedImage.setScannedImage(scannedImage);
			scannedImage.insert();
			send(importedImage);
		}
	}
}
