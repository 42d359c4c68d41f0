package emc.captiva.mobile.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

/** Layout used for the camera view.  Includes guidelines, buttons, and other overlay elements */
@SuppressLint("ViewConstructor")
class CameraLayout extends RelativeLayout
{
	// **************************************************************************
	// ** PRIVATE MEMBERS
	// **************************************************************************
	private static final String TAG = "CameraLayout";

	/** Static point object that includes capture button size information with padding included */
	static Point CaptureButtonSizeWithPadding = null; 

	// Views added to this layout
	private Space _centerSpace = null;    // invisible space the other buttons are positioned around
	private Button _captureButton = null; // reference to a large capture button located right in the middle of the camera view
	private Button _cancelButton = null;  // reference to the back button to go to the previous activity
	private Button _torchButton = null;   // reference to the torch toggle button
	private ImageView _lightImageView = null;    // used to show if there is not enough light on the screen
	private ImageView _movementImageView = null; // used to show if the camera is moving too quickly or has trouble locking focus
	private ImageView _qualityImageView = null;  // used to show if the captured image does not meet certain quality thresholds
	private TextView _centerTextView = null;  // reference to an optional text view to show over the camera view
	private TextView _edgeTextView = null;    // reference to an optional text view to show over the camera view
	private TextView _captureTextView = null; // reference to an optional text view that displays a label over the picture while it is being captured
	private BaseGuideView _guidelinesView = null; // reference to a guide lines/picture crop view showing a card overlay to locate a user's card
	
	private Activity _activity;
	private int _guidelinesViewOffset; // determines how much space around the guidelines view is taken up by the capture button and text views
	private final int _guidelinesOffset; // determines how much space around the guidelines view is taken up by the capture button and text views
	/** Parameters used to call the picture taking activity */
	private TakePictureParameters _parameters = null;
	/** Flag used to either show or hide the Quality sensor */
	static boolean _showQualitySensor;

	
	
	
	
	// **************************************************************************
	// ** CONSTRUCTORS
	// **************************************************************************
	@SuppressWarnings("deprecation")
	CameraLayout(Activity activity, AttributeSet set)
	{
		super(activity.getBaseContext(), set);
		// save the activity for later so we can track the orientation
		_activity = activity;
		Context context = _activity.getBaseContext();
		
		// get the screen size, and then later decide how to layout according to an orientation change
		Point sizePoint = getScreenSize();
		
		// get screen size measurements
		int minScreenDimension = Math.min(sizePoint.x, sizePoint.y); // minimum edge of device regardless of orientation
		DisplayMetrics metrics = new DisplayMetrics();
		_activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// set layout sizes based upon the values
		final float LabelPaddingPercent = 0.015f;
		final float EdgeOffsetPercent = 0.025f;
		final float ViewAlpha = 0.75f; // for labels
		// Static, so every new layout resets this flag for all instances.
		_showQualitySensor = true;

		// set member variables based upon calculated values
		_guidelinesViewOffset = (int)(minScreenDimension * EdgeOffsetPercent);
		// Twice the edge offset. It is the margin keeping the button strip and sensor icons away
		// from the screen edge. Example: a 1080 x 1920 screen gives 1080 * 0.025 = 27, so 54 px.
		_guidelinesOffset = _guidelinesViewOffset * 2;
		
		// calculate the small helper sizes
		final float GuidelineLengthPercent = 0.10f;
		int cornerLength = (int)(minScreenDimension * GuidelineLengthPercent);
		int cornerWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics);
		int textSpacer = (int)(minScreenDimension * LabelPaddingPercent);
		int halfScreenWidth = sizePoint.x / 2;
		int halfScreenHeight = sizePoint.y / 2;

    // get the parameters to configure the camera view
		_parameters = CaptureImage.getPictureParameters();
		final float PartialAlpha = 0.625f; // for guidelines and buttons
    
