package emc.captiva.mobile.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This is the main API class for the capture SDK functionality.
 * Use the static API methods of this class to capture and process images.
 * Refer to the <b>Constants</b> fields of this class for usable parameters for method calls in this class.
 */
public final class CaptureImage
{
	//<editor-fold desc="Constants">
	/**
	 * Constant for returning image "Width" property in a Map object from the getImageProperties method.
	 */
	public static final String IMAGE_PROPERTY_WIDTH;
	
	/**
	 * Constant for returning image "Height" property in a Map object from the getImageProperties method.
	 */
	public static final String IMAGE_PROPERTY_HEIGHT;
	
	/**
	 * Constant for returning image "Channels" property in a Map object from the getImageProperties method.
	 * Possible values are 1 (binary or grayscale) and 3 (RGB)
	 */
	public static final String IMAGE_PROPERTY_CHANNELS;
	
	/**
	 * Constant for returning image "BitsPerPixel" property in a Map object from the getImageProperties method.
	 * Possible values are 1 (binary), 8 (grayscale) and 24 (RGB)
	 */
	public static final String IMAGE_PROPERTY_BITSPERPIXEL;
	
	/**
	 * Internal use only.
	 */
	public static final String FILTER_ADAPTIVE_BINARY;
	
	/**
	 * Internal use only.
	 */
	public static final String FILTER_GRAYSCALE;
	
	/**
	 * Internal use only.
	 */
	public static final String FILTER_CONTRAST;
	
	/**
	 * Internal use only.
	 */
	public static final String FILTER_BRIGHTNESS;
	
	/**
	 * Internal use only.
	 */
	public static final String FILTER_REMOVE_NOISE;
	
	/**
	 * Internal use only.
	 */
	public static final String FILTER_PERSPECTIVE;
	
	/**
	 * Internal use only.
	 */
	public static final String FILTER_CROP;
	
	/**
	 * Internal use only.
	 */
	public static final String FILTER_RESIZE;
	
	/**
	 * Internal use only.
	 */
	public static final String FILTER_ROTATION;
	
	/**
	 * Internal use only.
	 */
	public static final String FILTER_PARAM_ADAPTIVE_BINARY_FORCE;
	
	/**
	 * Internal use only.
	 */
	public static final String FILTER_PARAM_ADAPTIVE_BINARY_BLACKNESS;
	
	/**
	 * Internal use only.
	 */
	public static final String FILTER_PARAM_CROP_RECTANGLE;
	
	/**
	 * Internal use only.
	 */
	public static final String FILTER_PARAM_CROP_PADDING;
	
	/**
	 * Internal use only.
	 */
	public static final String FILTER_PARAM_PERPSECTIVE_POINTS;
	
	/**
	 * Internal use only.
	 */
	public static final String FILTER_PARAM_RESIZE_WIDTH;
	
	/**
	 * Internal use only.
	 */
	public static final String FILTER_PARAM_RESIZE_HEIGHT;
	
	/**
	 * Internal use only.
	 */
	public static final String FILTER_PARAM_ROTATION_DEGREE;
	
	/**
	 * Internal use only.
	 */
	public static final String FILTER_PARAM_BRIGHTNESS_SCALE;
	
	/**
	 * Internal use only.
	 */
	public static final String FILTER_PARAM_CONTRAST_SCALE;
	
	/**
	 * Internal use only.
	 */
	public static final String FILTER_PARAM_NOISE_SIZE;
	
	/**
	 * Constant that specifies the Glare measure type when measuring quality by passing a Map object to the measureQuality method.
	 */
	public static final String MEASURE_GLARE;
	
	/**
	 * Constant that specifies the Quadrilateral measure when measuring quality by passing a Map object to the measureQuality method.
	 * This measure verifies that the image can be successfully cropped to a quadrilateral.
	 */
	public static final String MEASURE_QUADRILATERAL;
	
	/**
	 * Constant that specifies the Perspective measure type when measuring quality by passing a Map object to the measureQuality method.
	 */
	public static final String MEASURE_PERSPECTIVE;
	
	/**
	 * Constant that specifies JPG encoding when calling the getEncodedBytes method and corresponding save method.
	 */
	public static final String SAVE_JPG;
	
	/**
	 * Constant that specifies PNG encoding when calling the getEncodedBytes method and corresponding save method.
	 */
	public static final String SAVE_PNG;
	
	/**
	 * Constant that specifies TIF encoding when calling the getEncodedBytes method and corresponding save method.
	 * This format only works with binary images.
	 */
	public static final String SAVE_TIF;
	
	/**
	 * Constant that specifies the DPI X resolution in a Map object passed to the getEncodedBytes method and corresponding save method.
	 */
	public static final String SAVE_DPIX;
	
	/**
	 * Constant that specifies the DPI Y resolution in a Map object passed to the getEncodedBytes method and corresponding save method.
	 */
	public static final String SAVE_DPIY;
	
	/**
	 * Constant that specifies the JPG quality in a Map object passed to the getEncodedBytes method and corresponding save method.
	 * Possible values are 0 to 100.
	 */
	public static final String SAVE_JPG_QUALITY;
	
	/**
	 * Constant for specifying the Context used to launch the camera when calling the takePicture or continuousCapture methods.
	 */
	public static final String PICTURE_CONTEXT;
	
	/**
	 * Constant for specifying an image edge label string when calling the takePicture method.
	 */
	public static final String PICTURE_LABEL_EDGE;
	
	/**
	 * Constant for specifying an image center label string when calling the takePicture method.
	 */
	public static final String PICTURE_LABEL_CENTER;
	
	/**
	 * Constant for specifying text that appears on the image capture button when calling the takePicture method.
	 */
	public static final String PICTURE_LABEL_CAPTURE;
	
	/**
	 * Constant for specifying which sensors are enabled when calling the takePicture method.
	 * To toggle sensor usage, you can include "f", "l", "m", and "q" characters in the string, as follows:
	 * <ul>
	 * <li>"f": Use the integrated device focus sensor.</li>
	 * <li>"l": Use the integrated device light sensor.</li>
	 * <li>"m": Use the integrated device motion sensor.</li>
	 * <li>"q": Use the quality sensor.</li>
	 * </ul>
	 * If none of these characters are found in the string then the focus, light, and motion sensors are not used.
	 */
	public static final String PICTURE_SENSORS;
	
	/**
	 * Constant for specifying the number of milliseconds to delay after conditions are met before capturing an image when calling the takePicture method.
	 * The default is 500 ms (DEFAULT_CAPTUREDELAY).
	 */
	public static final String PICTURE_CAPTURE_DELAY;
	
	/**
	 * Constant for specifying the number of milliseconds between successive frame captures during continuous capture when calling the takePicture or continuousCapture methods.
	 * The default is 500 ms (DEFAULT_CONTINUOUSCAPTUREFRAMEDELAY).
	 */
	public static final String PICTURE_CONTINUOUS_CAPTURE_FRAME_DELAY;
	
	/**
	 * Constant for specifying the number of milliseconds before the camera automatically closes after the initial setup time ends when calling the takePicture method.
	 */
	public static final String PICTURE_CAPTURE_TIMEOUT;
	
	/**
	 * Constant for specifying an immediate capture of the current camera frame, and forego the <b>sensors</b> and <b>captureDelay</b> options when calling the takePicture method.
	 * The default is false (DEFAULT_IMMEDIATE). When called with true, this option causes the capture to occur immediately and ignore (do nothing with) the captureDelay and sensors options.
	 */
	public static final String PICTURE_IMMEDIATE;
	
	/**
	 * Constant for specifying whether to display guidelines on the camera screen when calling the takePicture method.
	 */
	public static final String PICTURE_GUIDELINES;
	
	/**
	 * Constant for specifying whether the image should be cropped prior to the sensor and delay processing, when calling the takePicture method.
	 * The default is false(DEFAULT_PICTURECROP).
	 */
	public static final String PICTURE_CROP;
	
	/**
	 * Constant for specifying the crop outline color, when calling the takePicture method with the PICTURE_CROP option set to true.
	 * Any HTML3/CSS3 color is allowed. For example, "red".<br/>The default is green (DEFAULT_PICTURECROPCOLOR).
	 */
	public static final String PICTURE_CROP_COLOR;
	
