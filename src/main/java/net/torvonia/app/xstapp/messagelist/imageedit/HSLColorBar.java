/*
 * Draws a vertical color strip near the right edge and lets the user pick a color by touching it.
 * init fills a 360-entry color table and loads the strip image from assets. onDraw computes
 * barRect from the current size and padding, stretches the image into it and draws a knob in the
 * picked color. onTouchEvent maps the touch height inside that same barRect to a table index,
 * stores the color, notifies the listener and redraws.
 */
package net.torvonia.app.xstapp.messagelist.imageedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;

public class HSLColorBar extends View {
    private RectF barRect;
    private float barWidth;
    private float knobRadius;
    private float pickedRadius;
    private Paint paint;
    private float knobY = 0;

    public void setColorPickedListener(ColorPickedListener colorListener) {
        this.colorListener = colorListener;
    }

    private Bitmap barBitmap;
    private int currentColor;
    private int colors[];
    private boolean touching;
    private ColorPickedListener colorListener;

    public HSLColorBar(Context context) {
        super(context);
        init();
    }

    public HSLColorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private Path clipPath;

    public interface ColorPickedListener {
        void onColorPicked(int color);
    }

    private void init() {
        barRect = new RectF();
        clipPath = new Path();
        // One dip converted to pixels; the bar width and both circle radii are multiples of it,
        // e.g. 5, 8 and 12 px at density 1.
        float dpi = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        barWidth = dpi * 5;
        knobRadius = dpi * 8;
        pickedRadius = dpi * 12;
        try {
            barBitmap = BitmapFactory.decodeStream(getContext().getAssets().open("colorbar.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 300 hues followed by 60 shades of gray from white to black
        colors = new int[360];
        for (int i = 0; i < 300; i++) {
            colors[i] = Color.HSVToColor(new float[]{i, 1, 1});
        }
        for (int i = 0; i < 60; i++) {
            // Gray runs from 255 at i = 0 down to 0 at i = 59, so the table ends in pure black.
            int gray = (int) (255 * ((59 - i) / 59f));
            colors[300 + i] = Color.rgb(gray, gray, gray);
        }
        currentColor = colors[0];
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    public int getColor() {
        return currentColor;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insets by the larger circle radius on the right, top and bottom so the knob and preview
        // circles stay inside the view at the bar's ends.
        barRect.left = getWidth() - getPaddingRight() - barWidth / 2 - Math.max(knobRadius, pickedRadius);
        barRect.right = barRect.left + barWidth;
        barRect.top = getPaddingTop() + Math.max(knobRadius, pickedRadius);
        barRect.bottom = getHeight() - getPaddingBottom() - Math.max(knobRadius, pickedRadius);
        canvas.drawBitmap(barBitmap, new Rect(0, 0, barBitmap.getWidth(), barBitmap.getHeight()), barRect, paint);
        paint.setColor(currentColor);
        canvas.drawCircle(barRect.centerX(), knobY + barRect.top, knobRadius, paint);
        if (touching) {
            // The preview circle sits halfway between the view's left edge and the knob's left
            // edge, and is drawn only while a finger is down.
            canvas.drawCircle((barRect.centerX() - knobRadius) / 2, knobY + barRect.top, pickedRadius, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Uses the barRect from the last draw; before any draw it is empty, so y clamps to 0 and
        // the index below works out to 0.
        float y = event.getY() - barRect.top;
        if (y < 0) {
            y = 0;
        }
        if (y > barRect.height()) {
            y = barRect.height();
        }
        knobY = y;
        // Scales the clamped height to 0..359, e.g. height 500 and y 250 give index 179, a hue; y
        // at the bottom gives 359, black.
        int position = (int) ((y / barRect.height()) * 359);
        currentColor = colors[position];
        // Runs on every event, moves included, so the listener follows the finger.
        colorListener.onColorPicked(currentColor);
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            touching = false;
        } else {
            touching = true;
        }
        invalidate();
        return true;
    }
}
