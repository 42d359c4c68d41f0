/*
 * Drives the quadrilateral crop screen end to end under Robolectric. Each test loads a synthetic
 * page picture into CaptureImage and opens the screen through showQuadrilateralCrop from a plain
 * host activity. It then builds the QuadrilateralCropActivity that the host was asked to start and
 * acts on it with synthetic touches and button clicks. Results come back through the frame's
 * getCropBounds, the flag the callback records, and the image's size and pixels read via Pictures.
 * setUp must run first, because open needs the host and the screen shows whichever image was
 * loaded last.
 */
package emc.captiva.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The crop screen, run from CaptureImage.showQuadrilateralCrop. */
@RunWith(RobolectricTestRunner.class)
public class CropTest {

	/** A 600x800 picture of a page whose corners are these. */
	private static final int[] PAGE = { 120, 100, 500, 130, 470, 700, 90, 660 };

	/**
	 * Passed as CROP_CONTEXT; its Robolectric shadow records the intent the SDK starts, which
	 * open() then turns into a running activity.
	 */
	private Activity _host;
	/**
	 * Boxed so a test can tell "callback never ran" (null) from a false result; the back-key test
	 * resets it to null between two openings.
	 */
	private Boolean _cropped;
	private final QuadrilateralCropCallback _callback = new QuadrilateralCropCallback() {
		public void cropComplete(boolean cropped) {
			_cropped = cropped;
		}
	};

	@Before
	public void setUp() {
		// Runs the host through its whole lifecycle, then loads the 600x800 page so every test
		// starts from the same current image.
		_host = Robolectric.buildActivity(Activity.class).setup().get();
		CaptureImage.load(Pictures.encode(Pictures.page(600, 800, PAGE), "png"));
	}

