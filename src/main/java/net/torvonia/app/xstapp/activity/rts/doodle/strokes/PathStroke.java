/*
 * Draws a freehand stroke as an Android Path. The constructor starts the path at the touch point
 * with a zero-length segment, so a tap with no movement still has a segment to draw. lineTo
 * appends points, and draw renders the path with a rounded, anti-aliased Paint built from the
 * stroke's colour and width.
 */
package net.torvonia.app.xstapp.activity.rts.doodle.strokes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class PathStroke extends DoodleStroke {

    private Path path = new Path();
    private Paint paint;

    public PathStroke(Float x, Float y, Integer color, Integer strokeWidth) {
        super(x, y, color, strokeWidth);
        path.moveTo(x, y);
        path.lineTo(x, y);
    }

    @Override
    public void draw(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        // The Paint is built once, on the first non-null draw, so color and strokeWidth are read
        // only at that moment.
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setColor(color);
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public void lineTo(float x, float y) {
        path.lineTo(x, y);
    }

}
