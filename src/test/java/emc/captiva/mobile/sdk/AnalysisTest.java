/*
 * Checks CaptureImage's analysis and filters on pictures drawn with java.awt and encoded through
 * the Pictures helpers. Each test loads a picture into CaptureImage, whose loaded image is the
 * shared state that later filters, corner searches, crop rectangles and quality measures act on.
 * Results are read back with Pictures.current or Pictures.size. A filter works on the output of
 * the one before, so a case that needs the untouched picture loads it again first.
 */
package emc.captiva.mobile.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.Rect;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Binarising, noise, document finding, straightening, auto crop and quality, through CaptureImage. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {

	/**
	 * The page's corners as x,y pairs in the order the corner test expects them back: top-left
	 * (60,40), top-right (250,55), bottom-right (240,290), bottom-left (45,270).
	 */
	private static final int[] PAGE = { 60, 40, 250, 55, 240, 290, 45, 270 };

	private static void load(BufferedImage image) {
		CaptureImage.load(Pictures.encode(image, "png"));
	}

	/**
	 * Counts the pixels whose gray value is below 128, so a 1-bit result counts exactly its black
	 * pixels.
	 */
	private static int blackCount(BufferedImage image) {
		int count = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if (Pictures.gray(image, x, y) < 128) count++;
		return count;
	}

	/**
	 * Each block is x, y, width, height of a black rectangle on an all-white gray image; a block
	 * can lie partly outside, since fillRect clips.
	 */
	private static BufferedImage whiteWith(int width, int height, int[]... blocks) {
		BufferedImage image = Pictures.image(width, height, BufferedImage.TYPE_BYTE_GRAY, Color.WHITE);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.BLACK);
		for (int[] b : blocks) g.fillRect(b[0], b[1], b[2], b[3]);
		g.dispose();
		return image;
	}

	@Test
	public void adaptiveBinaryTurnsTextBlackAndTheShadedPaperWhite() throws Exception {
		// Paper shaded from 150 to 250 across, with text (70 below the paper) on both sides.
		BufferedImage paper = new BufferedImage(200, 100, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 100; y++)
			for (int x = 0; x < 200; x++) {
				// At x = 10 the paper is 155 and the text 85; at x = 160 the paper is 230 and the
				// text 160. A single global threshold near 128 would miss the right-hand text,
				// which is what the adaptive filter must handle.
				int shade = 150 + x / 2;
				// Text rows are y 40 to 43, in runs where x % 50 < 30, so x = 10 and x = 160 both
				// fall on text.
				boolean text = y >= 40 && y < 44 && (x % 50) < 30;
				paper.getRaster().setSample(x, y, 0, text ? shade - 70 : shade);
			}
		load(paper);
		Pictures.filter(CaptureImage.FILTER_ADAPTIVE_BINARY);
		// After the filter the image reports 1 bit per pixel.
		assertEquals(1, CaptureImage.getImageProperties().get(CaptureImage.IMAGE_PROPERTY_BITSPERPIXEL));
		BufferedImage binary = Pictures.current();
		assertEquals(0, Pictures.gray(binary, 10, 41));
		assertEquals(0, Pictures.gray(binary, 160, 42));
		assertEquals(255, Pictures.gray(binary, 10, 10));
		assertEquals(255, Pictures.gray(binary, 190, 80));
		int blackAtDefault = blackCount(binary);

		// A higher blackness turns more pixels black.
		load(paper);
		Pictures.filter(CaptureImage.FILTER_ADAPTIVE_BINARY, CaptureImage.FILTER_PARAM_ADAPTIVE_BINARY_BLACKNESS, 14);
		assertTrue(blackCount(Pictures.current()) > blackAtDefault);
	}

	@Test
	public void aBinaryImageIsThresholdedAgainOnlyWhenForced() throws Exception {
		// All black: no pixel is darker than its neighbourhood, so thresholding makes it white.
		byte[] black = Pictures.encode(Pictures.image(40, 40, BufferedImage.TYPE_BYTE_BINARY, Color.BLACK), "tif");
		CaptureImage.load(black);
		Pictures.filter(CaptureImage.FILTER_ADAPTIVE_BINARY);
		// Without the force parameter a 1-bit image is left as it is, so all 40 x 40 = 1600 pixels
		// stay black.
		assertEquals(1600, blackCount(Pictures.current()));
		Pictures.filter(CaptureImage.FILTER_ADAPTIVE_BINARY, CaptureImage.FILTER_PARAM_ADAPTIVE_BINARY_FORCE, true);
		assertEquals(0, blackCount(Pictures.current()));
	}

	@Test
	public void removeNoiseDropsOnlySmallSpecks() throws Exception {
		// Size 10 allows specks up to 10x10 of at most 13 pixels.
		BufferedImage noisy = whiteWith(60, 60, new int[] { 5, 5, 3, 3 }, new int[] { 20, 5, 10, 2 }, new int[] { 5, 30, 12, 1 }, new int[] { 30, 30, 1, 1 });
		load(noisy);
		Pictures.filter(CaptureImage.FILTER_REMOVE_NOISE);
		// Blocks of 3x3, 10x2, 12x1 and 1x1 give 42 black pixels, and the default noise size
		// removes none of them.
		assertEquals(9 + 20 + 12 + 1, blackCount(Pictures.current()));
		Pictures.filter(CaptureImage.FILTER_REMOVE_NOISE, CaptureImage.FILTER_PARAM_NOISE_SIZE, 10);
		BufferedImage clean = Pictures.current();
		// The 3x3 and 1x1 specks go; the 10x2 block is kept for its 20 pixels and the 12x1 line
		// for its width of 12.
		assertEquals(20 + 12, blackCount(clean));
		assertEquals(0, Pictures.gray(clean, 20, 5));
		assertEquals(255, Pictures.gray(clean, 6, 6));
	}

	@Test
	public void findsTheDocumentsCornersInOrder() {
		load(Pictures.page(300, 320, PAGE));
		Point[] corners = CaptureImage.getQuadrilateralCropCorners();
		// An uncropped image yields four corners, each expected within 3 pixels of PAGE.
		assertEquals(4, corners.length);
		for (int i = 0; i < 4; i++) {
			assertEquals(PAGE[2 * i], corners[i].x, 3);
			assertEquals(PAGE[2 * i + 1], corners[i].y, 3);
		}

		load(Pictures.image(100, 100, BufferedImage.TYPE_INT_RGB, Color.GRAY));
		// A uniform image yields an empty array, not null.
		assertEquals(0, CaptureImage.getQuadrilateralCropCorners().length);
	}

	@Test
	public void deskewStraightensTheGivenOrFoundQuadrilateral() throws Exception {
		load(Pictures.page(300, 320, PAGE));
		Point[] points = { new Point(60, 40), new Point(250, 55), new Point(240, 290), new Point(45, 270) };
		Pictures.filter(CaptureImage.FILTER_PERSPECTIVE, CaptureImage.FILTER_PARAM_PERPSECTIVE_POINTS, points);
		// As wide and as tall as the longer opposite edges.
		assertArrayEquals(new int[] { (int) Math.round(Math.hypot(195, 20)), (int) Math.round(Math.hypot(10, 235)) }, Pictures.size());
		BufferedImage straight = Pictures.current();
		// Points 5 pixels in from two opposite corners are expected near gray 215, within 10.
		assertEquals(215, Pictures.gray(straight, 5, 5), 10);
		assertEquals(215, Pictures.gray(straight, straight.getWidth() - 5, straight.getHeight() - 5), 10);

		// Without points the document is found first.
		load(Pictures.page(300, 320, PAGE));
		Pictures.filter(CaptureImage.FILTER_PERSPECTIVE);
		// The found corners are only approximate, so the size is allowed 6 pixels either way
		// around 196 x 235.
		assertEquals(196, Pictures.size()[0], 6);
		assertEquals(235, Pictures.size()[1], 6);

		// No document: unchanged.
		load(Pictures.image(90, 70, BufferedImage.TYPE_INT_RGB, Color.GRAY));
		Pictures.filter(CaptureImage.FILTER_PERSPECTIVE);
		assertArrayEquals(new int[] { 90, 70 }, Pictures.size());

		// A binary image stays binary.
		CaptureImage.load(Pictures.encode(Pictures.image(80, 60, BufferedImage.TYPE_BYTE_BINARY, Color.WHITE), "tif"));
		Pictures.filter(CaptureImage.FILTER_PERSPECTIVE, CaptureImage.FILTER_PARAM_PERPSECTIVE_POINTS,
				new Point[] { new Point(0, 0), new Point(40, 0), new Point(40, 30), new Point(0, 30) });
		// Corners (0,0) to (40,30) give a 40 x 30 result.
		assertArrayEquals(new int[] { 40, 30 }, Pictures.size());
		assertEquals(1, CaptureImage.getImageProperties().get(CaptureImage.IMAGE_PROPERTY_BITSPERPIXEL));
	}

	@Test
	public void autoCropFindsTheContentWithPadding() {
		load(whiteWith(100, 80, new int[] { 20, 10, 21, 21 }));
		// The 21x21 block at (20,10) gives right 20 + 21 = 41 and bottom 10 + 21 = 31, with no
		// padding.
		assertEquals(new Rect(20, 10, 41, 31), CaptureImage.getAutoCropRect(50, 0));
		assertEquals(new Rect(15, 5, 46, 36), CaptureImage.getAutoCropRect(50, 5));
		// Padding 30 would give left -10 and top -20; both are clamped to 0, while right 71 and
		// bottom 61 stay inside the 100 x 80 image.
		assertEquals(new Rect(0, 0, 71, 61), CaptureImage.getAutoCropRect(50, 30));

		Pictures.filter(CaptureImage.FILTER_CROP, CaptureImage.FILTER_PARAM_CROP_PADDING, 2f);
		// Crop padding 2 on each side of the 21x21 block gives 21 + 2 + 2 = 25.
		assertArrayEquals(new int[] { 25, 25 }, Pictures.size());

		load(Pictures.image(50, 50, BufferedImage.TYPE_INT_RGB, Color.WHITE));
		// A picture with no dark content gives an empty rectangle, and the crop filter then leaves
		// it at 50 x 50.
		assertEquals(new Rect(0, 0, 0, 0), CaptureImage.getAutoCropRect(50, 0));
		Pictures.filter(CaptureImage.FILTER_CROP);
		assertArrayEquals(new int[] { 50, 50 }, Pictures.size());
	}

	@Test
	public void qualityIsTheLowestOfTheMeasures() {
		load(Pictures.page(300, 320, new int[] { 50, 50, 250, 50, 250, 270, 50, 270 }));
		// A square-on page scores 100 on each measure.
		assertEquals(100, CaptureImage.measureQuality(Pictures.params(CaptureImage.MEASURE_QUADRILATERAL, 50, CaptureImage.MEASURE_PERSPECTIVE, 50, CaptureImage.MEASURE_GLARE, 50)));
		// A measure name CaptureImage does not recognise, and a null map, both give 100.
		assertEquals(100, CaptureImage.measureQuality(Pictures.params("Sharpness", 50)));
		assertEquals(100, CaptureImage.measureQuality(null));

		// A skewed page loses perspective points, not quadrilateral ones.
		load(Pictures.page(300, 320, new int[] { 100, 40, 200, 40, 280, 280, 20, 280 }));
		// The top edge spans x 100 to 200 and the bottom 20 to 280, a strong trapezoid, so
		// perspective must score above 0 and below 70.
		int perspective = CaptureImage.measureQuality(Pictures.params(CaptureImage.MEASURE_PERSPECTIVE, 50));
		assertTrue(perspective > 0 && perspective < 70);
		assertEquals(100, CaptureImage.measureQuality(Pictures.params(CaptureImage.MEASURE_QUADRILATERAL, 50)));

		// A blown-out picture: no document, and glare at 0.
		load(Pictures.image(100, 100, BufferedImage.TYPE_INT_RGB, Color.WHITE));
		assertEquals(0, CaptureImage.measureQuality(Pictures.params(CaptureImage.MEASURE_QUADRILATERAL, 50)));
		assertEquals(0, CaptureImage.measureQuality(Pictures.params(CaptureImage.MEASURE_PERSPECTIVE, 50)));
		assertEquals(0, CaptureImage.measureQuality(Pictures.params(CaptureImage.MEASURE_GLARE, 50)));
	}
}
