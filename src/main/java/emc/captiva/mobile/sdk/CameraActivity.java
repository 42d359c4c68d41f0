/*
 * Runs the full-screen camera capture screen. It builds a camera surface and a sensor helper,
 * hands both to the CaptureWindow taken from the shared picture parameters, and drives the capture
 * loop. beginTakePicture waits on a background task until the enabled hardware sensors are valid
 * or a timeout ends, then asks the surface to take a picture on the UI thread. The picture
 * callback hands the bytes to a second background task, which may crop them, runs the quality test
 * and similarity comparison, and calls the user's continuous callback. Its result either loops
 * back into beginTakePicture or finishes the activity and delivers the picture or a cancel reason.
 */
package emc.captiva.mobile.sdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.widget.RelativeLayout;

import emc.captiva.mobile.sdk.ContinuousCaptureCallback.ContinuousCaptureOperation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public final class CameraActivity extends Activity {

    private static final String TAG = CameraActivity.class.getSimpleName();
    /**
     * Bundle key for the torch state saved in onSaveInstanceState and read back in
     * setupCameraSurface.
     */
    private final String TORCH_KEY = "CameraActivityTorch";
    /**
     * Poll interval in milliseconds between sensor checks while beginTakePicture waits.
     */
    private final int PICTURE_DELAY = 50;
    private CameraSurface _cameraSurface;
    private SensorHelper _sensorHelper;
    /**
     * Per-sensor validity: 0 light, 1 motion, 2 level, 3 focus, 4 image quality. The sensor
     * callback writes slots 0 to 3, the picture task writes slot 4, and startSensor resets all to
     * true.
     */
    private boolean[] _sensorStatus = new boolean[CaptureWindow.LAST_SENSOR];
    /**
     * Polling task that waits for the sensors and triggers the picture. Each beginTakePicture call
     * replaces it.
     */
    private AsyncTask<Void, Void, Void> _pictureTask;
    /**
     * Task that processes one taken picture. onPause cancels it without interrupting.
     */
    private AsyncTask<byte[], Void, UserCaptureCallbackResult> _continuousCaptureTask;
    RelativeLayout _rootLayout;
    private CaptureWindow _window;
    /**
     * Passed to CaptureWindow.onStart; stays true once the activity has been paused.
     */
    private boolean _hasBeenPaused;
    /**
     * Static and read by DecodeCropAndEncodeJpegImageData for the crop rectangle. It must be
     * assigned before a picture is taken with picture crop on.
     */
    static DimensionMapper DimensionMapper;

    /**
     * Carries a finished frame from doInBackground to onPostExecute: the possibly cropped image
     * bytes and the user callback's decision. The decision stays null when no continuous callback
     * ran.
     */
    class UserCaptureCallbackResult {
        public byte [] imageData;
        public ContinuousCaptureOperation continueCapture;
    }

    /**
     * Intended to be used to hold the previous image captured using continuous capture.  Used for analysis.
     */
    private RawImage _previousContinuousCaptureImage = null;
    /**
     * Receives each taken picture. It restarts preview in continuous mode, then processes the
     * bytes on a background task whose result decides whether to loop or finish.
     */
    private Camera.PictureCallback _pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, final Camera camera) {

            Log.d( TAG, "Step 4: Entered Camera.PictureCallback onPictureCallback() to process captured image.");

            final TakePictureParameters parameters = CaptureImage.getPictureParameters();
            final PictureCallback pictureCallback = parameters.getPictureCallback();
            final ContinuousCaptureCallback continuousCaptureCallback = parameters.getContinuousCaptureCallback();

            if ( pictureCallback == null && continuousCaptureCallback == null ) {
                Log.e(TAG, "Both the picture callback and continuous capture callbacks are null in Camera.PictureCallback().");
                finish();
            }

            Log.d( TAG, String.format( "The Camera's onPictureCallback is in %s mode", pictureCallback != null ? "single picture " : "continuous capture" ) );


            /***********************************************************************************************************************************************************
             *  TASKS:
             *          - Restart camera preview if in continuous mode.
             *
             *  CONDITION CHECKS:
             *          - continuous capture callback present
             *
             ***********************************************************************************************************************************************************
             */
            if (data == null || camera == null) {
                // Missing data or camera ends the capture as a camera error. cancelPicture
                // finishes the activity and reports the reason to the user callback.
                cancelPicture(PictureCallback.REASON_CAMERA_ERROR);

                Log.d( TAG, "In continuous capture mode and the Camera.PictureCallback has null data or null camera.  Activity finished and exiting the callback.");

                return;
            }


            if (continuousCaptureCallback != null) {
                Log.d( TAG, "Step 5: Starting camera preview back up.");

                // The camera stops its preview after taking a picture, so continuous mode restarts
                // it here to keep the live view and allow the next frame.
                camera.startPreview();
            } else {
                Log.d( TAG, "Step 5: Skipping preview restart due to single capture mode.");
            }

            /***********************************************************************************************************************************************************
             *  TASKS:
             *
             *
             *          - If Quality Sensor   (from either single capture or front end of continous capture)
             *              - Runs the computed image processing quality checks on the captured image (image can be produced from single or continous capture)
             *          - If in continuous mode
             *              - Compute the similarity to the previous image and send the image to the user callback
             *          - Update the UI
             *
             *  CONDITION CHECKS:
             *          - single vs continuous capture mode
             *          - test quality sensor
             *
             ***********************************************************************************************************************************************************
             */

            _continuousCaptureTask = new AsyncTask<byte[], Void, UserCaptureCallbackResult>() {

                // Stays true when no quality test runs, so with the quality sensor off every frame
                // counts as good.
                boolean goodQuality = true;
                // Remains 0 when there is no baseline image or no continuous callback.
                double similarity = 0;

                @Override
                protected UserCaptureCallbackResult doInBackground(byte[]... params) {

                    RawImage ri = null;
                    RawImage currentDecimatedImage = null;
                    UserCaptureCallbackResult pictureCallbackResult = new UserCaptureCallbackResult();
                    byte [] imageData;

                    // Cropping happens first, so the quality test, the similarity comparison and
                    // both user callbacks all see the cropped image.
                    if (parameters.usePictureCrop()) {
                        imageData = DecodeCropAndEncodeJpegImageData(data);
                    } else {
                        imageData = data;
                    }

                    pictureCallbackResult.imageData = imageData;

                    //initialize quad points in case its requested but quality tests are not run.
                    int[] quadPoints = new int[8];


                    //If either testing quality or prepping for continuous callback, decode it.
                    if (parameters.useQualitySensor() || continuousCaptureCallback != null) {
                        // Decoded once and shared by the quality test and the decimation, then
                        // freed once both are done.
                        ri = FileHelper.decode(imageData);

                        if (parameters.useQualitySensor()) {

                            Log.d(TAG, "testQuality. Measures: " + Arrays.toString(parameters.getQualityMeasures()) + ", thresholds: " + Arrays.toString(parameters.getQualityThresholds()));

                            // A return of -1 is taken as good quality, and any other value is
                            // logged as bad. quadPoints is filled as x,y pairs in the order
                            // top-left, top-right, bottom-right, bottom-left.
                            int val = ri.testQuality(parameters.getQualityMeasures(), parameters.getQualityThresholds(), quadPoints);
                            goodQuality = (val == -1);

                            Log.d(TAG, String.format("quad points: tl (%d, %d), tr(%d, %d), br (%d, %d), bl(%d,%d)", quadPoints[0], quadPoints[1], quadPoints[2], quadPoints[3], quadPoints[4], quadPoints[5], quadPoints[6], quadPoints[7]));

                            Log.d(TAG, "testQuality: " + (goodQuality ? "good" : "bad (" + val + ")"));
                        }

                        // Written even without the quality sensor, in which case it stays true.
                        // areAllSensorsValid reads this slot.
                        _sensorStatus[4] = goodQuality;

                        Log.d( TAG, "Step 6: Created background thread to process the continuously captured image and send it to the user callback.");

                        if ( continuousCaptureCallback != null ) {

                            currentDecimatedImage = new RawImage();
                            // Only this gray decimated copy outlives the decode. It is what gets
                            // compared and possibly kept as the next baseline.
                            ri.decimateToGray(2, currentDecimatedImage);

                            // Reset on each frame because the field belongs to the task and must
                            // not carry a value into the callback data.
                            similarity = 0;


                            if ( _previousContinuousCaptureImage != null ) {
                                // The first frame has no baseline and reports similarity 0.
                                similarity = currentDecimatedImage.compareTo(_previousContinuousCaptureImage);
                            }

                            // The previous baseline is kept here. It is released and replaced
                            // below only if the user callback's result keeps this frame.

                            Log.d(TAG, String.format("CC - Sending image and similarity data to the user callback newImage().  Similarity: %s", Double.toString(similarity)));

                        }
                    }

                    //Free the decoded image
                    if (ri != null) {
                        // Freed before the user callback runs; after this point only imageData and
                        // the decimated copy are used.
                        ri.free();
                    }

                    // View updates must run on the UI thread, so they are posted from here and may
                    // run after newImage below.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (goodQuality) {
                                Log.d(TAG, "CC - Setting continuous capture state to CALLBACK.");

                                // A good frame shows the callback state. onPostExecute switches to
                                // the captured state if capture continues.
                                _window.onShowContinuousMode( CaptureWindow.CAPTURE_MODE_CONTINUOUS_CALLBACK );

                            }

                            if (parameters.useQualitySensor()) {
                                Log.d(TAG, "CC - Set quality sensor: " + goodQuality);

                                // Converts the flat quad array into four points in the order
                                // top-left, top-right, bottom-right, bottom-left.
                                final PointF[] quadPointFs = {new PointF(quadPoints[0], quadPoints[1]), new PointF(quadPoints[2], quadPoints[3]), new PointF(quadPoints[4], quadPoints[5]), new PointF(quadPoints[6], quadPoints[7])};

                                Map<String, Object> data = new HashMap<String, Object>();
                                // Corners are attached only when the parameters ask for them;
                                // otherwise the map is sent empty.
                                if (parameters.hasQualityCorners())
                                    data.put(ContinuousCaptureCallback.CAPTURE_QUALITY_CORNERS, quadPointFs);
                                _window.onSensorChange(CaptureWindow.QUALITY, goodQuality, null, data);
                            }
                        }
                    });



                    /***********************************************************************************************************************************************************
                     *  TASKS:
                     *          - Only send the image and similarity data down to the user callback under the following conditions:
                     *              - In continuous capture mode and the quality is good.
                     *          - Take the similarity value and send it to the user callback when continuous capture is running.
                     *          - Cache the last captured image for using on the next image analyzed
                     *
                     *  CONDITION CHECKS:
                     *          - If the continuousCaptureCallback is not null and the image emitted from the camera has good quality
                     *
                     ***********************************************************************************************************************************************************
                     */

                    if (goodQuality && continuousCaptureCallback != null) {

                        // newImage runs on this background thread, so the user callback is not on
                        // the UI thread.
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        data.put(ContinuousCaptureCallback.CAPTURE_SIMILARITY, similarity);
                        ContinuousCaptureOperation continuousCaptureOperation = continuousCaptureCallback.newImage(imageData, data);

                        Log.d(TAG, String.format("User callback newImage() returned: %s .  Exiting the background image capture thread.", continuousCaptureOperation));

                        pictureCallbackResult.continueCapture = continuousCaptureOperation;

                        // Any result other than ContinueWithPrevious makes this frame the baseline
                        // for the next similarity. With ContinueWithPrevious the previous baseline
                        // stays, so the next frame is compared to it.
                        if (continuousCaptureOperation != ContinuousCaptureOperation.ContinuousCaptureContinueWithPrevious) {
                            // The old baseline is freed before it is replaced, so only one
                            // baseline is held at a time.
                            if ( _previousContinuousCaptureImage != null ) {
                                _previousContinuousCaptureImage.free();
                            }

                            //Do not free the memory of our current decimated image because
                            //we may use as a comparison later.
                            _previousContinuousCaptureImage = currentDecimatedImage;

                            // Cleared so the free below does not release the image that is now
                            // held as the baseline.
                            currentDecimatedImage = null;
                        }
                    }

                    // Still set when the frame was bad or the callback returned
                    // ContinueWithPrevious. In those cases the copy is not needed and is freed.
                    if ( currentDecimatedImage != null ) {
                        currentDecimatedImage.free();
                    }

                    return pictureCallbackResult;
                }

                @Override
                protected void onCancelled() {
                    Log.d(TAG, "AsyncTask.onCancelled() for _continuousCaptureTask.");
                }

                @Override
                protected void onPostExecute( UserCaptureCallbackResult pictureCallbackResult ) {
                    /***********************************************************************************************************************************************************
                     *  TASKS:
                     *          - Update the capture delay in continuous
                     *          - Call beginTakePicture() again to keep capturing.
                     *          - Exit and finish the activity for all other states.
                     *              - The user picture callback receives the image in single capture mode.
                     *
                     *  CONDITION CHECKS:
                     *          - If the quality is bad or the user continue capture callback returns a continue value.
                     *
                     ***********************************************************************************************************************************************************
                     */

                    boolean continueCapture = !goodQuality || pictureCallbackResult.continueCapture == ContinuousCaptureOperation.ContinuousCaptureContinue ||
                                                                  pictureCallbackResult.continueCapture == ContinuousCaptureOperation.ContinuousCaptureContinueWithPrevious;

                    // In single mode the callback result is null, so only bad quality loops.
                    // Example: a good frame whose callback returns ContinuousCaptureContinue shows
                    // the captured state, sets the frame delay and starts the next picture. Any
                    // other returned value finishes the activity.
                    if ( continueCapture ) {

                        if ( goodQuality) {
                            Log.d(TAG, "CC - Setting continuous capture state to CAPTURED.");

                            _window.onShowContinuousMode( CaptureWindow.CAPTURE_MODE_CONTINUOUS_CAPTURED );

                        }

                        //We have a delay in continuous capture.
                        if ( continuousCaptureCallback != null ) {

                            Log.d(TAG, "Continuous capture mode sets Capture Delay before beginTakePicture");

                            // Changes the shared parameters, so every later beginTakePicture
                            // sleeps for the frame delay, and its sensor timeout shrinks by the
                            // same amount.
                            parameters.setCaptureDelay(parameters.getContinuousCaptureFrameDelay());
                        }


                        // Calling beginTakePicture() checks the sensors again and takes the next picture.
                        Log.d(TAG, "Continuing capturing by calling CameraActivity.beginTakePicture().");

                        beginTakePicture();
                    }
                    else {
                        // finish the activity to exit the camera dialog
                        Log.d(TAG, "Exiting continuous capture by calling finish() on the CameraActivity.");

                        // finish() only schedules the close, so the picture callback below still
                        // runs in this call.
                        finish();

                        if ( pictureCallback != null ) {
                            // Cropped data was already encoded by
                            // DecodeCropAndEncodeJpegImageData. Without crop, the camera bytes go
                            // through RawImage.toBytes before delivery.
                            byte [] imageData = parameters.usePictureCrop() ? pictureCallbackResult.imageData : RawImage.toBytes(pictureCallbackResult.imageData);

                            pictureCallback.onPictureTaken( imageData );
                        }


                    }
                }
            }.execute(data);
        }
    };

    /**
     * Decodes the bytes, crops them to the DimensionMapper rectangle and re-encodes at the default
     * JPEG compression. The decoded image is freed before the new bytes are returned.
     */
    private byte[] DecodeCropAndEncodeJpegImageData(byte[] data) {
        RawImage rawImage = FileHelper.decode(data);
        Rect cropRect = CameraActivity.DimensionMapper.GetImageCropRectangle();

        rawImage.crop(cropRect);
        byte[] imageData = FileHelper.encodeJpg(rawImage, CaptureImage.DEFAULT_JPGCOMPRESSION, 72, 72);
        rawImage.free();
        return imageData;
    }

    @Override
    public void onBackPressed() {
        Log.d( TAG, "The back button was pressed.  Proceeding with capture cancellation by calling CameraActivity.cancelPicture().");

        // cancel(true) interrupts the polling task so its sleeps end early. It then sees
        // isCancelled and takes no picture.
        if (_pictureTask != null) {
            _pictureTask.cancel(true);
            _pictureTask = null;
        }

        cancelPicture(PictureCallback.REASON_CANCEL);
    }

    @Override
    protected void onPause() {
        if (_pictureTask != null) {
            _pictureTask.cancel(true);
            _pictureTask = null;
        }

        if (_continuousCaptureTask != null) {
            // cancel(false) lets a running doInBackground, including any newImage call in it,
            // complete. onPostExecute is then skipped, so no further picture is started.
            _continuousCaptureTask.cancel(false);
            _continuousCaptureTask = null;
        }

        // Sensors stop reporting while paused. onResume registers them again through startSensor.
        _sensorHelper.unregister();
        _window.onPause();
        _hasBeenPaused = true;

        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        _window.onStart(_hasBeenPaused);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A stop without finishing means something else came in front of the screen.
        _window.onStop(!isFinishing());
    }

    @Override
    protected void onResume() {
        super.onResume();

        TakePictureParameters parameters = CaptureImage.getPictureParameters();
        boolean useAutoCapture = parameters.getCaptureImmediately();
        // Without auto capture the window shows idle and nothing here starts a picture.
        _window.onShowCaptureMode(useAutoCapture ? CaptureWindow.CAPTURE_MODE_CAPTURING : CaptureWindow.CAPTURE_MODE_IDLE);

        _pictureTask = null;

        // Resets every status to true and registers again, so readings from before the pause do
        // not block capture.
        startSensor();

        _window.onResume();

        if (useAutoCapture) {
            // The handler is bound to the UI thread. The 1 ms post runs beginTakePicture after
            // onResume returns rather than inside it.
            Handler handler = new Handler();

            handler.postDelayed( new Runnable() {
                @Override
                public void run() {
                    beginTakePicture();
                }
            }, 1);
        }
    }


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        _pictureTask = null;

        _rootLayout = new RelativeLayout( this );
        setContentView( _rootLayout );

        // The sensor helper is built first because setupCameraSurface registers it as the
        // autofocus-move callback.
        setupSensor();
        setupCameraSurface( savedInstanceState );

        // The window comes from the shared parameters and receives this activity and the surface
        // before create and onCreate are called.
        _window = CaptureImage.getPictureParameters().getCaptureWindow();
        _window.setActivity(this);
        _window.setCameraSurface(_cameraSurface);
        _window.create();

        _window.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState( Bundle state ) {
        super.onSaveInstanceState( state );

        // Saved so that a recreated activity restores the current torch state rather than the
        // parameter default.
        boolean torch = _cameraSurface.getTorch();
        state.putBoolean( TORCH_KEY, torch );

        _window.onSaveInstanceState(state);
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );

        _window.onConfigurationChanged( newConfig );
    }

    /**
     * Exactly one user callback receives the cancel: the continuous one if it is set, otherwise
     * the single picture callback.
     */
    private void GetCallbackAndCallOnCanceled(int callbackReason) {
        TakePictureParameters parameters = CaptureImage.getPictureParameters();
        ContinuousCaptureCallback continuousCaptureCallback = parameters.getContinuousCaptureCallback();

        if (continuousCaptureCallback == null) {
            Log.d(TAG, "Calling onPictureCanceled() (single mode) user callback.");
            parameters.getPictureCallback().onPictureCanceled(callbackReason);
        } else {
            Log.d(TAG, "Calling onContinuousCaptureCanceled() (continuous mode) user callback.");

            // The reasons map one to one. Any other value is reported as a user cancellation.
            int continuousCaptureCallbackCancelReason = ContinuousCaptureCallback.REASON_CANCEL;

            // Map the picture cancel reason (user, non-ideal conditions, error) to the continuous capture reason
            switch (callbackReason) {
                case PictureCallback.REASON_CANCEL:
                    continuousCaptureCallbackCancelReason = ContinuousCaptureCallback.REASON_CANCEL;
                    break;
                case PictureCallback.REASON_OPTIMAL_CONDITIONS:
                    continuousCaptureCallbackCancelReason = ContinuousCaptureCallback.REASON_OPTIMAL_CONDITIONS;
                    break;
                case PictureCallback.REASON_CAMERA_ERROR:
                    continuousCaptureCallbackCancelReason = ContinuousCaptureCallback.REASON_CAMERA_ERROR;
                    break;
            }

            continuousCaptureCallback.onContinuousCaptureCanceled(continuousCaptureCallbackCancelReason);
        }
    }

    void cancelPicture( final int reason ) {

        Log.d( TAG, "Entering cancelPicture() and calling CaptureWindow.onCancelPicture()." );

        // The window is told first, then the activity finishes, then the user callback runs.
        _window.onCancelPicture(reason);

        Log.d( TAG, "Returned from CaptureWindow.onCancelPicture(). Finishing CameraActivity via finish()."  );

        finish();

        // beginTakePicture calls this from a background thread, so there the user callback is
        // moved to the UI thread. On the UI thread it runs at once.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            GetCallbackAndCallOnCanceled(reason);
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GetCallbackAndCallOnCanceled(reason);
                }
            });
        }
    }

    void beginTakePicture() {

        // Each call replaces _pictureTask, so onPause and onBackPressed cancel only the latest
        // task.
        _pictureTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground( Void... voids ) {

                Log.d( TAG, "Step 1: Entering CameraActivity.beginTakePicture() background task." );



                TakePictureParameters parameters = CaptureImage.getPictureParameters();
                // Kept only if the delay sleep is interrupted; otherwise it is checked again after
                // the sleep.
                boolean sensorsValid = areHardwareSensorsValid();

                try {
                    // The timeout is in ms and is reduced by the capture delay, never below 0.
                    // endTime is taken after the delay sleep. With timeout 5000 and delay 1000,
                    // polling ends 4000 ms after the sleep, which is 5000 ms after start.
                    long timeout = Math.max( parameters.getCaptureTimeout() - parameters.getCaptureDelay(), 0 );


                    Thread.sleep( parameters.getCaptureDelay() );
                    long endTime = System.nanoTime() + timeout * 1000000;

                    //If running continuous mode make sure we let the user know we're starting captures for this frame.
                    if ( parameters.getContinuousCaptureCallback()!= null || parameters.useQualitySensor() ) {
                        //Use the window directly here to update the UI.
                        runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                Log.d( TAG, "CC - Setting continuous capture state to WAITING.");
                                // Marks the start of a new frame in the window before the sensor
                                // wait.
                                _window.onShowCaptureMode(CaptureWindow.CAPTURE_MODE_CAPTURING);
                            }
                        });
                    }


                    Log.d( TAG, "CC - Checking sensors. Timeout = " + timeout + "ms" );
                    // Time of the last sensor-state log, so the log repeats at most about once per
                    // second while waiting.
                    long et = System.currentTimeMillis();

                    sensorsValid = areHardwareSensorsValid();

                    // Poll the sensors until they are valid, the timeout expires or the task is cancelled
                    while ( !sensorsValid && System.nanoTime() < endTime && !isCancelled() ) {
                        // With a 4000 ms timeout and 50 ms polls, this loop makes at most about 80
                        // checks.
                        Thread.sleep( PICTURE_DELAY );
                        sensorsValid = areHardwareSensorsValid();
                        if ( !sensorsValid ) {
                            if ( ( System.currentTimeMillis() - et ) > 1000 ) {

                                String sensorString = "";
                                for ( int i = 0; i < _sensorStatus.length; i++ ) {
                                    sensorString += String.format( "%d:%b, ", i + 1, _sensorStatus[i] );
                                }
                                Log.d( TAG, String.format( "CC - Sensor states: %s", sensorString ) );

                                et = System.currentTimeMillis();
                            }
                        }
                        else {
                            Log.d( TAG, "CC - All sensors valid" );
                        }
                    }
                }
                catch ( InterruptedException ie) {
                }

                // A cancelled task takes no picture and reports nothing.
                if ( !isCancelled() ) {
                    // Without requireOptimalConditions, the picture is taken even if the sensors
                    // never became valid.
                    if ( parameters.requireOptimalConditions() && !sensorsValid ) {

                        Log.d( TAG, "Calling user cancellation callback from AsyncTask's NOT isCancelled() block." );

                        // Called from this background thread; cancelPicture posts the user
                        // callback to the UI thread.
                        cancelPicture( PictureCallback.REASON_OPTIMAL_CONDITIONS );
                    }
                    else {
                        Log.d( TAG, "Calling CameraSurface.takePicture() from AsyncTask's NOT isCancelled() block." );

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The picture is taken on the UI thread, and its result arrives in
                                // _pictureCallback.
                                _cameraSurface.takePicture( _pictureCallback );

                            }
                        });

                    }
                }

                Log.d(TAG, "Exiting the CameraActivity.beginTakePicture() sensor background task.");
                return null;
            }

            @Override
            protected void onCancelled() {
                Log.d(TAG, "AsyncTask.onCancelled() for _pictureTask." );
            }
        }.execute( (Void) null);
    }

    /**
     * A disabled sensor counts as valid. Example: with only the light sensor on and
     * _sensorStatus[0] false, the result is false. With the light sensor off, the result is true
     * whatever its status.
     */
    boolean areHardwareSensorsValid() {
        TakePictureParameters parameters = CaptureImage.getPictureParameters();
        return (!parameters.useLightSensor() || _sensorStatus[0])
                && (!parameters.useFocusSensor() || _sensorStatus[3] )
                && (!parameters.useLevelSensor() || _sensorStatus[2])
                && (!parameters.useMotionSensor() || _sensorStatus[1]);
    }

    /**
     * Adds the quality slot to the hardware check. That slot turns false only after a picture
     * fails the quality test.
     */
    boolean areAllSensorsValid() {
        TakePictureParameters parameters = CaptureImage.getPictureParameters();
        return  areHardwareSensorsValid() &&
                (!parameters.useQualitySensor() || _sensorStatus[4]);
    }

    /**
     * A torch flag in the saved bundle wins over the parameter default. The default is used when
     * there is no bundle or the key is absent.
     */
    private void setupCameraSurface( Bundle savedInstanceState ) {
        boolean torch;
        if ( savedInstanceState == null )
            torch = CaptureImage.getPictureParameters().useTorch();
        else
            torch = savedInstanceState.getBoolean( TORCH_KEY, CaptureImage.getPictureParameters().useTorch() );

        _cameraSurface = new CameraSurface( this );
        _cameraSurface.setTorch(torch);
        // Focus validity comes from autofocus-move events sent to the sensor helper.
        if ( CaptureImage.getPictureParameters().useFocusSensor() ) _cameraSurface.setAutoFocusMoveCallback( _sensorHelper );

        _rootLayout.addView(_cameraSurface, new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    private void setupSensor() {
        SensorManager sensorManager = (SensorManager) getSystemService( SENSOR_SERVICE );
        // Each reading is stored first, then forwarded to the window, with motion and focus merged
        // into one report.
        _sensorHelper = new SensorHelper( sensorManager, new SensorHelper.SensorCallback() {
            @Override
            public void onSensorChanged( int sensor, boolean valid, SensorEvent event ) {
                // Sensor numbers start at 1, so sensor n is stored at index n-1.
                _sensorStatus[sensor - 1] = valid;
                // Motion and focus are reported together as MOVEMENT, valid only when both stored
                // statuses are true. Example: motion valid and focus false gives MOVEMENT false.
                if ( sensor == CaptureWindow.MOVEMENT || sensor == CaptureWindow.FOCUS ) {
                    sensor = CaptureWindow.MOVEMENT;  //Combine sensors 2 and 4 into one and report them as sensor 2.
                    valid = _sensorStatus[1] && _sensorStatus[3];
                }
                _window.onSensorChange( sensor, valid, event, null );
            }
        }, CaptureImage.getPictureParameters() );

        // Registration starts right away in onCreate, and onResume calls startSensor again.
        startSensor();
    }

    private void startSensor() {
        // Every sensor starts as valid, so a sensor that never reports does not block capture.
        for ( int i = 0; i < _sensorStatus.length; i++ ) _sensorStatus[i] = true;
        _sensorHelper.register();
    }

}
