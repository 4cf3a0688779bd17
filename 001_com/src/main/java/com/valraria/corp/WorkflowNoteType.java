package com.valraria.corp;

import net.java.dev.properties.ObservableProperty;
import net.java.dev.properties.Property;

/**
 * A kind of workflow note. Its id is ordered like the stage ids, so a note can suggest a stage.
 */
public class WorkflowNoteType extends BaseBusinessBean<WorkflowNoteType> {

	private static final long serialVersionUID = 1L;

	public final Property<String> id = new ObservableProperty<String>(this);
	public final Property<String> description = new ObservableProperty<String>(this);

	@Override
	public boolean equals(Object obj) {
		return obj instanceof WorkflowNoteType && id.get() != null ? id.get().equals(((WorkflowNoteType) obj).id.get()) : this == obj;
	}

	@Override
	public int hashCode() {
		return id.get() == null ? System.identityHashCode(this) : id.get().hashCode();
	}

	@Override
	public String toString() {
		return id.get() + " - " + description.get();
	}
}
