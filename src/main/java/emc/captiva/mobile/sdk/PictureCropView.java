/*
 * Draws the picture-crop guide rectangle over the camera preview. The rectangle is computed lazily
 * in onDraw, once the canvas size is known, by building a DimensionMapper from four things: the
 * canvas size, the camera picture size oriented to the screen, the configured crop aspect, and the
 * space reserved for the capture button. That mapper is stored in the static
 * CameraActivity.DimensionMapper field. onSizeChanged clears the cached rectangle so the next draw
 * rebuilds both the mapper and the rectangle.
 */
package emc.captiva.mobile.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;

@SuppressLint("ViewConstructor")
class PictureCropView extends BaseGuideView {

    private static final String TAG = "PictureCropView";
    /**
     * Read once from the camera parameters at construction. If it is null, the guide is never
     * computed and nothing is drawn.
     */
    Camera.Size _pictureSize;
    float _aspectWidth;
    float _aspectHeight;
    private Rect _viewGuideRect;
    private boolean _isPortrait;

    PictureCropView(Context context, boolean isPortrait, int width, TakePictureParameters parameters) {
        super(context, width, parameters);

        // Initialize the rectangle so we recalculate it later once we know the full window size.
        _viewGuideRect = null;
        _isPortrait = isPortrait;
        // Colors come from parameter strings; Color.parseColor throws IllegalArgumentException for
        // a string it cannot parse.
        _validPaint.setColor(Color.parseColor(parameters.getPictureCropColor()));
        _invalidPaint.setColor(Color.parseColor(parameters.getPictureCropWarningColor()));
        _aspectWidth = parameters.getPictureCropAspectWidth();
        _aspectHeight = parameters.getPictureCropAspectHeight();

        Camera.Parameters cameraParameters = parameters.getCaptureWindow().getCameraParameters();
        _pictureSize = cameraParameters.getPictureSize();
    }

    private boolean isPortrait() {
        return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, String.format("onSizeChanged() old w/h: %d,%d  new w/h: %d,%d", oldw, oldh, w, h));
        // Re-reads the orientation from the current configuration, replacing the value passed to
        // the constructor.
        _isPortrait = isPortrait();
        _viewGuideRect = null; // Null out so that re-calculation happens in onDraw() because canvas size not yet available
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.d(TAG, String.format("onDraw() Canvas w/h: %d, %d", canvas.getWidth(), canvas.getHeight()));

        if (_viewGuideRect == null) {
            if (_pictureSize == null) {
                // The picture size obtained from the camera preferences should never be null.  If it is for some reason just exit and don't crash.
                Log.d(TAG, "The picture size obtained from the camera preferences should never be null.  Exiting onDraw() picture crop guide calculations.");
                return;
            }
            int x = canvas.getWidth();
            int y = canvas.getHeight();

            Log.d(TAG, String.format("onDraw(): Calculating picture crop guides using new canvas x,y: %d,%d", x, y));

            // The button bar reserves space along one axis only. In portrait its padded height is
            // taken off the bottom of the crop bounds; in landscape its padded width is taken off
            // the right.
            SizeFloat captureButtonSize = _isPortrait ? new SizeFloat(0, CameraLayout.CaptureButtonSizeWithPadding.y) : new SizeFloat(CameraLayout.CaptureButtonSizeWithPadding.x, 0);
            // In portrait the picture dimensions are swapped to match the upright canvas, so a
            // 4000x3000 picture is mapped as 3000x4000. This assignment replaces the shared static
            // mapper each time the rectangle is recomputed.
            CameraActivity.DimensionMapper = new DimensionMapper(new SizeFloat(x, y),
                                                                 new SizeFloat(_isPortrait ? _pictureSize.height : _pictureSize.width,
                                                                               _isPortrait ? _pictureSize.width : _pictureSize.height),
                                                                 new SizeFloat(_aspectWidth, _aspectHeight),
                                                                 captureButtonSize);
            _viewGuideRect = CameraActivity.DimensionMapper.GetViewGuideRectangle();
        }

        // Nothing is drawn until a guide rectangle exists and a current paint is set.
        if (_viewGuideRect != null && _currentPaint != null) {
            canvas.drawRect(_viewGuideRect, _currentPaint);
        }
    }
}
