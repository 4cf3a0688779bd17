package com.valraria.scanning.app.client;

import com.google.inject.ImplementedBy;
import com.valraria.client.scanning.StandaloneAppTaskPluginHelperImpl;
import com.valraria.scanning.app.client.beans.CorrespondenceScanningInfo;
import com.valraria.scanning.app.client.beans.IvrInfo;

/**
 * The windows an outside caller (the host application or the developer panel) can open.
 */
@ImplementedBy(StandaloneAppTaskPluginHelperImpl.class)
public interface StandaloneAppTaskPluginHelper {

	void showCodingPage(Long batch, Long visit);

	void showCreateScanBatch();

	void showCorrespondence(CorrespondenceScanningInfo info);

	void showIvrPage(IvrInfo ivrInfo);

	void showScanDetailPage(long batch, boolean isClientSideCoding);
}
