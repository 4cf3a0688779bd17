package com.valraria.corp;

import java.util.Map;

import net.java.dev.properties.ObservableProperty;
import net.java.dev.properties.Property;

/**
 * Extra values of a batch entered on the create form (such as "depositNumber"), by name.
 */
public class ScanBatchExtraData extends BaseBusinessBean<ScanBatchExtraData> {

	private static final long serialVersionUID = 1L;

	public final Property<Long> scanBatchId = new ObservableProperty<Long>(this);
	public final Property<Map<String, Object>> data = new ObservableProperty<Map<String, Object>>(this);

	public ScanBatchExtraData(ScanBatch scanBatch, Map<String, Object> data) {
		scanBatchId.set(scanBatch.getId());
		this.data.set(data);
	}
}
