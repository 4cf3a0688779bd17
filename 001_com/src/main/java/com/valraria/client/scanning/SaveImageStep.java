/*
 * Stores each imported image by recording its size and MD5 on the ScannedImage, updating the
 * record, and queueing the bytes for upload.
 */
package com.valraria.client.scanning;

import com.valraria.core.crypto.CryptoEngine;
import com.valraria.core.crypto.DecryptedData;
import com.valraria.corp.ScannedImage;
import com.valraria.scanning.app.client.ImageUploadService;
import com.valraria.scanning.dao.ScanningDao;
import com.valraria.util.Md5Helper;
import com.google.inject.Inject;

import net.model3.logging.Logger;
import net.model3.logging.LoggerHelper;
import net.model3.newfile.File;

public class SaveImageStep extends ImportStep {

	private static final Logger logger = LoggerHelper.getLogger();
	@Inject
	ImageUploadService _imageUploadService;
	@Inject
	CryptoEngine  _cryptoEngine;
	@Inject
	ScanningDao _scanningDao;
	
	@Inject
	private SaveImageStep() {
	}

	@Override
	public void processImage(ImportedImage importedImage) {
		ScannedImage scannedImage = importedImage.getScannedImage();
		// Invalid images, or ones without a record, skip saving but are still sent on to the next
		// step.
		if (importedImage.isValidImage() && scannedImage != null) {
			File file = scannedImage.getImageFile();
			byte[] bytes = importedImage.getImageData().getBytes();			
			
			logger.debug("SaveImageStep -- useEncryption=" + _scanningDao.useImageEncryption());
			// The encrypted bytes go only to the local image file; size, MD5 and the upload all
			// use the unencrypted bytes.
			if (_scanningDao.useImageEncryption()) {
				file.write(_cryptoEngine.encrypt(new DecryptedData((bytes))).getBytes());
			}
			scannedImage.setFileExtension(importedImage.getImageData().getFileExtension());
			scannedImage.setSize(Long.valueOf(bytes.length));
			scannedImage.setMd5(Md5Helper.getMd5(bytes));
			scannedImage.update();
			// The upload is queued only after the record update, using the record's batch id,
			// image id and version.
			_imageUploadService.queue(scannedImage.getBatch().getId(), scannedImage.getId(), scannedImage.getVersion(), (bytes));
		}
		send(importedImage);
	}
}