	/**
	 * Constant for specifying the crop outline warning color, when calling the takePicture method with the PICTURE_CROP option set to true.
	 * Any HTML3/CSS3 color is allowed. For example, "red".<br/>The default is red (DEFAULT_PICTURECROPWARNINGCOLOR).
	 */
	public static final String PICTURE_CROP_WARNING_COLOR;
	
	/**
	 * Constant for specifying the aspect ratio width, when calling the takePicture method with the PICTURE_CROP option set to true.
	 * The default is 8.5 (DEFAULT_PICTURECROPASPECTWIDTH).
	 */
	public static final String PICTURE_CROP_ASPECT_WIDTH;
	
	/**
	 * Constant for specifying the aspect ratio height, when calling the takePicture method with the PICTURE_CROP option set to true.
	 * The default is 11 (DEFAULT_PICTURECROPASPECTHEIGHT).
	 */
	public static final String PICTURE_CROP_ASPECT_HEIGHT;
	
	/**
	 * Constant for specifying whether a cancel button is shown, when calling the takePicture method.
	 */
	public static final String PICTURE_BUTTON_CANCEL;
	
	/**
	 * Constant for specifying whether a torch button is shown, when calling the takePicture method.
	 */
	public static final String PICTURE_BUTTON_TORCH;
	
	/**
	 * Constant for specifying the initial state of the torch is on, when calling the takePicture method.
	 */
	public static final String PICTURE_TORCH;
	
	/**
	 * Constant for specifying whether a specified status of the light, motion, focus, and quality sensors must be met for one capture to occur, when calling the takePicture method.
	 * When set to true, the specified status of the sensors must occur for the camera to automatically capture an image.
	 */
	public static final String PICTURE_OPTIMAL_CONDITIONS;
	
	/**
	 * Constant for specifying the motion sensitivity when the motion sensor is enabled, when calling the takePicture method.
	 * The default is 0.3 (DEFAULT_MOTIONSENSITIVITY).
	 */
	public static final String PICTURE_SENSITIVITY_MOTION;
	
	/**
	 * Constant for specifying a numeric value to determine the light sensitivity when the light sensor is enabled, when calling the takePicture method.
	 * The default is 50 (DEFAULT_LIGHTSENSITIVITY).
	 */
	public static final String PICTURE_SENSITIVITY_LIGHT;
	
	/**
	 * Constant for specifying a CaptureWindow object to define the part of the camera frame that is used for analysis, and determines capture conditions; when calling the takePicture method.
	 * The CaptureWindow object is specified in <b>parameters</b> in the takePicture method using
	 * <b>emc.captiva.mobile.sdk.CaptureImage.PICTURE_CAPTUREWINDOW</b>. If none is specified, a default CaptureWindow is used.
	 * <br/><br/>
	 * For example:<br/><br/>
	 * <pre>
	 * final CaptureWindow wnd;
	 * wnd = new CaptureWindow();<br/><br/>
	 * propertyMap.put(CaptureImage.PICTURE_CAPTUREWINDOW, wnd);
	 * </pre>
	 */
	public static final String PICTURE_CAPTUREWINDOW;
	
	/**
	 * Internal use only.
	 */
	public static final String PICTURE_CAPTUREWINDOWCONFIGURATION;
	
	/**
	 * Constant for specifying quality measures, when calling the takePicture method.
	 * See MEASURE_GLARE, MEASURE_PERSPECTIVE, and MEASURE_QUADRILATERAL constant fields for quality measure specifications.
	 */
	public static final String PICTURE_QUALITY_MEASURES;
	
	/**
	 * Constant for specifying the Context used to launch the crop user interface when calling the showQuadrilateralCrop method.
	 */
	public static final String CROP_CONTEXT;
	
	/**
	 * Constant for specifying the crop outline color, when calling the showQuadrilateralCrop method.
	 * Any HTML3/CSS3 color is allowed. For example, "red".<br/>The default is blue (DEFAULT_CROPCOLOR).
	 */
	public static final String CROP_COLOR;
	
	/**
	 * Constant for specifying the crop line width, when calling the showQuadrilateralCrop method.
	 * The default is 4 (DEFAULT_CROPLINEWIDTH).
	 */
	public static final String CROP_LINE_WIDTH;
	
	/**
	 * Constant for specifying the crop circle radius, when calling the showQuadrilateralCrop method.
	 * The default is 24 (DEFAULT_CROPCIRCLERADIUS).
	 */
	public static final String CROP_CIRCLE_RADIUS;
	
	/**
	 * Constant for specifying whether to shade out the area outside of the calculated potential crop area, when calling the showQuadrilateralCrop method.
	 * The default is true (DEFAULT_CROPSHADEBACKGROUND).
	 */
	public static final String CROP_SHADE_BACKGROUND;
	
	//</editor-fold>

	//
	// Public Constants (Constants exposed in the API that are NOT Default Constants.
	//
	/**
	 * This error code signifies that an attempt to access the device's camera failed.
	 * This error occurs when the client app attempts to capture an image from the camera using the takePicture method or continuousCapture method.
	 */
	public static final int ERROR_DEVICE_INIT = 1;
	
	/**
	 * This error code signifies that an error occurred while encoding the image buffer in memory and returning an array of encoded image bytes.
	 * This error occurs when the client app attempts to get the buffer of encoded bytes from a CaptureImage instance.
	 */
	public static final int ERROR_ENCODE = 2;
	
	/**
	 * Internal use only.
	 */
	public static final int ERROR_NO_IMAGE = 6;
	
	/**
	 * Internal use only.
	 */
	public static final int ERROR_BAD_DIMENSIONS = 7;
		
	/**
	 * Internal use only.
	 */
	public static final int ERROR_OUT_OF_MEMORY = 8;
	
	//<editor-fold desc="Private Variables">
	private static final String TAG = CaptureImage.class.getSimpleName();
	
	// Constants that are not exposed in the API
	static final String PACKAGE_PREFIX = "emc.captiva.mobile.sdk.";
	/**
	 * Set by showQuadrilateralCrop. Each call replaces the previous callback.
	 */
	static QuadrilateralCropCallback quadrilateralCropCallback = null;
	
	// Default Constants (when the property is not included in the Map<String, Object> object in the method call )
	private static final int DEFAULT_DPI = 200;
	/**
	 * Default quality for JPG images.
	 * This can be overridden with values between 0 and 100 passed in the call to the getEncodedBytes method and corresponding save method.
	 */
	static final int DEFAULT_JPGCOMPRESSION = 95;
	private static final int DEFAULT_CAPTUREDELAY = 500;
	private static final int DEFAULT_CONTINUOUSCAPTUREFRAMEDELAY = 500;
	private static final int DEFAULT_CAPTURETIMEOUT = 0;
	private static final boolean DEFAULT_IMMEDIATE = false;
	private static final boolean DEFAULT_GUIDELINES = false;
	private static final boolean DEFAULT_PICTURECROP = false;
	private static final String DEFAULT_PICTURECROPCOLOR = "green";
	private static final String DEFAULT_PICTURECROPWARNINGCOLOR = "red";
	private static final float DEFAULT_PICTURECROPASPECTWIDTH = 8.5f;
	private static final float DEFAULT_PICTURECROPASPECTHEIGHT = 11.0f;
	private static final String DEFAULT_EMPTYSTRING = "";
	private static final boolean DEFAULT_CANCELBUTTON = false;
	private static final boolean DEFAULT_TORCHBUTTON = false;
	private static final boolean DEFAULT_TORCH = false;
	private static final boolean DEFAULT_OPTIMALCONDITIONS = false;
	/**
	 * Used only when the Sensors key is absent. See readTakePictureParameters for how the string
	 * is parsed.
	 */
	private static final String DEFAULT_SENSORS = "lfm";

	private static final int DEFAULT_LIGHTSENSITIVITY = 50;
	private static final float DEFAULT_MOTIONSENSITIVITY = 0.3f;
	private static final float DEFAULT_CROPPADDING = 0.0f;
	private static final String DEFAULT_CROPCOLOR = "blue";
	private static final int DEFAULT_CROPLINEWIDTH = 4;
	private static final int DEFAULT_CROPCIRCLERADIUS = 24;
	private static final boolean DEFAULT_CROPSHADEBACKGROUND = true;

