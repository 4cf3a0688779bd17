/*
 * Writes a three-page bilevel TIFF with the ImageIO TIFF writer and points TiffSplitTester at it,
 * and at the tiffsplit program, through system properties. After running its main, the test
 * expects one run folder under ahs/cache/tiffsplit in the temporary home, holding one file per
 * page.
 */
package playground;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** TiffSplitTester splits a TIFF into a timestamped folder under ~/ahs/cache/tiffsplit. */
public class TiffSplitTesterTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void aThreePageTiffSplitsIntoOneFilePerPage() throws Exception {
		File tiff = new File(home.getRoot(), "Three Pages.tif");
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(tiff)) {
			writer.setOutput(out);
			// prepareWriteSequence followed by writeToSequence writes each image as its own page
			// of one file.
			writer.prepareWriteSequence(null);
			for (int page = 0; page < 3; page++) {
				writer.writeToSequence(new IIOImage(new BufferedImage(100, 150, BufferedImage.TYPE_BYTE_BINARY), null, null), null);
			}
			writer.endWriteSequence();
		}
		System.setProperty("user.home", home.getRoot().getPath());
		System.setProperty("tiff", tiff.getPath());
		// The test depends on the external tiffsplit program existing at this path.
		System.setProperty("tiffSplit", "/usr/bin/tiffsplit");
		TiffSplitTester.main(new String[0]);

		File[] runs = new File(home.getRoot(), "ahs/cache/tiffsplit").listFiles();
		assertEquals(1, runs.length);
		String[] pages = runs[0].list();
		Arrays.sort(pages);
		// tiffsplit names its outputs with the prefix x and the suffixes aaa, aab and aac, so the
		// sorted names are in page order.
		assertArrayEquals(new String[] { "xaaa.tif", "xaab.tif", "xaac.tif" }, pages);
	}
}
