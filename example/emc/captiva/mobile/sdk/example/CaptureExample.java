package emc.captiva.mobile.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import emc.captiva.mobile.sdk.CameraActivity;
import emc.captiva.mobile.sdk.CaptureImage;
import emc.captiva.mobile.sdk.PictureCallback;
import emc.captiva.mobile.sdk.QuadrilateralCropActivity;
import emc.captiva.mobile.sdk.QuadrilateralCropCallback;
import emc.captiva.mobile.sdk.R;

/**
 * The host app's part, with Robolectric as Android: takes a picture with the camera stand-in,
 * filters and saves it as JPG, PNG and TIF, then crops it on the crop screen after moving one
 * corner, and saves that. Run it as the README says; the camera's scene is the file named by
 * -Dcamera.picture (else the stand-in's sample), the output folder -Dexample.output.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureExample {

	private byte[] _picture;
	private Boolean _cropped;

	@Test
	public void run() throws Exception {
		File output = new File(System.getProperty("example.output", "target/example"));
		output.mkdirs();
		Activity app = Robolectric.buildActivity(Activity.class).setup().get();

		// 1. Take a picture.
		Map<String, Object> capture = new HashMap<String, Object>();
		capture.put(CaptureImage.PICTURE_CONTEXT, app);
		capture.put(CaptureImage.PICTURE_IMMEDIATE, true);
		CaptureImage.takePicture(new PictureCallback() {
			public void onPictureTaken(byte[] picture) {
				_picture = picture;
			}

			public void onPictureCanceled(int reason) {
				throw new IllegalStateException("picture canceled: " + reason);
			}
		}, capture);
		ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		await(() -> _picture != null);
		camera.pause().stop().destroy();
		System.out.printf("onPictureTaken: %d bytes of JPEG (scene: %s)%n", _picture.length, System.getProperty("camera.picture", "the camera stand-in's sample"));

		// 2. Load it, filter it and save it.
		CaptureImage.load(_picture);
		System.out.println("getImageProperties: " + CaptureImage.getImageProperties());
		CaptureImage.applyFilters(new String[] { CaptureImage.FILTER_PERSPECTIVE, CaptureImage.FILTER_ADAPTIVE_BINARY }, null);
		System.out.println("after Deskew and AdaptiveBinary: " + CaptureImage.getImageProperties());
		save(new File(output, "filtered.jpg"), CaptureImage.SAVE_JPG);
		save(new File(output, "filtered.png"), CaptureImage.SAVE_PNG);
		save(new File(output, "filtered.tif"), CaptureImage.SAVE_TIF);

		// 3. Crop it on the crop screen, one corner moved a little.
		CaptureImage.load(_picture);
		HashMap<String, Object> crop = new HashMap<String, Object>();
		crop.put(CaptureImage.CROP_CONTEXT, app);
		CaptureImage.showQuadrilateralCrop(new QuadrilateralCropCallback() {
			public void cropComplete(boolean cropped) {
				_cropped = cropped;
			}
		}, crop);
		Intent started = shadowOf(app).getNextStartedActivity();
		Activity cropScreen = Robolectric.buildActivity(QuadrilateralCropActivity.class, started).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Point corner = topLeftOnScreen(cropScreen);
		View frame = cropScreen.findViewById(R.id.QuadrilateralCropView);
		touch(frame, MotionEvent.ACTION_DOWN, corner.x, corner.y);
		touch(frame, MotionEvent.ACTION_MOVE, corner.x + 10, corner.y + 10);
		touch(frame, MotionEvent.ACTION_UP, corner.x + 10, corner.y + 10);
		System.out.printf("moved the top-left corner from %s by (10, 10) on the screen%n", corner);
		ArrayList<View> cropButton = new ArrayList<View>();
		cropScreen.getWindow().getDecorView().findViewsWithText(cropButton, cropScreen.getString(R.string.crop), View.FIND_VIEWS_WITH_TEXT);
		cropButton.get(0).performClick();
		System.out.println("cropComplete: " + _cropped + ", " + CaptureImage.getImageProperties());
		save(new File(output, "cropped.jpg"), CaptureImage.SAVE_JPG);
	}

	/** Where the frame's top-left corner is drawn: the document's corner on the centred, scaled image. */
	private static Point topLeftOnScreen(Activity cropScreen) {
		ImageView image = (ImageView) cropScreen.findViewById(R.id.ImageView);
		Rect shown = image.getDrawable().getBounds();
		float scale = shown.width() / (float) (Integer) CaptureImage.getImageProperties().get(CaptureImage.IMAGE_PROPERTY_WIDTH);
		Point[] corners = CaptureImage.getQuadrilateralCropCorners();
		Point document = corners.length == 4 ? corners[0] : new Point(0, 0);
		return new Point(Math.round(document.x * scale) + (image.getWidth() - shown.width()) / 2,
				Math.round(document.y * scale) + (image.getHeight() - shown.height()) / 2);
	}

	private static void save(File file, String encoding) throws Exception {
		CaptureImage.saveToFile(file.getPath(), encoding, null);
		System.out.printf("saveToFile: %s (%d bytes)%n", file, file.length());
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Runs the main looper, while the capture screen's background work goes on, until done. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new IllegalStateException("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
		}
	}
}
