/*
 * Exercises CaptureImage's static API end to end. Tests load pictures built by Pictures, apply
 * filters, then check the results through getImageProperties, decoded images and the raw bytes of
 * the JPEG, PNG and TIFF output. CaptureImage keeps one current image that every call acts on, so
 * each test starts with its own load. The undo test switches undo on and switches it off again at
 * its end. Header checks read the JFIF density fields and the PNG pHYs chunk directly, and read
 * TIFF tags through javax.imageio's TIFF support.
 */
package emc.captiva.mobile.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.stream.ImageInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Loading, properties, the simple filters, encoding and saving, display, undo, through CaptureImage. */
@RunWith(RobolectricTestRunner.class)
public class ImageTest {

	/**
	 * Each test gets a fresh directory, removed after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Loads a solid RGB picture of the given size, passed to CaptureImage as PNG bytes.
	 */
	private static void loadColor(int width, int height, Color color) {
		CaptureImage.load(Pictures.encode(Pictures.image(width, height, BufferedImage.TYPE_INT_RGB, color), "png"));
	}

	/**
	 * Compares the channel count and bits per pixel that CaptureImage reports for the current
	 * image.
	 */
	private static void assertKind(int channels, int bits) {
		Map<String, Object> properties = CaptureImage.getImageProperties();
		assertEquals(channels, properties.get(CaptureImage.IMAGE_PROPERTY_CHANNELS));
		assertEquals(bits, properties.get(CaptureImage.IMAGE_PROPERTY_BITSPERPIXEL));
	}

	/**
	 * Reads the first segment as JFIF APP0: SOI (2 bytes), marker (2), length (2), "JFIF\0" (5),
	 * version (2). That puts the unit byte at 13 and X and Y density at 14 and 16, as big-endian
	 * shorts. Returns X after checking that it equals Y.
	 */
	private static int jpegDpi(byte[] jpeg) {
		// JFIF: units at byte 13 (1 = dots per inch), then X and Y density.
		assertEquals(1, jpeg[13]);
		assertEquals(ByteBuffer.wrap(jpeg, 14, 2).getShort(), ByteBuffer.wrap(jpeg, 16, 2).getShort());
		return ByteBuffer.wrap(jpeg, 14, 2).getShort();
	}

