// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.imaging;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class ImageUtils {

	/**
	 * A copy of the image drawn at the size, or at the largest size inside it with the image's
	 * aspect ratio when keepAspect is true; with an alpha channel when transparent is true, and
	 * with bicubic interpolation when highQuality is true.
	 */
	public static BufferedImage createScaledImage(BufferedImage source, Size size, boolean keepAspect, boolean transparent, boolean highQuality) {
		if (keepAspect)
			size = size.createAspected(new Size(source), true);
		BufferedImage image = new BufferedImage(size.getWidth(), size.getHeight(), transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, highQuality ? RenderingHints.VALUE_INTERPOLATION_BICUBIC : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g.drawImage(source, 0, 0, size.getWidth(), size.getHeight(), null);
		g.dispose();
		return image;
	}

	public static BufferedImage createOpaqueImage(Size size) {
		return new BufferedImage(size.getWidth(), size.getHeight(), BufferedImage.TYPE_INT_RGB);
	}
}