	private static final float TOLERANCE_HIGH = 1.5f;
	private static final float TOLERANCE_LOW = 1.2f;
	private static final float EDGE_LONG = 11;

	//
	// Other Default Constants (Constants not exposed in the API and their default values)
	//
	private static final int MAX_LENGTH = 150;

	// The ordinals of these items are passed to the native quality measurement
	enum MEASURE_QUALITY_KINDS {
		/**
		 * The declaration order fixes the ordinals sent to the native quality code, so reordering
		 * or inserting constants changes what the native side receives. None is ordinal 0 and
		 * marks a measure name that matched nothing. The MEASURE_ key strings are these names, so
		 * renaming a constant also changes a public key.
		 */
		None, MeasureGlare, MeasureQuadrilateral, MeasurePerspective;
	}

	// Fields
	private static RawImage _image;
	private static RawImage _undoImage;
	private static boolean _enableUndoImage = false;
	private static TakePictureParameters _takePictureParameters;
	private static CaptureException _lastError = null;
	//</editor-fold>
	
	//<editor-fold desc="Static Class Initialization">
	static
	{
		// All final constants are assigned inside the try so each is definitely assigned before
		// the library load. A load failure is rethrown, which fails class initialization, so no
		// method of this class can run without the native library.
		try
		{
			// Image Properties Field Values
			IMAGE_PROPERTY_WIDTH = "Width";
			IMAGE_PROPERTY_HEIGHT = "Height";
			IMAGE_PROPERTY_CHANNELS = "Channels";
			IMAGE_PROPERTY_BITSPERPIXEL = "BitsPerPixel";

			// Filter Field Values
			FILTER_ADAPTIVE_BINARY = "AdaptiveBinary";
			FILTER_GRAYSCALE = "Grayscale";
			FILTER_CONTRAST = "Contrast";
			FILTER_BRIGHTNESS = "Brightness";
			FILTER_REMOVE_NOISE = "RemoveNoise";
			FILTER_PERSPECTIVE = "Deskew";
			FILTER_CROP = "Crop";
			FILTER_RESIZE = "Resize";
			FILTER_ROTATION = "Rotation";

			// Filter Parameters Field Values
			FILTER_PARAM_ADAPTIVE_BINARY_FORCE = "AdaptiveBinaryForce";
			FILTER_PARAM_ADAPTIVE_BINARY_BLACKNESS = "AdaptiveBinaryBlackness";
			FILTER_PARAM_CROP_PADDING = "CropPadding";
			FILTER_PARAM_CROP_RECTANGLE = "CropRectangle";
			FILTER_PARAM_PERPSECTIVE_POINTS = "PerspectivePoints";
			FILTER_PARAM_RESIZE_WIDTH = "ResizeWidth";
			FILTER_PARAM_RESIZE_HEIGHT = "ResizeHeight";
			FILTER_PARAM_ROTATION_DEGREE = "RotationDegree";
			FILTER_PARAM_BRIGHTNESS_SCALE = "BrightnessScale";
			FILTER_PARAM_CONTRAST_SCALE = "ContrastScale";
			FILTER_PARAM_NOISE_SIZE = "NoiseSize";

			// Measure Type Field Values
			MEASURE_GLARE = MEASURE_QUALITY_KINDS.MeasureGlare.name();
			MEASURE_QUADRILATERAL = MEASURE_QUALITY_KINDS.MeasureQuadrilateral.name();
			MEASURE_PERSPECTIVE = MEASURE_QUALITY_KINDS.MeasurePerspective.name();

			// Save options Field Values
			SAVE_JPG = "Jpg";
			SAVE_PNG = "Png";
			SAVE_TIF = "Tiff";
			SAVE_DPIX = "DpiX";
			SAVE_DPIY = "DpiY";
			SAVE_JPG_QUALITY = "JpgQuality";

			PICTURE_CONTEXT	= "Context";
			PICTURE_LABEL_EDGE = "EdgeLabel";
			PICTURE_LABEL_CENTER = "CenterLabel";
			PICTURE_LABEL_CAPTURE = "CaptureLabel";
			PICTURE_SENSORS = "Sensors";
			PICTURE_CAPTURE_DELAY = "CaptureDelay";
			PICTURE_CONTINUOUS_CAPTURE_FRAME_DELAY = "ContinuousCaptureFrameDelay";
			PICTURE_CAPTURE_TIMEOUT = "CaptureTimeout";
			PICTURE_IMMEDIATE = "CaptureImmediately";
			PICTURE_GUIDELINES = "Guidelines";
			PICTURE_CROP = "PictureCrop";
			PICTURE_CROP_COLOR = "PictureCropColor";
			PICTURE_CROP_WARNING_COLOR = "PictureCropWarningColor";
			PICTURE_CROP_ASPECT_WIDTH = "PictureCropAspectWidth";
			PICTURE_CROP_ASPECT_HEIGHT = "PictureCropAspectHeight";
			PICTURE_BUTTON_CANCEL = "CancelButton";
			PICTURE_BUTTON_TORCH = "TorchButton";
			PICTURE_TORCH = "Torch";
			PICTURE_OPTIMAL_CONDITIONS = "RequireOptimalConditions";
			PICTURE_SENSITIVITY_MOTION = "MotionSensitivity";
			PICTURE_SENSITIVITY_LIGHT = "LightSensitivity";
			PICTURE_CAPTUREWINDOW = "CaptureWindow";
			PICTURE_CAPTUREWINDOWCONFIGURATION = "CaptureWindowConfiguration";
			PICTURE_QUALITY_MEASURES = "QualityMeasures";

			CROP_CONTEXT = "CropContext";
			CROP_COLOR = "CropColor";
			CROP_LINE_WIDTH = "CropLineWidth";
			CROP_CIRCLE_RADIUS = "CropCircleRadius";
			CROP_SHADE_BACKGROUND = "CropShadeBackground";

			// Load the native module; a loading failure is logged and rethrown.
			System.loadLibrary("captivaimagesdk");
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.e(TAG, "Loading captivaimagesdk failed", e);
			throw e;
		}

		// The initial image and parameters are created only after the native library has loaded.
		_image = new RawImage();
		_takePictureParameters = new TakePictureParameters();

		Log.d(TAG, "static initializer finished");
	}
	//</editor-fold>
	
	//<editor-fold desc="Public Static Methods">
	/**
	 * Adds a license key to the SDK.
	 * 
	 * @param applicationId The application id the license belongs to. Must not be null or empty.
	 * @param license A license key string used by the SDK. Must not be null or empty.
	 * @return True if the license is added successfully, otherwise false.
	 */
	public static boolean addLicenseKey(String applicationId, String license)
	{
		clearLastError();
		Log.d(TAG, "addLicenseKey(...)");

		// Both arguments are checked before the native call, so an empty value never reaches it.
		if (applicationId == null || applicationId.length() == 0) throw new IllegalArgumentException("applicationId");

		if (license == null || license.length() == 0) throw new IllegalArgumentException("license");

		boolean returnValue = RawImage.addLicenseKey(applicationId, license);

		Log.d(TAG, String.format("addLicenseKey(...) returning %b", returnValue));
		return returnValue;
	}

	/**
	 * Launches the SDK's camera user interface to capture one image and provides the event for the image capture and camera close in its PictureCallback parameter.
	 * The parameters support configuring the appearance and functionality of the camera.
	 * <br/><br/>
	 * For example, the following PictureCallback methods return the captured images and related data to the caller program:<br/><br/>
	 * <ul>
	 * <li>public void onSuccess(java.util.HashMap<String, Object> propertyMap) executed when the PictureCallback onSuccess event gets called.</li>
	 * <li>public void onFailure(int code, String message) executed when the PictureCallback onFailure event gets called.</li>
	 * <li>public void onClose() executed when the PictureCallback onClose event gets called.</li>
	 * </ul>
	 * 
	 * @param callback The callback, on failure, success, or close, to execute.
	 * @param parameters A Map object that contains the camera parameters, see the PICTURE_ constants.
	 * It must contain a Context under PICTURE_CONTEXT.
	 */
	public static void takePicture(PictureCallback callback, Map<String, Object> parameters)
	{
		clearLastError();
		Log.d(TAG, String.format("takePicture(%s, %s)", callback, parameters));

		Context context = CoreHelper.getValue(parameters, PICTURE_CONTEXT, null);
		if (context == null || callback == null) throw new IllegalArgumentException("parameters");

		// Launch CameraActivity as the owning activity for the CameraView UI
		Intent intent = new Intent(context, CameraActivity.class);

		// Set the parameters and callback for use by the CameraActivity
		_takePictureParameters = readTakePictureParameters(parameters);
		_takePictureParameters.setPictureCallback(callback);

		// Launch the CameraActivity
		context.startActivity(intent);
	}

