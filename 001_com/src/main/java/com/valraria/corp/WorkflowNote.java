/*
 * Represents one note on a patient file as an observable bean with a uid, the owning file's id,
 * text, type, sequence and creation time. The package constructor fills every property for a new
 * note, while the public no-argument one leaves them empty to be filled later. Equality and
 * hashing both use the uid and fall back to object identity while it is null.
 */
package com.valraria.corp;

import java.util.UUID;

import net.java.dev.properties.ObservableProperty;
import net.java.dev.properties.Property;
import net.model3.chrono.DateTime;

/**
 * A note on a patient file. Its uid, given when it is made, identifies it in the store.
 */
public class WorkflowNote extends BaseBusinessBean<WorkflowNote> {

	private static final long serialVersionUID = 1L;

	public final Property<String> uid = new ObservableProperty<String>(this);
	public final Property<Long> patientFileId = new ObservableProperty<Long>(this);
	public final Property<String> text = new ObservableProperty<String>(this);
	public final Property<WorkflowNoteType> type = new ObservableProperty<WorkflowNoteType>(this);
	/**
	 * Starts at 0 until set; the package constructor writes the sequence it is given.
	 */
	public final Property<Integer> sequence = new ObservableProperty<Integer>(this, 0);
	public final Property<DateTime> creationTimestamp = new ObservableProperty<DateTime>(this);

	public WorkflowNote() {
	}

	/** A new note of the patient file, made now. */
	WorkflowNote(PatientFile patientFile, String text, WorkflowNoteType type, int sequence) {
		// A random UUID gives the note its identity before it is stored; patientFile must be
		// non-null, or the call on it throws.
		uid.set(UUID.randomUUID().toString());
		patientFileId.set(patientFile.getId());
		this.text.set(text);
		this.type.set(type);
		this.sequence.set(sequence);
		creationTimestamp.set(new DateTime());
	}

	public String getUid() {
		return uid.get();
	}

	public String getText() {
		return text.get();
	}

	public void setText(String text) {
		this.text.set(text);
	}

	public WorkflowNoteType getType() {
		return type.get();
	}

	public void setType(WorkflowNoteType type) {
		this.type.set(type);
	}

	public int getSequence() {
		return sequence.get();
	}

	public DateTime getCreationTimestamp() {
		return creationTimestamp.get();
	}

	@Override
	public boolean equals(Object obj) {
		// The ternary binds after &&, so a non-note, or a note whose uid is still null, is
		// compared by identity. For example, two unsaved notes with null uids are equal only if
		// they are the same object.
		return obj instanceof WorkflowNote && getUid() != null ? getUid().equals(((WorkflowNote) obj).getUid()) : this == obj;
	}

	@Override
	public int hashCode() {
		// Matches equals: the same uid gives the same hash, and a note without a uid uses its
		// identity hash.
		return getUid() == null ? System.identityHashCode(this) : getUid().hashCode();
	}

	@Override
	public String toString() {
		return "WorkflowNote(uid=" + getUid() + ", sequence=" + getSequence() + ", text=" + getText() + ")";
	}
}