	@Test
	public void licenceKeyIsRefusedAndEmptyArgumentsThrow() {
		// Non-empty arguments are accepted but the key is refused: the call returns false.
		assertFalse(CaptureImage.addLicenseKey("application", "key"));
		// An empty or null value in either position must throw rather than return false.
		for (String[] args : new String[][] { { "", "key" }, { "application", "" }, { null, "key" }, { "application", null } }) {
			try {
				CaptureImage.addLicenseKey(args[0], args[1]);
				fail("accepted " + args[0] + "/" + args[1]);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void loadsJpgPngAndBinaryTifWithTheirProperties() {
		// RGB becomes 3 channels of 8 bits, i.e. 24 bits per pixel, whether read from JPEG or
		// TIFF.
		CaptureImage.load(Pictures.encode(Pictures.image(40, 30, BufferedImage.TYPE_INT_RGB, Color.ORANGE), "jpg"));
		assertArrayEquals(new int[] { 40, 30 }, Pictures.size());
		assertKind(3, 24);

		CaptureImage.load(Pictures.encode(Pictures.image(21, 13, BufferedImage.TYPE_BYTE_GRAY, Color.GRAY), "png"));
		assertArrayEquals(new int[] { 21, 13 }, Pictures.size());
		assertKind(1, 8);

		CaptureImage.load(Pictures.encode(Pictures.image(33, 17, BufferedImage.TYPE_BYTE_GRAY, Color.GRAY), "jpg"));
		assertKind(1, 8);

		// A one-bit TIFF is kept as 1 channel of 1 bit, not widened to 8.
		CaptureImage.load(Pictures.encode(Pictures.image(50, 20, BufferedImage.TYPE_BYTE_BINARY, Color.WHITE), "tif"));
		assertArrayEquals(new int[] { 50, 20 }, Pictures.size());
		assertKind(1, 1);

		CaptureImage.load(Pictures.encode(Pictures.image(12, 8, BufferedImage.TYPE_INT_RGB, Color.RED), "tif"));
		assertKind(3, 24);
	}

	@Test
	public void loadsFromAFileAndRejectsWhatIsNoImage() throws Exception {
		File file = folder.newFile("picture.png");
		Files.write(file.toPath(), Pictures.encode(Pictures.image(24, 16, BufferedImage.TYPE_INT_RGB, Color.BLUE), "png"));
		CaptureImage.load(file.getPath());
		assertArrayEquals(new int[] { 24, 16 }, Pictures.size());

		// An empty array, an empty path, a missing file, plain text and truncated headers. Each
		// must be refused with IllegalArgumentException.
		Object[] bad = { new byte[0], "", new File(folder.getRoot(), "missing.png").getPath(), "no image".getBytes(),
				new byte[] { (byte) 0xff, 0, 1, 2, 3 }, new byte[] { (byte) 0x89, 'P', 'N', 'G' }, new byte[] { 'I', 'I', 42, 0 } };
		for (Object input : bad) {
			try {
				if (input instanceof String) CaptureImage.load((String) input);
				else CaptureImage.load((byte[]) input);
				// fail() raises an AssertionError, which the catch below does not swallow.
				fail("loaded " + input);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void grayscaleContrastAndBrightnessChangeThePixels() throws Exception {
		// (200, 100, 50) gives luma 0.299*200 + 0.587*100 + 0.114*50 = 124.2, so about 124 after
		// grayscale.
		loadColor(10, 10, new Color(200, 100, 50));
		Pictures.filter(CaptureImage.FILTER_GRAYSCALE);
		// Grayscale reduces the image to one 8-bit channel.
		assertKind(1, 8);
		int gray = Pictures.gray(Pictures.current(), 5, 5);
		assertEquals(0.299 * 200 + 0.587 * 100 + 0.114 * 50, gray, 1);

		Pictures.filter(CaptureImage.FILTER_BRIGHTNESS, CaptureImage.FILTER_PARAM_BRIGHTNESS_SCALE, 20);
		// Brightness adds the scale as it is: 124 + 20 = 144, with no tolerance.
		assertEquals(gray + 20, Pictures.gray(Pictures.current(), 5, 5));

		// Contrast spreads values away from the middle; 300 is clamped to 255, the strongest.
		Pictures.filter(CaptureImage.FILTER_CONTRAST, CaptureImage.FILTER_PARAM_CONTRAST_SCALE, 100);
		int stretched = Pictures.gray(Pictures.current(), 5, 5);
		// 144 lies above the middle, so contrast can only push it higher.
		assertTrue(stretched > gray + 20);
		Pictures.filter(CaptureImage.FILTER_CONTRAST, CaptureImage.FILTER_PARAM_CONTRAST_SCALE, 300);
		assertEquals(255, Pictures.gray(Pictures.current(), 5, 5));

		// Negative contrast flattens towards the middle.
		loadColor(4, 4, Color.WHITE);
		// Full negative contrast collapses white (255) to the middle value, 128.
		Pictures.filter(CaptureImage.FILTER_CONTRAST, CaptureImage.FILTER_PARAM_CONTRAST_SCALE, -255);
		assertEquals(128, Pictures.current().getRaster().getSample(0, 0, 0));
	}

	@Test
	public void cropResizeAndRotationChangeTheSize() throws Exception {
		BufferedImage picture = Pictures.image(40, 20, BufferedImage.TYPE_INT_RGB, Color.WHITE);
		picture.setRGB(0, 0, Color.BLACK.getRGB());
		CaptureImage.load(Pictures.encode(picture, "png"));

		// Turning 40x20 by 90 degrees gives 20x40. Turned clockwise, the black pixel at (0, 0)
		// ends at the top-right, (19, 0).
		Pictures.filter(CaptureImage.FILTER_ROTATION, CaptureImage.FILTER_PARAM_ROTATION_DEGREE, 90);
		assertArrayEquals(new int[] { 20, 40 }, Pictures.size());
		// Clockwise: the top-left corner goes to the top-right.
		assertEquals(0, Pictures.gray(Pictures.current(), 19, 0));
		// None of 45, -90 or 360 degrees may change the size; it stays at 20x40.
		for (int degrees : new int[] { 45, -90, 360 }) {
			Pictures.filter(CaptureImage.FILTER_ROTATION, CaptureImage.FILTER_PARAM_ROTATION_DEGREE, degrees);
			assertArrayEquals(new int[] { 20, 40 }, Pictures.size());
		}
		// 270 degrees clockwise turns 20x40 back to 40x20 and brings the black pixel home to (0,
		// 0).
		Pictures.filter(CaptureImage.FILTER_ROTATION, CaptureImage.FILTER_PARAM_ROTATION_DEGREE, 270);
		assertEquals(0, Pictures.gray(Pictures.current(), 0, 0));

		// On a 40x20 image, the right edge of 45 is cut to 40, giving 40 - 5 = 35 by 12 - 2 = 10.
		Pictures.filter(CaptureImage.FILTER_CROP, CaptureImage.FILTER_PARAM_CROP_RECTANGLE, new Rect(5, 2, 45, 12));
		assertArrayEquals(new int[] { 35, 10 }, Pictures.size());

		Pictures.filter(CaptureImage.FILTER_RESIZE, CaptureImage.FILTER_PARAM_RESIZE_WIDTH, 70, CaptureImage.FILTER_PARAM_RESIZE_HEIGHT, 15);
		assertArrayEquals(new int[] { 70, 15 }, Pictures.size());
		// Only a width is given, so the height keeps the aspect: 15 * 14 / 70 = 3.
		Pictures.filter(CaptureImage.FILTER_RESIZE, CaptureImage.FILTER_PARAM_RESIZE_WIDTH, 14);
		assertArrayEquals(new int[] { 14, 3 }, Pictures.size());
		// Only a height, so the width follows: 14 * 6 / 3 = 28.
		Pictures.filter(CaptureImage.FILTER_RESIZE, CaptureImage.FILTER_PARAM_RESIZE_HEIGHT, 6);
		assertArrayEquals(new int[] { 28, 6 }, Pictures.size());
		// A resize with no size, and an unknown filter name, both leave 28x6.
		Pictures.filter(CaptureImage.FILTER_RESIZE);
		Pictures.filter("Sharpen");
		assertArrayEquals(new int[] { 28, 6 }, Pictures.size());
	}

	@Test
	public void encodesJpgWithQualityAndDpi() throws Exception {
		// Seeded noise compresses poorly, so the JPEG size depends clearly on the quality setting.
		BufferedImage noise = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		java.util.Random random = new java.util.Random(1);
		for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) noise.setRGB(x, y, random.nextInt());
		CaptureImage.load(Pictures.encode(noise, "png"));

		byte[] high = CaptureImage.getEncodedBytes(CaptureImage.SAVE_JPG, Pictures.params(CaptureImage.SAVE_JPG_QUALITY, 95));
		// A null format still produces JPEG, since jpegDpi reads its JFIF header below.
		byte[] low = CaptureImage.getEncodedBytes(null, Pictures.params(CaptureImage.SAVE_JPG_QUALITY, 10, CaptureImage.SAVE_DPIX, 150));
		assertTrue(low.length < high.length);
		assertEquals(64, Pictures.decode(low).getWidth());
		assertEquals(150, jpegDpi(low));
		// A square image with no DPI given takes the default, 200.
		assertEquals(200, jpegDpi(high));

		// 3300x2550 lies within the letter-like ratios: its long edge / 11 gives 300.
		Pictures.filter(CaptureImage.FILTER_RESIZE, CaptureImage.FILTER_PARAM_RESIZE_WIDTH, 3300, CaptureImage.FILTER_PARAM_RESIZE_HEIGHT, 2550);
		assertEquals(300, jpegDpi(CaptureImage.getEncodedBytes(CaptureImage.SAVE_JPG, null)));

		try {
			// An unknown format name is an argument error, not a CaptureException.
			CaptureImage.getEncodedBytes("Gif", null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void encodesPngWithItsDensity() throws Exception {
		loadColor(30, 20, Color.GREEN);
		byte[] png = CaptureImage.getEncodedBytes(CaptureImage.SAVE_PNG, Pictures.params(CaptureImage.SAVE_DPIY, 300));
		BufferedImage read = Pictures.decode(png);
		assertEquals(30, read.getWidth());
		assertEquals(Color.GREEN.getRGB(), read.getRGB(3, 3));
		// ISO-8859-1 maps each byte to one char, so the index found in the string is also the byte
		// offset.
		String text = new String(png, java.nio.charset.StandardCharsets.ISO_8859_1);
		int at = text.indexOf("pHYs") + 4;
		// Pixels per metre for 300 dpi, both ways, unit metre.
		assertEquals(11811, ByteBuffer.wrap(png, at, 4).getInt());
		assertEquals(11811, ByteBuffer.wrap(png, at + 4, 4).getInt());
		// Unit byte 1 means metres.
		assertEquals(1, png[at + 8]);
	}

	@Test
	public void encodesTifOnlyForBinaryImages() throws Exception {
		loadColor(10, 10, Color.WHITE);
		try {
			// TIFF output is refused for a non-binary image with a CaptureException coded
			// ERROR_ENCODE.
			CaptureImage.getEncodedBytes(CaptureImage.SAVE_TIF, null);
			fail();
		} catch (CaptureException e) {
			assertEquals(CaptureImage.ERROR_ENCODE, e.getCode());
		}

		BufferedImage binary = Pictures.image(64, 32, BufferedImage.TYPE_BYTE_BINARY, Color.WHITE);
		// A single black pixel at (10, 5) on white; its neighbour (11, 5) must stay white after
		// the round trip.
		binary.setRGB(10, 5, Color.BLACK.getRGB());
		CaptureImage.load(Pictures.encode(binary, "tif"));
		File file = new File(folder.getRoot(), "out.tif");
		CaptureImage.saveToFile(file.getPath(), CaptureImage.SAVE_TIF, Pictures.params(CaptureImage.SAVE_DPIX, 240));

		try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
			ImageReader reader = ImageIO.getImageReaders(in).next();
			reader.setInput(in);
			BufferedImage read = reader.read(0);
			assertEquals(64, read.getWidth());
			assertEquals(0, read.getRGB(10, 5) & 0xffffff);
			assertEquals(0xffffff, read.getRGB(11, 5) & 0xffffff);
			TIFFDirectory directory = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
			// TIFF compression 4 is CCITT Group 4; only DPIX was given, yet both resolutions must
			// read 240.
			assertEquals(4, directory.getTIFFField(BaselineTIFFTagSet.TAG_COMPRESSION).getAsInt(0));
			assertEquals(240, directory.getTIFFField(BaselineTIFFTagSet.TAG_X_RESOLUTION).getAsFloat(0), 0.01);
			assertEquals(240, directory.getTIFFField(BaselineTIFFTagSet.TAG_Y_RESOLUTION).getAsFloat(0), 0.01);
		}
	}

	@Test
	public void savingWithNoImageSetsTheLastError() throws Exception {
		// Relies on the failed load leaving no current image; the save then writes no file and
		// throws nothing.
		try {
			CaptureImage.load(new byte[] { (byte) 0xff, 0, 0 });
		} catch (IllegalArgumentException expected) {
		}
		File file = new File(folder.getRoot(), "none.jpg");
		CaptureImage.saveToFile(file.getPath(), CaptureImage.SAVE_JPG, null);
		assertFalse(file.exists());
		// The error is only reported through getLastError.
		assertEquals(CaptureImage.ERROR_NO_IMAGE, CaptureImage.getLastError().getCode());
	}

	@Test
	public void imageForDisplayIsScaledAndLeavesTheImage() throws Exception {
		BufferedImage picture = Pictures.image(100, 50, BufferedImage.TYPE_INT_RGB, Color.WHITE);
		// Left half white, right half red.
		for (int y = 0; y < 50; y++) for (int x = 50; x < 100; x++) picture.setRGB(x, y, Color.RED.getRGB());
		CaptureImage.load(Pictures.encode(picture, "png"));

		// Scales the whole 100x50 image to 40x20, so x = 5 falls in the white half and x = 35 in
		// the red half.
		Bitmap whole = CaptureImage.getImageForDisplay(40, 20, null);
		assertEquals(40, whole.getWidth());
		assertEquals(20, whole.getHeight());
		assertEquals(0xffffffff, whole.getPixel(5, 10));
		assertEquals(0xffff0000, whole.getPixel(35, 10));

		// Cuts the red 40x20 region (60, 0)-(100, 20). Height 0 lets the aspect decide: 10 * 20 /
		// 40 = 5.
		Bitmap part = CaptureImage.getImageForDisplay(10, 0, new Rect(60, 0, 100, 20));
		assertEquals(10, part.getWidth());
		assertEquals(5, part.getHeight());
		assertEquals(0xffff0000, part.getPixel(0, 0));

		// Display bitmaps leave the current image unchanged.
		assertArrayEquals(new int[] { 100, 50 }, Pictures.size());
	}

	@Test
	public void undoRestoresTheImageOnce() throws Exception {
		CaptureImage.enableUndoImage(true);
		loadColor(30, 20, Color.WHITE);
		Pictures.filter(CaptureImage.FILTER_ROTATION, CaptureImage.FILTER_PARAM_ROTATION_DEGREE, 90);
		assertArrayEquals(new int[] { 20, 30 }, Pictures.size());
		// Undo restores the image from before the rotation, and only once: the second call returns
		// false.
		assertTrue(CaptureImage.undoImageChanges());
		assertArrayEquals(new int[] { 30, 20 }, Pictures.size());
		assertFalse(CaptureImage.undoImageChanges());

		// A load is undone too, back to the image before it.
		loadColor(8, 8, Color.WHITE);
		// A load counts as a change, so undo goes back to the 30x20 image.
		assertTrue(CaptureImage.undoImageChanges());
		assertArrayEquals(new int[] { 30, 20 }, Pictures.size());

		Pictures.filter(CaptureImage.FILTER_GRAYSCALE);
		CaptureImage.clearUndoImage();
		assertFalse(CaptureImage.undoImageChanges());
		// Turned off again so later tests do not run with undo on.
		CaptureImage.enableUndoImage(false);
	}

	@Test
	public void deviceIdAndVersion() {
		String id = CaptureImage.getDeviceId();
		assertTrue(id.startsWith(Build.MODEL));
		// The id begins with the device model and ends with an underscore and the OS release.
		assertTrue(id.endsWith("_" + Build.VERSION.RELEASE));
		assertNotNull(CaptureImage.getVersion());
		assertFalse(CaptureImage.getVersion().isEmpty());
	}
}
