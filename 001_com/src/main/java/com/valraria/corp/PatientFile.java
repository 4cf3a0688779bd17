package com.valraria.corp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.valraria.core.scanning.gui.ImageProxy;
import com.valraria.corp.cdl.CDLEntity;
import com.valraria.corp.rules.Rule;
import com.valraria.corp.rules.RuleManager;
import com.valraria.corp.rules.Stage;
import com.valraria.scanning.dao.ClientScanningDao;

import net.java.dev.properties.IndexedProperty;
import net.java.dev.properties.ObservableProperty;
import net.java.dev.properties.Property;

/**
 * One patient encounter ("visit") of a batch: its charges, notes, stage history and, through the
 * batch's images with its id, its pages.
 */
public class PatientFile extends BaseBusinessBean<PatientFile> {

	private static final long serialVersionUID = 1L;

	public final Property<Long> id = new ObservableProperty<Long>(this);
	public final Property<ScanBatch> batch = new ObservableProperty<ScanBatch>(this);
	public final Property<Stage> stage = new ObservableProperty<Stage>(this);
	/** The user the file is assigned to at its stage. */
	public final Property<User> user = new ObservableProperty<User>(this);
	public final Property<String> patientNumber = new ObservableProperty<String>(this);
	public final Property<String> patientFirstName = new ObservableProperty<String>(this);
	public final Property<String> patientMiddleName = new ObservableProperty<String>(this);
	public final Property<String> patientLastName = new ObservableProperty<String>(this);
	public final Property<Long> encounter = new ObservableProperty<Long>(this);
	public final IndexedProperty<CodingCharge> charges = new IndexedProperty<CodingCharge>(this);
	public final IndexedProperty<WorkflowNote> notes = new IndexedProperty<WorkflowNote>(this);
	/** Stage changes, oldest first. */
	public final IndexedProperty<PatientFileTransaction> transactions = new IndexedProperty<PatientFileTransaction>(this);

	/** The stored patient file of that id, with its whole batch; null when there is none. */
	public static PatientFile fetchByPk(Long id) {
		ScanBatch batch = ClientScanningDao.Impl.get().loadScanBatch(0, id);
		return batch == null ? null : batch.findPatientFile(id);
	}

	public Long getId() {
		return id.get();
	}

	public ScanBatch getBatch() {
		return batch.get();
	}

	public Stage getStage() {
		return stage.get();
	}

	public String getVisualId() {
		return String.valueOf(getId());
	}

	public void setPatientNumber(String patientNumber) {
		this.patientNumber.set(patientNumber);
	}

	public void setEncounter(Long encounter) {
		this.encounter.set(encounter);
	}

	public CDLEntity getCDLEntity() {
		return getBatch().location.get().getCDLEntity();
	}

	public Company getCompany() {
		return getCDLEntity().getCompany();
	}

	public RuleManager getRuleManager() {
		return getBatch().getRuleManager();
	}

	/** The rule of the stage the file is in. */
	public Rule currentRule() {
		return getRuleManager().getRule(getStage());
	}

	/**
	 * A new page of this file, numbered after its last page, with an id from the control-number
	 * sequence. It is not stored: the caller inserts it.
	 */
	public ScannedImage newScannedImage(boolean insert) {
		int lastPage = 0;
		for (ScannedImage image : getAllImages()) {
			lastPage = Math.max(lastPage, image.getPageNumber());
		}
		ScannedImage image = new ScannedImage();
		image.setId(ClientScanningDao.Impl.get().nextControlNumber(ScannedImage.class));
		image.patientFileId.set(getId());
		image.setPageNumber(lastPage + 1);
		image.setBatch(getBatch());
		if (insert) {
			image.insert();
		}
		return image;
	}

	/** Every image of the batch in this file, whatever its status. */
	public List<ScannedImage> getAllImages() {
		List<ScannedImage> images = new ArrayList<ScannedImage>();
		for (ScannedImage image : getBatch().getAllImages()) {
			if (getId().equals(image.patientFileId.get())) {
				images.add(image);
			}
		}
		return images;
	}

	/** The visible images of this file in page order. */
	public List<ScannedImage> getVisibleImages() {
		List<ScannedImage> images = new ArrayList<ScannedImage>();
		for (ScannedImage image : getAllImages()) {
			if (image.isVisible()) {
				images.add(image);
			}
		}
		images.sort(Comparator.comparing(ScannedImage::getPageNumber).thenComparing(ScannedImage::getId));
		return images;
	}

	/** The proxies of getVisibleImages(), in the same order. */
	public List<ImageProxy> getVisibleImageProxies() {
		List<ImageProxy> proxies = new ArrayList<ImageProxy>();
		for (ScannedImage image : getVisibleImages()) {
			proxies.add(image.getImageProxy());
		}
		return proxies;
	}

	/** Queues the background download of this file's visible images. */
	public void scheduleImageDownloading() {
		for (ScannedImage image : getVisibleImages()) {
			image.getImageProxy().scheduleDownload();
		}
	}

	/** A copy of the charges list. */
	public List<CodingCharge> getCharges() {
		return new ArrayList<CodingCharge>(charges.get());
	}

	public List<WorkflowNote> getNotes() {
		return new ArrayList<WorkflowNote>(notes.get());
	}

	public List<PatientFileTransaction> getTransactions() {
		return new ArrayList<PatientFileTransaction>(transactions.get());
	}

	public int getMaxChargeSequence() {
		int max = 0;
		for (CodingCharge charge : charges) {
			max = Math.max(max, charge.sequence.get());
		}
		return max;
	}

	public int getMaxNoteSequence() {
		int max = 0;
		for (WorkflowNote note : notes) {
			max = Math.max(max, note.getSequence());
		}
		return max;
	}

	/** A new note of this file, added to its notes; the caller inserts it. */
	public WorkflowNote addNote(String text, WorkflowNoteType type, int sequence) {
		WorkflowNote note = new WorkflowNote(this, text, type, sequence);
		notes.add(note);
		return note;
	}

	/** Moves the file in memory; the store is changed by the dao's updateStage. */
	public void updateStage(Stage stage, User user) {
		this.stage.set(stage);
		this.user.set(user);
	}

	/** Reloads this file's values, charges, notes and history from the store, dropping local edits. */
	public void refresh() {
		PatientFile fresh = fetchByPk(getId());
		stage.set(fresh.stage.get());
		user.set(fresh.user.get());
		patientNumber.set(fresh.patientNumber.get());
		patientFirstName.set(fresh.patientFirstName.get());
		patientMiddleName.set(fresh.patientMiddleName.get());
		patientLastName.set(fresh.patientLastName.get());
		encounter.set(fresh.encounter.get());
		charges.set(fresh.charges.get());
		notes.set(fresh.notes.get());
		transactions.set(fresh.transactions.get());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PatientFile && getId() != null ? getId().equals(((PatientFile) obj).getId()) : this == obj;
	}

	@Override
	public int hashCode() {
		return getId() == null ? System.identityHashCode(this) : getId().hashCode();
	}

	@Override
	public String toString() {
		return "PatientFile(id=" + getId() + ", stage=" + getStage() + ", patientNumber=" + patientNumber.get() + ")";
	}
}
