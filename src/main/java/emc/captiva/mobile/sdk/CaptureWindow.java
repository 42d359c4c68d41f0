/*
 * Holds the UI laid over the camera preview and passes calls between it, the CameraActivity and
 * the CameraSurface. By default it shows a CameraLayout whose capture, cancel and torch buttons
 * drive the activity and the surface. Sensor and capture-mode updates reach that layout only while
 * it is the current view, so a custom view set with setView gets none of them. It also builds the
 * DimensionMapper that maps crop guidelines between preview and full-picture coordinates, cached
 * in static fields of CameraActivity and CaptureImage. setActivity, setCameraSurface and create
 * must run before onCreate, since onCreate adds views to the root layout and queries the surface;
 * the lifecycle hooks are empty so subclasses can override them.
 */
package emc.captiva.mobile.sdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

public class CaptureWindow 
{
	private static final String TAG = CaptureWindow.class.getSimpleName();
	
	// Values for onSensorChange().
	static final int LAST_SENSOR   = 6;
	public static final int LIGHT  = 1;
	public static final int MOVEMENT = 2;
	static final int LEVEL   = 3;
	public static final int FOCUS = 4;
	public static final int QUALITY = 5;
	/**
	 * The highest sensor value, equal to LAST_SENSOR.
	 */
	static final int GRAVITY  = 6;

	// Values for onShowCaptureMode().
	public static final int CAPTURE_MODE_IDLE = 0;
	public static final int CAPTURE_MODE_CAPTURING = 1;
	/**
	 * The continuous-capture modes are package-private and are shown through onShowContinuousMode.
	 */
	static final int CAPTURE_MODE_CONTINUOUS_CALLBACK = 2;
	static final int CAPTURE_MODE_CONTINUOUS_CAPTURED = 3;
	
	private View _view;
	private RelativeLayout _rootLayout;

	private CameraLayout _cameraLayout;
	private CameraSurface _cameraSurface;
	private CameraActivity _activity;
	
	public final Activity getActivity() { return _activity; }
	
	public final Camera.Parameters getCameraParameters()
	{
		return _cameraSurface.getCameraParameters();
	}
    
	public final View getView()
	{
		return _view;
	}
	
	// A null view only removes the current view.
	public final void setView( View view, ViewGroup.LayoutParams layoutParams )
	{
		// The old view is removed first, so the window tracks at most one view in the root layout.
		if ( _view != null )
		{
			_rootLayout.removeView( _view );
			_view = null;
		}
		
		if ( view != null )
		{
			_view = view;
			if ( layoutParams == null )
				_rootLayout.addView( _view );
			else
				_rootLayout.addView( _view, layoutParams );
		}
	}
	
	public final Rect getCropGuidelineForPreview()
	{
		// The mapper is cached in a static field, so once built it is reused by later calls.
		if ( CameraActivity.DimensionMapper != null )
		{
			return CameraActivity.DimensionMapper.GetViewGuideRectangle();
		}
		else
		{
			DimensionMapper dim = getDimensionMapperForWindow();
			if ( dim != null )
			{
				CameraActivity.DimensionMapper = dim;
				return CameraActivity.DimensionMapper.GetViewGuideRectangle();
			}
			else
			{
				// Returns an empty rectangle when no mapper can be built, for example when picture
				// crop is off.
				return new Rect( 0, 0, 0, 0);
			}
		}
	}
	
