/*
 * Draws a water gauge in the largest circle that fits the view. Two sine-wave layers are drawn,
 * clipped to the circle, with their mean surface at a height set by waterLevelRatio and their
 * phase set by waveShiftRatio. An optional ring is drawn after them. Each setter calls invalidate,
 * so onDraw rebuilds both paths from the current ratios.
 */
package net.torvonia.app.xstapp.ui.wave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形水位图：圆内画前后两层正弦水波，水面高度按 waterLevelRatio（0~1），
 * 水波的横向位置按 waveShiftRatio（0~1，一个波长），由 WaveAnimator 推动。
 */
public class WaveView extends View {
    /**
     * The amplitude is 5% of the circle's diameter; for example, a 200 px circle gets crests 10 px
     * above and below the mean level.
     */
    private static final float AMPLITUDE_RATIO = 0.05f;

    private final Paint behindPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path wavePath = new Path();
    private final Path clipPath = new Path();

    private float waterLevelRatio = 0.5f;
    private float waveShiftRatio = 0f;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default colours share one hue, and the front layer is more opaque than the back one.
        behindPaint.setColor(0x4000aaff);
        frontPaint.setColor(0x8000aaff);
        borderPaint.setStyle(Paint.Style.STROKE);
        // Width 0 means no border: onDraw draws the ring only when the width is above zero, and
        // the radius is then not reduced.
        borderPaint.setStrokeWidth(0);
    }

    public void setWaveColor(int behindWaveColor, int frontWaveColor) {
        behindPaint.setColor(behindWaveColor);
        frontPaint.setColor(frontWaveColor);
        invalidate();
    }

    public void setBorder(int width, int color) {
        borderPaint.setStrokeWidth(width);
        borderPaint.setColor(color);
        invalidate();
    }

    /**
     * 超出 0~1 的按边界算
     */
    public void setWaterLevelRatio(float ratio) {
        // Clamped to the range 0 to 1; for example, 1.3 becomes 1 (full) and -0.2 becomes 0
        // (empty).
        waterLevelRatio = Math.max(0f, Math.min(1f, ratio));
        invalidate();
    }

    /**
     * Not clamped. Since sine repeats every whole unit, a shift of 1.25 draws the same as 0.25.
     */
    public void setWaveShiftRatio(float ratio) {
        waveShiftRatio = ratio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A view with no laid-out size yet, or a zero size, is skipped.
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float border = borderPaint.getStrokeWidth();
        // The radius is reduced by the border width, and the ring is stroked at the radius plus
        // half the width, so it fits inside the view. For example, a 200 × 300 view with a 4 px
        // border gives radius 96 and a ring covering 96 to 100.
        float radius = size / 2f - border;
        canvas.save();
        clipPath.reset();
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        // Level 0 puts the surface at the circle's bottom (cy + radius), 1 at its top, and 0.5 at
        // the centre.
        float top = cy + radius - 2 * radius * waterLevelRatio;
        // The back layer is offset by a quarter wavelength, so its crests show between the front
        // layer's.
        drawWave(canvas, cx - radius, 2 * radius, top, waveShiftRatio + 0.25f, behindPaint);
        drawWave(canvas, cx - radius, 2 * radius, top, waveShiftRatio, frontPaint);
        canvas.restore();
        if (border > 0) {
            canvas.drawCircle(cx, cy, radius + border / 2f, borderPaint);
        }
    }

    /**
     * The path starts at the view's bottom edge, follows the sine curve across the circle's width,
     * then closes back to the bottom. The canvas clip trims it to the circle.
     */
    private void drawWave(Canvas canvas, float left, float width, float waterTop, float shift, Paint paint) {
        float amplitude = width * AMPLITUDE_RATIO;
        wavePath.reset();
        wavePath.moveTo(left, getHeight());
        for (int x = 0; x <= (int) width; x += 2) {
            // x / width runs from 0 to 1 across the diameter, so exactly one wavelength spans the
            // circle. Samples are 2 px apart, which is why the loop steps by 2.
            double angle = 2 * Math.PI * (x / width + shift);
            wavePath.lineTo(left + x, waterTop + (float) (amplitude * Math.sin(angle)));
        }
        wavePath.lineTo(left + width, getHeight());
        wavePath.close();
        canvas.drawPath(wavePath, paint);
    }
}
