/*
 * Draws four L-shaped corner brackets, one in each corner of the canvas. Each bracket is inset
 * from the canvas edges by a fixed offset, has arms of a fixed length, and is stroked with the
 * current paint inherited from the base guide view. The valid and invalid paints are set to green
 * and red here.
 */
package emc.captiva.mobile.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;

@SuppressLint("ViewConstructor")
class GuidelinesView extends BaseGuideView {
    private int _offset;
    private int _length;
    private Path _path = new Path();

    GuidelinesView(Context context, int offsetFromScreen, int width, int guideLength, TakePictureParameters parameters) {
        super(context, width, parameters);

        _offset = offsetFromScreen;
        _length = guideLength;
        _validPaint.setColor(Color.GREEN);
        _invalidPaint.setColor(Color.RED);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Top left corner.
        _path.reset();
        // Each corner is one path that starts at the end of one arm, goes to the corner point,
        // then runs out along the other arm. The path is reset before each corner so the corners
        // are not joined.
        _path.moveTo(_offset, _offset + _length);
        _path.lineTo(_offset, _offset);
        _path.lineTo(_offset + _length, _offset);
        canvas.drawPath(_path, _currentPaint);

        // x and y are the inset right and bottom edges. For example, a 1080-wide canvas with
        // offset 20 puts the right-hand vertical arms at x = 1060.
        int x = canvas.getWidth() - _offset;
        int y = canvas.getHeight() - _offset;

        // Top right corner.
        _path.reset();
        _path.moveTo(x - _length, _offset);
        _path.lineTo(x, _offset);
        _path.lineTo(x, _offset + _length);
        canvas.drawPath(_path, _currentPaint);

        // Bottom left corner.
        _path.reset();
        _path.moveTo(_offset, y - _length);
        _path.lineTo(_offset, y);
        _path.lineTo(_offset + _length, y);
        canvas.drawPath(_path, _currentPaint);

        // Bottom right corner.
        _path.reset();
        _path.moveTo(x, y - _length);
        _path.lineTo(x, y);
        _path.lineTo(x - _length, y);
        canvas.drawPath(_path, _currentPaint);
    }
}
