package com.valraria.corp;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.valraria.corp.rules.RuleManager;
import com.valraria.corp.rules.Stage;
import com.valraria.scanning.dao.ClientScanningDao;

import net.java.dev.properties.IndexedProperty;
import net.java.dev.properties.ObservableProperty;
import net.java.dev.properties.Property;

/**
 * A batch of scanned pages: its patient files and every image scanned into it (pages, original
 * documents and removed images).
 */
public class ScanBatch extends BaseBusinessBean<ScanBatch> {

	private static final long serialVersionUID = 1L;

	/** Describes the properties; also an empty batch for the panel previews. */
	public static final ScanBatch Meta = new ScanBatch();
	static {
		Meta.dateOfService.set(new Date(System.currentTimeMillis()));
	}

	/** The control number. */
	public final Property<Long> id = new ObservableProperty<Long>(this);
	public final Property<Location> location = new ObservableProperty<Location>(this);
	public final Property<Date> dateOfService = new ObservableProperty<Date>(this);
	public final Property<BatchType> batchType = new ObservableProperty<BatchType>(this);
	public final Property<Doctor> doctor = new ObservableProperty<Doctor>(this);
	public final Property<User> coder = new ObservableProperty<User>(this);
	public final Property<Stage> stage = new ObservableProperty<Stage>(this);
	public final Property<Integer> expectedImageCount = new ObservableProperty<Integer>(this, 0);
	public final Property<Integer> expectedVisitCount = new ObservableProperty<Integer>(this, 0);
	public final Property<Boolean> codingRequired = new ObservableProperty<Boolean>(this, false);
	public final Property<String> comment = new ObservableProperty<String>(this);
	public final IndexedProperty<PatientFile> patientFiles = new IndexedProperty<PatientFile>(this);
	public final IndexedProperty<ScannedImage> images = new IndexedProperty<ScannedImage>(this);
	/** The rules of the batch, chosen by its company and batch type. */
	public final Property<RuleManager> ruleManager = new ObservableProperty<RuleManager>(this, new RuleManager(this));

	public Long getId() {
		return id.get();
	}

	public void setId(Long id) {
		this.id.set(id);
	}

	public void setLocation(Location location) {
		this.location.set(location);
	}

	public void setDateOfService(Date dateOfService) {
		this.dateOfService.set(dateOfService);
	}

	public BatchType getBatchType() {
		return batchType.get();
	}

	public void setBatchType(BatchType batchType) {
		this.batchType.set(batchType);
	}

	public void setCoder(User coder) {
		this.coder.set(coder);
	}

	public void setStage(Stage stage) {
		this.stage.set(stage);
	}

	public void setExpectedImageCount(int expectedImageCount) {
		this.expectedImageCount.set(expectedImageCount);
	}

	public void setExpectedVisitCount(int expectedVisitCount) {
		this.expectedVisitCount.set(expectedVisitCount);
	}

	public void setCodingRequired(boolean codingRequired) {
		this.codingRequired.set(codingRequired);
	}

	public void setComment(String comment) {
		this.comment.set(comment);
	}

	public RuleManager getRuleManager() {
		return ruleManager.get();
	}

	/** The patient files in creation order (the live list). */
	public List<PatientFile> getPatientFiles() {
		return patientFiles.get();
	}

	PatientFile findPatientFile(Long patientFileId) {
		for (PatientFile patientFile : patientFiles) {
			if (patientFile.getId().equals(patientFileId)) {
				return patientFile;
			}
		}
		return null;
	}

	/**
	 * A new, stored patient file of this batch at the ScanningInProgress stage, with an id from
	 * the control-number sequence.
	 */
	public PatientFile addPatientFile() {
		ClientScanningDao dao = ClientScanningDao.Impl.get();
		PatientFile patientFile = new PatientFile();
		patientFile.id.set(dao.nextControlNumber(PatientFile.class));
		patientFile.batch.set(this);
		patientFile.stage.set(Stage.ScanningInProgress.get());
		patientFiles.add(patientFile);
		dao.insert(patientFile);
		return patientFile;
	}

	synchronized void addImage(ScannedImage image) {
		if (!images.get().contains(image)) {
			images.add(image);
		}
	}

	/** Drops the image from this batch's images in memory. */
	public synchronized void removeImage(ScannedImage image) {
		images.remove(image);
	}

	/** A copy of every image of the batch. */
	public synchronized List<ScannedImage> getAllImages() {
		return new ArrayList<ScannedImage>(images.get());
	}

	/** The visible images, ordered by patient file and page. */
	public List<ScannedImage> getVisibleImages() {
		List<ScannedImage> visible = new ArrayList<ScannedImage>();
		for (ScannedImage image : getAllImages()) {
			if (image.isVisible()) {
				visible.add(image);
			}
		}
		visible.sort(Comparator.comparing((ScannedImage image) -> image.patientFileId.get())
				.thenComparing(ScannedImage::getPageNumber).thenComparing(ScannedImage::getId));
		return visible;
	}

	public int getVisibleImageCount() {
		return getVisibleImages().size();
	}

	/** Adds a new charge to its patient file's charges. */
	public void addCharge(CodingCharge charge) {
		findPatientFile(charge.patientFileId.get()).charges.add(charge);
	}

	public void removeCharge(CodingCharge charge) {
		for (PatientFile patientFile : patientFiles) {
			patientFile.charges.remove(charge);
		}
	}

	public void removeNote(WorkflowNote note) {
		for (PatientFile patientFile : patientFiles) {
			patientFile.notes.remove(note);
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ScanBatch && getId() != null ? getId().equals(((ScanBatch) obj).getId()) : this == obj;
	}

	@Override
	public int hashCode() {
		return getId() == null ? System.identityHashCode(this) : getId().hashCode();
	}

	@Override
	public String toString() {
		return "ScanBatch(id=" + getId() + ", stage=" + stage.get() + ", patientFiles=" + patientFiles.size() + ")";
	}
}
