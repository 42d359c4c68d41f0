/*
 * Owns the rear camera behind a preview surface: it opens the camera when built, configures and
 * starts the preview once the surface has a size, and releases the camera when the surface is
 * destroyed. surfaceChanged picks the largest picture size, then the preview size closest to that
 * picture's aspect ratio, then a focus mode, auto white balance, the torch state and the display
 * rotation, in that order. takePicture runs an autofocus pass first when the focus mode allows it,
 * and reports focus progress to a SensorHelper on the UI thread. Failures are recorded through
 * CaptureImage.setLastError, and failures during surface setup also cancel the picture on the
 * hosting CameraActivity.
 */
package emc.captiva.mobile.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

@SuppressLint("InlinedApi")
class CameraSurface extends SurfaceView implements SurfaceHolder.Callback
{
	private final static String TAG = "CameraSurface";
	
	/**
	 * Desired torch state, stored even when the camera is closed or has no torch, so that
	 * surfaceChanged can apply it again later.
	 */
	private boolean _torch = false;
	private Camera _camera;
	private int _rearFacingCameraId;
	/**
	 * Last rotation sent to the camera; surfaceCreated resets it to -1, which forces the next
	 * setCameraDisplayOrientation call to apply a rotation.
	 */
	private int _previousOrientation;
	
	// Receives auto-focus movement for the loading feedback.
	private SensorHelper _sensorHelper = null;
		
	CameraSurface(Context context) 
	{  
		super(context);
		      
		SurfaceHolder surface = getHolder();
    	surface.addCallback(this);
			
		// An open failure here is recorded as ERROR_DEVICE_INIT and is retried in surfaceCreated.
		_rearFacingCameraId = findRearFacingCamera();
		
		try
		{
			_camera = Camera.open(_rearFacingCameraId);
		}
		catch(RuntimeException ex)
		{
			Log.e(TAG, "Failed to initialize camera.", ex);
			CaptureImage.setLastError(CaptureImage.ERROR_DEVICE_INIT, ex);
		}
	}

	 private int findRearFacingCamera()
	 {
		 // Stays -1 when no back-facing camera exists; the first back-facing camera found wins.
		 int cameraId = -1;
		 int numberOfCameras = Camera.getNumberOfCameras();
		 
		 for ( int i = 0; i < numberOfCameras; i++ ) 
		 {
			 Camera.CameraInfo info = new Camera.CameraInfo();
			 Camera.getCameraInfo( i, info );
			 
			 if ( info.facing == Camera.CameraInfo.CAMERA_FACING_BACK ) 
			 {
				 Log.d( TAG, String.format( "Camera found at id %d.", i ) );
				 cameraId = i;
				 break;
			 }
		 }
		 
		 return cameraId;
	 }

