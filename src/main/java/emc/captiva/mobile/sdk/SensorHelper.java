/*
 * Turns Android sensor events into ready or not-ready signals for capture. register subscribes
 * only to the sensors that the picture parameters enable, and onSensorChanged routes each event by
 * sensor type. Gravity readings are stored in _gravity, which both the movement and the level
 * checks read. Light is smoothed over time, and level can be measured against a baseline captured
 * after calibrateLevel. Each result is passed to the SensorCallback with a sensor id from
 * CaptureWindow.
 */
package emc.captiva.mobile.sdk;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Helper for accessing the motion sensors (accelerometer, light sensor, orientation sensor).
 */
class SensorHelper implements SensorEventListener {

	private final static String TAG = SensorHelper.class.getSimpleName();

	/**
	 * Smoothing weight for new light readings: each reading counts for 20%, and the running level
	 * keeps 80%.
	 */
	private static final float THRESHOLD_LIGHTWEIGHT = 0.2f;

	// Degrees converted to radians.
	private static final float THRESHOLD_ORIENTATION = 0.08726646f;

	private final SensorManager _sensorManager;

	private final SensorCallback _sensorCallback;

	/**
	 * Smoothed light level, seeded with the sensitivity threshold so it starts exactly at the
	 * boundary.
	 */
	private float _lightLevel;

	private float _gravity[];

	/**
	 * Set by calibrateLevel and cleared by the next successful orientation reading, which stores
	 * the baseline.
	 */
	private boolean calibrationRequested;

	/**
	 * Baseline orientation in radians; null means level is judged against a flat device instead.
	 */
	private float _levelBase[];

	private final TakePictureParameters _pictureParameters;

	@SuppressLint("NewApi")
	public SensorHelper(SensorManager sensorManager, SensorCallback sensorCallback, TakePictureParameters pictureParameters) {
		_lightLevel = CaptureImage.getPictureParameters().getLightSensitivity();
		_sensorManager = sensorManager;
		_sensorCallback = sensorCallback;
		_pictureParameters = pictureParameters;

		// Latest gravity vector, all zero until the first TYPE_GRAVITY event. Gravity is
		// registered when the motion or the level sensor is used, as processMovement and
		// processOrientation both read this vector.
		_gravity = new float[3];
		_gravity[0] = _gravity[1] = _gravity[2] = 0;
		calibrationRequested = false;
		_levelBase = null;

		// Focus movement is reported through the same SensorCallback as the hardware sensors.
		_autoFocusMoveCallback = new Camera.AutoFocusMoveCallback() {
			@Override
			public void onAutoFocusMoving(boolean start, Camera camera) {
				SensorHelper.this.onAutoFocusMoving(start);
			}
		};
	}

