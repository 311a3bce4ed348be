/*
 * Keeps an ordered list of strokes painted over a white background. Touch gestures add local
 * strokes, and addStroke adds strokes from the other side. A touch stroke is drawn live in pixels
 * while its normalized points accumulate, and the whole point list goes to the listener when the
 * finger lifts.
 */
package net.torvonia.app.xstapp.activity.rts.doodle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.activity.rts.doodle.strokes.DoodleStroke;
import net.torvonia.app.xstapp.activity.rts.doodle.strokes.PathStroke;

/**
 * 白板画布：手指画出的笔画和对方发来的笔画。
 * 笔画的点按画布宽高归一化到 0~1，两端屏幕大小不同也能对上。
 */
public class DoodleView extends View {

    public interface OnStrokeListener {
        /** 一笔画完，points 为 x0,y0,x1,y1... （0~1） */
        void onStroke(List<Float> points, int color, int width);
    }

    private final List<DoodleStroke> strokes = new ArrayList<>();
    private PathStroke current;
    private List<Float> currentPoints;
    private OnStrokeListener listener;
    private int strokeWidth;

    public DoodleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Three density-independent pixels, for example 6 px at density 2.0; the cast truncates
        // any fraction.
        strokeWidth = (int) (3 * getResources().getDisplayMetrics().density);
    }

    public void setOnStrokeListener(OnStrokeListener listener) {
        this.listener = listener;
    }

    /** 画对方的一笔 */
    public void addStroke(List<Float> points, int color, int width) {
        if (points.size() < 2) {
            return;
        }
        // Scales fractions by the current size: on a 400x800 view, points 0.5,0.5,1,1 start at
        // (200,400) and draw to (400,800). The loop bound ignores a trailing odd value.
        PathStroke stroke = new PathStroke(points.get(0) * getWidth(), points.get(1) * getHeight(), color, width);
        for (int i = 2; i + 1 < points.size(); i += 2) {
            stroke.lineTo(points.get(i) * getWidth(), points.get(i + 1) * getHeight());
        }
        strokes.add(stroke);
        invalidate();
    }

    public void clear() {
        strokes.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            current = new PathStroke(x, y, Color.BLACK, strokeWidth);
            currentPoints = new ArrayList<>();
            // Added on down, so the stroke is drawn while it is still being extended.
            strokes.add(current);
        } else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            current.lineTo(x, y);
        } else {
            // Other actions are consumed without recording a point.
            return true;
        }
        currentPoints.add(x / getWidth());
        currentPoints.add(y / getHeight());
        if (action == MotionEvent.ACTION_UP && listener != null) {
            listener.onStroke(currentPoints, Color.BLACK, strokeWidth);
        }
        invalidate();
        // Returning true on down is what makes the view receive the rest of the gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        for (DoodleStroke stroke : strokes) {
            stroke.draw(canvas);
        }
    }
}