	public final Rect setCropZoneForPreview( Rect cropZone )
	{
		// Set crop zone (saved square on the full-sized image) so the crop guidelines
		// can be displayed on the preview; the returned rectangle is the mapped
		// guideline version that is mapped to the preview area.
		if ( cropZone == null || cropZone.isEmpty() )
		{
			// No crop zone: return the whole preview area.
			return new Rect( _cameraSurface.getLeft(), _cameraSurface.getTop(), _cameraSurface.getRight(), _cameraSurface.getBottom() );
		}
		
		// In portrait the picture's width and height are swapped so the full-picture size has the
		// preview's orientation; for example 4000x3000 becomes 3000x4000.
		boolean isPortrait = ( _activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT );
		Camera.Parameters cameraParams = _cameraSurface.getCameraParameters();
		Camera.Size pictureSize = cameraParams.getPictureSize();
		TakePictureParameters parameters = CaptureImage.getPictureParameters();
		float aspectWidth = parameters.getPictureCropAspectWidth();
		float aspectHeight = parameters.getPictureCropAspectHeight();
		// The mapper is built only once, from this crop zone; later calls only update it through
		// SetCropZone.
		if ( CameraActivity.DimensionMapper == null )
		{
			CameraActivity.DimensionMapper = new DimensionMapper(
				new SizeFloat( cropZone.width(), cropZone.height() ),  // crop zone
				new SizeFloat( _cameraSurface.getWidth(), _cameraSurface.getHeight() ),  // preview image is only image
				new SizeFloat( isPortrait ? pictureSize.height : pictureSize.width, isPortrait ? pictureSize.width : pictureSize.height ),  // orig image
				new SizeFloat( aspectWidth, aspectHeight ) );  // aspect ratio
		}
		
		CameraActivity.DimensionMapper.SetCropZone(
			cropZone,
			new SizeFloat( _cameraSurface.getWidth(), _cameraSurface.getHeight() ),
			new SizeFloat( isPortrait ? pictureSize.height : pictureSize.width, isPortrait ? pictureSize.width : pictureSize.height ),
			new SizeFloat( aspectWidth, aspectHeight ) );
		
		return CameraActivity.DimensionMapper.GetViewGuideRectangle();  // mapped rectangle to currently viewable area
	}
	
	public final void cancelPicture( int reason )
	{
		_activity.cancelPicture( reason );
	}
	
	public final void beginTakePicture()
	{
		// Makes sure a mapper exists before the activity starts capturing; it stays null when
		// picture crop is off.
		if ( CameraActivity.DimensionMapper == null )
		{
			CameraActivity.DimensionMapper = getDimensionMapperForWindow();
		}
		
		// The capture mode is shown first, then the activity starts the capture.
		onShowCaptureMode( CAPTURE_MODE_CAPTURING );
		_activity.beginTakePicture();
	}
	
	public final void setTorch( boolean on )
	{
		_cameraSurface.setTorch( on );
	}
	
	public final boolean areAllSensorsValid()
	{
		return _activity.areAllSensorsValid();
	}
	
	public void onSensorChange( int sensor, boolean valid, SensorEvent event, Object extra )
	{
		// Only the default layout shows sensor state, and its guidelines show whether every sensor
		// is valid.
		if ( _view == _cameraLayout )
		{
			_cameraLayout.setSensor( sensor, valid );
			_cameraLayout.setGuidelines( areAllSensorsValid() );
		}
	}
	
	public void onShowCaptureMode( int mode )
	{
		if ( _view == _cameraLayout )
			_cameraLayout.showCaptureMode( mode );
	}
	
	public void onCancelPicture( int reason )
	{
		// No-op in base class.
	}
	
	public void onCreate( Bundle savedInstanceState )
	{
		_cameraLayout = new CameraLayout( _activity, null );
		setView( _cameraLayout, null );
		
		Button capture = _cameraLayout.getButtonCapture();
		capture.setOnClickListener( new OnClickListener() {
			public void onClick(View v) {
				// Lock the screen orientation to the current rotation while capturing.
				Activity activity = getActivity();
				int newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				int currentRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
				
				// Maps the current rotation to a fixed orientation: ROTATION_90 locks landscape,
				// 270 locks reverse landscape, 180 locks reverse portrait, and 0 or any other
				// value locks portrait.
				switch ( currentRotation )
				{
					case Surface.ROTATION_180:
						newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
						break;
						
					case Surface.ROTATION_90:
						newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						break;
						
					case Surface.ROTATION_0:
						newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						break;
						
					case Surface.ROTATION_270:
						newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
						break;
				}
				
				activity.setRequestedOrientation( newOrientation );
				beginTakePicture();
			}
		} );
		
		Button cancel = _cameraLayout.getButtonCancel();
		cancel.setOnClickListener( new OnClickListener()
		{
			public void onClick(View v)
			{
				cancelPicture( PictureCallback.REASON_CANCEL );
			}
		} );
		
		Button torch = _cameraLayout.getButtonTorch();
		torch.setOnClickListener( new OnClickListener()
		{
			public void onClick(View v)
			{
				// Toggles the surface's stored torch flag, which is kept even when there is no
				// torch hardware.
				setTorch( !_cameraSurface.getTorch() );
			}
		});
		
		// Hides the torch button when the camera has no torch mode; a camera that is not open also
		// reports no torch.
		if ( !_cameraSurface.supportsTorch() )
			CaptureImage.getPictureParameters().setTorchButton( false );
	}
	
	public void onStart( boolean hasBeenPaused )
	{
		// No-op in base class.
	}
	
	public void onResume()
	{
		// No-op in base class.
	}
	
