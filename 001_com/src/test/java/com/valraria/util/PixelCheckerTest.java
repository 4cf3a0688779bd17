/*
 * Draws an 850 by 1100 white grey page with a 20-pixel black band down the left edge and a 3 by 3
 * speck, which PixelChecker must call blank. Adding one line of 24-point text must make the same
 * page not blank.
 */
package com.valraria.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** The blank-page check the Blank Page indexing rests on. */
public class PixelCheckerTest {

	@Test
	public void aPageWithOnlyEdgeShadowsAndSpecklesIsBlankAndALineOfTextIsNot() {
		BufferedImage page = new BufferedImage(850, 1100, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 850, 1100);
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, 20, 1100);
		g.fillRect(400, 500, 3, 3);
		assertTrue(new PixelChecker().isImageBlank(page));

		// The text goes onto the same image, so the band and the speck are still present.
		g.setFont(new Font(Font.SERIF, Font.PLAIN, 24));
		g.drawString("Patient: Jane Example, account 1234567", 100, 300);
		assertFalse(new PixelChecker().isImageBlank(page));
	}
}
