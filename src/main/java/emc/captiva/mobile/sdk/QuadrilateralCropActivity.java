package emc.captiva.mobile.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * A widget providing a UI for performing quadrilateral crop operations in an activity.
 */
@SuppressWarnings("unused")
public final class QuadrilateralCropActivity extends Activity {

    /**
     * Must be the same key in onSaveInstanceState() and onCreate(), or the saved points are
     * silently lost.
     */
    private final String _savedImageSpaceCropBoundsKey = "SISCB"; // Do not "localize" this value.  Its value is used in onSaveInstanceState() and onCreate().

    private ImageView       _imageView              = null;
    private QuadrilateralCropView _quadrilateralCropView  = null;
    private float           _widthScaleFactor       = 1.0f;
    private float           _heightScaleFactor      = 1.0f;
    private Bundle          _activityExtras;

    /**
     * The cropper works in view pixels, but the perspective filter is given image-pixel points.
     */
    public void onClickCrop(View view) {
        Point[] cropBounds = _quadrilateralCropView.getCropBounds();
        Point[] scaledCropBounds = translateCropBoundsFromViewToImageSpace(cropBounds);

        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(CaptureImage.FILTER_PARAM_PERPSECTIVE_POINTS, scaledCropBounds);
        CaptureImage.applyFilters(new String[]{CaptureImage.FILTER_PERSPECTIVE}, parameters);

        InvokeCropCallbackAndFinishActivity(true);
    }
    public void onClickCancel(View view) {
        onBackPressed();
    }

    private Point[] _savedImageSpaceCropBounds = null; // Used with onSaveInstanceState() and onCreate() for maintaining cropBound location if activity is recreated.
    /**
     * The callback runs before finish(). The static CaptureImage.quadrilateralCropCallback must be
     * set before this activity starts.
     */
    private void InvokeCropCallbackAndFinishActivity(Boolean cropped) {
        CaptureImage.quadrilateralCropCallback.cropComplete(cropped);
        finish();
    }

    private void AddGlobalLayoutListenerToContentView() {
        // Wrapping all setup elements in this global observer of the main content view because otherwise the _quadrilateralCropView sometimes has it's bounds set as zero sized.
        final View view = findViewById(android.R.id.content);
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Removed first so setup runs once per activity instance, not on every later
                // layout pass.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                _imageView = (ImageView) findViewById(R.id.ImageView);
                _quadrilateralCropView = (QuadrilateralCropView) findViewById(R.id.QuadrilateralCropView);
                _activityExtras = getIntent().getExtras();
                _quadrilateralCropView.setParameters(_activityExtras);

                setImageAndCropView();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before setContentView. The listener fires only after layout, when the views
        // have non-zero sizes.
        AddGlobalLayoutListenerToContentView(); // Wrapping all setup elements to handle onGlobalLayoutChanged() method of the main content view.

        setContentView(R.layout.activity_quadrilateral_crop);

        if (savedInstanceState != null) {
            int[] cropBoundsInts = savedInstanceState.getIntArray(_savedImageSpaceCropBoundsKey);
            // Exactly 8 ints (x,y for 4 points) are accepted. Anything else falls back to the
            // default crop points.
            if (cropBoundsInts != null && cropBoundsInts.length == 8) {
                _savedImageSpaceCropBounds = new Point[] { new Point(cropBoundsInts[0], cropBoundsInts[1])
                        ,new Point(cropBoundsInts[2], cropBoundsInts[3])
                        ,new Point(cropBoundsInts[4], cropBoundsInts[5])
                        ,new Point(cropBoundsInts[6], cropBoundsInts[7])
                };
            }
        }
    }

    /**
     * Stored in image space so a recreated activity with a different view size can rescale the
     * points.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Clone current values to avoid accidentally modifying them:
        Point[] viewCropBounds = deepClonePointArray(_quadrilateralCropView.getCropBounds());
        Point[] imageCropBounds = translateCropBoundsFromViewToImageSpace(viewCropBounds);
        state.putIntArray(_savedImageSpaceCropBoundsKey, getIntArrayFromPointArray(imageCropBounds));
    }

    /**
     * Array clone() copies only references. Each mutable Point is replaced so changes to the copy
     * leave the originals untouched.
     */
    private Point[] deepClonePointArray(Point[] toClone) {
        Point[] cloned = toClone.clone();
        for(int i = 0 ; i < toClone.length ; i++){
            cloned[i] = new Point(toClone[i].x, toClone[i].y);
        }
        return cloned;
    }