	public void onPause()
	{
		// No-op in base class.
	}
	
	public void onSaveInstanceState( Bundle outState )
	{
		// No-op in base class.
	}
	
	public void onStop( boolean isForced )
	{
		// No-op in base class.
	}
	
	public void onConfigurationChanged( Configuration newConfig )
	{
		// Configuration changed (probably orientation).
	    Log.d( TAG, String.format( "onConfigurationChanged():  New orientation is %d.", newConfig.orientation ) );
	    // The default layout moves its buttons to fit the new orientation.
	    _cameraLayout.moveViewsToNewOrientation();
	}
	
	final void setActivity( CameraActivity activity )
	{
		_activity = activity;
	}
	
	final void setCameraSurface( CameraSurface cameraSurface )
	{
		_cameraSurface = cameraSurface;
	}
	
	final void create()
	{
		// The window's own layout fills the activity's root layout, so every view set on the
		// window sits inside it.
		_rootLayout = new RelativeLayout( _activity, null );
		_activity._rootLayout.addView( _rootLayout, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT ) );
	}
	
	final void setCameraPreview( Rect rect )
	{
		// Only custom views get the preview positioned and sized explicitly.
		if ( _view != _cameraLayout )
		{
			ViewGroup.LayoutParams params = _cameraSurface.getLayoutParams();
			// Margins can only be set on RelativeLayout params; other params only get the size.
			if ( params instanceof RelativeLayout.LayoutParams )
			{
				( (RelativeLayout.LayoutParams) params ).leftMargin = rect.left;
				( (RelativeLayout.LayoutParams) params ).topMargin = rect.top;
			}
			
			params.width = rect.width();
			params.height = rect.height();
			_cameraSurface.setLayoutParams( params );
		}
	}
	
	final Rect getCameraPreview()
	{
		// Preview bounds in the parent's coordinates.
		return new Rect( _cameraSurface.getLeft(), _cameraSurface.getTop(), _cameraSurface.getRight(), _cameraSurface.getBottom() );
	}
	
	// Shows the capture mode during continuous capture.
	final void onShowContinuousMode( int mode )
	{
		if ( _view == _cameraLayout )
			_cameraLayout.showCaptureMode( mode );
	}
	
	private DimensionMapper getDimensionMapperForWindow()
	{
		try
		{
			TakePictureParameters parameters = CaptureImage.getPictureParameters();
			int previewWidth = _cameraSurface.getWidth();
			int previewHeight = _cameraSurface.getHeight();
			float aspectWidth = parameters.getPictureCropAspectWidth();
			float aspectHeight = parameters.getPictureCropAspectHeight();
			boolean isPortrait = ( _activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT );
			SizeFloat buttonBar = new SizeFloat( 0, 0 );
			
			// In the default layout the button bar takes the capture button's padded height
			// (portrait) or width (landscape) out of the preview area; custom views reserve
			// nothing.
			if ( _view == _cameraLayout )
				buttonBar = isPortrait ? new SizeFloat( 0, CameraLayout.CaptureButtonSizeWithPadding.y ) : new SizeFloat( CameraLayout.CaptureButtonSizeWithPadding.x, 0 );
			
			Camera.Parameters cameraParams = _cameraSurface.getCameraParameters();
			if ( cameraParams != null )
			{
				Camera.Size pictureSize = cameraParams.getPictureSize();
				// The new mapper is also stored in the static CaptureImage._pointMapper.
				CaptureImage._pointMapper = new DimensionMapper(
						new SizeFloat( previewWidth, previewHeight ),  // preview image is only image
						new SizeFloat( isPortrait ? pictureSize.height : pictureSize.width, isPortrait ? pictureSize.width : pictureSize.height ),  // orig image
						new SizeFloat( aspectWidth, aspectHeight ),  // aspect ratio
						buttonBar );  // button bar area taken out (standard layout or custom layout)
			}
			
			// The mapper is returned only when picture crop is on; otherwise it is flagged and the
			// method falls through to return null.
			if ( parameters.usePictureCrop() )
			{
				return CaptureImage._pointMapper;
			}
			else
			{
				// No picture crop: map with the image offset.
				CaptureImage._pointMapper._mapOffsetImage = true;
			}
		}
		catch ( Exception ex )
		{
			// Any failure is logged and yields null, which getCropGuidelineForPreview turns into
			// an empty rectangle.
			Log.e( TAG, "Error in getDimensionMapperForWindow. Exception: " + ex.getMessage() );
		}
		
		return null;
	}
}
