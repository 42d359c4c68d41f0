/*
 * Holds the settings for one picture capture as mutable fields that the caller sets and later
 * reads back through getters. Most setters only store their argument, and nothing is
 * range-checked. Two groups of setters do more. The picture and continuous-capture callback
 * setters clear each other, so the last one called decides the capture mode. The two crop color
 * setters keep the previous value unless the new string parses as an Android color.
 * hasQualityCorners derives its answer from the stored quality measure codes.
 */
package emc.captiva.mobile.sdk;

import android.graphics.Color;

/**
 *
 * The configurable parameters for taking a picture.
 *
 */
class TakePictureParameters {

    /**
     * Single-shot callback; setPictureCallback nulls the continuous one, so through the setters at
     * most one callback is non-null.
     */
    private PictureCallback _pictureCallback;

    /**
     * Continuous-capture callback; setContinuousCaptureCallback nulls _pictureCallback, the mirror
     * rule of the field above.
     */
    private ContinuousCaptureCallback _continuousCaptureCallback;

    private String _edgeLabel;

    private String _captureLabel;

    private String _centerLabel;

    private boolean _useLightSensor;

    private boolean _useFocusSensor;

    private boolean _useMotionSensor;

    private boolean _useLevelSensor;

    private boolean _useQualitySensor;

    private int _captureDelay;

    private int _continuousCaptureFrameDelay;

    private int _captureTimeout;

    private boolean _captureImmediately;

    private boolean _useGuidelines;

    private boolean _usePictureCrop;

    /**
     * Last crop color string that Color.parseColor accepted; null until one is accepted.
     */
    private String _pictureCropColor;

    /**
     * Same rule as _pictureCropColor: only a parseable string ever replaces the stored value.
     */
    private String _pictureCropWarningColor;

    private float _pictureCropAspectWidth;

    private float _pictureCropAspectHeight;

    private boolean _useCancelButton;

    private boolean _useTorchButton;

    private boolean _useTorch;

    private boolean _requireOptimalConditions;

    /**
     * Stored as given; no range is enforced by this class.
     */
    private int _lightSensitivity;

    private float _motionSensitivity;

    private CaptureWindow _captureWindow;

    /**
     * Codes compared with MEASURE_QUALITY_KINDS ordinals in hasQualityCorners; the array is stored
     * by reference, so later edits by the caller show through.
     */
    private int[] _qualityMeasures;

    private int[] _qualityThresholds;

    public PictureCallback getPictureCallback() {
        return _pictureCallback;
    }

    public void setPictureCallback(PictureCallback pictureCallback) {
        _pictureCallback = pictureCallback;
        // Clearing the other callback makes the calls order-dependent: setPictureCallback then
        // setContinuousCaptureCallback leaves only the continuous callback set.
        _continuousCaptureCallback = null;
    }

    public ContinuousCaptureCallback getContinuousCaptureCallback() {
        return _continuousCaptureCallback;
    }

    public void setContinuousCaptureCallback(ContinuousCaptureCallback continuousCaptureCallback) {
        _continuousCaptureCallback = continuousCaptureCallback;
        // Assigning null here also clears the picture callback, so both end up null.
        _pictureCallback = null;
    }

    public String getEdgeLabel() {
        return _edgeLabel;
    }

    public void setEdgeLabel(String edgeLabel) {
        _edgeLabel = edgeLabel;
    }

    public String getCaptureLabel() {
        return _captureLabel;
    }

    public void setCaptureLabel(String captureLabel) {
        _captureLabel = captureLabel;
    }

    public String getCenterLabel() {
        return _centerLabel;
    }

    public void setCenterLabel(String centerLabel) {
        _centerLabel = centerLabel;
    }

    public boolean useLightSensor() {
        return _useLightSensor;
    }

    public void setLightSensor(boolean useLightSensor) {
        _useLightSensor = useLightSensor;
    }

    public boolean useFocusSensor() {
        return _useFocusSensor;
    }

    public void setFocusSensor(boolean useFocusSensor) {
        _useFocusSensor = useFocusSensor;
    }

    public boolean useMotionSensor() {
        return _useMotionSensor;
    }

    public void setMotionSensor(boolean useMotionSensor) {
        _useMotionSensor = useMotionSensor;
    }

    public boolean useLevelSensor() {
        return _useLevelSensor;
    }

    public void setLevelSensor(boolean useLevelSensor) {
        _useLevelSensor = useLevelSensor;
    }

    public boolean useQualitySensor() {
        return _useQualitySensor;
    }

    public void setQualitySensor(boolean useQualitySensor) {
        _useQualitySensor = useQualitySensor;
    }

    public int getCaptureDelay() {
        return _captureDelay;
    }

    /**
     * Stored unchanged; negative or zero values pass through as given.
     */
    public void setCaptureDelay(int delay) {
        _captureDelay = delay;
    }

    public int getContinuousCaptureFrameDelay() {
        return _continuousCaptureFrameDelay;
    }