    /**
     * Inverse of translateCropBoundsFromImageToViewSpace: subtract the centring offset, then
     * divide. Example: scale 0.5 and x offset 40 turn view x 140 into 100, then 200. The result is
     * not clamped to the image.
     */
    private Point[] translateCropBoundsFromViewToImageSpace(Point[] viewCropBounds) {
        // Subtract the image padding and then scale down from view dimensions to image dimensions:
        viewCropBounds = adjustBoundsForCenter(viewCropBounds, false);
        return new Point[] { new Point(Math.round(viewCropBounds[0].x / _widthScaleFactor), Math.round(viewCropBounds[0].y / _heightScaleFactor))
                ,new Point(Math.round(viewCropBounds[1].x / _widthScaleFactor), Math.round(viewCropBounds[1].y / _heightScaleFactor))
                ,new Point(Math.round(viewCropBounds[2].x / _widthScaleFactor), Math.round(viewCropBounds[2].y / _heightScaleFactor))
                ,new Point(Math.round(viewCropBounds[3].x / _widthScaleFactor), Math.round(viewCropBounds[3].y / _heightScaleFactor))
        };
    }

    private int[] getIntArrayFromPointArray(Point[] cropBounds) {
        return new int[] { cropBounds[0].x , cropBounds[0].y , cropBounds[1].x , cropBounds[1].y , cropBounds[2].x , cropBounds[2].y , cropBounds[3].x , cropBounds[3].y };
    }

    public void onBackPressed()
    {
        // Invoke the user callback:
        InvokeCropCallbackAndFinishActivity(false);
    }

    /**
     * Calculates the size in pixels of the image when fitted into the view, keeping its aspect ratio.
     * @param view The view on which to center the image.
     * @param upperOffset The number of pixels subtracted from the view height.
     */
    private static Rect calcImageSizePx(View view, int upperOffset)
    {
        Map<String, Object> properties = CaptureImage.getImageProperties();
        float iw = (int) properties.get(CaptureImage.IMAGE_PROPERTY_WIDTH);
        float ih = (int) properties.get(CaptureImage.IMAGE_PROPERTY_HEIGHT);

        float vw = view.getWidth();
        float vh = view.getHeight() - upperOffset;

        float wr = iw / vw;						// width ratio
        float hr = ih / vh;						// height ratio

        if (wr > hr) {
            vh = ih / wr;
        } else {
            vw = iw / hr;
        }

        return new Rect(0, 0, (int)vw, (int)vh);
    }

    /**
     * The ImageView centres its bitmap, so the offset is half the leftover space. Adding clamps to
     * the view size and subtracting clamps at 0, unlike adjustBoundsForCenter, which never clamps.
     */
    private Rect adjustForCenter(Rect rect, boolean add) {
        Rect img = _imageView.getDrawable().getBounds();

        // Adjust location to img centered
        int xoffset = (_imageView.getWidth() - img.right)/2;
        int yoffset = (_imageView.getHeight() - img.bottom)/2;

        return add ? new Rect(Math.min(_imageView.getWidth(), rect.left + xoffset),
                Math.min(_imageView.getHeight(), rect.top + yoffset),
                Math.min(_imageView.getWidth(), rect.right + xoffset),
                Math.min(_imageView.getHeight(), rect.bottom + yoffset))
                : new Rect(Math.max(0, rect.left - xoffset),
                Math.max(0, rect.top - yoffset),
                Math.max(0, rect.right - xoffset),
                Math.max(0, rect.bottom - yoffset));
    }

    private Point[] adjustBoundsForCenter(Point[] bounds, boolean add)
    {
        Rect img = _imageView.getDrawable().getBounds();

        // Adjust location to img centered
        int xoffset = (_imageView.getWidth() - img.right) / 2;
        int yoffset = (_imageView.getHeight() - img.bottom) / 2;

        Point[] adjustedBounds = new Point[4];
        if (add) {
            // Add offsets:
            for (int i = 0 ; i < 4 ; i++) {
                adjustedBounds[i] = new Point(bounds[i].x + xoffset, bounds[i].y + yoffset);
            }
        }
        else {
            // Subtract offsets:
            for (int i = 0; i < 4; i++) {
                adjustedBounds[i] = new Point(bounds[i].x - xoffset, bounds[i].y - yoffset);
            }
        }

        return adjustedBounds;
    }

