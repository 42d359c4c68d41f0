package emc.captiva.mobile.sdk.stubs;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the device's camera (android.hardware.Camera), registered for Robolectric in
 * robolectric.properties. Robolectric's own shadow has no camera, no focus or flash modes, never
 * answers autoFocus and takes empty pictures; this one answers as one back camera (sensor
 * orientation 90, focus modes auto and continuous-picture, flash modes off and torch) and takes
 * its picture from an image file, the scene in front of the camera: the file named by the system
 * property {@value #PICTURE_PROPERTY}, else the sample {@value #SAMPLE_PICTURE}. The picture
 * arrives as a camera delivers it after Parameters.setRotation: a JPEG turned clockwise by that
 * rotation.
 */
@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {

	public static final String PICTURE_PROPERTY = "camera.picture";
	public static final String SAMPLE_PICTURE = "stubs/sample-page.jpg";

	@RealObject
	private Camera _camera;
	private boolean _configured;

	@Implementation
	protected static int getNumberOfCameras() {
		return 1;
	}

	@Implementation
	protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
		if (cameraId != 0) throw new RuntimeException("Unknown camera ID");
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
	}

	@Implementation
	@Override
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		if (!_configured) {
			_configured = true;
			BufferedImage scene = scene();
			String size = scene.getWidth() + "x" + scene.getHeight();
			parameters.set("picture-size-values", size + ",320x240");
			parameters.set("picture-size", size);
			parameters.set("preview-size-values", size + ",320x240");
			parameters.set("preview-size", size);
			parameters.set("focus-mode-values", Camera.Parameters.FOCUS_MODE_AUTO + "," + Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			parameters.set("focus-mode", Camera.Parameters.FOCUS_MODE_AUTO);
			parameters.set("flash-mode-values", Camera.Parameters.FLASH_MODE_OFF + "," + Camera.Parameters.FLASH_MODE_TORCH);
			parameters.set("flash-mode", Camera.Parameters.FLASH_MODE_OFF);
			parameters.set("whitebalance-values", "auto");
		}
		return parameters;
	}

	@Implementation
	@Override
	protected void autoFocus(final Camera.AutoFocusCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onAutoFocus(true, _camera);
			}
		});
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
		String rotation = getParameters().get("rotation");
		final byte[] picture = jpeg(rotate(scene(), rotation == null ? 0 : Integer.parseInt(rotation)));
		stopPreview();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (jpeg != null) jpeg.onPictureTaken(picture, _camera);
			}
		});
	}

	private static BufferedImage scene() {
		try {
			BufferedImage image = ImageIO.read(new File(System.getProperty(PICTURE_PROPERTY, SAMPLE_PICTURE)));
			BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			rgb.getGraphics().drawImage(image, 0, 0, null);
			return rgb;
		} catch (IOException e) {
			throw new IllegalStateException("No picture for the camera stand-in", e);
		}
	}

	/** Clockwise by 0, 90, 180 or 270 degrees. */
	private static BufferedImage rotate(BufferedImage image, int degrees) {
		if (degrees % 360 == 0) return image;
		boolean swap = degrees % 180 != 0;
		int width = swap ? image.getHeight() : image.getWidth();
		int height = swap ? image.getWidth() : image.getHeight();
		AffineTransform transform = new AffineTransform();
		transform.translate(width / 2.0, height / 2.0);
		transform.rotate(Math.toRadians(degrees));
		transform.translate(-image.getWidth() / 2.0, -image.getHeight() / 2.0);
		BufferedImage rotated = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(image, rotated);
		return rotated;
	}

	private static byte[] jpeg(BufferedImage image) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
