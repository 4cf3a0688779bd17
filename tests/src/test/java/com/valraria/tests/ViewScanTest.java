/*
 * Each test scans a fresh batch of three pages at two per patient file and opens it from the
 * helper window as View Scan or Indexing. It acts on the thumbnails through popup-menu items and
 * synthetic mouse presses. The results are checked both in the window (the thumbnail references
 * and their page numbers) and in the batch reloaded from the DAO through stored(). Fresh batches
 * keep the tests independent, because moving, rescanning and removing pages change the stored
 * data.
 */
package com.valraria.tests;

import static com.valraria.tests.StandInServer.newBatch;
import static com.valraria.tests.StandInServer.scannedBatch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JFrame;

import org.junit.Test;

import com.valraria.client.scanning.gui.Thumbnail;
import com.valraria.client.scanning.gui.ThumbnailStrip;
import com.valraria.corp.PatientFile;
import com.valraria.corp.ScanBatch;
import com.valraria.corp.ScannedImage;
import com.valraria.corp.orm.Status;
import com.valraria.corp.rules.Stage;
import com.valraria.scanning.dao.ClientScanningDao;

/** Job 11: View Scan and Indexing of an existing batch from the helper window, its popup actions and rescan. */
public class ViewScanTest extends Gui {

	/** 3 pages, 2 to a patient file. */
	static ScanBatch scanned() throws Exception {
		// The result has two patient files: one with pages [1, 2] and one with page [1].
		return scannedBatch(newBatch("1"), 3, 2);
	}

	@Test
	public void viewScanOpensTheBatchWithItsThumbnailsGroupedAsTheViewsComboSays() throws Exception {
		ScanBatch batch = scanned();
		JFrame frame = scanWindow("View Scan", batch.getId());
		// The window's thumbnails must match the stored visible images, in the same order.
		assertEquals(batch.getVisibleImages(), references(frame));
		for (Thumbnail<ScannedImage> thumbnail : thumbnails(frame)) {
			// 425 wide as scanned, from the local cache; the placeholder is 850 wide
			assertEquals(425, thumbnail.getImage().getImage(null).getWidth());
			// A height above 100 shows the thumbnail is laid out large enough to be seen, not
			// squeezed to a sliver.
			assertTrue(edt(() -> thumbnail.getVisibleRect().height > 100));
		}
		// Sorting by page number puts both first pages before the single page 2, giving 1, 1, 2.
		choose(frame, null, "Page Number");
		assertEquals(List.of(1, 1, 2), pageNumbers(frame));
		choose(frame, null, "Patient File");
		// Grouping by patient file gives the first file's 1, 2 and then the second file's 1.
		assertEquals(List.of(1, 2, 1), pageNumbers(frame));
	}

	@Test
	public void aBlankOrUnknownBatchIdShowsAMessageAndNoWindow() throws Exception {
		// Covers a blank id and an id expected to match no batch.
		for (String id : new String[] { " ", "99999999" }) {
			fromHelper("Indexing", id);
			// A blank id is reported as batch 0.
			String shown = id.isBlank() ? "0" : id;
			assertEquals("Unable to load Scan Batch " + shown, answer(null));
			// The check runs on the event thread, and the null result confirms no scanning window
			// opened.
			assertNull(edt(() -> window("Scanning Panel for Batch " + shown)));
		}
	}

	@Test
	public void indexingMovesAnImageToAnotherOrANewPatientFile() throws Exception {
		ScanBatch batch = scanned();
		JFrame frame = scanWindow("Indexing", batch.getId());
		PatientFile first = batch.getPatientFiles().get(0), second = batch.getPatientFiles().get(1);
		ScannedImage moved = first.getVisibleImages().get(0), alone = first.getVisibleImages().get(1);
		// Moves the first file's page 1 into the second file, and waitFor polls until the move is
		// stored.
		popup(frame, moved, "Patient File " + second.getId());
		waitFor(() -> stored(batch, moved).patientFileId.get().equals(second.getId()));
		// The window then shows 2, 1, 1: the page left in the first file keeps its number 2, so
		// the gap is not closed.
		assertEquals(List.of(2, 1, 1), pageNumbers(frame));

		popup(frame, alone, "New Patient File");
		ScanBatch stored = waitFor(() -> {
			ScanBatch loaded = ClientScanningDao.Impl.get().loadScanBatch(batch.getId(), 0);
			// Waits until a third patient file exists that holds exactly the moved page.
			return loaded.getPatientFiles().size() == 3 && loaded.getPatientFiles().get(2).getVisibleImages().equals(List.of(alone)) ? loaded : null;
		});
		// The new patient file starts in the ScanningInProgress stage.
		assertEquals(Stage.ScanningInProgress.get(), stored.getPatientFiles().get(2).getStage());
		// The first patient file stays in the batch, now without visible pages, which is why three
		// files are counted.
		assertTrue(stored.getPatientFiles().get(0).getVisibleImages().isEmpty());
	}