    /**
     * Returns false and changes nothing while the view still has no size.
     */
    private boolean setImageAndCropView() {
        Rect rect = calcImageSizePx(_imageView, 0);
        if (rect.width() > 0 && rect.height() > 0) {
            Map<String, Object> properties = CaptureImage.getImageProperties();
            float imageSpaceWidth = (int) properties.get(CaptureImage.IMAGE_PROPERTY_WIDTH);
            float imageSpaceHeight = (int) properties.get(CaptureImage.IMAGE_PROPERTY_HEIGHT);

            // The final image view is smaller than the original image. Need to calculate the ratio to scale.
            _widthScaleFactor = rect.width() / imageSpaceWidth;
            _heightScaleFactor = rect.height() / imageSpaceHeight;

            Bitmap bitmap = CaptureImage.getImageForDisplay(rect.width(), rect.height(), null);

            _imageView.setImageBitmap(bitmap);

            // Inform the quadrilateral crop view of the image's bitmap bounds:
            Rect adj = adjustForCenter(rect, true);
            _quadrilateralCropView.setBitmapRect(adj);

            Point[] cropBounds;
            if (_savedImageSpaceCropBounds != null) {
                // Use the saved crop points and then null-ify:
                cropBounds = _savedImageSpaceCropBounds;
                // Saved points are used once only. Later setups fall back to the default points.
                _savedImageSpaceCropBounds = null;
            }
            else {
                // Get the default image crop bounds:
                cropBounds = CaptureImage.getQuadrilateralCropPoints();
            }

            if (cropBounds != null && CaptureImage.boundsContainsNoNegativeDimensionValues(cropBounds)) {
                // Adjust the bounds for the current view:
                Point[] adjustedBounds = translateCropBoundsFromImageToViewSpace(cropBounds);

                // Prevent crop view edges less than crop circle radius size:
                int cropCircleRadius = _activityExtras.getInt(CaptureImage.PACKAGE_PREFIX + CaptureImage.CROP_CIRCLE_RADIUS);
                // The threshold is the diameter of the touch circle, so no two corner handles can
                // start overlapping.
                if (!quadEdgeTooShort(adjustedBounds, Math.max(cropCircleRadius, QuadrilateralCropView.DEFAULT_TOUCH_RADIUS_SIZE) * 2)) {
                    _quadrilateralCropView.setCropBounds(adjustedBounds);
                }
                else {
                    // Use the entire bounds for starting crop view quad:
                    SetBoundsToViewUsingEntireImage();
                }
            }
            else {
                // Use the entire bounds for crop view quad:
                SetBoundsToViewUsingEntireImage();
            }

            _quadrilateralCropView.bringToFront();

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Corners run top-left, top-right, bottom-right, bottom-left. quadEdgeTooShort treats
     * neighbours in this order as edges and points 0-2 and 1-3 as diagonals.
     */
    private void SetBoundsToViewUsingEntireImage() {
        Rect imageRect = _imageView.getDrawable().getBounds();
        imageRect = adjustForCenter(imageRect, true);
        _quadrilateralCropView.setCropBounds(new Point[] { new Point(imageRect.left, imageRect.top)
                ,new Point(imageRect.right, imageRect.top)
                ,new Point(imageRect.right, imageRect.bottom)
                ,new Point(imageRect.left, imageRect.bottom)
        });
    }

    /**
     * Expects exactly four points in order around the quad. Each (i+1)%4 pair is an edge, and the
     * last pair wraps back to point 0.
     */
    private boolean quadEdgeTooShort(Point[] quadPoints, int edgeLengthThreshold) {
        for (int i = 0; i < quadPoints.length; i++) {
            float dist = (float) Math.sqrt(Math.pow(quadPoints[i].x - quadPoints[(i + 1) % 4].x, 2d) + Math.pow(quadPoints[i].y - quadPoints[(i + 1) % 4].y, 2d));
            if (dist < edgeLengthThreshold)
                return true;
        }

        // Diagonals are checked too, so a quad folded until opposite corners nearly meet is also
        // rejected.
        float dist = (float) Math.sqrt(Math.pow(quadPoints[0].x - quadPoints[2].x, 2d) + Math.pow(quadPoints[0].y - quadPoints[2].y, 2d));
        if (dist < edgeLengthThreshold)
            return true;

        dist = (float) Math.sqrt(Math.pow(quadPoints[1].x - quadPoints[3].x, 2d) + Math.pow(quadPoints[1].y - quadPoints[3].y, 2d));
        if (dist < edgeLengthThreshold)
            return true;

        return false;
    }

    private Point[] translateCropBoundsFromImageToViewSpace(Point[] imageCropBounds) {
        // Scale up from image dimensions to view dimensions and then apply the image location padding:
        Point[] scaledBounds = new Point[] { new Point(Math.round(imageCropBounds[0].x * _widthScaleFactor), Math.round(imageCropBounds[0].y * _heightScaleFactor))
                ,new Point(Math.round(imageCropBounds[1].x * _widthScaleFactor), Math.round(imageCropBounds[1].y * _heightScaleFactor))
                ,new Point(Math.round(imageCropBounds[2].x * _widthScaleFactor), Math.round(imageCropBounds[2].y * _heightScaleFactor))
                ,new Point(Math.round(imageCropBounds[3].x * _widthScaleFactor), Math.round(imageCropBounds[3].y * _heightScaleFactor))
        };
        // The centring offset is added after scaling, because the offset is in view pixels.
        return adjustBoundsForCenter(scaledBounds, true);
    }
}
