package emc.captiva.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import emc.captiva.mobile.sdk.ContinuousCaptureCallback.ContinuousCaptureOperation;
import emc.captiva.mobile.sdk.stubs.ShadowCameraDevice;

/** The capture screen, run from CaptureImage with the camera and display stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

	/**
	 * Holds the blank scene file written for the quality test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Passed as PICTURE_CONTEXT; its shadow records the Intent that the capture call starts, which
	 * start() then picks up.
	 */
	private Activity _host;
	/**
	 * Every controller start() builds, kept so tearDown can end it; a test that ends one early
	 * removes it here first, so it is not ended twice.
	 */
	private final List<ActivityController<CameraActivity>> _screens = new ArrayList<ActivityController<CameraActivity>>();

	/**
	 * A canceled value of null means no cancel has arrived. The fields are volatile because await
	 * reads them in a loop while the screen's background work may set them.
	 */
	static class Picture implements PictureCallback {
		volatile byte[] picture;
		volatile Integer canceled;

		public void onPictureTaken(byte[] picture) {
			this.picture = picture;
		}

		public void onPictureCanceled(int reason) {
			canceled = reason;
		}
	}

	/** An app's own capture window, with its own view, recording the screen's calls. */
	static class AppWindow extends CaptureWindow {
		/**
		 * Each hook appends one string such as "mode 0", "sensor 1 false", "cancel 0", "start
		 * true" or "stop false", and tests look for those exact strings. The copy-on-write list
		 * lets the test read while hooks add.
		 */
		final List<String> calls = new CopyOnWriteArrayList<String>();

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Supplying its own view replaces the default screen layout; the window test checks
			// this view is in the hierarchy and the capture button absent.
			setView(new FrameLayout(getActivity()), null);
		}

		@Override
		public void onSensorChange(int sensor, boolean valid, SensorEvent event, Object extra) {
			calls.add("sensor " + sensor + " " + valid);
		}

		@Override
		public void onShowCaptureMode(int mode) {
			calls.add("mode " + mode);
		}

		@Override
		public void onCancelPicture(int reason) {
			calls.add("cancel " + reason);
		}

		@Override
		public void onStart(boolean hasBeenPaused) {
			calls.add("start " + hasBeenPaused);
		}

		@Override
		public void onStop(boolean isForced) {
			calls.add("stop " + isForced);
		}

		List<String> lifecycle() {
			// Keeps only "start ..." and "stop ..." entries, because "sensor", "mode" and "cancel"
			// do not begin with "st".
			return calls.stream().filter(call -> call.startsWith("st")).collect(Collectors.toList());
		}
	}

	@Before
	public void setUp() {
		_host = Robolectric.buildActivity(Activity.class).setup().get();
		// Both are static and set by the screen, so clearing them keeps a value left over from an
		// earlier test from satisfying this one's assertions.
		CameraActivity.DimensionMapper = null;
		CaptureImage._pointMapper = null;
	}

	/** The host ends each screen as Android would after finish(): paused, stopped, destroyed. */
	@After
	public void tearDown() {
		// Pause, stop, destroy is the order Android requires; ending screens here lets each one
		// unregister its listeners before the next test.
		for (ActivityController<CameraActivity> screen : _screens) screen.pause().stop().destroy();
		System.clearProperty(ShadowCameraDevice.PICTURE_PROPERTY);
	}

	private Map<String, Object> params(Object... pairs) {
		Map<String, Object> map = Pictures.params(pairs);
		// The host context always overwrites the pairs; the delay becomes 0 only if the test gave
		// none, so a test passing 300 or 5000 keeps its value.
		map.put(CaptureImage.PICTURE_CONTEXT, _host);
		map.putIfAbsent(CaptureImage.PICTURE_CAPTURE_DELAY, 0);
		return map;
	}

	/** Plays the host's part: builds the capture screen from the Intent that was started. */
	private CameraActivity start() {
		Intent intent = shadowOf(_host).getNextStartedActivity();
		// Confirms the capture call actually started the capture screen before building it.
		assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
		// setup() runs create, start and resume, so the screen is live and its listeners are
		// registered when start() returns.
		ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
		_screens.add(controller);
		return controller.get();
	}

	/** Runs the main looper, while the screen's background tasks work, until the condition holds. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Gives up after 20 seconds of real time. idleFor advances the paused main looper's clock
		// by 10 ms and runs what falls due, while the short sleep leaves real time for background
		// threads.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
		}
	}

	private static void run(long millis) throws InterruptedException {
		// Waits a fixed span of real time, pumping the looper meanwhile so posted work still runs.
		long end = System.currentTimeMillis() + millis;
		await(() -> System.currentTimeMillis() > end);
	}

	private static SensorManager sensorManager() {
		return (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	private static Sensor sensor(int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		// Registering with the shadow manager makes the sensor available to the screen when it
		// asks for sensors of this type.
		shadowOf(sensorManager()).addSensor(sensor);
		return sensor;
	}

	/** Sends a reading to the listeners registered for this sensor. */
	private static void send(Sensor sensor, float... values) {
		// Only listeners already registered receive the event, so readings must be sent after
		// start() has built the screen.
		shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
	}

	private static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Depth-first with the root first, so get(0) is the first match in layout order.
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	private static TextView label(Activity activity, String text) {
		// contentEquals compares against any CharSequence, so styled text still matches; the first
		// matching view wins.
		for (TextView view : views(activity.getWindow().getDecorView(), TextView.class))
			if (text.contentEquals(view.getText())) return view;
		throw new AssertionError("no label " + text);
	}

	private static View button(Activity activity, int index) {
		// Tests use index 1 for the cancel button and 3 for the torch button.
		return ((ViewGroup) activity.findViewById(R.id.id_buttonlayout)).getChildAt(index);
	}

	private static String flashMode() {
		// Reads the camera parameters through the pending picture parameters, so it reflects the
		// most recent takePicture call.
		return CaptureImage.getPictureParameters().getCaptureWindow().getCameraParameters().getFlashMode();
	}

	private File blankScene() throws Exception {
		File file = folder.newFile("blank.png");
		// A 400 x 300 uniform gray picture with no edges in it, so no document can be found in it.
		Files.write(file.toPath(), Pictures.encode(Pictures.image(400, 300, BufferedImage.TYPE_INT_RGB, Color.GRAY), "png"));
		return file;
	}

	@Test
	public void theCaptureButtonTakesThePicture() throws Exception {
		Picture callback = new Picture();
		CaptureImage.takePicture(callback, params());
		CameraActivity activity = start();
		activity.findViewById(R.id.id_capturebutton).performClick();
		await(() -> callback.picture != null);
		// The sample scene is 800x600; in portrait the camera delivers it turned to 600x800.
		BufferedImage picture = Pictures.decode(callback.picture);
		assertEquals(600, picture.getWidth());
		assertEquals(800, picture.getHeight());
		// Delivering the picture finishes the screen, and no cancel is reported alongside it.
		assertTrue(activity.isFinishing());
		assertNull(callback.canceled);
	}

	@Test
	public void immediateCaptureNeedsNoTouch() throws Exception {
		Picture callback = new Picture();
		CaptureImage.takePicture(callback, params(CaptureImage.PICTURE_IMMEDIATE, true));
		start();
		await(() -> callback.picture != null);
		// With PICTURE_IMMEDIATE the picture arrives with no click at all.
		assertEquals(600, Pictures.decode(callback.picture).getWidth());
	}

	@Test
	public void theCancelButtonAndTheBackKeyCancel() throws Exception {
		Picture callback = new Picture();
		CaptureImage.takePicture(callback, params(CaptureImage.PICTURE_BUTTON_CANCEL, true));
		CameraActivity activity = start();
		View cancel = button(activity, 1);
		// The cancel button shows only when PICTURE_BUTTON_CANCEL is set; the second screen below
		// leaves it GONE.
		assertEquals(View.VISIBLE, cancel.getVisibility());
		cancel.performClick();
		assertEquals(Integer.valueOf(PictureCallback.REASON_CANCEL), callback.canceled);
		assertTrue(activity.isFinishing());

		Picture back = new Picture();
		CaptureImage.takePicture(back, params());
		activity = start();
		assertEquals(View.GONE, button(activity, 1).getVisibility());
		// The back key cancels with the same reason as the button and delivers no picture.
		activity.onBackPressed();
		assertEquals(Integer.valueOf(PictureCallback.REASON_CANCEL), back.canceled);
		assertNull(back.picture);
	}

	@Test
	public void darknessShowsTheLightWarningAndWithOptimalConditionsCancelsAtTheTimeout() throws Exception {
		// The reading comes during the capture delay, before the sensors are checked.
		Sensor sensor = sensor(Sensor.TYPE_LIGHT);
		Picture callback = new Picture();
		CaptureImage.takePicture(callback, params(CaptureImage.PICTURE_SENSORS, "l", CaptureImage.PICTURE_IMMEDIATE, true,
				CaptureImage.PICTURE_OPTIMAL_CONDITIONS, true, CaptureImage.PICTURE_CAPTURE_DELAY, 300, CaptureImage.PICTURE_CAPTURE_TIMEOUT, 700));
		CameraActivity activity = start();
		long started = System.currentTimeMillis();
		// The first ImageView in the screen's hierarchy is taken as the light warning.
		ImageView warning = views(activity.findViewById(R.id.id_buttonlayout).getRootView(), ImageView.class).get(0);
		assertEquals(View.GONE, warning.getVisibility());
		send(sensor, 0);
		// The warning turns visible as soon as the dark reading arrives, with no looper pumping in
		// between.
		assertEquals(View.VISIBLE, warning.getVisibility());
		await(() -> callback.canceled != null);
		// The timeout counts from the start, the capture delay included.
		assertTrue(System.currentTimeMillis() - started >= 700);
		// With PICTURE_OPTIMAL_CONDITIONS, still-bad conditions at the timeout cancel with
		// REASON_OPTIMAL_CONDITIONS instead of taking the picture.
		assertEquals(Integer.valueOf(PictureCallback.REASON_OPTIMAL_CONDITIONS), callback.canceled);
		assertNull(callback.picture);

		// Without optimal conditions the picture is still taken after the timeout.
		Picture anyway = new Picture();
		CaptureImage.takePicture(anyway, params(CaptureImage.PICTURE_SENSORS, "l", CaptureImage.PICTURE_IMMEDIATE, true,
				CaptureImage.PICTURE_CAPTURE_DELAY, 300, CaptureImage.PICTURE_CAPTURE_TIMEOUT, 700));
		start();
		send(sensor, 0);
		await(() -> anyway.picture != null);
		assertNull(anyway.canceled);
	}

	@Test
	public void pictureCropDeliversTheGuidesPartAndMapsImagePointsOntoTheGuide() throws Exception {
		Picture callback = new Picture();
		CaptureImage.takePicture(callback, params(CaptureImage.PICTURE_CROP, true));
		CameraActivity activity = start();
		assertTrue(activity.findViewById(R.id.id_guidelinesview) instanceof PictureCropView);
		activity.findViewById(R.id.id_capturebutton).performClick();
		await(() -> callback.picture != null);

		// The screen publishes the mapper statically once a cropped picture is taken, and setUp
		// cleared any earlier one.
		Rect crop = CameraActivity.DimensionMapper.GetImageCropRectangle();
		Rect guide = CameraActivity.DimensionMapper.GetViewGuideRectangle();
		BufferedImage picture = Pictures.decode(callback.picture);
		// The delivered picture is exactly the crop rectangle, not the whole 600 x 800 frame.
		assertEquals(crop.width(), picture.getWidth());
		assertEquals(crop.height(), picture.getHeight());
		// The guide keeps the default 8.5:11 aspect on the screen; its part lies inside the 600x800 picture.
		assertEquals(8.5 / 11, (double) guide.width() / guide.height(), 0.01);
		assertTrue(crop.left >= 0 && crop.top >= 0 && crop.right <= 600 && crop.bottom <= 800);
		assertTrue(crop.width() > 300 && crop.height() > 400);

		// imagePointToView maps the cropped picture's origin to the guide's top-left corner and
		// its far corner (crop width, crop height) to the guide's bottom-right, within half a
		// pixel.
		assertEquals(new PointF(guide.left, guide.top), CaptureImage.imagePointToView(new PointF(0, 0)));
		PointF corner = CaptureImage.imagePointToView(new PointF(crop.width(), crop.height()));
		assertEquals(guide.right, corner.x, 0.5);
		assertEquals(guide.bottom, corner.y, 0.5);
	}

	@Test
	public void guidelinesShowTheCornerGuides() throws Exception {
		CaptureImage.takePicture(new Picture(), params(CaptureImage.PICTURE_GUIDELINES, true));
		// PICTURE_GUIDELINES adds a GuidelinesView; without it the guidelines view is absent.
		assertTrue(start().findViewById(R.id.id_guidelinesview) instanceof GuidelinesView);

		CaptureImage.takePicture(new Picture(), params());
		assertNull(start().findViewById(R.id.id_guidelinesview));
	}

	@Test
	public void theTorchButtonTogglesTheFlashMode() throws Exception {
		CaptureImage.takePicture(new Picture(), params(CaptureImage.PICTURE_BUTTON_TORCH, true));
		CameraActivity activity = start();
		View torch = button(activity, 3);
		assertEquals(View.VISIBLE, torch.getVisibility());
		// The torch starts off, and each click on the torch button flips the flash mode between
		// off and torch.
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
		torch.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
		torch.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());

		CaptureImage.takePicture(new Picture(), params(CaptureImage.PICTURE_TORCH, true));
		activity = start();
		// PICTURE_TORCH starts the new screen with the torch already on.
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
	}

	@Test
	public void theLevelSensorReadsGravityWithoutTheMotionSensor() throws Exception {
		Sensor gravity = sensor(Sensor.TYPE_GRAVITY);
		Sensor magnetic = sensor(Sensor.TYPE_MAGNETIC_FIELD);
		AppWindow window = new AppWindow();
		// An empty sensor string turns off the other sensors, so only the level sensor can produce
		// the report checked below.
		CaptureImage.takePicture(new Picture(), params(CaptureImage.PICTURE_CAPTUREWINDOW, window, CaptureImage.PICTURE_SENSORS, ""));
		// Set on the parameters takePicture just stored, before start() builds the screen that
		// reads them.
		CaptureImage.getPictureParameters().setLevelSensor(true);
		start();
		// A device lying flat: gravity straight down, the magnetic field to the north and down.
		send(gravity, 0, 0, 9.81f);
		send(magnetic, 0, 22, -40);
		// Gravity plus a magnetic reading is enough for the level sensor to report valid, with no
		// motion sensor registered.
		assertTrue(window.calls.contains("sensor 3 true"));
	}

	@Test
	public void labelsShowWhileWaitingAndTheCaptureLabelWhileCapturing() throws Exception {
		CaptureImage.takePicture(new Picture(), params(CaptureImage.PICTURE_LABEL_EDGE, "Edge", CaptureImage.PICTURE_LABEL_CENTER, "Centre",
				CaptureImage.PICTURE_LABEL_CAPTURE, "Hold still", CaptureImage.PICTURE_CAPTURE_DELAY, 5000));
		CameraActivity activity = start();
		assertEquals(View.VISIBLE, label(activity, "Edge").getVisibility());
		assertEquals(View.VISIBLE, label(activity, "Centre").getVisibility());
		assertEquals(View.GONE, label(activity, "Hold still").getVisibility());

		activity.findViewById(R.id.id_capturebutton).performClick();
		assertEquals(View.GONE, label(activity, "Edge").getVisibility());
		assertEquals(View.GONE, label(activity, "Centre").getVisibility());
		assertEquals(View.VISIBLE, label(activity, "Hold still").getVisibility());
		// Cancels so the delayed capture does not finish after the test.
		activity.onBackPressed();
	}

	@Test
	public void theQualitySensorDeliversAPictureThatPassesAndRetakesOneThatFallsShort() throws Exception {
		HashMap<String, Object> measures = new HashMap<String, Object>();
		// A single quadrilateral measure with threshold 50 decides whether a picture passes.
		measures.put(CaptureImage.MEASURE_QUADRILATERAL, 50);
		Picture good = new Picture();
		CaptureImage.takePicture(good, params(CaptureImage.PICTURE_SENSORS, "q", CaptureImage.PICTURE_QUALITY_MEASURES, measures, CaptureImage.PICTURE_IMMEDIATE, true));
		start();
		await(() -> good.picture != null);

		// A scene with no document falls short, so the screen takes picture after picture.
		System.setProperty(ShadowCameraDevice.PICTURE_PROPERTY, blankScene().getPath());
		AppWindow window = new AppWindow();
		Picture bad = new Picture();
		CaptureImage.takePicture(bad, params(CaptureImage.PICTURE_SENSORS, "q", CaptureImage.PICTURE_QUALITY_MEASURES, measures,
				CaptureImage.PICTURE_IMMEDIATE, true, CaptureImage.PICTURE_CAPTUREWINDOW, window));
		CameraActivity activity = start();
		// At least two failing quality reports show the screen retaking rather than delivering or
		// giving up.
		await(() -> window.calls.stream().filter("sensor 5 false"::equals).count() >= 2);
		assertNull(bad.picture);
		activity.onBackPressed();
		assertEquals(Integer.valueOf(PictureCallback.REASON_CANCEL), bad.canceled);

		// The default window shows the quality warning, with no other sensor in use.
		CaptureImage.takePicture(new Picture(), params(CaptureImage.PICTURE_SENSORS, "q", CaptureImage.PICTURE_QUALITY_MEASURES, measures, CaptureImage.PICTURE_IMMEDIATE, true));
		CameraActivity shown = start();
		ImageView warning = views(shown.getWindow().getDecorView(), ImageView.class).get(0);
		// The default window turns its warning visible once the quality check fails, with no other
		// sensor in use.
		await(() -> warning.getVisibility() == View.VISIBLE);
		shown.onBackPressed();
	}

	@Test
	public void continuousCaptureSendsPictureAfterPictureUntilTheCallbackStops() throws Exception {
		final List<Double> similarities = new CopyOnWriteArrayList<Double>();
		final List<Long> times = new CopyOnWriteArrayList<Long>();
		final ContinuousCaptureOperation[] answers = { ContinuousCaptureOperation.ContinuousCaptureContinue,
				ContinuousCaptureOperation.ContinuousCaptureContinueWithPrevious, ContinuousCaptureOperation.ContinuousCaptureContinue,
				ContinuousCaptureOperation.ContinuousCaptureStop };
		ContinuousCaptureCallback callback = new ContinuousCaptureCallback() {
			public ContinuousCaptureOperation newImage(byte[] imageData, Map<String, Object> metadata) {
				assertEquals(600, Pictures.decode(imageData).getWidth());
				similarities.add((Double) metadata.get(CAPTURE_SIMILARITY));
				times.add(System.currentTimeMillis());
				// The reading is added before indexing, so size() - 1 is this call's index; the
				// fourth answer, Stop, ends the screen.
				return answers[similarities.size() - 1];
			}

			public void onContinuousCaptureCanceled(int reason) {
				fail();
			}
		};
		CaptureImage.continuousCapture(callback, params(CaptureImage.PICTURE_IMMEDIATE, true, CaptureImage.PICTURE_CONTINUOUS_CAPTURE_FRAME_DELAY, 300));
		CameraActivity activity = start();
		// The screen finishing is the sign that Stop took effect.
		await(activity::isFinishing);
		assertEquals(4, similarities.size());
		// The first has nothing to compare with; after ContinueWithPrevious the earlier baseline stays.
		assertEquals(0, similarities.get(0), 0);
		assertEquals(1, similarities.get(1), 0.001);
		assertEquals(1, similarities.get(2), 0.001);
		assertEquals(1, similarities.get(3), 0.001);
		// Consecutive frames arrive at least the 300 ms frame delay apart.
		for (int i = 1; i < times.size(); i++) assertTrue(times.get(i) - times.get(i - 1) >= 300);
	}

	@Test
	public void cancellingAContinuousCaptureTellsTheCallback() throws Exception {
		final Integer[] reason = { null };
		CaptureImage.continuousCapture(new ContinuousCaptureCallback() {
			public ContinuousCaptureOperation newImage(byte[] imageData, Map<String, Object> metadata) {
				return ContinuousCaptureOperation.ContinuousCaptureContinue;
			}

			public void onContinuousCaptureCanceled(int r) {
				reason[0] = r;
			}
		}, params(CaptureImage.PICTURE_BUTTON_CANCEL, true));
		CameraActivity activity = start();
		button(activity, 1).performClick();
		// The cancel button reports through onContinuousCaptureCanceled, and the screen finishes.
		assertEquals(Integer.valueOf(ContinuousCaptureCallback.REASON_CANCEL), reason[0]);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anAppsCaptureWindowGetsTheHooksAndDrivesTheScreen() throws Exception {
		Sensor sensor = sensor(Sensor.TYPE_LIGHT);
		AppWindow window = new AppWindow();
		Picture callback = new Picture();
		CaptureImage.takePicture(callback, params(CaptureImage.PICTURE_CAPTUREWINDOW, window, CaptureImage.PICTURE_SENSORS, "l"));
		CameraActivity activity = start();
		assertTrue(window.getView() instanceof FrameLayout);
		// Checks by identity that the window's own FrameLayout is in the screen's hierarchy.
		assertEquals(window.getView(), views(activity.getWindow().getDecorView(), FrameLayout.class).stream().filter(v -> v == window.getView()).findFirst().get());
		// The screen reports the idle mode to the window, and the default capture button is
		// absent.
		assertTrue(window.calls.contains("mode " + CaptureWindow.CAPTURE_MODE_IDLE));
		assertNull(activity.findViewById(R.id.id_capturebutton));
		assertEquals(Arrays.asList("start false"), window.lifecycle());
		// Sent to the background and brought back.
		_screens.get(0).pause().stop().start().resume();
		assertEquals(Arrays.asList("start false", "stop true", "start true"), window.lifecycle());

		send(sensor, 0);
		assertTrue(window.calls.contains("sensor 1 false"));
		// A light reading of 0 is reported invalid and makes areAllSensorsValid false; a reading
		// of 1000 makes it true again.
		assertFalse(window.areAllSensorsValid());
		send(sensor, 1000);
		assertTrue(window.areAllSensorsValid());

		assertNotNull(window.getCameraParameters());
		window.setTorch(true);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, window.getCameraParameters().getFlashMode());

		// A crop zone gives the guide rectangle inside it, at the 8.5:11 aspect.
		Rect guide = window.setCropZoneForPreview(new Rect(20, 40, 300, 440));
		// The zone is 280 x 400; at 8.5:11 a width of 280 needs a height of 280 * 11 / 8.5 ≈ 362,
		// centred as (400 - 362) / 2 = 19, giving top 59 and bottom 421.
		assertEquals(new Rect(20, 59, 300, 421), guide);
		assertEquals(guide, window.getCropGuidelineForPreview());

		window.beginTakePicture();
		// beginTakePicture switches the window to the capturing mode before the picture arrives.
		assertTrue(window.calls.contains("mode " + CaptureWindow.CAPTURE_MODE_CAPTURING));
		await(() -> callback.picture != null);

		Picture canceled = new Picture();
		AppWindow second = new AppWindow();
		CaptureImage.takePicture(canceled, params(CaptureImage.PICTURE_CAPTUREWINDOW, second));
		start();
		second.cancelPicture(PictureCallback.REASON_CANCEL);
		// cancelPicture reaches both the window's hook and the app's callback with the same
		// reason.
		assertTrue(second.calls.contains("cancel 0"));
		assertEquals(Integer.valueOf(PictureCallback.REASON_CANCEL), canceled.canceled);
		// Removed from the list so tearDown does not end it a second time; an ordinary end shows
		// as "stop false", not forced.
		_screens.remove(1).pause().stop().destroy();
		assertEquals(Arrays.asList("start false", "stop false"), second.lifecycle());
	}

	@Test
	public void noContextOrNoCallbackThrows() {
		Map<String, Object> noContext = new HashMap<String, Object>();
		ContinuousCaptureCallback continuous = new ContinuousCaptureCallback() {
			public ContinuousCaptureOperation newImage(byte[] imageData, Map<String, Object> metadata) {
				return null;
			}

			public void onContinuousCaptureCanceled(int reason) {
			}
		};
		// Each of the four calls lacks either the context or the callback and must throw
		// IllegalArgumentException. fail() throws AssertionError, which the catch does not take,
		// so a call that returns normally fails the test.
		Runnable[] calls = { () -> CaptureImage.takePicture(new Picture(), noContext), () -> CaptureImage.takePicture(null, params()),
				() -> CaptureImage.continuousCapture(continuous, noContext), () -> CaptureImage.continuousCapture(null, params()) };
		for (Runnable call : calls) {
			try {
				call.run();
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
