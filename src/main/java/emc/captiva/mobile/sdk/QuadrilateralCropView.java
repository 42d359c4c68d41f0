/*
 * Shows an editable four-corner crop outline over an image area and lets the user drag its
 * corners. A touch-down on a corner copies all corners into a scratch array. Each move clamps the
 * dragged corner, applies it to that copy, and commits it to the live corners only if the shape
 * stays convex and both neighbouring edges stay long enough. onDraw can shade the area outside the
 * outline, then strokes the outline and the corner circles. setParameters sets the paint and
 * radii, and setBitmapRect limits where corners may go.
 */
package emc.captiva.mobile.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class QuadrilateralCropView extends View {

	/**
	 * Minimum touch size in dp; setParameters never lets the touch radius drop below it.
	 */
	static int DEFAULT_TOUCH_RADIUS_SIZE = 24;

	/**
	 * Touch radius in pixels, used for corner hit tests and, doubled, as the shortest allowed edge
	 * next to a dragged corner.
	 */
	private float _touchRadius = DEFAULT_TOUCH_RADIUS_SIZE;

	private float _circleRadius = DEFAULT_TOUCH_RADIUS_SIZE;

	private Paint _maskPaint;

	private Paint _boundsPaint;

	/**
	 * Corners in view pixels, in the order top-left, top-right, bottom-right, bottom-left; every
	 * index from 0 to 3 is read without a length check.
	 */
	private Point[] _bounds;

	/**
	 * Points at an element of _bounds itself, so writing to it moves that corner.
	 */
	private Point _selected;

	/**
	 * Scratch copy made at touch-down; each move is applied here first and tested before it
	 * reaches _bounds.
	 */
	private Point[] _boundsToTestForConvex;

	/**
	 * Image area in view coordinates; dragged corners are clamped to it.
	 */
	private Rect _bitmapRect;

	private boolean _cropShadeBackground;

	private Path _leftMaskPath = new Path();

	private Path _topMaskPath = new Path();

	private Path _rightMaskPath = new Path();

	private Path _bottomMaskPath = new Path();

	private Path _cropPath = new Path();

	private Context _context;

	private int _selectedBoundsIndex;

	public QuadrilateralCropView(Context context, AttributeSet attrs) {
		super(context, attrs);

		_context = context;

		_maskPaint = new Paint();
		// The paint keeps its default black colour, so alpha 128 gives a half-transparent dark
		// shade.
		_maskPaint.setAlpha(128);
		_maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		_boundsPaint = new Paint();
		_boundsPaint.setStrokeWidth(4);
		_boundsPaint.setColor(Color.BLUE);
		_boundsPaint.setAntiAlias(true);
		_boundsPaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Returns true for every event, so the view keeps receiving the rest of the gesture.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				_selected = null;
				
				// Check if any of the four corner points are "touched".
				for (int i = 0; i < _bounds.length; i++) {
					// The hit test uses a square of half-width _touchRadius, not a circle; when
					// corners overlap, the lowest index wins because of the break.
					if (Math.abs(_bounds[i].x - event.getX()) <= _touchRadius && Math.abs(_bounds[i].y - event.getY()) <= _touchRadius) {
						_boundsToTestForConvex = new Point[_bounds.length];
						
						for (int n = 0; n < _bounds.length; n++) {
							_boundsToTestForConvex[n] = new Point(_bounds[n]);
						}
						
						_selectedBoundsIndex = i;
						_selected = _bounds[i];
						invalidate();
						break;
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (_selected != null) {
					// Fractional touch coordinates are truncated to whole pixels.
					int newX = (int) event.getX();
					int newY = (int) event.getY();

					final int left = getBitmapRect().left;
					final int top = getBitmapRect().top;
					final int right = getBitmapRect().right;
					final int bottom = getBitmapRect().bottom;

					// Limit the selected point to inside the bounds of the image.
					newX = newX < left ? left : newX;
					newY = newY < top ? top : newY;
					newX = newX > right ? right : newX;
					newY = newY > bottom ? bottom : newY;

					// Each corner may not cross the two opposite corners on either axis. For
					// example, with corner 1 at (300,50) and corner 2 at (280,400), corner 0 may
					// not move right of x=280.
					final int maxLeftHorizontalX = Math.max(_boundsToTestForConvex[0].x, _boundsToTestForConvex[3].x);
					final int maxTopVerticalY = Math.max(_boundsToTestForConvex[0].y, _boundsToTestForConvex[1].y);
					final int maxRightHorizontalX = Math.min(_boundsToTestForConvex[1].x, _boundsToTestForConvex[2].x);
					final int maxBottomVerticalY = Math.min(_boundsToTestForConvex[2].y, _boundsToTestForConvex[3].y);
					
					switch (_selectedBoundsIndex) {
						case 0:
							// Adjust for vertical maximum bounds.
							newX = newX > maxRightHorizontalX ? maxRightHorizontalX : newX;

							// Adjust for horizontal maximum bounds.
							newY = newY > maxBottomVerticalY ? maxBottomVerticalY : newY;
							break;
						case 1:
							// Adjust for vertical maximum bounds.
							newX = newX < maxLeftHorizontalX ? maxLeftHorizontalX : newX;
							
							// Adjust for horizontal maximum bounds.
							newY = newY > maxBottomVerticalY ? maxBottomVerticalY : newY;
							break;
						case 2:
							// Adjust for vertical maximum bounds.
							newX = newX < maxLeftHorizontalX ? maxLeftHorizontalX : newX;
							
							// Adjust for horizontal maximum bounds.
							newY = newY < maxTopVerticalY ? maxTopVerticalY : newY;
							break;
						case 3:
							// Adjust for vertical maximum bounds.
							newX = newX > maxRightHorizontalX ? maxRightHorizontalX : newX;
							
							// Adjust for horizontal maximum bounds.
							newY = newY < maxTopVerticalY ? maxTopVerticalY : newY;
							break;
						default:
							break;
					}
					
					// New cropping quad.
					_boundsToTestForConvex[_selectedBoundsIndex].x = newX;
					_boundsToTestForConvex[_selectedBoundsIndex].y = newY;
					
					// Index (i+1)%4 is the next corner and (i+3)%4 the previous one around the
					// quad; for corner 0 these are 1 and 3.
					final float adjacentDistanceNext = (float) Math.sqrt(Math.pow((_boundsToTestForConvex[_selectedBoundsIndex].x - _boundsToTestForConvex[(_selectedBoundsIndex + 1) % 4].x), 2) + Math.pow((_boundsToTestForConvex[_selectedBoundsIndex].y - _boundsToTestForConvex[(_selectedBoundsIndex + 1) % 4].y), 2));
					final float adjacentDistancePrevious = (float) Math.sqrt(Math.pow((_boundsToTestForConvex[_selectedBoundsIndex].x - _boundsToTestForConvex[(_selectedBoundsIndex + 3) % 4].x), 2) + Math.pow((_boundsToTestForConvex[_selectedBoundsIndex].y - _boundsToTestForConvex[(_selectedBoundsIndex + 3) % 4].y), 2));
					// Example: a touch radius of 48 px gives 96, so both edges at the dragged
					// corner must be longer than 96 px.
					final int minDistance = Math.round(_touchRadius) * 2;
					
					// Test if resulting quad is still a convex shape and the length from the selected point to the next or previous adjacent point is larger than touch size * 2.
					if (isConvex(_boundsToTestForConvex) && adjacentDistanceNext > minDistance && adjacentDistancePrevious > minDistance) {
						// Because _selected aliases an entry of _bounds, this moves the drawn
						// corner; a rejected move leaves _bounds untouched.
						_selected.x = newX;
						_selected.y = newY;
						invalidate();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// Lifting the finger clears the selection, so later moves do nothing until a
				// corner is touched again.
				_selected = null;
				invalidate();
		}

		return true;
	}

	void setBitmapRect(Rect bitmapRect) {
		if (bitmapRect != null && !bitmapRect.isEmpty()) {
			// The rect is clipped to the view's current size, so calling this before layout yields
			// an empty rect and getBitmapRect falls back to the full view.
			_bitmapRect = getValidRectInView(bitmapRect);
		}
		else {
			// Create a bitmap rect not limited by current bitmap.
			_bitmapRect = new Rect(0, 0, getWidth(), getHeight());
		}
	}

	/**
	 * Missing int keys read as 0 from the Bundle. A radius of 0 hides the corner circles but still
	 * gives a 24 dp touch radius.
	 */
	void setParameters(Bundle params) {
		String hexColor = params.getString(CaptureImage.PACKAGE_PREFIX + CaptureImage.CROP_COLOR);
		int lineWidth = params.getInt(CaptureImage.PACKAGE_PREFIX + CaptureImage.CROP_LINE_WIDTH);
		int circleRadius = params.getInt(CaptureImage.PACKAGE_PREFIX + CaptureImage.CROP_CIRCLE_RADIUS);
		_cropShadeBackground = params.getBoolean(CaptureImage.PACKAGE_PREFIX + CaptureImage.CROP_SHADE_BACKGROUND);

		int color;
		try {
			color = Color.parseColor(hexColor);
		}
		catch (Exception ex) {
			// Any exception from parsing the colour string leaves the outline blue.
			color = Color.BLUE;
		}

		WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		// Make it easier for user to touch the circle radius by forcing _touchRadius to a minimum to the length of DEFAULT_TOUCH_RADIUS_SIZE.
		_touchRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Math.max(circleRadius, DEFAULT_TOUCH_RADIUS_SIZE), metrics);
		_circleRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, circleRadius, metrics);
		// Line width is applied in raw pixels without dp conversion, unlike the radii.
		_boundsPaint.setStrokeWidth(lineWidth);
		_boundsPaint.setColor(color);
	}

	Rect getBitmapRect() {
		// Rebuilt from the view size whenever it is unset or empty, so it tracks the view until a
		// valid rect is set.
		if (_bitmapRect == null || _bitmapRect.isEmpty()) {
			// Create a bitmap rect not limited by current bitmap.
			_bitmapRect = new Rect(0, 0, getWidth(), getHeight());
		}

		return _bitmapRect;
	}

	Point[] getCropBounds() {
		// Returns the live array, so changes to it alter the outline at the next draw.
		return _bounds;
	}

	void resetSelection() {
		if (_bounds == null) {
			_bounds = new Point[4];
		}

		// Places the corners on the image area's corners, in the fixed index order the drag limits
		// rely on.
		_bounds[0] = new Point(getBitmapRect().left, getBitmapRect().top);
		_bounds[1] = new Point(getBitmapRect().right, getBitmapRect().top);
		_bounds[2] = new Point(getBitmapRect().right, getBitmapRect().bottom);
		_bounds[3] = new Point(getBitmapRect().left, getBitmapRect().bottom);

		invalidate();
	}

	void setCropBounds(Point[] bounds) {
		if (bounds == null) {
			resetSelection();
		} else {
			// Keeps the caller's array itself rather than a copy; it must hold four non-null
			// points, because onDraw and the touch code index 0 to 3.
			_bounds = bounds;
			invalidate();
		}
	}

	Rect getValidRectInView(Rect rect) {
		// Example: rect (-10,20,500,900) in a 400x800 view becomes (0,20,400,800). A rect lying
		// fully outside the view comes out empty.
		Rect viewRect = new Rect(0, 0, getWidth(), getHeight());

		// Create new rect that is limited by current view size.
		int left = Math.max(rect.left, viewRect.left);
		int right = Math.min(rect.right, viewRect.right);
		int top = Math.max(rect.top, viewRect.top);
		int bottom = Math.min(rect.bottom, viewRect.bottom);

		return new Rect(left, top, right, bottom);
	}

	/**
	 * Only the first four points are examined. Collinear corners give a cross product of 0, which
	 * counts as a sign change against positive turns, so the check fails.
	 */
	public boolean isConvex(Point[] points) {
		boolean isConvex = false;
		int n = 4;

		for (int i = 0; i < n; i++) {
			double dx1 = points[(i + 2) % n].x - points[(i + 1) % n].x;
			double dy1 = points[(i + 2) % n].y - points[(i + 1) % n].y;
			double dx2 = points[i].x - points[(i + 1) % n].x;
			double dy2 = points[i].y - points[(i + 1) % n].y;

			// Z component of the cross product of the two edges meeting at corner i+1. For
			// (0,0),(10,0),(10,10),(0,10) at i=0: 0*0 - 10*(-10) = 100, and every corner gives the
			// same sign, so the result is true.
			double zcrossproduct = dx1 * dy2 - dy1 * dx2;

			if (i == 0) {
				// Is this a right turn.
				isConvex = zcrossproduct > 0;
			} else if (isConvex != (zcrossproduct > 0)) {
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Same default as resetSelection, so the first draw shows the outline around the whole
		// image area.
		if (_bounds == null) {
			_bounds = new Point[4];
			_bounds[0] = new Point(getBitmapRect().left, getBitmapRect().top);
			_bounds[1] = new Point(getBitmapRect().right, getBitmapRect().top);
			_bounds[2] = new Point(getBitmapRect().right, getBitmapRect().bottom);
			_bounds[3] = new Point(getBitmapRect().left, getBitmapRect().bottom);
		}

		// Four shaded regions together cover the image area outside the quad: full-height strips
		// left of corners 0/3 and right of corners 1/2, and the pieces above the top edge and
		// below the bottom edge.
		if (_cropShadeBackground) {
			// Create areas.
			{
				// Left segment.
				_leftMaskPath.reset();
				_leftMaskPath.moveTo(getBitmapRect().left, getBitmapRect().top);
				_leftMaskPath.lineTo(_bounds[0].x, getBitmapRect().top);
				_leftMaskPath.lineTo(_bounds[0].x, _bounds[0].y);
				_leftMaskPath.lineTo(_bounds[3].x, _bounds[3].y);
				_leftMaskPath.lineTo(_bounds[3].x, getBitmapRect().bottom);
				_leftMaskPath.lineTo(getBitmapRect().left, getBitmapRect().bottom);
				_leftMaskPath.lineTo(getBitmapRect().left, getBitmapRect().top);
				_leftMaskPath.close();
				canvas.drawPath(_leftMaskPath, _maskPaint);

				// Top segment.
				_topMaskPath.reset();
				_topMaskPath.moveTo(_bounds[0].x, getBitmapRect().top);
				_topMaskPath.lineTo(_bounds[1].x, getBitmapRect().top);
				_topMaskPath.lineTo(_bounds[1].x, _bounds[1].y);
				_topMaskPath.lineTo(_bounds[0].x, _bounds[0].y);
				_topMaskPath.lineTo(_bounds[0].x, getBitmapRect().top);
				_topMaskPath.close();
				canvas.drawPath(_topMaskPath, _maskPaint);

				// Right segment.
				_rightMaskPath.reset();
				_rightMaskPath.moveTo(_bounds[1].x, getBitmapRect().top);
				_rightMaskPath.lineTo(getBitmapRect().right, getBitmapRect().top);
				_rightMaskPath.lineTo(getBitmapRect().right, getBitmapRect().bottom);
				_rightMaskPath.lineTo(_bounds[2].x, getBitmapRect().bottom);
				_rightMaskPath.lineTo(_bounds[2].x, _bounds[2].y);
				_rightMaskPath.lineTo(_bounds[1].x, _bounds[1].y);
				_rightMaskPath.lineTo(_bounds[1].x, getBitmapRect().top);
				_rightMaskPath.close();
				canvas.drawPath(_rightMaskPath, _maskPaint);

				// Bottom segment.
				_bottomMaskPath.reset();
				_bottomMaskPath.moveTo(_bounds[3].x, _bounds[3].y);
				_bottomMaskPath.lineTo(_bounds[2].x, _bounds[2].y);
				_bottomMaskPath.lineTo(_bounds[2].x, getBitmapRect().bottom);
				_bottomMaskPath.lineTo(_bounds[3].x, getBitmapRect().bottom);
				_bottomMaskPath.lineTo(_bounds[3].x, _bounds[3].y);
				_bottomMaskPath.close();
				canvas.drawPath(_bottomMaskPath, _maskPaint);
			}
		}

		// Draw.
		{
			// Closing the path makes the stroke join cleanly at corner 0.
			_cropPath.reset();
			_cropPath.moveTo(_bounds[0].x, _bounds[0].y);
			_cropPath.lineTo(_bounds[1].x, _bounds[1].y);
			_cropPath.lineTo(_bounds[2].x, _bounds[2].y);
			_cropPath.lineTo(_bounds[3].x, _bounds[3].y);
			_cropPath.lineTo(_bounds[0].x, _bounds[0].y);
			_cropPath.close();
			canvas.drawPath(_cropPath, _boundsPaint);

			// Draw vertice circles.
			if (_circleRadius > 0) {
				for (Point bound : _bounds) {
					// Circles use the stroke paint, so they are drawn as rings in the outline
					// colour and width.
					canvas.drawCircle(bound.x, bound.y, _circleRadius, _boundsPaint);
				}
			}
		}
	}
}