	/**
	 * Launches the SDK's QuadrilateralCrop user interface to allow the user to crop the current image.
	 * 
	 * @param callback The QuadrilateralCropCallback object which will be called on an event.
	 * @param parameters A Map object that contains the crop parameters, see the CROP_ constants.
	 * It must contain a Context under CROP_CONTEXT.
	 */
	public static void showQuadrilateralCrop(QuadrilateralCropCallback callback,
			HashMap<String, Object> parameters) {
		clearLastError();

		Log.d(TAG, String.format("showQuadrilateralCrop(%s, %s)", callback, parameters));

		// The callback is stored in a static field before the arguments are checked.
		quadrilateralCropCallback = callback;

		Context context = CoreHelper.getValue(parameters, CROP_CONTEXT, null);
		String cropColor = CoreHelper.getValue(parameters, CROP_COLOR, DEFAULT_CROPCOLOR);
		int cropLineWidth = CoreHelper.getValue(parameters, CROP_LINE_WIDTH, DEFAULT_CROPLINEWIDTH);
		int cropCircleRadius = CoreHelper.getValue(parameters, CROP_CIRCLE_RADIUS, DEFAULT_CROPCIRCLERADIUS);
		boolean cropShadeBackground = CoreHelper.getValue(parameters, CROP_SHADE_BACKGROUND, DEFAULT_CROPSHADEBACKGROUND);

		if (context == null || callback == null) throw new IllegalArgumentException("parameters");

		// Launch QuadrilateralCropActivity as the owning activity for the QuadrilateralCrop UI
		Intent intent = new Intent(context, QuadrilateralCropActivity.class);

		// Set CropColor option in intent
		intent.putExtra(PACKAGE_PREFIX + CROP_COLOR, cropColor);

		// Set CropLineWidth option in intent
		intent.putExtra(PACKAGE_PREFIX + CROP_LINE_WIDTH, cropLineWidth);

		// Set CropCircleRadius option in intent
		intent.putExtra(PACKAGE_PREFIX + CROP_CIRCLE_RADIUS, cropCircleRadius);

		// Set CropShadeBackground option in intent
		intent.putExtra(PACKAGE_PREFIX + CROP_SHADE_BACKGROUND, cropShadeBackground);

		// Launch the QuadrilateralCropActivity
		context.startActivity(intent);
	}

    /**
     * Continuously captures images until the camera interaction ends.
     * The results are returned in the <i>callback</i> parameter on failure or close. After each image is captured, the <i>callback</i> parameter is called and returns each image and its associated data to your program.
     * @param callback The ContinuousCaptureCallback object which will be called on an event.
     * @param parameters A Map object that contains the camera parameters, see the PICTURE_ constants.
     * It must contain a Context under PICTURE_CONTEXT.
     */
    public static void continuousCapture(ContinuousCaptureCallback callback,
                                         Map<String, Object> parameters) {
        Log.d(TAG, String.format("continuousCapture(%s, %s)", callback, parameters));
        Context context = CoreHelper.getValue(parameters, PICTURE_CONTEXT, null);

        if (context == null || callback == null) throw new IllegalArgumentException("parameters");

        // Set the parameters and callback for use by the CameraActivity
        _takePictureParameters = readTakePictureParameters(parameters);
        // Uses the same static parameter object as takePicture, so a continuous capture replaces
        // any pending single-picture callback settings.
        _takePictureParameters.setContinuousCaptureCallback(callback);

        // Launch CameraActivity as the owning activity for the CameraView UI
        Intent intent = new Intent(context, CameraActivity.class);

        // Launch the CameraActivity
        context.startActivity(intent);
    }

  /**
    * Loads an image from a byte array.
    * @param encodedBytes The encoded image data to use.
    */
	public static void load(byte[] encodedBytes)
	{
		clearLastError();
		Log.d(TAG, String.format("load(%d bytes)", encodedBytes != null ? encodedBytes.length : 0));

		if (encodedBytes == null || encodedBytes.length <= 0) throw new IllegalArgumentException("encodedBytes");

		try
		{
			// The undo copy must be taken before the old image is freed. Otherwise there would be
			// nothing left to copy.
			createUndoImage();

			// Release the old image, then assign to new image to destroy the old image
			if (_image.getAddress() != 0) _image.free();
			_image = FileHelper.decode(encodedBytes);

			// A decode that yields no native image throws here. By then the previous image has
			// already been freed, so it can only come back through the undo copy.
			if (_image.getAddress() == 0) throw new IllegalArgumentException("encodedBytes");
			// Called for its check only: a zero width or height sets ERROR_NO_IMAGE. The returned
			// map is discarded.
			getImageProperties();
			Log.d(TAG, String.format("load(...) loaded at 0x%x", _image.getAddress()));
		}
		catch (OutOfMemoryError ome) 
		{
			setLastError(ERROR_OUT_OF_MEMORY, ome);
		}
	}

	/**
	 * Loads an image from a file.
	 * @param filePath The image file is specified using the file path.
	 */	
	public static void load(String filePath)
	{
		clearLastError();
		Log.d(TAG, String.format("load(%s)", filePath));

		if (filePath == null || filePath.length() <= 0) throw new IllegalArgumentException("filePath");

		File file = new File (filePath);
		// A missing file has length 0 and fails at the FileInputStream, which surfaces as
		// IllegalArgumentException. An empty file reaches load(byte[]), which rejects the
		// zero-length array.
		byte[] b = new byte[(int) file.length()];
		FileInputStream fs = null;
		int retCode = 0;

		try
		{
			fs = new FileInputStream(file);
			retCode = fs.read(b);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("filePath, retCode=" + retCode);		
		}
		finally
		{
			try { if (fs != null) fs.close(); } catch (Exception ignore) {}
		}

		load(b);
	}

	/**
	 * Applies image filtering methods on the loaded image.
	 * You can perform the specified filter operation on an image before saving or edge labeling.
	 * @param filterNames The names of the filters to apply to the image.
	 * Set each value by adding the  <i>FILTER_</i> constants from the CaptureImage Class; the filters
     * are applied in the order listed here.
	 * <br/><br/>
	 * For example, FILTER_CROP, FILTER_BRIGHTNESS, and so on.
	 * @param parameters The associated parameters for the filters. Set each value by adding the
	 * FILTER_PARAM_ constants from the CaptureImage Class.
	 */	
	public static void applyFilters(String[] filterNames, Map<String, Object> parameters)
	{
		Log.d(TAG, String.format("applyFilters(%s, %s)", filterNames != null ? Arrays.toString(filterNames) : null, parameters));

		clearLastError();

		try
		{
			if (filterNames != null)
			{		
				// One undo copy is taken for the whole list, so undo restores the image as it was
				// before the first filter. A null list changes nothing and takes no copy.
				createUndoImage();

				for (String filterName : filterNames)
				{
					// Verify the image still meets the processing constraints before each filter
					if (!checkProcessingConstraints()) return;
					// Unknown filter names are ignored by applyFilter. Names compare
					// case-insensitively.
					applyFilter(filterName, parameters, _image);
				}
			}
		}
		catch (OutOfMemoryError ome){
			setLastError(ERROR_OUT_OF_MEMORY, ome);
		}
	}