	@SuppressLint("NewApi")
	public void surfaceCreated(SurfaceHolder holder) 
	{
		CaptureImage.clearLastError();
		_previousOrientation = -1;
		
		try 
		{
			if ( _camera == null )
				_camera = Camera.open();

			// Hides the torch button in the shared picture parameters when this camera has no
			// torch mode.
			if ( !supportsTorch() )
				CaptureImage.getPictureParameters().setTorchButton( false );
		} 
		catch (RuntimeException e)
		{
			Log.e( TAG, "Failed to initialize camera!", e );
			CaptureImage.setLastError( CaptureImage.ERROR_DEVICE_INIT, e );

			( (CameraActivity) getContext() ).cancelPicture( PictureCallback.REASON_CAMERA_ERROR );
		}

		// Links autofocus movement to the loading feedback, but only if a helper was attached
		// before the surface was created.
		if ( _camera != null && _sensorHelper != null )
		{
			_camera.setAutoFocusMoveCallback( _sensorHelper.getAutoFocusMoveCallback() );
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		if ( _camera != null ) 
		{
			Log.d( TAG, "In CameraSurface.surfaceDestroyed(), stopping preview and releasing Camera..." );
			
			// The preview stops before the camera is released; nulling the field lets
			// surfaceCreated open a fresh camera next time.
			_camera.stopPreview();
			_camera.release();
			_camera = null;

			Log.d( TAG, "Done stopping preview and releasing Camera." );
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Log.d( TAG, "Entering CameraSurface.surfaceChanged()." );
		CaptureImage.clearLastError();
		
		// There is nothing to configure when the camera failed to open.
		if (_camera == null)
		{
			return;
		}

		try
		{
			Parameters params = _camera.getParameters();
			
			// Set to the maximum picture size supported by camera.
			long maxval = 0;
			Camera.Size maxSize = null;
			
			List<Camera.Size> sizes = params.getSupportedPictureSizes();
			for (int i = 0; i < sizes.size(); i++)
			{
				Camera.Size size = sizes.get(i);
				int pictureWidth = size.width;
				int pictureHeight = size.height;

				// Sizes are compared by area: 4000x3000 (12,000,000) beats 3264x2448 (7,990,272).
				if (pictureWidth * pictureHeight > maxval)
				{
			        maxval = pictureWidth * pictureHeight;
			        maxSize = size;
			    }
			}
			
			if (maxSize != null)
			{
				Log.d(TAG, String.format("surfaceChanged width: %d, height: %d, ratio: %.2f",
						maxSize.width, maxSize.height, (float) maxSize.width / maxSize.height));
				params.setPictureSize(maxSize.width, maxSize.height);
				// Matches the preview to the picture's aspect ratio as closely as the camera
				// allows.
				setBestPreviewSize(params, maxSize.width, maxSize.height);
			}
			
			// Prefer continuous-picture, then auto, else the first supported focus mode.
			List<String> focusModes = params.getSupportedFocusModes();
			if (focusModes != null && !focusModes.isEmpty())
			{
				params.setFocusMode(focusModes.get(0));
				if (focusModes.contains(Parameters.FOCUS_MODE_AUTO))
				{
					params.setFocusMode(Parameters.FOCUS_MODE_AUTO);
				}
				if (focusModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
				{
					params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				}
			}
			
			List<String> modes = params.getSupportedWhiteBalance();
		    // White balance is set only when the camera lists auto among its supported modes.
		    if ((modes != null) && (modes.contains("auto")))
		    {
		    	params.setWhiteBalance("auto");
		    }
			
			// Applies the stored torch state again every time the parameters are rebuilt.
			if ( supportsTorch() )
			{
				if ( _torch ) 
				{
					params.setFlashMode( Parameters.FLASH_MODE_TORCH );
				} 
				else 
				{
					params.setFlashMode( Parameters.FLASH_MODE_OFF );
				}
			}
			
			// Parameters are applied before the preview display is attached and before the preview
			// starts.
			_camera.setParameters( params );
			_camera.setPreviewDisplay(holder);
			
			setCameraDisplayOrientation();
			
			_camera.startPreview();
		} 
		catch (IOException exception) 
		{
			Log.e( TAG, "Failed to initialize camera.", exception );
			CaptureImage.setLastError(CaptureImage.ERROR_DEVICE_INIT, exception);

			( (CameraActivity) getContext() ).cancelPicture(PictureCallback.REASON_CAMERA_ERROR);
			return;
		}
	}
	
	void takePicture( final Camera.PictureCallback pictureCallback )
	{
		// With no camera the callback still fires, with null data, so the caller's capture flow
		// still finishes.
		if ( _camera == null )
		{
			Log.d( TAG, "CameraSurface.takePicture() ERROR STATE - _camera is null, calling camera's picture callback with null args." );
			pictureCallback.onPictureTaken( null, null );
			return;
		}

			Parameters parameters = _camera.getParameters();
			String focusMode = parameters.getFocusMode();
			
			Log.d( TAG, "Step 2: Preparing Camera.takePicture()..." );
			
			// Autofocus runs first only in auto or continuous-picture mode; any other mode takes
			// the picture at once.
			if ( focusMode.equals( Parameters.FOCUS_MODE_AUTO ) ||
				  focusMode.equals(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
			{
				// Starts the "Focusing..." feedback before the autofocus pass.
				setFocused(false);
				_camera.autoFocus( new Camera.AutoFocusCallback() {
					
					@Override
					public void onAutoFocus(boolean success, Camera camera) 
					{
						// Stops the feedback only when focus succeeded; the picture is taken
						// whether or not focus succeeded.
						setFocused(success);

						Log.d( TAG, "Step 3: Executing Camera.takePicture()..." );
						_camera.takePicture( null, null, pictureCallback );
					}
					
				} );
			} 
			else 
			{
				Log.d( TAG, "Step 3: Executing Camera.takePicture()..." );
				_camera.takePicture( null, null, pictureCallback );
			}
	}
	
	// For the loading feedback, used internally (not a "property").
	void setAutoFocusMoveCallback( SensorHelper sensorHelper )
	{
		// Must be set before surfaceCreated for the move callback to be registered; setFocused
		// reads the field when it runs.
		_sensorHelper = sensorHelper;
	}
	
	boolean supportsTorch() 
	{
		if ( _camera == null )
			return false;
		
		Parameters parameters = _camera.getParameters();
		List<String> flashModes = parameters.getSupportedFlashModes();
		
		// A null flash-mode list means the camera has no flash support.
		return ( flashModes != null && flashModes.contains( Parameters.FLASH_MODE_TORCH ) );
	}
	
	boolean getTorch()
	{
		return _torch;
	}
	
	Parameters getCameraParameters()
	{
		// Returns null while the camera is closed.
		return _camera == null ? null : _camera.getParameters();
	}
	
	void setTorch( boolean torch ) 
	{
		_torch = torch;

		// Without torch support only the flag is stored.
		if ( !supportsTorch() )
			return;

		Parameters parameters = _camera.getParameters();
		if ( _torch ) 
		{
			parameters.setFlashMode( Parameters.FLASH_MODE_TORCH );
		} 
		else 
		{
			parameters.setFlashMode( Parameters.FLASH_MODE_OFF );
		}
		
		_camera.setParameters( parameters );
	}
	
	private void setFocused( boolean focused )
	{
		// loading feedback, "Focusing..."
		boolean start = !focused;
		
		// Feedback is sent only when the picture parameters enable the focus sensor, and it runs
		// on the activity's UI thread.
		if ( CaptureImage.getPictureParameters().useFocusSensor() )
		{
			( (Activity) this.getContext() ).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if ( _sensorHelper != null )
					{
						_sensorHelper.onAutoFocusMoving( start );
					}
				}
			} );
		}
	}

	private void setBestPreviewSize( Camera.Parameters params, int width, int height )
	{        
	    List<Camera.Size> prevSizes = params.getSupportedPreviewSizes();
	    Camera.Size bestSize = null;
	    float bestRatio = 0;
	    
	    // Zero or negative sizes leave the preview size unchanged.
	    if (width > 0 && height > 0)
	    {
	        float ratio = (float) width / height;
	    
	        for (Camera.Size size : prevSizes)
	        {
	        	if ( size.height > 0 )
	    		{
	        		float prevRatio = (float) size.width / size.height;

	        		// Because bestRatio starts at 0, a size first qualifies only if its ratio is
	        		// closer to the target than the target is to 0; each closer size then replaces
	        		// it, and ties keep the earlier one. For a 4000x3000 picture (ratio 1.33),
	        		// 1920x1080 (1.78, off by 0.44) is taken first, then 1440x1080 (1.33, off by
	        		// 0) replaces it.
	        		if (Math.abs(prevRatio - ratio) < Math.abs(bestRatio - ratio))
	        		{
	                    bestRatio = prevRatio;
	                    bestSize = size;
	                }
	            }
	        }
	    
	        if (bestSize != null) 
	        {
	        	params.setPreviewSize(bestSize.width, bestSize.height);	        	
	        	Log.d(TAG, String.format("setBestPreviewSize width: %d, height: %d, ratio : %.2f", 
	        			bestSize.width, bestSize.height, (float) bestSize.width / bestSize.height ) );
	        }
	    }
	}
	
	// Rotation of the rear camera relative to the current display rotation.
	private int getCameraRotation()
	{
	    Camera.CameraInfo info = new Camera.CameraInfo();
	    Camera.getCameraInfo( _rearFacingCameraId, info );
	    
	    int rotation = ((Activity)getContext()).getWindowManager().getDefaultDisplay().getRotation();
	    
	    int degrees = 0;
	    switch (rotation)
	    {
	        case Surface.ROTATION_0: degrees = 0; break;
	        case Surface.ROTATION_90: degrees = 90; break;
	        case Surface.ROTATION_180: degrees = 180; break;
	        case Surface.ROTATION_270: degrees = 270; break;
	    }
	    
	    // Adding 360 keeps the result from going negative. With a sensor orientation of 90,
	    // display rotation 0 gives 90, rotation 90 gives 0, and rotation 270 gives 180.
	    return ( info.orientation - degrees + 360 ) % 360;
	}
	
	private void setCameraDisplayOrientation()
	{
	    int result;
	    
		if ( ( getContext() instanceof Activity ) && _camera != null )
	 	{
			result = getCameraRotation();
		    
	    	// Skips the camera calls when the rotation has not changed.
	    	if ( _previousOrientation != result )
	    	{
	    		_previousOrientation = result;
	    		_camera.setDisplayOrientation( result );

			    Camera.Parameters parameters = _camera.getParameters();
			    // Gives taken pictures the same rotation as the preview.
			    parameters.setRotation( result );
			    _camera.setParameters( parameters );
	    	}
	 	}
	}
}