	/**
	 * Starts listening to the hardware.
	 */
	public void register() {
		if (_pictureParameters.useMotionSensor()) {
			_sensorManager.registerListener(this, _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
			// Gravity is registered here and registered in the level branch only when motion is
			// off, so it is never registered twice.
			_sensorManager.registerListener(this, _sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_NORMAL);
		}
		if (_pictureParameters.useLightSensor()) {
			_sensorManager.registerListener(this, _sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_NORMAL);
		}
		if (_pictureParameters.useLevelSensor()) {
			_sensorManager.registerListener(this, _sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
			if (!_pictureParameters.useMotionSensor()) {
				_sensorManager.registerListener(this, _sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}

	/**
	 * Stops listening to the hardware.
	 */
	public void unregister() {
		// Stop listening to all sensors.
		_sensorManager.unregisterListener(this);
	}

	@SuppressLint("NewApi")
	private Camera.AutoFocusMoveCallback _autoFocusMoveCallback;

	/**
	 * Calibrates the level notification (level the device first, then call this).
	 */
	public void calibrateLevel() {
		Log.d(TAG, "calibrate level");
		calibrationRequested = true;
	}

	/**
	 * Invoked when sensor accuracy changes.
	 *
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Invoked when sensor state changes.
	 *
	 */
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				processMovement(event);
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				processOrientation(event);
				break;
			case Sensor.TYPE_LIGHT:
				processLightLevel(event);
				break;
			case Sensor.TYPE_GRAVITY:
				processGravity(event);
				break;
		}
	}

	@SuppressLint("NewApi")
	Camera.AutoFocusMoveCallback getAutoFocusMoveCallback() {
		return _autoFocusMoveCallback;
	}

	void onAutoFocusMoving(boolean start) {
		// Auto focus sensor: reported as ready once focusing has stopped.
		_sensorCallback.onSensorChanged(CaptureWindow.FOCUS, !start, null);
	}

	/**
	 * Processes light level from the Android API.
	 *
	 * @param sensorEvent
	 */
	private void processLightLevel(SensorEvent sensorEvent) {
		float level = sensorEvent.values[0];

		// Example: a level of 100 and a reading of 50 give 0.8*100 + 0.2*50 = 90.
		_lightLevel = (1 - THRESHOLD_LIGHTWEIGHT) * _lightLevel + THRESHOLD_LIGHTWEIGHT * level;

		// The threshold is read again on every event, so changes to the picture parameters take
		// effect right away.
		if (_lightLevel >= CaptureImage.getPictureParameters().getLightSensitivity()) {
			_sensorCallback.onSensorChanged(CaptureWindow.LIGHT, true, sensorEvent);
		}
		else {
			_sensorCallback.onSensorChanged(CaptureWindow.LIGHT, false, sensorEvent);
		}
	}

	/**
	 * Processes orientation from the Android API.
	 *
	 * @param sensorEvent
	 */
	private void processOrientation(SensorEvent sensorEvent) {
		float[] geomagnetic = sensorEvent.values;
		float R[] = new float[9];
		float I[] = null;
		// No inclination matrix is requested; a false result sends no level callback for this
		// event.
		boolean success = SensorManager.getRotationMatrix(R, I, _gravity, geomagnetic);

		float orientation[] = new float[3];
		if (success) {
			SensorManager.getOrientation(R, orientation);
			Log.v(TAG, String.format("LEVELS: (%.2f,%.2f,%.2f)", orientation[0], orientation[1], orientation[2]));

			if (calibrationRequested) {
				Log.d(TAG, "level calibrated");
				calibrationRequested = false;
				// getOrientation fills a new array on each call, so the stored baseline is not
				// overwritten later.
				_levelBase = orientation;
			}

			if (_levelBase != null) {
				Log.v(TAG, String.format("base (%.2f,%.2f,%.2f) current (%.2f,%.2f,%.2f) ", _levelBase[1], _levelBase[2], _levelBase[0], orientation[1], orientation[2], orientation[0]));
				// With a baseline, azimuth, pitch and roll each must stay within 0.0873 rad, which
				// is 5 degrees, of the calibrated values.
				if (Math.abs(orientation[0] - _levelBase[0]) > THRESHOLD_ORIENTATION || Math.abs(orientation[1] - _levelBase[1]) > THRESHOLD_ORIENTATION || Math.abs(orientation[2] - _levelBase[2]) > THRESHOLD_ORIENTATION) {
					_sensorCallback.onSensorChanged(CaptureWindow.LEVEL, false, sensorEvent);
				}
				else {
					_sensorCallback.onSensorChanged(CaptureWindow.LEVEL, true, sensorEvent);
				}
			}
			else {
				// Without a baseline, only pitch and roll are checked against zero, so turning the
				// device flat on a table does not count.
				if (Math.abs(orientation[1]) > THRESHOLD_ORIENTATION || Math.abs(orientation[2]) > THRESHOLD_ORIENTATION) {
					_sensorCallback.onSensorChanged(CaptureWindow.LEVEL, false, sensorEvent);
				}
				else {
					_sensorCallback.onSensorChanged(CaptureWindow.LEVEL, true, sensorEvent);
				}
			}
		}
	}

    private double mag(float v[]) {
        // Vector length divided by 9.81, giving a value in units of g.
        return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]) / 9.81;
    }

	/**
	 * Processes motion from the Android API.
	 *
	 * @param sensorEvent
	 */
	private void processMovement(SensorEvent sensorEvent) {
		float[] accelerometer = sensorEvent.values;

		float delta[] = new float[3];
		float movementSensitivity = CaptureImage.getPictureParameters().getMotionSensitivity();

		Log.v(TAG, String.format("ACCEL: (%.2f,%.2f,%.2f)", accelerometer[0], accelerometer[1], accelerometer[2]));

		// Subtracting the last gravity vector leaves the linear acceleration on each axis.
		delta[0] = Math.abs(accelerometer[0] - _gravity[0]);
		delta[1] = Math.abs(accelerometer[1] - _gravity[1]);
		delta[2] = Math.abs(accelerometer[2] - _gravity[2]);
       
       // Only large jolts above 3 g are logged here, on top of the sensitivity check below.
       if (mag(delta) > 3.0) {
			Log.v(TAG, String.format("motion (%.2f,%.2f,%.2f) gravity (%.2f,%.2f,%.2f) ",
            accelerometer[0], accelerometer[1], accelerometer[2],
            _gravity[0], _gravity[1], _gravity[2]));
			Log.v(TAG, String.format("motion %.2f    gravity %.2f    delta %.2f ",
            mag(accelerometer), mag(_gravity), mag(delta)));
		}
		// Each axis is compared on its own in m/s², so one axis over the sensitivity reports
		// movement.
		if (delta[0] > movementSensitivity || delta[1] > movementSensitivity || delta[2] > movementSensitivity) {
			Log.v(TAG, String.format("motion (%.2f,%.2f,%.2f) gravity (%.2f,%.2f,%.2f) ",
            accelerometer[0], accelerometer[1], accelerometer[2],
            _gravity[0], _gravity[1], _gravity[2]));
			Log.v(TAG, String.format("    delta (%.2f,%.2f,%.2f) ",
            delta[0], delta[1], delta[2]));
			_sensorCallback.onSensorChanged(CaptureWindow.MOVEMENT, false, sensorEvent);
		}
		else {
			_sensorCallback.onSensorChanged(CaptureWindow.MOVEMENT, true, sensorEvent);
		}
	}

	private void processGravity(SensorEvent sensorEvent) {
		float[] gravity = sensorEvent.values;

		_gravity[0] = gravity[0];
		_gravity[1] = gravity[1];
		_gravity[2] = gravity[2];

		// Gravity readings are always reported as active.
		_sensorCallback.onSensorChanged(CaptureWindow.GRAVITY, true, sensorEvent);
	}

	interface SensorCallback {
		/**
		 * The sensor id comes from CaptureWindow; active true means the condition is good for
		 * capture, and the event is null for focus.
		 */
		void onSensorChanged(int sensor, boolean active, SensorEvent sensorEvent);
	}
}
