package com.valraria.corp;

import com.valraria.core.scanning.gui.ScannedImageProxy;
import com.valraria.corp.orm.Status;
import com.valraria.util.guice.Directories;

import net.java.dev.properties.Property;
import net.java.dev.properties.ObservableProperty;
import net.model3.guice.DependencyInjector;
import net.model3.newfile.File;

/**
 * One page image of a batch, or the hidden record of an original document the pages were split
 * from. It belongs to a patient file by id (patientFileId), so moving it only changes that id.
 */
public class ScannedImage extends BaseBusinessBean<ScannedImage> {

	private static final long serialVersionUID = 1L;

	public final Property<Long> id = new ObservableProperty<Long>(this);
	public final Property<ScanBatch> batch = new ObservableProperty<ScanBatch>(this);
	public final Property<Long> patientFileId = new ObservableProperty<Long>(this);
	public final Property<Integer> pageNumber = new ObservableProperty<Integer>(this);
	public final Property<DocumentType> documentType = new ObservableProperty<DocumentType>(this);
	public final Property<Status> status = new ObservableProperty<Status>(this);
	public final Property<String> fileName = new ObservableProperty<String>(this);
	public final Property<String> fileExtension = new ObservableProperty<String>(this);
	public final Property<Long> size = new ObservableProperty<Long>(this);
	public final Property<String> md5 = new ObservableProperty<String>(this);
	public final Property<Integer> version = new ObservableProperty<Integer>(this, 0);
	/** Id of the image this one replaced in a rescan. */
	public final Property<Long> previousVersion = new ObservableProperty<Long>(this);
	public final Property<Boolean> isOriginalDocument = new ObservableProperty<Boolean>(this, false);
	/** Id of the original-document image this page was split from. */
	public final Property<Long> originalDocument = new ObservableProperty<Long>(this);
	public final Property<Integer> pageNumberInOriginal = new ObservableProperty<Integer>(this);

	private transient ScannedImageProxy _imageProxy;

	public Long getId() {
		return id.get();
	}

	public void setId(Long id) {
		this.id.set(id);
	}

	public ScanBatch getBatch() {
		return batch.get();
	}

	/** Sets the batch and adds this image to the batch's images. */
	public void setBatch(ScanBatch batch) {
		this.batch.set(batch);
		batch.addImage(this);
	}

	/** The patient file of the batch whose id is patientFileId; null when there is none. */
	public PatientFile getPatientFile() {
		for (PatientFile patientFile : getBatch().patientFiles) {
			if (patientFile.getId().equals(patientFileId.get())) {
				return patientFile;
			}
		}
		return null;
	}

	public Integer getPageNumber() {
		return pageNumber.get();
	}

	public void setPageNumber(Integer pageNumber) {
		this.pageNumber.set(pageNumber);
	}

	public DocumentType getDocumentType() {
		return documentType.get();
	}

	public void setDocumentType(DocumentType documentType) {
		this.documentType.set(documentType);
	}

	public void setStatus(Status status) {
		this.status.set(status);
	}

	public void setFileName(String fileName) {
		this.fileName.set(fileName);
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension.set(fileExtension);
	}

	public void setSize(Long size) {
		this.size.set(size);
	}

	public void setMd5(String md5) {
		this.md5.set(md5);
	}

	public Integer getVersion() {
		return version.get();
	}

	public void setPreviousVersion(Long previousVersion) {
		this.previousVersion.set(previousVersion);
	}

	public void setIsOriginalDocument(boolean isOriginalDocument) {
		this.isOriginalDocument.set(isOriginalDocument);
	}

	public void setOriginalDocument(Long originalDocument) {
		this.originalDocument.set(originalDocument);
	}

	public void setPageNumberInOriginal(int pageNumberInOriginal) {
		this.pageNumberInOriginal.set(pageNumberInOriginal);
	}

	/** Shown to the user: active, in a patient file (not removed) and not an original document. */
	public boolean isVisible() {
		return status.get() == Status.Active && patientFileId.get() != null && !isOriginalDocument.get();
	}

	/** The local file of this image, images/batch-image-version.tiff in the config directory. */
	public File getImageFile() {
		return DependencyInjector.getInstance(Directories.class).config()
				.file("images/" + getBatch().getId() + "-" + getId() + "-" + getVersion() + ".tiff");
	}

	public synchronized ScannedImageProxy getImageProxy() {
		if (_imageProxy == null) {
			_imageProxy = new ScannedImageProxy(this);
		}
		return _imageProxy;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ScannedImage && getId() != null ? getId().equals(((ScannedImage) obj).getId()) : this == obj;
	}

	@Override
	public int hashCode() {
		return getId() == null ? System.identityHashCode(this) : getId().hashCode();
	}

	@Override
	public String toString() {
		return "ScannedImage(id=" + getId() + ", patientFileId=" + patientFileId.get() + ", page=" + getPageNumber()
				+ ", status=" + status.get() + ")";
	}
}
