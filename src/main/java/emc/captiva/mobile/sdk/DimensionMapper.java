package emc.captiva.mobile.sdk;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

// Note: This class is split into methods that operate in the logical coordinate spaces (e.g., image dimensions) and screen coordinate spaces (view dimensions).
//       It maintains the integrity of each coordinate space and provides an abstracted way to operate within both.
//       Conversions between the two spaces are done using a couple utility function.
class DimensionMapper {
	/**
	 * Margin factor for the capture guide: 4% of each view dimension is left free, split 2% per
	 * side. For a 1000 px wide view that is 20 px on the left and 20 px on the right.
	 */
	public static final float GuidePadding = 0.96f;
	private static final String TAG = DimensionMapper.class.getSimpleName();
	SizeFloat _viewSize;
	SizeFloat _imageSize;
	SizeFloat _aspectSize;
	SizeFloat _buttonBarSize;
	Rect _viewGuideRectangle;
	Rect _imageCropRectangle;
	boolean _mapOffsetImage;

	public DimensionMapper(SizeFloat viewSize, SizeFloat imageSize, SizeFloat aspectSize, SizeFloat buttonBarSize) {
		Log.i(TAG, String.format("Camera ViewSize (w=%.0f, h=%.0f, ratio: %.2f), ImageSize (w=%.0f, h=%.0f, ratio: %.2f), AspectSize (w=%.0f, h=%.0f), buttonBarSize (w=%.0f, h=%.0f)",
				viewSize.width, viewSize.height, viewSize.width / viewSize.height,
				imageSize.width, imageSize.height, imageSize.width / imageSize.height,
				aspectSize != null ? aspectSize.width : 0, aspectSize != null ? aspectSize.height : 0,
				buttonBarSize != null ? buttonBarSize.width : 0, buttonBarSize != null ? buttonBarSize.height : 0));
		_viewSize = viewSize;
		_imageSize = imageSize;
		_aspectSize = aspectSize;
		_buttonBarSize = buttonBarSize;
		_mapOffsetImage = false;
		// SetCropZone always assigns both rectangles, so after construction the getters return
		// computed values and MapImageToView can use them.
		SetSize(_viewSize, _imageSize, _aspectSize, _buttonBarSize);
	}

	/**
	 * Returns the crop rectangle in image coordinates.
	 */
	public Rect GetImageCropRectangle() {
		return _imageCropRectangle;
	}

	/**
	 * Returns the guide rectangle on the drawing surface.
	 */
	public Rect GetViewGuideRectangle() {
		return _viewGuideRectangle;
	}