    /**
     * Calculates an objective value of image quality that evaluates how well the image meets a list of criteria specified by the measure types and their values.
     * The valid range of return values is from 0 (no quality) to 100 (perfect quality).
     * @param assessments A Map object that maps MEASURE_ constants to Integer values.
     * @return The calculated value of image quality.
     * <br/><br/>
     * 100 if there is no valid image or assessments is null.
     */
    public static int measureQuality(Map<String, Object> assessments) {
        // This runs before clearLastError, so a missing image or bad dimensions leaves its error
        // set while 100 is returned.
        if (!checkProcessingConstraints()) return 100;
        if (assessments == null) return 100;
        Log.d(TAG, "measureQuality");

        clearLastError();
        int numKeys = assessments.size();
        int[] keys = new int[numKeys];
        int[] vals = new int[numKeys];
        String key;
        int i = 0;

        for (Map.Entry<String, Object> entry : assessments.entrySet()) {
            key = entry.getKey();
            int kindIndex = MEASURE_QUALITY_KINDS.None.ordinal();
            // Each value must be an Integer, or the cast throws ClassCastException. An
            // unrecognized key is still sent, with the None ordinal and its value.
            int val = (Integer) entry.getValue();
            for (MEASURE_QUALITY_KINDS kind : MEASURE_QUALITY_KINDS.values()) {
                if (kind.name().equalsIgnoreCase(key)) {
                    kindIndex = kind.ordinal();
                    break;
                }
            }

            if (kindIndex == MEASURE_QUALITY_KINDS.None.ordinal())
                Log.d(TAG, String.format (".... param (%s) not recognized ....  set to NONE)", key));

            keys[i] = kindIndex;
            vals[i] = val;
            i++;
        }

        for (i = 0; i < keys.length; i++) {
            Log.d(TAG, String.format ("[%d]: key = %d (%s), value = %d", i, keys[i], MEASURE_QUALITY_KINDS.values()[keys[i]], vals[i]));
        }

        int returnValue = 0;

        try {
            returnValue = _image.measureQuality(keys, vals);
        }
        catch (OutOfMemoryError ome) {
            setLastError(ERROR_OUT_OF_MEMORY, ome);
        }

        Log.d(TAG, ".... result  = " + returnValue);
        return returnValue;
    }

    /**
	 * Returns the current image as a byte[] buffer that can be saved to a file.
	 * For more information about supported image encoding methods, see the CaptureImage.SAVE_ constants.
	 * @param encoding The name of the image encoding method to use.
	 * @param parameters Methods for encoding and their parameters to use when retrieving the image buffer.
	 */
	public static byte[] getEncodedBytes(String encoding, Map<String, Object> parameters) throws CaptureException
	{
		Log.d(TAG, String.format("getEncodedBytes(%s, %s)", encoding, parameters));
		// A null or empty encoding defaults to JPG. Any other unknown name throws
		// IllegalArgumentException.
		if (encoding == null || encoding.length() <= 0) encoding = SAVE_JPG;

		byte[] encodedBytes = null;
		
		int dpiX = CoreHelper.getValue(parameters, SAVE_DPIX, -1);
		int dpiY = CoreHelper.getValue(parameters, SAVE_DPIY, -1);
		int jpgQuality = CoreHelper.getValue(parameters, SAVE_JPG_QUALITY, DEFAULT_JPGCOMPRESSION);

		// Calculate the resolution if it is not supplied.
		if (dpiX < 0 && dpiY < 0)
		{
			float width = _image.getWidth();
			// With no DPI given, an image whose long-to-short edge ratio lies within
			// TOLERANCE_LOW..TOLERANCE_HIGH (1.2 to 1.5) gets long edge / EDGE_LONG for both axes.
			// For example, 2200x1700 has ratio 1.29, giving 200 dpi, and 3300x2550 gives 300 dpi.
			// A square 1000x1000 has ratio 1.0, so it falls back to DEFAULT_DPI.
			float height = _image.getHeight();
			float aspectRatio = width > height ? width / height : height / width;

			if (TOLERANCE_LOW <= aspectRatio && aspectRatio <= TOLERANCE_HIGH)
			{
				dpiX = dpiY = width > height ? (int)(width / EDGE_LONG) : (int)(height / EDGE_LONG);
			}
			else
			{
				dpiX = DEFAULT_DPI; 
				dpiY = DEFAULT_DPI;
			}
		}
		else if (dpiX < 0)
		{
			dpiX = dpiY;
		}
		else if (dpiY < 0)
		{
			dpiY = dpiX;
		}
		
		if (encoding.equalsIgnoreCase(SAVE_JPG))
		{
			encodedBytes = FileHelper.encodeJpg(_image, jpgQuality, dpiX, dpiY);
		}
		else if (encoding.equalsIgnoreCase(SAVE_PNG))
		{
			encodedBytes = FileHelper.encodePng(_image, dpiX, dpiY);
		}
		else if (encoding.equalsIgnoreCase(SAVE_TIF))
		{
			if (!_image.isBinary())
			{
				throw new CaptureException(ERROR_ENCODE, String.format("%s encoding only supports binary images.", SAVE_TIF));
			}			
			else
			{
				// TIF reuses the JPG quality value from the parameters.
				encodedBytes = FileHelper.encodeTif(_image, jpgQuality, dpiX, dpiY);
			}
		}
		else
		{
			throw new IllegalArgumentException("encoding");
		}

		if (encodedBytes == null) throw new CaptureException(ERROR_ENCODE, "Encoding failed");

		Log.d(TAG, String.format("getEncodedBytes(...) returning %d bytes", encodedBytes.length));
		return encodedBytes;
	}	

	/**
	 * Returns a cropped and resized bitmap version of the current image for display.
	 * This is for non-destructive display, and does not alter the underlying capture image.
	 * @param width The width for the resulting bitmap.
	 * @param height The height for the resulting bitmap.
	 * @param rect The area of the image to display. This cropping area must be smaller than the image.
	 * @return The bitmap specified by width, height and rect parameters.
	 */
	public static Bitmap getImageForDisplay(int width, int height, Rect rect)
	{
		Log.d(TAG, String.format("getImageForDisplay(%d, %d, %s)", width, height, rect));

		// Only rejected when both sizes are non-positive. A single zero or negative size is passed
		// on to resize.
		if (width <= 0 && height <= 0) throw new IllegalArgumentException("width, height");

		Bitmap returnValue = null;
		RawImage rawImage = null;

		try
		{
			// A null or zero-area rect means the whole image is scaled. Either way, the work is
			// done on a copy that is freed after the bitmap is taken, so _image is not altered.
			if (rect == null || rect.width() == 0 || rect.height() == 0)
			{
				rawImage = new RawImage(_image);
				rawImage.resize(width, height);
				returnValue = rawImage.getBitmap();
				rawImage.free();
			}
			else
			{
				rawImage = new RawImage(_image);
				rawImage.crop(rect);
				rawImage.resize(width, height);
				returnValue = rawImage.getBitmap();
				rawImage.free();
			}
		}
		catch (OutOfMemoryError ome) 
		{
			// The copy is freed here when the error came before its free() call.
			if (rawImage != null) rawImage.free();
			setLastError(ERROR_OUT_OF_MEMORY, ome);
		}

		Log.d(TAG, String.format("getImageForDisplay(...) returning %s", returnValue));
		return returnValue;
	}
	
	/**
     * Saves an image to the specified file path.
     * @param filePath The path to save the image file, including the filename and extension.
	 * @param encoding The name of the image encoding method to use.
	 * @param parameters Methods for encoding and their parameters to use when retrieving the image buffer.	     
	 */
	public static void saveToFile(String filePath, String encoding, Map<String, Object> parameters) throws CaptureException
	{
		Log.d(TAG, String.format("saveToFile(%s, %s, %s)", filePath, encoding, parameters));
	
		// Returns silently with ERROR_NO_IMAGE set when there is no image. This method does not
		// clear the last error first, so an error left by an earlier call also makes it return
		// here.
		if (!haveImageSetLastError()) return;

		if (filePath == null || filePath.length() <= 0) throw new IllegalArgumentException("filePath");

		// An unknown encoding or a non-binary TIF throws before the file is opened, so no file is
		// created in those cases.
		byte[] b = getEncodedBytes(encoding, parameters);
		FileOutputStream fos = null;

		try 
		{
			fos = new FileOutputStream(filePath);
			fos.write(b);
		} 
		catch (Exception e) 
		{
			throw new IllegalArgumentException("filePath", e);		
		} 
		finally 
		{
			try { if (fos != null) fos.close(); } catch (Exception ignore) {}
		}
	}
	