	@Test
	public void reScanReplacesTheImageAndSupersedesTheOldOne() throws Exception {
		ScanBatch batch = scanned();
		JFrame frame = scanWindow("Indexing", batch.getId());
		// Index 1 is the second page of the first patient file.
		ScannedImage old = batch.getVisibleImages().get(1);
		// The scanner is chosen before Re-Scan because the popup action uses the scanner currently
		// selected.
		choose(frame, null, "TIFF File Scanner");
		popup(frame, old, "Re-Scan");
		chooseFiles(tiff("rescan", "x"));
		// The replacement is the visible image whose previousVersion holds the old image's id.
		ScannedImage replacement = waitFor(() -> ClientScanningDao.Impl.get().loadScanBatch(batch.getId(), 0).getVisibleImages().stream()
				.filter(image -> old.getId().equals(image.previousVersion.get())).findFirst().orElse(null));
		// stored() searches all images, hidden ones included, so it still finds the superseded old
		// image.
		assertEquals(Status.Superceded, stored(batch, old).status.get());
		assertEquals(old.getPageNumber(), replacement.getPageNumber());
		assertEquals(old.patientFileId.get(), replacement.patientFileId.get());
		// The window's thumbnails update on their own schedule, hence the wait instead of a single
		// check.
		waitFor(() -> references(frame).contains(replacement) && !references(frame).contains(old));
	}

	@Test
	public void removedPagesLeaveTheSelectionAndAShiftClickAfterOneSelectsTheClickedPage() throws Exception {
		JFrame frame = createWindow();
		// One page per patient file: three pages give three thumbnails.
		create(frame, "1 Page per Patient File", 3, 3);
		scan(frame, "TIFF File Scanner", tiff("selection", "xxx"));
		List<Thumbnail<ScannedImage>> pages = thumbnails(frame);
		// A plain press on page 1 selects it, making it the anchor for a later Shift-click.
		press(pages.get(0), 0);
		popup(frame, pages.get(0).getReference(), "Remove Image(s)");
		// With the anchor removed, a Shift-click must select only the clicked page instead of a
		// range.
		press(pages.get(2), InputEvent.SHIFT_DOWN_MASK);
		assertEquals(Set.of(pages.get(2)), selection(frame));
		popup(frame, pages.get(2).getReference(), "Remove Image(s)");
		// A Ctrl-click after the removal must also leave only the clicked page selected.
		press(pages.get(1), InputEvent.CTRL_DOWN_MASK);
		assertEquals(Set.of(pages.get(1)), selection(frame));
	}

	/** A left click on the thumbnail with the Shift or Ctrl key held as the modifiers say. */
	static void press(Thumbnail<?> thumbnail, int modifiers) throws Exception {
		edt(() -> {
			// Builds a single left-button press at (5, 5) inside the thumbnail that is not a popup
			// trigger, and dispatches it on the event thread.
			thumbnail.dispatchEvent(new MouseEvent(thumbnail, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), modifiers, 5, 5, 1, false, MouseEvent.BUTTON1));
			return null;
		});
	}

	/**
	 * The strip's selection is read into a set so the comparison ignores order.
	 */
	@SuppressWarnings("unchecked")
	static Set<Thumbnail<ScannedImage>> selection(JFrame frame) throws Exception {
		return edt(() -> new HashSet<>(find(frame, ThumbnailStrip.class).getSelectedThumbnails()));
	}

	/** Right-clicks the image's thumbnail and clicks the item of the popup the strip shows. */
	static void popup(JFrame frame, ScannedImage image, String item) throws Exception {
		// Finds the thumbnail by its image and right-clicks its first child component, where the
		// popup is opened.
		rightClick(edt(() -> thumbnails(frame).stream().filter(t -> t.getReference().equals(image)).findFirst().get().getComponent(0)), item);
	}

	static List<Integer> pageNumbers(JFrame frame) throws Exception {
		return references(frame).stream().map(ScannedImage::getPageNumber).collect(Collectors.toList());
	}

	static ScannedImage stored(ScanBatch batch, ScannedImage image) {
		// Searches all images, hidden and superseded ones included, and matches by equals with the
		// given image.
		return ClientScanningDao.Impl.get().loadScanBatch(batch.getId(), 0).getAllImages().stream().filter(image::equals).findFirst().get();
	}
}
