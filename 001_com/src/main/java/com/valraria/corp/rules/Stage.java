package com.valraria.corp.rules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import com.valraria.corp.BaseBusinessBean;
import com.valraria.scanning.dao.ScanningDao;

import net.java.dev.properties.ObservableProperty;
import net.java.dev.properties.Property;

/**
 * A workflow stage of batches and patient files. Stages are stored rows, loaded once; the
 * well-known ones are reached through the constants. Equal by id, so copies loaded separately
 * are equal.
 */
public class Stage extends BaseBusinessBean<Stage> {

	private static final long serialVersionUID = 1L;

	public static final Constant ScanningInProgress = new Constant("10");
	public static final Constant CodingQueue = new Constant("30");
	public static final Constant ReworkOut = new Constant("40");
	public static final Constant DataEntryQueue = new Constant("60");
	public static final Constant DataEntryComplete = new Constant("70");
	public static final Constant Canceled = new Constant("90");

	private static List<Stage> _sortedStages;

	public final Property<String> id = new ObservableProperty<String>(this);
	public final Property<String> description = new ObservableProperty<String>(this);

	/** Every stage, ordered by id. */
	public static synchronized List<Stage> getSortedStages() {
		if (_sortedStages == null) {
			List<Stage> stages = new ArrayList<Stage>(ScanningDao.Impl.get().selectAll(Stage.class));
			stages.sort(Comparator.comparing(Stage::getId));
			_sortedStages = stages;
		}
		return _sortedStages;
	}

	public String getId() {
		return id.get();
	}

	public String getVisualId() {
		return getId() + " - " + description.get();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Stage && Objects.equals(getId(), ((Stage) obj).getId());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getId());
	}

	@Override
	public String toString() {
		return getVisualId();
	}

	/** A well-known stage, found by its id among the stored stages. */
	public static class Constant {
		private final String _id;

		Constant(String id) {
			_id = id;
		}

		/** The stored stage; null when the store has no stage of this id. */
		public Stage get() {
			for (Stage stage : getSortedStages()) {
				if (stage.getId().equals(_id)) {
					return stage;
				}
			}
			return null;
		}
	}
}