	/**
	 * Calculates the largest rectangle found in the image that has enough image data content to qualify as a thought-to-be document-only region.
	 * If no valid crop region is found then a Rect with zero (0) values is returned.
	 * @param threshold The threshold used to determine the crop region.
	 * @param padding The padding applied to the crop region.
	 * @return The auto crop rectangle (or a Rect of zero values if not found).
	 */
	public static Rect getAutoCropRect(double threshold, double padding) {
		haveImageSetLastError();
		int[] result = null;
		try {
			result = _image.getAutoCropRect(threshold, padding);
		}
		catch (OutOfMemoryError ome) {
			setLastError(ERROR_OUT_OF_MEMORY, ome);
		}
		// The native array is read as left, top, right, bottom, matching the Rect constructor. A
		// null result, including after an out-of-memory error, becomes an all-zero Rect.
		Rect returnValue = result != null ? new Rect(result[0], result[1], result[2], result[3])
			: new Rect(0, 0, 0, 0);
		Log.d(TAG, String.format("getAutoCropRect(%f, %f) returning %s", threshold, padding, returnValue));
		return returnValue;
	}

	static boolean boundsContainsNoNegativeDimensionValues(Point[] bounds) {
		for (Point point : bounds) {
			if (point.x < 0 || point.y < 0) {
				return false;
			}
		}
		return true;
	}

	public static Point[] getQuadrilateralCropCorners() {
		haveImageSetLastError();
		try {
			Point[] cropBounds = getQuadrilateralCropPoints();
			// Callers never get null. A missing quadrilateral, or one with any negative
			// coordinate, yields an empty array.
			if (cropBounds != null && boundsContainsNoNegativeDimensionValues(cropBounds)) {
				return cropBounds;
			}
		}
		catch (OutOfMemoryError ome) {
			setLastError(ERROR_OUT_OF_MEMORY, ome);
		}

		return new Point[0];
	}

	static Point[] getQuadrilateralCropPoints(){
		Point[] points = null;
		int[] intPoints = null;
		try {
			intPoints = _image.findQuadrilateral();
		}
		catch (OutOfMemoryError ome){
			setLastError(ERROR_OUT_OF_MEMORY, ome);
		}

		// Check if a quadrilateral was found
		if (intPoints != null && intPoints.length == 8) {
			Log.d(TAG, String.format("CaptureImage.getQuadrilateralCropPoints(): (%d, %d), (%d, %d), (%d, %d), (%d, %d)",
					intPoints[0], intPoints[1], intPoints[2], intPoints[3], intPoints[4], intPoints[5], intPoints[6], intPoints[7]));
			Point topLeft = new Point(intPoints[0], intPoints[1]);
			Point topRight = new Point(intPoints[2], intPoints[3]);
			Point bottomRight = new Point(intPoints[4], intPoints[5]);
			Point bottomLeft = new Point(intPoints[6], intPoints[7]);
			points = new Point[] {
					topLeft,
					topRight,
					bottomRight,
					bottomLeft
			};
		}
		else {
			Log.d(TAG, "CaptureImage.getQuadrilateralCropPoints(): No quadrilateral found.");
		}

		return points;
	}

	/**
	 * Retrieves the current image capture object's properties to return a collection of key/value pairs describing property values.
	 * The Map is populated with entries for each property found, currently only:
	 * <ul>
	 * <li>Width</li>
	 * <li>Height</li>
	 * <li>Channels</li>
	 * <li>BitsPerPixel</li>
	 * </ul>
	 */
	public static Map<String, Object> getImageProperties()
    {
		haveImageSetLastError();
		// The Map to be returned
		HashMap<String, Object> hashMap = new HashMap<String, Object>();		
		
		// Get the following image properties:
		hashMap.put(IMAGE_PROPERTY_WIDTH, Integer.valueOf(_image.getWidth()));
		hashMap.put(IMAGE_PROPERTY_HEIGHT, Integer.valueOf(_image.getHeight()));

		if (_image.isBinary())
		{
			// Binary
			hashMap.put(IMAGE_PROPERTY_CHANNELS, Integer.valueOf(1));
			hashMap.put(IMAGE_PROPERTY_BITSPERPIXEL, Integer.valueOf(1));
		}
		else if (_image.isGray())
		{
			// Grayscale
			hashMap.put(IMAGE_PROPERTY_CHANNELS, Integer.valueOf(1));
			hashMap.put(IMAGE_PROPERTY_BITSPERPIXEL, Integer.valueOf(8));
		}
		else
		{
			// RGB color
			hashMap.put(IMAGE_PROPERTY_CHANNELS, Integer.valueOf(3));
			hashMap.put(IMAGE_PROPERTY_BITSPERPIXEL, Integer.valueOf(24));
		}
	
		Log.d(TAG, String.format("getImageProperties() returning %s", hashMap));
        // The Map object with the size, color, and image properties
        return hashMap;
    }
	
	/**
	 * Returns a device unique id.
	 * @return The device id.
	 */	
	public static String getDeviceId()
	{
		clearLastError();

		// Combines model, serial, device, display and release version into one id
		String modelStr = Build.MODEL == null ? "" : Build.MODEL;
		// Every part after the model is prefixed with "_" and left out entirely when null. The id
		// therefore changes if any of these build values change.
		String serialStr = Build.SERIAL == null ? "" : ("_" + Build.SERIAL);
		String deviceStr = Build.DEVICE == null ? "" : ("_" + Build.DEVICE);
		String displayStr = Build.DISPLAY == null ? "" : ("_" + Build.DISPLAY);
		String versionStr = Build.VERSION.RELEASE == null ? "" : ("_" + Build.VERSION.RELEASE);

		String returnValue = String.format(Locale.ENGLISH, "%s%s%s%s%s", modelStr, serialStr, deviceStr, displayStr, versionStr);

		Log.d(TAG, String.format("getDeviceId() returning %s", returnValue));
		return returnValue;
	}
	
	/**
	 * Returns the product version of the SDK.
	 *
	 * @return The product version.
	 */
	public static String getVersion() {
        clearLastError();
        String returnValue = "CMSVersion__CAPTURE_IMAGE_SDK_VERSION_";
        Log.d(TAG, String.format("getVersion() returning %s", returnValue));
        return returnValue;
    }
	//</editor-fold>
	
	//<editor-fold desc="Last Error, DimensionMapper and Undo Image">
	/**
	 * Returns the last error that occurred in processing, or null.
	 */	
	public static CaptureException getLastError()
	{
		return _lastError;
	}
	
	/**
	 * There is a single shared error slot. Most public methods clear it on entry, so it reflects
	 * only the latest call.
	 */
	static void clearLastError()
	{
		_lastError = null;
	}

	static DimensionMapper _pointMapper = null;

	/**
	 * Transform a point from image space to view space
	 * @param point The point in image space.
	 * @return The point in view space, or (0, 0) if no mapper is available.
	 */
	public static PointF imagePointToView(PointF point){

		DimensionMapper mapper = null;

		// A mapper set here takes precedence over the camera activity's mapper. If neither is set,
		// the result is (0, 0).
		if(_pointMapper != null){
			mapper = _pointMapper;
		} else if(CameraActivity.DimensionMapper != null){
			mapper = CameraActivity.DimensionMapper;
		}

		if(mapper != null){
			return mapper.MapImageToView(point);
		}
		else{
			return new PointF(0, 0);
		}
	}

	/**
	 * Clear the previous undo image, if any.
	 */
	public static void clearUndoImage() {
		if (_undoImage != null && _undoImage.getAddress() != 0) {
			_undoImage.free();
		}
		_undoImage = null;		
	}

	/**
	 * Enables an undo image set before loading or applying filtering.
	 * @param undo True enables the undo image function, false disables it and clears the undo image.
	 */
	public static void enableUndoImage(boolean undo) {
		// Turning undo off also frees any stored undo image. Turning it on affects only later
		// loads and filters.
		_enableUndoImage = undo;
		if (!undo) {
			clearUndoImage();
		}
	}