	/**
	 * Builds a crop rectangle on the drawing surface for the given zone, image and aspect sizes.
	 * @param bounds The boundary on which to draw the crop (in screen coordinates).
	 * @param viewSize The actual size of the screen window (logical display units).
	 * @param imageSize The actual size of the image.
	 * @param aspectSize The aspect ratio (width, height).  Pass a zero or negative size to use the size of the bounds.
	 */
	public void SetCropZone(Rect bounds, SizeFloat viewSize, SizeFloat imageSize, SizeFloat aspectSize) {
		// If the aspectSize is zero then set it to be the size of the bounds:
		if (aspectSize.width <= 0 || aspectSize.height <= 0) {
			aspectSize = new SizeFloat(bounds.width(), bounds.height());
		}

		// The aspect ratio only decides which side of the bounds limits the guide. The other side
		// is derived from it.
		float aspectRatio = aspectSize.width / aspectSize.height;

		SizeFloat boundsSize = new SizeFloat(bounds.width(), bounds.height());
		float boundsRatio = boundsSize.width / boundsSize.height;

		SizeFloat viewGuideSize;
		// Bounds wider than the aspect means the height limits the guide. Example: bounds 900x600
		// (1.5) and aspect 4:3 (1.33) give width 600*4/3 = 800, so the guide is 800x600 and is
		// centred 50 px in from the left.
		if (boundsRatio > aspectRatio) {
			// Use aspect height with aspect width ratio to find the width:
			float distWidth = ConvertFloat(boundsSize.height, aspectSize.height, aspectSize.width);
			viewGuideSize = new SizeFloat(distWidth, boundsSize.height);
		}
		else {
			// Use aspect width with aspect height ratio to find the height:
			float distHeight = ConvertFloat(boundsSize.width, aspectSize.width, aspectSize.height);
			viewGuideSize = new SizeFloat(boundsSize.width, distHeight);
		}

		// Each axis is scaled on its own, so the image crop matches the on-screen guide only if
		// the view and image aspects agree.
		SizeFloat imageGuideSize = ConvertSize(viewGuideSize, viewSize, imageSize);

		// Convert the screen location to an image location:
		PointF viewGuideTopLeft = new PointF(bounds.left + (boundsSize.width - viewGuideSize.width) / 2, bounds.top + (boundsSize.height - viewGuideSize.height) / 2);
		PointF imageGuideTopLeft = ConvertPoint(viewGuideTopLeft, viewSize, imageSize);

		// Right and bottom come from the unrounded top-left plus the size, so rounding error does
		// not build up across edges.
		_viewGuideRectangle = new Rect(Math.round(viewGuideTopLeft.x), Math.round(viewGuideTopLeft.y), Math.round(viewGuideTopLeft.x + viewGuideSize.width), Math.round(viewGuideTopLeft.y + viewGuideSize.height));
		_imageCropRectangle = new Rect(Math.round(imageGuideTopLeft.x), Math.round(imageGuideTopLeft.y), Math.round(imageGuideTopLeft.x + imageGuideSize.width), Math.round(imageGuideTopLeft.y + imageGuideSize.height));
	}

	static SizeFloat ConvertSize(SizeFloat size, SizeFloat from, SizeFloat to) {
		return new SizeFloat((size.width * to.width) / from.width, (size.height * to.height) / from.height);
	}
	/**
	 * Plain float division: a zero 'from' yields Infinity or NaN instead of throwing.
	 */
	static float ConvertFloat(float value, float from, float to) {
		return (value * to) / from;
	}
	static PointF ConvertPoint(PointF value, SizeFloat from, SizeFloat to) {
		return new PointF((value.x * to.width) / from.width, (value.y * to.height) / from.height);
	}

	/**
	 * Updates the dimensions
	 */
	void SetSize(SizeFloat viewSize, SizeFloat imageSize, SizeFloat aspectSize, SizeFloat buttonBarSize) {
		// Calculate the capture guide rectangle margins (half the padding on each side):
		float paddedWidth = (1 - GuidePadding) / 2 * viewSize.width;
		float paddedHeight = (1 - GuidePadding) / 2 * viewSize.height;

		// Crop zone inside the margins, leaving room for the button bar:
		Rect cropBoundsViewSpace = new Rect(Math.round(paddedWidth), Math.round(paddedHeight), Math.round(viewSize.width - paddedWidth - buttonBarSize.width), Math.round(viewSize.height - paddedHeight - buttonBarSize.height));

		// The button bar size is taken off the right and bottom edges only, so the bar must sit on
		// one of those sides. Pass a zero width or height for the side it does not occupy.
		SetCropZone(cropBoundsViewSpace, viewSize, imageSize, aspectSize);
	}

	/**
	 * Converts a point in image coordinates to view coordinates.
	 */
	PointF MapImageToView(PointF imagePoint) {
		// When set, the whole image maps onto the whole view. Otherwise the crop rectangle maps
		// onto the guide rectangle.
		if (_mapOffsetImage) {
			return ConvertPoint(imagePoint, _imageSize, _viewSize);
		}
		else {
			// Example: crop 1600x1200 and guide 800x600 halve the coordinates. The guide's left
			// and top are then added back, so image (0,0) lands on the guide's top-left corner.
			PointF ret = ConvertPoint(imagePoint, Rect2SizeFloat(_imageCropRectangle), Rect2SizeFloat(_viewGuideRectangle));
			return new PointF(ret.x + _viewGuideRectangle.left, ret.y + _viewGuideRectangle.top);
		}
	}

	private SizeFloat Rect2SizeFloat(Rect rect) {
		return new SizeFloat(rect.width(), rect.height());
	}
}
