/*
 * Holds three stroke paints and picks which one is current from two inputs: a validity flag and a
 * continuous-capture state. Outside continuous mode, validity alone chooses between the solid
 * valid paint and the dashed invalid paint. In continuous mode the capture state chooses, and
 * validity is consulted only in the capturing state. Both setters act only on a real change, pick
 * the paint again and request a redraw.
 */
package emc.captiva.mobile.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.view.View;

@SuppressLint("ViewConstructor")
class BaseGuideView extends View {

    /**
     * Last value passed to setValid. It starts true, which matches the initial valid paint.
     */
    protected boolean _valid = true;
    /**
     * Current continuous-capture state. It starts in the capturing state, where validity picks the
     * paint.
     */
    protected int _continuousCaptureState = CaptureWindow.CAPTURE_MODE_CAPTURING;
    protected Paint _validPaint= new Paint();
    protected Paint _invalidPaint= new Paint();
    protected Paint _waitingPaint= new Paint();

    /**
     * Starts on the valid paint to match _valid = true and the capturing state.
     */
    protected Paint _currentPaint = _validPaint;
    /**
     * Fixed at construction: true when the parameters carry a continuous capture callback. It
     * decides whether setValid defers to the capture state.
     */
    protected boolean _isInContinuousCaptureMode;

    BaseGuideView(   Context context, int width, TakePictureParameters parameters ) {
        super(context);


        //setup _validPaint
        _isInContinuousCaptureMode = parameters.getContinuousCaptureCallback() != null;
        _validPaint.setStyle(Paint.Style.STROKE);
        _validPaint.setStrokeWidth(width);

        _invalidPaint.setStyle(Paint.Style.STROKE);
        // Interval pattern for DashPathEffect: 10 on, 5 off, 5 on, 5 off, repeating. The invalid
        // and waiting outlines are therefore dashed, while the valid one stays solid.
        float[] dashes = new float[] { 10, 5, 5, 5 };
        PathEffect pe = new DashPathEffect(dashes, 0);
        _invalidPaint.setPathEffect(pe);
        _invalidPaint.setStrokeWidth(width);

        _waitingPaint.setStyle(Paint.Style.STROKE);
        float[] dashes2 = new float[] { 10, 5, 5, 5 };
        PathEffect pe2 = new DashPathEffect(dashes2, 0);
        _waitingPaint.setPathEffect(pe2);
        _waitingPaint.setStrokeWidth(width);
        _waitingPaint.setColor(Color.YELLOW);
    }

    /**
     * Does nothing when the flag is unchanged, so repeated sensor updates with the same value
     * cause no redraw.
     */
    protected void setValid( boolean valid ) {
        if ( valid != _valid ) {
            _valid = valid;

            if ( _isInContinuousCaptureMode ) {

                // In continuous mode the capture state picks the paint, and validity counts only
                // while capturing.
                setCurrentPaintForContinuousCaptureState();
            }
            else {
                _currentPaint = _valid ? _validPaint : _invalidPaint;
            }

            // postInvalidate may be called off the UI thread. The redraw then happens later on the
            // UI thread.
            postInvalidate();
        }

    }

    /**
     * Example: in the continuous-callback state, the waiting paint is chosen whatever the
     * validity. Back in the capturing state with validity false, the dashed invalid paint is
     * chosen.
     */
    protected void setCurrentPaintForContinuousCaptureState() {
        // Only the capturing and continuous states are handled. Any other value leaves the current
        // paint as it was.
        switch (_continuousCaptureState) {
            case CaptureWindow.CAPTURE_MODE_CAPTURING: // waiting
                _currentPaint = _valid ? _validPaint : _invalidPaint;
                break;
            case CaptureWindow.CAPTURE_MODE_CONTINUOUS_CALLBACK:
                _currentPaint = _waitingPaint;
                break;
            case CaptureWindow.CAPTURE_MODE_CONTINUOUS_CAPTURED:
                _currentPaint = _validPaint;
                break;
        }

    }

    protected void setContinuousCaptureState( int newState ) {
        if ( _continuousCaptureState != newState ) {
            _continuousCaptureState = newState;

            setCurrentPaintForContinuousCaptureState();

            postInvalidate();
        }

    }
}