	/**
	 * Restores the image before the last change, if
	 * enableUndoImage was called with true.
	 * @return True if the undo image was restored, otherwise false.
	 */
	public static boolean undoImageChanges() {
		// After a restore the undo slot is empty, so a second call returns false until the next
		// load or filter creates a new copy.
		if (_enableUndoImage &&  _image != null && _undoImage != null) {
			if (_image.getAddress() != 0) {
				_image.free();
			}
			_image = _undoImage;
			_undoImage = null;
			return true;
		}
		return false;		
	}
	//</editor-fold>
	
	//<editor-fold desc="Static Package Private Accessor Methods">
	/*package local*/ static TakePictureParameters getPictureParameters()
	{
		return _takePictureParameters;
	}
	//</editor-fold>
	
	//<editor-fold desc="Private Static Methods">
	private static void applyFilter(String filterName, Map<String, Object> parameters, RawImage rawImage)
	{
		if (filterName.equalsIgnoreCase(FILTER_ADAPTIVE_BINARY))
		{
			boolean force = CoreHelper.getValue(parameters, FILTER_PARAM_ADAPTIVE_BINARY_FORCE, false);
			int blackness = CoreHelper.getValue(parameters, FILTER_PARAM_ADAPTIVE_BINARY_BLACKNESS, 6);				
			rawImage.adaptiveThreshold(force, blackness);
		}
		else if (filterName.equalsIgnoreCase(FILTER_GRAYSCALE))
		{
			rawImage.grayscale();
		}
		else if (filterName.equalsIgnoreCase(FILTER_CONTRAST))
		{
			int level = CoreHelper.getValue(parameters, FILTER_PARAM_CONTRAST_SCALE, 0);
			// Clamped to -255..255, so 300 becomes 255 and -400 becomes -255. Contrast and
			// brightness share one native call, with the other level set to 0.
			level = (level < -255) ? -255 : (level > 255 ? 255 : level);
			rawImage.contrastBrightness(level, 0);
		}
		else if (filterName.equalsIgnoreCase(FILTER_BRIGHTNESS))
		{
			int level = CoreHelper.getValue(parameters, FILTER_PARAM_BRIGHTNESS_SCALE, 0);
			level = (level < -255) ? -255 : (level > 255 ? 255 : level);
			rawImage.contrastBrightness(0, level);
		}
		else if (filterName.equalsIgnoreCase(FILTER_REMOVE_NOISE))
		{
			int size = CoreHelper.getValue(parameters, FILTER_PARAM_NOISE_SIZE, 0);
			size = (size < 0) ? 0 : (size);

			// The tolerance grows with the noise size
			int tolerance = (size < 0) ? 0 : Math.max(1, ((3 * size * size / (11)) - (2 * size) + 6));
			rawImage.removeNoise(size, tolerance);
		}
		else if (filterName.equalsIgnoreCase(FILTER_PERSPECTIVE))
		{
			boolean makeBinary = rawImage.isBinary();						

			Point[] perspectivePoints = CoreHelper.getValue(parameters, FILTER_PARAM_PERPSECTIVE_POINTS, null);
			// With no points, or with any count other than exactly four, the native automatic
			// perspective runs instead of the quadrilateral crop.
			if (perspectivePoints == null || perspectivePoints.length != 4)
			{
				rawImage.perspective();
			}
			else
			{
				// Packs the four points as x0,y0,x1,y1,x2,y2,x3,y3. This is the same layout
				// findQuadrilateral returns (top-left, top-right, bottom-right, bottom-left), so
				// points should be passed in that order.
				int[] values = new int[8];
				for (int i = 0; i < 4; i++)
				{
					values[i*2] = perspectivePoints[i].x;
					values[i*2+1] = perspectivePoints[i].y;
				}
				Log.d(TAG, String.format("CaptureImage calling cropToQuadrilateral(): (%d, %d), (%d, %d), (%d, %d), (%d, %d)",
						values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7]));
				rawImage.cropToQuadrilateral(values);
			}					

			// A binary input is thresholded again after the transform, using blackness 2 rather
			// than the filter default of 6, so it comes out binary.
			if (makeBinary)
			{
				rawImage.adaptiveThreshold(false, 2);
			}
		}
		else if (filterName.equalsIgnoreCase(FILTER_CROP))
		{
			Rect cropRectangle = CoreHelper.getValue(parameters, FILTER_PARAM_CROP_RECTANGLE, null);							

			// Without a rectangle the crop is automatic, with padding defaulting to 0.
			if (cropRectangle == null)
			{			
				float padding = CoreHelper.getValue(parameters, FILTER_PARAM_CROP_PADDING, DEFAULT_CROPPADDING);
				rawImage.autoCrop(padding);
			}
			else
			{
				rawImage.crop(cropRectangle); 
			}
		}
		else if (filterName.equalsIgnoreCase(FILTER_RESIZE))
		{
			int width = CoreHelper.getValue(parameters, FILTER_PARAM_RESIZE_WIDTH, 0);
			int height = CoreHelper.getValue(parameters, FILTER_PARAM_RESIZE_HEIGHT, 0);
			boolean makeBinary = rawImage.isBinary();
			rawImage.resize(width, height);

			// As with perspective, a binary input is re-thresholded with blackness 2 after
			// resizing.
			if (makeBinary) {
				rawImage.adaptiveThreshold(false, 2);
			}
		}
		else if (filterName.equalsIgnoreCase(FILTER_ROTATION))
		{
			int degree = CoreHelper.getValue(parameters, FILTER_PARAM_ROTATION_DEGREE, 0);

			// Any other angle, including -90, 360 or 45, leaves the image unrotated with no error.
			if (degree == 90 || degree == 180 || degree == 270)
			{
				rawImage.rotate(degree);
			}
		}
	}

	private static void initQualityMeasures(Map<String, Object> parameters, TakePictureParameters takePictureParameters)
	{
	    HashMap<String, Object> hashTable = CoreHelper.getValue(parameters, PICTURE_QUALITY_MEASURES, null);

	    if (hashTable == null)
	    {
	    	takePictureParameters.setQualityMeasures(null);
	    	takePictureParameters.setQualityThresholds(null);
	    }
	    else
	    {
		    List<Integer> measureKeys = new ArrayList<Integer>();
		    List<Integer> thresholdValues = new ArrayList<Integer>();

		    int kindIndex;
		    Object val;
		    
		    for (String key : hashTable.keySet())
			{
				// Map the measure name to its kind, then keep it if its threshold is valid
				kindIndex = MEASURE_QUALITY_KINDS.None.ordinal();
				val = hashTable.get(key);
				if (key.equalsIgnoreCase(MEASURE_GLARE))
				{
					kindIndex = MEASURE_QUALITY_KINDS.MeasureGlare.ordinal();
				}
				else if (key.equalsIgnoreCase(MEASURE_PERSPECTIVE))
				{
					kindIndex = MEASURE_QUALITY_KINDS.MeasurePerspective.ordinal();
				}
				else if (key.equalsIgnoreCase(MEASURE_QUADRILATERAL))
				{
					kindIndex = MEASURE_QUALITY_KINDS.MeasureQuadrilateral.ordinal();
				}

				// Only recognized measures with thresholds from 1 to 101 inclusive are kept.
				// Others are dropped silently, and a non-Integer value throws ClassCastException.
				// If nothing is kept, neither setter is called.
				if (kindIndex != MEASURE_QUALITY_KINDS.None.ordinal() && (Integer)val > 0 && (Integer)val <= 101)
				{
					measureKeys.add(kindIndex);
					thresholdValues.add((Integer)val);
				}
			}
			
			if (measureKeys.size() > 0)
			{
				int[] keys = new int[measureKeys.size()];
				int[] vals = new int[measureKeys.size()];
	
				for (int i = 0; i < measureKeys.size(); i++)
				{
					keys[i] = measureKeys.get(i);
					vals[i] = thresholdValues.get(i);
				}
				
				takePictureParameters.setQualityMeasures(keys);
				takePictureParameters.setQualityThresholds(vals);
			}
	    }
	}

	private static TakePictureParameters readTakePictureParameters(Map<String, Object> parameters)
	{
		TakePictureParameters returnValue = new TakePictureParameters();

		String stringValue = CoreHelper.getValue(parameters, PICTURE_LABEL_EDGE, DEFAULT_EMPTYSTRING);
		stringValue = truncate(stringValue);
		returnValue.setEdgeLabel(stringValue);

		stringValue = CoreHelper.getValue(parameters, PICTURE_LABEL_CENTER, DEFAULT_EMPTYSTRING);
		stringValue = truncate(stringValue);
		returnValue.setCenterLabel(stringValue);

		stringValue = CoreHelper.getValue(parameters, PICTURE_LABEL_CAPTURE, DEFAULT_EMPTYSTRING);
		stringValue = truncate(stringValue);
		returnValue.setCaptureLabel(stringValue);

		returnValue.setFocusSensor(false);
		returnValue.setLevelSensor(false);
		returnValue.setMotionSensor(false);
		returnValue.setLightSensor(false);
		returnValue.setQualitySensor(false);

		// Supplying any string replaces the default "lfm" entirely. For example, "q" alone enables
		// only the quality sensor, and "" disables all sensors. Matching is case-insensitive and
		// unknown characters are skipped. The level sensor is always left off here.
		stringValue = CoreHelper.getValue(parameters, PICTURE_SENSORS, DEFAULT_SENSORS);
		stringValue = stringValue.toLowerCase(Locale.ENGLISH);

		char[] chars = stringValue.toCharArray();
		for (char ch : chars)
		{
			switch (ch)
			{
				case 'f':
					returnValue.setFocusSensor(true);
					break;
				case 'l':
					returnValue.setLightSensor(true);
					break;
				case 'm':
					returnValue.setMotionSensor(true);
					break;
				case 'q':
					returnValue.setQualitySensor(true);
					break;
				default:
					break; // do nothing, skip over unknown values
			}
		}

		float motionSensitivity = CoreHelper.getValue(parameters, PICTURE_SENSITIVITY_MOTION, DEFAULT_MOTIONSENSITIVITY);
		// Negative sensitivities are raised to 0. Values above any limit are passed through
		// unchanged.
		motionSensitivity = Math.max(0.0f, motionSensitivity);
		returnValue.setMotionSensitivity(motionSensitivity);

		int lightSensitivity = CoreHelper.getValue(parameters, PICTURE_SENSITIVITY_LIGHT, DEFAULT_LIGHTSENSITIVITY);
		lightSensitivity = Math.max(0, lightSensitivity);
		returnValue.setLightSensitivity(lightSensitivity);

		int value = CoreHelper.getValue(parameters, PICTURE_CAPTURE_DELAY, DEFAULT_CAPTUREDELAY);
		// A negative delay falls back to the default rather than being clamped to 0. The frame
		// delay and timeout below follow the same rule.
		value = (value < 0) ? DEFAULT_CAPTUREDELAY : value;
		returnValue.setCaptureDelay(value);

		value = CoreHelper.getValue(parameters, PICTURE_CONTINUOUS_CAPTURE_FRAME_DELAY, DEFAULT_CONTINUOUSCAPTUREFRAMEDELAY);
		value = (value < 0) ? DEFAULT_CONTINUOUSCAPTUREFRAMEDELAY : value;
		returnValue.setContinuousCaptureFrameDelay(value);

		value = CoreHelper.getValue(parameters, PICTURE_CAPTURE_TIMEOUT, DEFAULT_CAPTURETIMEOUT);
		value = (value < 0) ? DEFAULT_CAPTURETIMEOUT : value;
		returnValue.setCaptureTimeout(value);

		boolean enabled = CoreHelper.getValue(parameters, PICTURE_IMMEDIATE, DEFAULT_IMMEDIATE);
		returnValue.setCaptureImmediately(enabled);

		enabled = CoreHelper.getValue(parameters, PICTURE_OPTIMAL_CONDITIONS, DEFAULT_OPTIMALCONDITIONS);
		returnValue.setOptimalConditions(enabled);

		enabled = CoreHelper.getValue(parameters, PICTURE_GUIDELINES, DEFAULT_GUIDELINES);
		returnValue.setGuidelines(enabled);

		enabled = CoreHelper.getValue(parameters, PICTURE_CROP, DEFAULT_PICTURECROP);
		returnValue.setPictureCrop(enabled);

		stringValue = CoreHelper.getValue(parameters, PICTURE_CROP_COLOR, DEFAULT_PICTURECROPCOLOR);
		returnValue.setPictureCropColor(stringValue);

		stringValue = CoreHelper.getValue(parameters, PICTURE_CROP_WARNING_COLOR, DEFAULT_PICTURECROPWARNINGCOLOR);
		returnValue.setPictureCropWarningColor(stringValue);

		float  sizef = CoreHelper.getValue(parameters, PICTURE_CROP_ASPECT_WIDTH, DEFAULT_PICTURECROPASPECTWIDTH);
		returnValue.setPictureCropAspectWidth(sizef);

		sizef = CoreHelper.getValue(parameters, PICTURE_CROP_ASPECT_HEIGHT, DEFAULT_PICTURECROPASPECTHEIGHT);
		returnValue.setPictureCropAspectHeight(sizef);

		enabled = CoreHelper.getValue(parameters, PICTURE_BUTTON_CANCEL, DEFAULT_CANCELBUTTON);
		returnValue.setCancelButton(enabled);

		enabled = CoreHelper.getValue(parameters, PICTURE_BUTTON_TORCH, DEFAULT_TORCHBUTTON);
		returnValue.setTorchButton(enabled);

		enabled = CoreHelper.getValue(parameters, PICTURE_TORCH, DEFAULT_TORCH);
		returnValue.setTorch(enabled);

		CaptureWindow wnd = null;
		if (parameters != null)
		{
	        // A value stored under this key that is not a CaptureWindow throws ClassCastException.
	        // A missing or null value gets a fresh default window.
	        wnd = (CaptureWindow)parameters.get(CaptureImage.PICTURE_CAPTUREWINDOW);
			if (wnd != null) returnValue.setCaptureWindow(wnd);
		}
		if (wnd == null) returnValue.setCaptureWindow(new CaptureWindow());

		// Runs last so the quality measures are set on the fully built object.
		initQualityMeasures(parameters, returnValue);

        return returnValue;
	}
	
	private static String truncate(String stringValue)
	{
		return stringValue.length() > MAX_LENGTH ? stringValue.substring(0, MAX_LENGTH) : stringValue;
	}
	
	//</editor-fold>
	
	//<editor-fold desc="Static Package Private Methods">
	static CaptureException setLastError(int code, String message)
	{
		_lastError = new CaptureException(code, message);
		return _lastError;
	}

	/**
	 * This overload also logs the throwable. The message overload does not log.
	 */
	static CaptureException setLastError(int code, Throwable throwable)
	{
		Log.e(TAG, "setLastError: code:" + code, throwable);

		_lastError = new CaptureException(code, throwable);
		return _lastError;
	}
	//</editor-fold>
	
	//<editor-fold desc="Image Checks">
	private static boolean checkProcessingConstraints() {
		// On success this clears the last error, which is what lets it report its own result
		// through getLastError.
		if (!haveImageSetLastError()) return false;

		if (!_image.checkProcessingConstraints()) {
			setLastError(ERROR_BAD_DIMENSIONS, "Bad image dimensions");
		}
		else {
			clearLastError();
		}

		// Returns false for a missing image (ERROR_NO_IMAGE) and for failed native constraints
		// (ERROR_BAD_DIMENSIONS).
		return getLastError() == null;
	}

	private static boolean haveImageSetLastError() {
		if (_image == null || _image.getWidth() == 0 || _image.getHeight() == 0) {
			setLastError(ERROR_NO_IMAGE, "No image");
		}
		
		// An error already set by an earlier step also makes this return false, because the result
		// only tests that no error is recorded.
		return getLastError() == null;
	}
	
	private static void createUndoImage() {
		if (_enableUndoImage)
		{
			// Only one undo level is kept. The previous undo image is freed before the current
			// image is copied over it.
			if (_undoImage != null && _undoImage.getAddress() != 0)
			{
				_undoImage.free();
			}
			_undoImage = new RawImage(_image);
		}
	}
	//</editor-fold>
}