    public void setContinuousCaptureFrameDelay(int delay) {
        _continuousCaptureFrameDelay = delay;
    }

    public int getCaptureTimeout() {
        return _captureTimeout;
    }

    public void setCaptureTimeout(int time) {
        _captureTimeout = time;
    }

    public boolean getCaptureImmediately() {
        return _captureImmediately;
    }

    public void setCaptureImmediately(boolean captureImmediately) {
        _captureImmediately = captureImmediately;
    }

    public boolean useGuidelines() {
        return _useGuidelines;
    }

    public boolean usePictureCrop() {
        return _usePictureCrop;
    }

    public void setGuidelines(boolean useGuidelines) {
        _useGuidelines = useGuidelines;
    }

    public void setPictureCrop(boolean usePictureCrop) {
        _usePictureCrop = usePictureCrop;
    }

    public String getPictureCropColor() {
        return _pictureCropColor;
    }

    public void setPictureCropColor(String pictureCropColor) {
        try {
            // The parsed int is discarded; parseColor only serves as a check, accepting forms such
            // as "#RRGGBB" or a known name like "red".
            Color.parseColor(pictureCropColor); // throws exception if unknown color name
            // Reached only when parsing succeeded, so an invalid string never overwrites a good
            // color.
            _pictureCropColor = pictureCropColor;
        } catch (IllegalArgumentException e) {
            // not a valid color
        }
    }

    public String getPictureCropWarningColor() {
        return _pictureCropWarningColor;
    }

    public void setPictureCropWarningColor(String pictureCropWarningColor) {
        try {
            // The same check as setPictureCropColor: a rejected string is ignored silently and the
            // old warning color stays.
            Color.parseColor(pictureCropWarningColor); // throws exception if unknown color name
            _pictureCropWarningColor = pictureCropWarningColor;
        } catch (IllegalArgumentException e) {
            // not a valid color
        }
    }

    public float getPictureCropAspectWidth() {
        return _pictureCropAspectWidth;
    }

    /**
     * The width is kept separately from the height, and nothing here checks it against zero.
     */
    public void setPictureCropAspectWidth(float pictureCropAspectWidth) {
        _pictureCropAspectWidth = pictureCropAspectWidth;
    }

    public float getPictureCropAspectHeight() {
        return _pictureCropAspectHeight;
    }

    public void setPictureCropAspectHeight(float pictureCropAspectHeight) {
        _pictureCropAspectHeight = pictureCropAspectHeight;
    }

    public void setCancelButton(boolean value) {
        _useCancelButton = value;
    }

    public boolean useCancelButton() {
        return _useCancelButton;
    }

    public void setTorchButton(boolean value) {
        _useTorchButton = value;
    }

    public boolean useTorchButton() {
        return _useTorchButton;
    }

    public void setTorch(boolean value) {
        _useTorch = value;
    }

    public boolean useTorch() {
        return _useTorch;
    }

    public void setOptimalConditions(boolean value) {
        _requireOptimalConditions = value;
    }

    public boolean requireOptimalConditions() {
        return _requireOptimalConditions;
    }

    public int getLightSensitivity() {
        return _lightSensitivity;
    }

    public void setLightSensitivity(int value) {
        _lightSensitivity = value;
    }

    public float getMotionSensitivity() {
        return _motionSensitivity;
    }

    /**
     * A float, unlike the int light sensitivity; it is stored without scaling.
     */
    public void setMotionSensitivity(float value) {
        _motionSensitivity = value;
    }

    public CaptureWindow getCaptureWindow() {
        return _captureWindow;
    }

    public void setCaptureWindow(CaptureWindow value) {
        _captureWindow = value;
    }

    public int[] getQualityMeasures() {
        return _qualityMeasures;
    }

    public void setQualityMeasures(int[] value) {
        _qualityMeasures = value;
    }

    /**
     * Scans the measure codes for a perspective or quadrilateral measure. For example,
     * {MeasureQuadrilateral.ordinal()} gives true, while null or an empty array gives false. The
     * match uses ordinals, so reordering the enum changes which codes count.
     */
    public boolean hasQualityCorners() {
        boolean hasQualityCorners = false;
        if (_qualityMeasures != null) {
            for (int measure : _qualityMeasures) {
                if (measure == CaptureImage.MEASURE_QUALITY_KINDS.MeasurePerspective.ordinal() ||
                        measure == CaptureImage.MEASURE_QUALITY_KINDS.MeasureQuadrilateral.ordinal()) {
                    hasQualityCorners = true;
                    // One match settles the answer, so the rest of the array is skipped.
                    break;
                }
            }
        }
        return hasQualityCorners;
    }

    /**
     * Returns the same array instance passed to setQualityThresholds, not a copy.
     */
    public int[] getQualityThresholds() {
        return _qualityThresholds;
    }

    /**
     * Not checked against _qualityMeasures for length or content.
     */
    public void setQualityThresholds(int[] value) {
        _qualityThresholds = value;
    }

}
