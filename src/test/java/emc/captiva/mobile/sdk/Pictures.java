/*
 * Builds test pictures with java.awt and javax.imageio, encodes them into bytes CaptureImage can
 * load, decodes what it writes, and turns alternating key/value pairs into its parameter maps.
 * current and size read CaptureImage's current image, so they reflect the latest load or filter.
 */
package emc.captiva.mobile.sdk;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** Test pictures made with javax.imageio, a reader for what the SDK encodes, and CaptureImage's parameters. */
final class Pictures {

	private Pictures() {
	}

	/**
	 * Fills the whole area with one colour. On a TYPE_BYTE_BINARY image the colour is reduced to
	 * black or white.
	 */
	static BufferedImage image(int width, int height, int type, Color fill) {
		BufferedImage image = new BufferedImage(width, height, type);
		Graphics2D g = image.createGraphics();
		g.setColor(fill);
		g.fillRect(0, 0, width, height);
		g.dispose();
		return image;
	}

	/** A light page (gray 215) on a dark background (gray 40), with dark lines of "text" on it. */
	static BufferedImage page(int width, int height, int[] corners) {
		// Gray 40 background; the page polygon takes its corners as x, y pairs in drawing order.
		BufferedImage image = image(width, height, BufferedImage.TYPE_INT_RGB, new Color(40, 40, 40));
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(215, 215, 215));
		g.fillPolygon(new int[] { corners[0], corners[2], corners[4], corners[6] }, new int[] { corners[1], corners[3], corners[5], corners[7] }, 4);
		g.dispose();
		return image;
	}

	static byte[] encode(BufferedImage image, String format) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// ImageIO.write returns false when no writer handles the format, so this throws
			// instead of returning empty bytes.
			if (!ImageIO.write(image, format, out)) throw new IllegalStateException(format);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static BufferedImage decode(byte[] bytes) {
		try {
			return ImageIO.read(new ByteArrayInputStream(bytes));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The current image of CaptureImage, as a lossless PNG read back. */
	static BufferedImage current() throws CaptureException {
		// PNG is lossless, so pixel checks on the result compare exact values.
		return decode(CaptureImage.getEncodedBytes(CaptureImage.SAVE_PNG, null));
	}

	static int gray(BufferedImage image, int x, int y) {
		// Reads band 0: the gray value of a gray image, or the red value of an RGB one.
		return image.getRaster().getSample(x, y, 0);
	}

	static HashMap<String, Object> params(Object... pairs) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Keys and values alternate, so the count must be even; a repeated key keeps its last
		// value.
		for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
		return map;
	}

	static void filter(String name, Object... pairs) {
		CaptureImage.applyFilters(new String[] { name }, params(pairs));
	}

	/** The current image's width and height. */
	static int[] size() {
		Map<String, Object> properties = CaptureImage.getImageProperties();
		return new int[] { (Integer) properties.get(CaptureImage.IMAGE_PROPERTY_WIDTH), (Integer) properties.get(CaptureImage.IMAGE_PROPERTY_HEIGHT) };
	}
}
