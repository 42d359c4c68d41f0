/*
 * Wraps an image held by a native library behind a long handle. Construction allocates or copies a
 * native image, or adopts an existing handle. The native methods then edit, measure or convert the
 * image in place. getBitmap copies pixels into a new ARGB_8888 Bitmap, and free releases the
 * native memory.
 */
package emc.captiva.mobile.sdk;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Class housing the raw image data to be processed by the native library.
 */
class RawImage {

	/**
	 * Native handle; it reads 0 after free.
	 */
	private long _rawImage;

	static native boolean addLicenseKey(String xlk, String password);

	RawImage() {
		_rawImage = invokeConstructor();
	}

	RawImage(RawImage rawImage) {
		_rawImage = invokeCopyConstructor(rawImage._rawImage);
	}

	private static native long invokeConstructor();

	private static native long invokeCopyConstructor(long source);

	private native void invokeFree();

	private native void invokeCrop(int left, int top, int right, int bottom);

	private native void invokeGetBitmap(Bitmap bitmap);

	/**
	 * Adopts an existing handle without allocating; free on this object releases that handle.
	 */
	RawImage(long rawImage) {
		_rawImage = rawImage;
	}

	void free() {
		invokeFree();
		// Zeroing the handle makes getAddress report 0 once the native image is gone.
		_rawImage = 0;
	}

	static native byte[] toBytes(byte[] buffer);

	long getAddress() {
		return _rawImage;
	}

	native void grayscale();

	native void contrastBrightness(int contrast, int brightness);

	native void removeNoise(int size, int threshold);

	native int measureQuality(int[] measures, int[] values);

	native int testQuality(int[] measures, int[] thresholds, int[] outQuadPoints);

	native void decimateToGray(int scaleDownFactor, RawImage outImage);

	native double compareTo(RawImage comparisonImage);

	native void adaptiveThreshold(boolean force, int blackness);

	native void rotate(int degrees);

	native void resize(int width, int height);

	void crop(Rect cropRegion) {
		invokeCrop(cropRegion.left, cropRegion.top, cropRegion.right, cropRegion.bottom);
	}

	Bitmap getBitmap() {
		// The bitmap matches the native image size, e.g. a 1000x800 image gives a 1000x800
		// ARGB_8888 bitmap.
		Bitmap result = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		try {
			invokeGetBitmap(result);
		} catch (RuntimeException ex) {
			// The bitmap is recycled before rethrowing, so a failed copy does not keep its pixel
			// memory.
			result.recycle();
			throw ex;
		}
		return result;
	}

	native void perspective();

	native int getWidth();

	native int getHeight();

	native boolean isGray();

	native boolean isColor();

	native boolean isBinary();

	native void autoCrop(double padding);

	native int[] findQuadrilateral();

	native void cropToQuadrilateral(int[] corners);

	native int[] getAutoCropRect(double threshold, double padding);

	native boolean checkProcessingConstraints();
}