		// alloc the helper views and layouts, and add in order to this relative layout
		createGuidelines(context, _parameters, _guidelinesViewOffset, cornerWidth, cornerLength, PartialAlpha);
		createSensors(context, _parameters);
		createButtons(context, _parameters, PartialAlpha);
		createLabels(context, _parameters, textSpacer, halfScreenWidth, halfScreenHeight, ViewAlpha);
	}

	
	/** Called when an orientation change is detected to change the layer placement */
	void moveViewsToNewOrientation()
	{
		// recalculate and re-add the button layout since this is determined by the orientation
		RelativeLayout.LayoutParams torchButtonLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Fresh LayoutParams are built on every rotation because addRule accumulates rules.
		// Reusing the old params would keep the previous orientation's rules alongside the new
		// ones.
		RelativeLayout.LayoutParams captureButtonLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams cancelButtonLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams centerSpaceLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout combinedButtons = (RelativeLayout)findViewById(R.id.id_buttonlayout);
		// The button container is found again by its id, set when it was created in createButtons.
		constructButtonLayoutForCurrentOrientation(centerSpaceLayout, captureButtonLayout, cancelButtonLayout, torchButtonLayout, combinedButtons);
		
		// calculate the small helper sizes
		Point sizePoint = getScreenSize();
		int halfScreenWidth = sizePoint.x / 2;
		int halfScreenHeight = sizePoint.y / 2;
		
		// Only the edge label depends on orientation. The centre and capture labels stay centred,
		// so they are left alone.
		constructEdgeTextLayoutForCurrentOrientation(_parameters, halfScreenWidth, halfScreenHeight);
	}

	
	
	
	
	// **************************************************************************
	// ** PUBLIC METHODS
	// **************************************************************************
	Button getButtonCapture()
	{
		return _captureButton;
	}


	Button getButtonCancel()
	{
		return _cancelButton;
	}

	
	Button getButtonTorch()
	{
		return _torchButton;
	}

	
	void setGuidelines(boolean areSensorsValid)
	{
		// make sure the guidelines view has been initialized first before trying to show status
		if (_guidelinesView != null)
			_guidelinesView.setValid(areSensorsValid);
	}

	
	void setContinuousCaptureState(int capturestate)
	{
		// this determines if the guidelines view needs to adjust it's appearance
		if (_guidelinesView != null)
		{
			_guidelinesView.setContinuousCaptureState(capturestate);
		}
	}

	
	/** Called from within the sensor callback method to update the sensor status */
	void setSensor(int sensor, boolean isvalid)
	{
		switch (sensor)
		{
			case CaptureWindow.LIGHT:
				setVisibility(_lightImageView, !isvalid);
				break;
				
			case CaptureWindow.QUALITY:
				setVisibility(_qualityImageView, !isvalid);
				break;
				
			case CaptureWindow.MOVEMENT:
				// focus and motion sensor share the same imageview
				if (isvalid == false)
				{
					// hide the quality sensor when the movement sensor is triggered
					if (_qualityImageView != null && _qualityImageView.isShown())
					{
						setVisibility(_qualityImageView, false);
					}
				}
				setVisibility(_movementImageView, !isvalid); // movement/focus takes priority over quality
				break;

			default:
				break;
		}
	}
	
	
	void showCaptureMode(int capturemode)
	{
		// determine the views to show/hide according to when the picture is being taken
		if (capturemode == CaptureWindow.CAPTURE_MODE_CAPTURING || capturemode == CaptureWindow.CAPTURE_MODE_CONTINUOUS_CALLBACK || capturemode == CaptureWindow.CAPTURE_MODE_CONTINUOUS_CAPTURED)
		{
			// The picture is being processed
			setVisibility(_captureButton, false);
			setVisibility(_cancelButton, _parameters.useCancelButton());
			setVisibility(_torchButton, false);
			setVisibility(_captureTextView, true);
			setVisibility(_edgeTextView, false);
			setVisibility(_centerTextView, false);
		}
		else
		{
			// The camera is visible and ready to take the next picture.
			setVisibility(_captureButton, true);
			setVisibility(_cancelButton, _parameters.useCancelButton());
			setVisibility(_torchButton, _parameters.useTorchButton());
			setVisibility(_captureTextView, false);
			setVisibility(_edgeTextView, true);
			setVisibility(_centerTextView, true);
		}
		// track the continuous capture state to determine if a background color should be set for the guidelines view
		if (_parameters.getContinuousCaptureCallback() != null)
		{
			setContinuousCaptureState(capturemode);
		}
	}

	
	// reposition the edge text after the layout has been updated
	@SuppressLint("NewApi")
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		Log.d(TAG, String.format("onLayout(): Current rotation is %s.  x,y is %d,%d", (isPortrait() ? "portrait" : "landscape"), right, bottom));

		// Offset the edge text according to the orientation
		if (changed == true && _edgeTextView != null)
		{
			if (isPortrait()) // portrait
			{
				// Rotation by setRotation turns the view about its centre without changing its
				// layout bounds. Shifting right by (width - height) / 2 brings the rotated right
				// edge back to the parent's right edge, and the offset then pulls it inward.
				// Example: width 300, height 60, offset 27 gives 120 - 27 = 93 px. The division is
				// integer, so odd differences drop half a pixel.
				_edgeTextView.setTranslationX(((_edgeTextView.getWidth() - _edgeTextView.getHeight()) / 2) - _guidelinesViewOffset);
				_edgeTextView.setTranslationY(0);
			}
			else // landscape
			{
				_edgeTextView.setTranslationY(_guidelinesViewOffset);
				_edgeTextView.setTranslationX(0);
			}
		}
	}
	
	
	
	
	// **************************************************************************
	// ** PRIVATE METHODS
	// **************************************************************************
	@SuppressLint("NewApi")
	private void setAlpha(View view, float alpha)
	{
		if (view == null)
			return;
		
		view.setAlpha(alpha);
	}

	
	// method used to show a view if the value is true, or else hides the view
	private void setVisibility(View view, boolean isvisible)
	{
		if (view == null)
			return;
		
		// GONE rather than INVISIBLE, so hidden views give up their space in the layout. Null
		// views are skipped because the labels, sensors and guidelines exist only when their
		// parameters enable them.
		if (isvisible == true)  // several views could have been made invisible
		{
			view.setVisibility(View.VISIBLE);
		}
		else
		{
			view.setVisibility(View.GONE);
		}
	}


	// the guidelines view will be the largest single view overlay on top of the camera view
	// the view will be sized down depending upon the guidelines or picture cropping requirements
	private void createGuidelines(Context context, TakePictureParameters parms, int guidelinesoffset, int cornerWidth, int cornerLength, float alpha)
	{
		// determine if guidelines should be drawn onto the screen
		if (parms.usePictureCrop())
		{
			_guidelinesView = new PictureCropView(context, isPortrait(), cornerWidth, parms);
		}
		else if (parms.useGuidelines())
		{
			_guidelinesView = new GuidelinesView(context, guidelinesoffset, cornerWidth, cornerLength, parms);
		}
		else
		{ // no guidelines to add
			_guidelinesView = null;
		}
		// the guidelines view is the biggest and must be added first
		if (_guidelinesView != null)
		{
			_guidelinesView.setId(R.id.id_guidelinesview);
			setAlpha(_guidelinesView, alpha);
			addView(_guidelinesView);
		}
	}

	
	// ensure the three main buttons are included in the view and layout
	private void createButtons(Context context, TakePictureParameters parms, float alpha)
	{
		// load the overlay images from the application package
		String packageName = context.getPackageName();
		int backid = context.getResources().getIdentifier("overlay_back", "drawable", packageName);
		int cameraid = context.getResources().getIdentifier("overlay_camera", "drawable", packageName);
		int torchid = context.getResources().getIdentifier("overlay_torch", "drawable", packageName);

		// invisible space with the size of the capture button, used to position the other buttons
		_centerSpace = new Space(context);
		_centerSpace.setId(R.id.id_centerspace);
		// The Space has no content of its own, so this background gives it the capture button's
		// image size under WRAP_CONTENT. The cancel and torch buttons are anchored to its edges,
		// which lands them beside the capture button.
		_centerSpace.setBackgroundResource(cameraid);
		// INVISIBLE, not GONE, so the space keeps its measured size and position for the buttons
		// anchored to it.
		_centerSpace.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams centerLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// The capture button will be shown on top of the camera view
		_captureButton = new Button(context);
		_captureButton.setId(R.id.id_capturebutton);
		_captureButton.setBackgroundResource(cameraid);
		setAlpha(_captureButton, alpha);
		RelativeLayout.LayoutParams captureButtonLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// The back button will be shown on top of the camera view
		_cancelButton = new Button(context);
		_cancelButton.setBackgroundResource(backid);
		setAlpha(_cancelButton, alpha);
		setVisibility(_cancelButton, parms.useCancelButton());
		RelativeLayout.LayoutParams cancelButtonLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// The torch button will be shown on top of the camera view
		_torchButton = new Button(context);
		_torchButton.setBackgroundResource(torchid);
		setAlpha(_torchButton, alpha);
		boolean showTorch = parms.useTorchButton();
		setVisibility(_torchButton, showTorch);
		RelativeLayout.LayoutParams torchButtonLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// create a layout to house all three main buttons
		RelativeLayout combinedButtons = new RelativeLayout(context);
		combinedButtons.setId(R.id.id_buttonlayout);
		combinedButtons.addView(_centerSpace);
		combinedButtons.addView(_cancelButton);
		combinedButtons.addView(_captureButton);
		combinedButtons.addView(_torchButton);
		constructButtonLayoutForCurrentOrientation(centerLayout, captureButtonLayout, cancelButtonLayout, torchButtonLayout, combinedButtons);
		addView(combinedButtons);
		
		// calculate the height of the button when it has all of its padding
		ViewTreeObserver vto = _captureButton.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// the size is only known once the layout has been calculated, so measure it only once
				ViewTreeObserver obs = _captureButton.getViewTreeObserver();
				// The listener removes itself on the first global layout, so the size is taken
				// once per layout instance. Because the field is static, the last instance created
				// overwrites it, and it stays null until that first layout pass.
				obs.removeOnGlobalLayoutListener(this);
				int captureButtonHeight = _captureButton.getMeasuredHeight();
				int captureButtonWidth = _captureButton.getMeasuredWidth();
				CaptureButtonSizeWithPadding = new Point(
					captureButtonWidth + _captureButton.getPaddingLeft() + _captureButton.getPaddingRight(),
					captureButtonHeight + _captureButton.getPaddingTop() + _captureButton.getPaddingBottom());
			}
		});
	}


	/** Used after determining orientation to position the three overlay buttons */
	private void constructButtonLayoutForCurrentOrientation(RelativeLayout.LayoutParams centerSpaceLayout, RelativeLayout.LayoutParams captureButtonLayout,
	    RelativeLayout.LayoutParams cancelButtonLayout, RelativeLayout.LayoutParams torchButtonLayout, RelativeLayout combinedButtons)
	{
		// Layout margins are raw pixels, so this gap does not scale with screen density.
		final int backButtonOffset = 30;
		RelativeLayout.LayoutParams combinedButtonsLayout = null;
		// the buttons must be placed differently depending upon the orientation of the device
		if (isPortrait()) // portrait
		{
			// Portrait places the buttons in a full-width strip along the bottom, with cancel to
			// the left and torch to the right of the centre space. Landscape places them in a
			// full-height column on the right, with torch above and cancel below.
			combinedButtonsLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			centerSpaceLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			centerSpaceLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// The capture button has the same rules as the centre space, so the two overlap
			// exactly.
			captureButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			captureButtonLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
			cancelButtonLayout.addRule(RelativeLayout.LEFT_OF, _centerSpace.getId());
			cancelButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			cancelButtonLayout.rightMargin = backButtonOffset;
			combinedButtonsLayout.addRule(RelativeLayout.ALIGN_BOTTOM);
			combinedButtonsLayout.bottomMargin = _guidelinesOffset;
			torchButtonLayout.addRule(RelativeLayout.RIGHT_OF, _centerSpace.getId());
			torchButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			torchButtonLayout.leftMargin = backButtonOffset;
		}
		else // landscape
		{
			combinedButtonsLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			centerSpaceLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			centerSpaceLayout.addRule(RelativeLayout.CENTER_VERTICAL);
			captureButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			captureButtonLayout.addRule(RelativeLayout.CENTER_VERTICAL);
			cancelButtonLayout.addRule(RelativeLayout.BELOW, _centerSpace.getId());
			cancelButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			cancelButtonLayout.topMargin = backButtonOffset;
			combinedButtonsLayout.addRule(RelativeLayout.ALIGN_RIGHT);
			combinedButtonsLayout.rightMargin = _guidelinesOffset;
			torchButtonLayout.addRule(RelativeLayout.ABOVE, _centerSpace.getId());
			torchButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			torchButtonLayout.bottomMargin = backButtonOffset;
		}
		// ensure the layout gets updated for new orientation
		_centerSpace.setLayoutParams(centerSpaceLayout);
		_captureButton.setLayoutParams(captureButtonLayout);
		_cancelButton.setLayoutParams(cancelButtonLayout);
		_torchButton.setLayoutParams(torchButtonLayout);
		combinedButtons.setLayoutParams(combinedButtonsLayout);
	}
	
	
	// the center and capture labels are centered on the screen, the edge label is placed at an edge
	@SuppressLint("NewApi")
	private void createLabels(Context context, TakePictureParameters parms, int padding, int halfScreenWidth, int halfScreenHeight, float alpha)
	{
		// Text view can be shown overlapping the camera view
		if (parms.getCenterLabel() != null && parms.getCenterLabel().length() > 0)
		{
			_centerTextView = new TextView(context);
			_centerTextView.setText(parms.getCenterLabel());
			setAlpha(_centerTextView, alpha);
			_centerTextView.setTextColor(Color.WHITE);
			_centerTextView.setBackgroundColor(Color.GRAY);
			_centerTextView.setPadding(padding, padding, padding, padding);
			_centerTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
			_centerTextView.setMaxWidth(halfScreenWidth);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			_centerTextView.setLayoutParams(layoutParams);
			addView(_centerTextView);
		}

		// Text view can be shown overlapping the camera view
		if (parms.getEdgeLabel() != null && parms.getEdgeLabel().length() > 0)
		{
			_edgeTextView = new TextView(context);
			_edgeTextView.setText(parms.getEdgeLabel());
			setAlpha(_edgeTextView, alpha);
			_edgeTextView.setTextColor(Color.WHITE);
			_edgeTextView.setBackgroundColor(Color.GRAY);
			_edgeTextView.setPadding(padding, padding, padding, padding);
			_edgeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
			constructEdgeTextLayoutForCurrentOrientation(parms, halfScreenWidth, halfScreenHeight);
			addView(_edgeTextView);
		}
		
		// Text that can be shown over the picture while it is being captured
		if (parms.getCaptureLabel() != null && parms.getCaptureLabel().length() > 0)
		{
			_captureTextView = new TextView(context);
			_captureTextView.setText(parms.getCaptureLabel());
			setAlpha(_captureTextView, alpha);
			_captureTextView.setTextColor(Color.WHITE);
			_captureTextView.setBackgroundColor(Color.GRAY);
			_captureTextView.setPadding(padding, padding, padding, padding);
			_captureTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
			_captureTextView.setMaxWidth(halfScreenWidth);			
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			_captureTextView.setLayoutParams(layoutParams);
			addView(_captureTextView);
			// The capture label starts hidden. It is shown only by showCaptureMode during
			// processing.
			setVisibility(_captureTextView, false);
		}
	}
	
	
	// updates the edge text view for the correct layout given the rotation
	private void constructEdgeTextLayoutForCurrentOrientation(TakePictureParameters parms, int halfScreenWidth, int halfScreenHeight)
	{
		// This tests the parameter rather than the view. The edge view is created under the same
		// condition, so when this passes the view is non-null.
		if (parms.getEdgeLabel() != null && parms.getEdgeLabel().length() > 0)
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			if (isPortrait()) // portrait
			{					
				// After a 90 degree rotation the text width runs along the screen height, so it is
				// capped at half the height.
				_edgeTextView.setMaxWidth(halfScreenHeight);
				_edgeTextView.setRotation(90f);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			}
			else // landscape
			{
				_edgeTextView.setMaxWidth(halfScreenWidth);
				// Resets any rotation left over from an earlier portrait layout.
				_edgeTextView.setRotation(0f);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			}
			_edgeTextView.setLayoutParams(layoutParams);
		}
	}
	
	
	// create the overlay sensor images shown onscreen to indicate the validity of the camera picture
	private void createSensors(Context context, TakePictureParameters parms)
	{
		LinearLayout sensorLayout = new LinearLayout(context);
		String packageName = context.getPackageName();
		if (parms.useLightSensor())
		{
			int lightid = context.getResources().getIdentifier("overlay_lightred", "drawable", packageName);
			_lightImageView = new ImageView(context);
			// The drawables are looked up by name in the application package. getIdentifier
			// returns 0 when the name is not found.
			_lightImageView.setImageResource(lightid);
			sensorLayout.addView(_lightImageView);
			
			// assume that the red sensors will not be initially shown
			setVisibility(_lightImageView, false);
		}
		if (parms.useFocusSensor() || parms.useMotionSensor())
		{
			int movementid = context.getResources().getIdentifier("overlay_movementred", "drawable", packageName);
			_movementImageView = new ImageView(context);
			_movementImageView.setImageResource(movementid);
			sensorLayout.addView(_movementImageView);

			// assume that the red sensors will not be initially shown
			setVisibility(_movementImageView, false);
		}
		if (parms.useQualitySensor())
		{
			int qualityid = context.getResources().getIdentifier("overlay_quality", "drawable", packageName);
			_qualityImageView = new ImageView(context);
			_qualityImageView.setImageResource(qualityid);
			sensorLayout.addView(_qualityImageView);

			// assume that the red sensors will not be initially shown
			setVisibility(_qualityImageView, false);
		}

		// Each view is a distinct new object when created, so this equality holds only when both
		// references are null.
		if (_movementImageView == _lightImageView && _qualityImageView == null) // all are disabled, do not setup this layout
			return;

		sensorLayout.setOrientation(LinearLayout.HORIZONTAL);
		sensorLayout.setGravity(Gravity.TOP);
		sensorLayout.setWeightSum(2f);

		RelativeLayout.LayoutParams sensorTextLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		sensorTextLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		sensorTextLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		sensorTextLayout.rightMargin = _guidelinesOffset;
		sensorTextLayout.topMargin = _guidelinesOffset; // place at top
		sensorLayout.setLayoutParams(sensorTextLayout);
		addView(sensorLayout);
	}
	
	
	// return a boolean for if the device is currently in portrait
	private boolean isPortrait()
	{
		// Any orientation other than portrait, including undefined, is treated as landscape
		// everywhere in this class.
		return _activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	
	
	/** Used to determine the current screen size */
	@SuppressLint("NewApi")
	private Point getScreenSize()
	{
		Display display = _activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// The x and y values follow the current orientation. That is why callers re-read the size
		// after a rotation instead of caching it.
		display.getSize(size);
		return size;
	}


}