	/** Opens the screen as an app does, then plays the host's part: builds the started activity and lays it out. */
	private ActivityController<QuadrilateralCropActivity> open(Object... pairs) {
		HashMap<String, Object> parameters = Pictures.params(pairs);
		// Put after the caller's pairs, so the host always replaces any CROP_CONTEXT a test
		// passes.
		parameters.put(CaptureImage.CROP_CONTEXT, _host);
		CaptureImage.showQuadrilateralCrop(_callback, parameters);
		// showQuadrilateralCrop only asks the host to start an activity; nothing is created until
		// the test builds one from this recorded intent.
		Intent intent = shadowOf(_host).getNextStartedActivity();
		assertEquals(QuadrilateralCropActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<QuadrilateralCropActivity> controller = Robolectric.buildActivity(QuadrilateralCropActivity.class, intent).setup();
		// Runs tasks posted to the main thread during setup, so layout has settled before tests
		// read view sizes and crop bounds.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static QuadrilateralCropView frame(Activity activity) {
		return (QuadrilateralCropView) activity.findViewById(R.id.QuadrilateralCropView);
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant and meta state is 0; one event per call.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// The event goes back to the pool only after dispatch has finished with it.
		event.recycle();
	}

	private static void drag(View view, Point from, int toX, int toY) {
		// Down, a single move straight to the target, then up: the view sees the corner jump in
		// one step, with no intermediate positions.
		touch(view, MotionEvent.ACTION_DOWN, from.x, from.y);
		touch(view, MotionEvent.ACTION_MOVE, toX, toY);
		touch(view, MotionEvent.ACTION_UP, toX, toY);
	}

	private static Button button(Activity activity, String text) {
		// Searches every touchable view under the root for a Button with exactly this text;
		// contentEquals compares against the CharSequence that getText returns.
		for (View view : activity.findViewById(R.id.ImageView).getRootView().getTouchables())
			if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
		// Failing here rather than returning null makes a missing button a test failure at the
		// lookup.
		throw new AssertionError("no button " + text);
	}

	/**
	 * Takes the bitmap as drawn at its own size and centred in the ImageView. Example: a 480x800
	 * view with a 480x640 bitmap gives left 0, top 80 and the rect (0, 80, 480, 720).
	 */
	private static Rect imageRect(Activity activity) {
		ImageView image = (ImageView) activity.findViewById(R.id.ImageView);
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int left = (image.getWidth() - bitmap.getWidth()) / 2;
		int top = (image.getHeight() - bitmap.getHeight()) / 2;
		return new Rect(left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
	}

	@Test
	public void draggingACornerAndCroppingStraightensTheImageToTheFrame() {
		Activity activity = open().get();
		Rect shown = imageRect(activity);
		// View pixels per source pixel. The shown bitmap's width is divided by the 600-pixel
		// source width; for example, 480 / 600 = 0.8.
		float scale = shown.width() / 600f;
		Point[] bounds = frame(activity).getCropBounds();
		// The frame starts on the document's corners, mapped into the view.
		for (int i = 0; i < 4; i++) {
			// PAGE holds corner i at indices 2i and 2i+1, in the order top-left, top-right,
			// bottom-right, bottom-left. With scale 0.8 and left 0, (120, 100) is expected at (96,
			// top + 80), give or take 3 pixels.
			assertEquals(shown.left + PAGE[2 * i] * scale, bounds[i].x, 3);
			assertEquals(shown.top + PAGE[2 * i + 1] * scale, bounds[i].y, 3);
		}

		// Pull the bottom-right corner in.
		Point corner = new Point(bounds[2]);
		// Index 2 is the bottom-right corner; the move is 30 pixels left and 40 up.
		drag(frame(activity), corner, corner.x - 30, corner.y - 40);
		// The corner lands exactly on the release point, so accepted moves follow the touch
		// one-for-one.
		assertEquals(new Point(corner.x - 30, corner.y - 40), frame(activity).getCropBounds()[2]);

		// Crop must report true to the callback and finish the screen.
		button(activity, "Crop").performClick();
		assertEquals(Boolean.TRUE, _cropped);
		assertTrue(activity.isFinishing());
		Point[] frame = frame(activity).getCropBounds();
		// Expected width: the longer of the top and bottom edges in view pixels, divided by scale
		// to get source pixels. The frame is read after finishing, so the view still holds the
		// final bounds.
		double width = Math.max(Math.hypot(frame[1].x - frame[0].x, frame[1].y - frame[0].y), Math.hypot(frame[2].x - frame[3].x, frame[2].y - frame[3].y)) / scale;
		// Expected height likewise: the longer of the left and right edges; both sizes are allowed
		// 4 pixels of error.
		double height = Math.max(Math.hypot(frame[3].x - frame[0].x, frame[3].y - frame[0].y), Math.hypot(frame[2].x - frame[1].x, frame[2].y - frame[1].y)) / scale;
		assertEquals(width, Pictures.size()[0], 4);
		assertEquals(height, Pictures.size()[1], 4);
		// What is left is the page.
		assertEquals(215, Pictures.gray(currentImage(), Pictures.size()[0] / 2, Pictures.size()[1] / 2), 10);
	}

	/**
	 * Wraps the checked CaptureException as an AssertionError so current() can be used inside an
	 * assertion expression.
	 */
	private static BufferedImage currentImage() {
		try {
			return Pictures.current();
		} catch (CaptureException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void theImageIsShownScaledAndCentred() {
		Activity activity = open().get();
		ImageView image = (ImageView) activity.findViewById(R.id.ImageView);
		Rect shown = imageRect(activity);
		// Fitted: one side fills the view, the other keeps the aspect, and the rest is split evenly.
		assertTrue(shown.width() == image.getWidth() || shown.height() == image.getHeight());
		// 600 / 800 = 0.75, the source aspect ratio.
		assertEquals(600f / 800f, (float) shown.width() / shown.height(), 0.01);
		assertEquals(image.getWidth() / 2f, shown.exactCenterX(), 1);
		assertEquals(image.getHeight() / 2f, shown.exactCenterY(), 1);
	}

	@Test
	public void theFrameStartsOnTheWholeImageWithoutADocumentOrWithTooShortEdges() {
		// A uniform gray picture has no page to find, so the frame should cover the whole shown
		// image.
		CaptureImage.load(Pictures.encode(Pictures.image(600, 800, BufferedImage.TYPE_INT_RGB, java.awt.Color.GRAY), "png"));
		Activity activity = open().get();
		Rect shown = imageRect(activity);
		// Same corner order as getCropBounds: top-left, top-right, bottom-right, bottom-left.
		Point[] whole = { new Point(shown.left, shown.top), new Point(shown.right, shown.top), new Point(shown.right, shown.bottom), new Point(shown.left, shown.bottom) };
		for (int i = 0; i < 4; i++) assertEquals(whole[i], frame(activity).getCropBounds()[i]);

		CaptureImage.load(Pictures.encode(Pictures.page(600, 800, PAGE), "png"));
		// With a touch radius of 200, the detected page's edges are too short for twice the
		// radius, so the frame again falls back to the whole image.
		activity = open(CaptureImage.CROP_CIRCLE_RADIUS, 200).get();
		for (int i = 0; i < 4; i++) assertEquals(whole[i], frame(activity).getCropBounds()[i]);
	}

	@Test
	public void aMoveThatBreaksARuleLeavesTheCorner() {
		Activity activity = open().get();
		QuadrilateralCropView view = frame(activity);
		Rect shown = imageRect(activity);
		Point[] bounds = view.getCropBounds();

		// Onto its neighbour: the edge would be shorter than two touch radii.
		Point before = new Point(bounds[0]);
		// Ends 10 pixels short of corner 1, so the top edge would shrink to about 10 pixels and
		// the move is refused.
		drag(view, before, bounds[1].x - 10, bounds[1].y);
		assertEquals(before, view.getCropBounds()[0]);

		// Past the image's edge: kept inside it.
		drag(view, before, shown.left - 50, shown.top - 50);
		// A drop 50 pixels above and left of the image is clamped to the image's own top-left
		// corner.
		assertEquals(new Point(shown.left, shown.top), view.getCropBounds()[0]);

		// A touch away from every corner moves nothing.
		Point[] copy = { new Point(bounds[0]), new Point(bounds[1]), new Point(bounds[2]), new Point(bounds[3]) };
		// The image centre is far from all four corners, so the touch grabs none of them.
		drag(view, new Point(shown.centerX(), shown.centerY()), shown.centerX() + 20, shown.centerY());
		for (int i = 0; i < 4; i++) assertEquals(copy[i], view.getCropBounds()[i]);
	}

	@Test
	public void cancelAndTheBackKeyLeaveTheImage() {
		Activity activity = open().get();
		// Cancel reports false and finishes; the width is still 600, so the image is left as
		// loaded.
		button(activity, "Cancel").performClick();
		assertEquals(Boolean.FALSE, _cropped);
		assertTrue(activity.isFinishing());
		assertEquals(600, Pictures.size()[0]);

		_cropped = null;
		activity = open().get();
		// The back key behaves as Cancel; the height stays 800.
		activity.onBackPressed();
		assertEquals(Boolean.FALSE, _cropped);
		assertEquals(800, Pictures.size()[1]);
	}

	@Test
	public void theOptionsReachTheFrame() {
		// Sets all four display options at once; the colour is given by name.
		QuadrilateralCropView view = frame(open(CaptureImage.CROP_COLOR, "red", CaptureImage.CROP_LINE_WIDTH, 9, CaptureImage.CROP_CIRCLE_RADIUS, 30,
				CaptureImage.CROP_SHADE_BACKGROUND, false).get());
		// Reads the view's private fields by name, so renaming them breaks this test.
		Paint paint = ReflectionHelpers.getField(view, "_boundsPaint");
		assertEquals(Color.RED, paint.getColor());
		assertEquals(9, paint.getStrokeWidth(), 0);
		assertEquals(30, (float) ReflectionHelpers.getField(view, "_circleRadius"), 0.01);
		assertFalse((boolean) ReflectionHelpers.getField(view, "_cropShadeBackground"));

		// A bad colour falls back to blue; missing options take CaptureImage's defaults.
		view = frame(open(CaptureImage.CROP_COLOR, "not a colour").get());
		paint = ReflectionHelpers.getField(view, "_boundsPaint");
		assertEquals(Color.BLUE, paint.getColor());
		// Defaults when no option is given: stroke width 4, circle radius 24, shading on.
		assertEquals(4, paint.getStrokeWidth(), 0);
		assertEquals(24, (float) ReflectionHelpers.getField(view, "_circleRadius"), 0.01);
		assertTrue((boolean) ReflectionHelpers.getField(view, "_cropShadeBackground"));
	}

	@Test
	public void theFrameSurvivesRecreation() {
		// open() returns the controller, so the test can recreate the same activity later.
		ActivityController<QuadrilateralCropActivity> controller = open();
		Point corner = new Point(frame(controller.get()).getCropBounds()[0]);
		drag(frame(controller.get()), corner, corner.x + 20, corner.y + 25);
		Point moved = new Point(frame(controller.get()).getCropBounds()[0]);
		assertEquals(new Point(corner.x + 20, corner.y + 25), moved);

		// Recreation destroys the activity and builds a new one; the moved corner must come back
		// with no more than 2 pixels of drift.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		Point restored = frame(controller.get()).getCropBounds()[0];
		assertEquals(moved.x, restored.x, 2);
		assertEquals(moved.y, restored.y, 2);
	}

	@Test
	public void noContextOrNoCallbackThrows() {
		HashMap<String, Object> withContext = Pictures.params(CaptureImage.CROP_CONTEXT, _host);
		// Two calls: parameters without CROP_CONTEXT, and a null callback. Each must throw
		// IllegalArgumentException; fail() raises an AssertionError, which this catch does not
		// swallow.
		for (Runnable call : new Runnable[] { () -> CaptureImage.showQuadrilateralCrop(_callback, Pictures.params()), () -> CaptureImage.showQuadrilateralCrop(null, withContext) }) {
			try {
				call.run();
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
