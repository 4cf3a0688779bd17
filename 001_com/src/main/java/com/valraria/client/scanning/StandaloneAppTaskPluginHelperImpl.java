/*
 * Opens the scanning popup panels through the injected PanelPopupHelper. The coding and
 * scan-detail entry points first load a scan batch through a DAO, and they show an error dialog
 * when nothing is found. getVisit builds its error message from the given ids before loading. That
 * same message is used for the not-found dialog and for the dialog shown on an exception.
 */
package com.valraria.client.scanning;

import com.valraria.client.scanning.gui.PanelPopupHelper;
import com.valraria.corp.PatientFile;
import com.valraria.corp.ScanBatch;
import com.valraria.scanning.app.client.StandaloneAppTaskPluginHelper;
import com.valraria.scanning.app.client.beans.CorrespondenceScanningInfo;
import com.valraria.scanning.app.client.beans.IvrInfo;
import com.valraria.scanning.dao.ClientScanningDao;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import javax.swing.JOptionPane;

import net.model3.guice.DependencyInjector;

@Singleton
public class StandaloneAppTaskPluginHelperImpl implements StandaloneAppTaskPluginHelper {

	@Inject PanelPopupHelper _panelPopupHelper;
	@Inject ClientScanningDao _dao;

	@Inject
	private StandaloneAppTaskPluginHelperImpl() {

	}

	@Override
	public void showCodingPage(Long batch, Long visit) {
		// getVisit has already shown an error dialog when it returns null, so the null check only
		// skips opening the panel.
		PatientFile file =  getVisit(batch, visit);
		if (file != null) {
			_panelPopupHelper.showCodingPanel(file, file.getCompany().getCPTCodes());
		}
	}

	@Override
	public void showCreateScanBatch() {
		_panelPopupHelper.showCreateScanBatchPanel();
	}

	@Override
	public void showCorrespondence(CorrespondenceScanningInfo info) {
		_panelPopupHelper.showCorrespondencePanel(info);
	}

	@Override
	public void showIvrPage(IvrInfo ivrInfo) {
		_panelPopupHelper.showIvrPage(ivrInfo);
	}

	@Override
	public void showScanDetailPage(long batch, boolean isClientSideCoding) {
		ScanBatch scanBatch = getBatch(batch);
		_panelPopupHelper.showScanDetail(scanBatch, isClientSideCoding);

	}

	public PatientFile getVisit(Long batch, Long v) {
		// A patient file id takes priority over a batch id when choosing the message text.
		String msg;
		if (v != null) {
			msg = "Unable to load Patient File " + v;
		} else if ( batch != null ) {
			msg = "Unable to load Batch " + batch;
		} else {
			msg = "Must pass a valid batch or patient file id";
		}
		try {
			PatientFile visit = null;
			ScanBatch sb = null;
			// Null ids become 0 for the DAO call; for example, batch=null and v=42 calls
			// loadScanBatch(0, 42).
			long batchId = batch == null ? 0 : batch;
			long visitId = v == null ? 0 : v;
			sb = _dao.loadScanBatch(batchId, visitId);

			if ( sb != null ) {
				if ( v != null ) {
					for ( PatientFile vi : sb.getPatientFiles() ) {
						if ( vi.getId().equals(v) ) {
							visit = vi;
							break;
						}
					}
				} else {
					if ( visit == null ) {
						// With no patient file id, the batch's first patient file is used; an
						// empty list throws here, which goes to the catch block below.
						visit = sb.getPatientFiles().get(0);
					}
				}
			}

			if ( visit != null ) {
				return visit;
			}
		} catch ( Exception e ) {
			// Any failure shows the dialog and then rethrows, wrapping the cause with both ids.
			JOptionPane.showMessageDialog(null, msg, "Error loading data", JOptionPane.ERROR_MESSAGE);
			throw new RuntimeException("error in getVisit( batch=" + batch + " visit=" + v + " )", e);
		}
		// Reached when no batch loads or when no patient file in it matches the given id.
		JOptionPane.showMessageDialog(null, msg, "Error loading data", JOptionPane.ERROR_MESSAGE);
		return null;
	}


	public ScanBatch getBatch(Long batch) {
		ClientScanningDao dao = DependencyInjector.getInstance(ClientScanningDao.class);
		// The DAO is looked up from DependencyInjector, and 0 is passed as the visit id, so only
		// the batch id selects what is loaded.
		ScanBatch sb = dao.loadScanBatch(batch, 0);
		if ( sb == null ) {
			JOptionPane.showMessageDialog(null, "Unable to load Scan Batch " + batch, "Error loading data", JOptionPane.ERROR_MESSAGE);
		}
		return sb;
	}

}
