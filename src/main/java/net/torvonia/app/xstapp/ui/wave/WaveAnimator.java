/*
 * Drives a WaveView's waveShiftRatio from 0 to 1 over and over, so the waves move at a steady
 * speed while the view is on screen.
 */
package net.torvonia.app.xstapp.ui.wave;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * 让 WaveView 的水波不停地横向流动（每秒移动一个波长）
 */
public class WaveAnimator {
    private final WaveView waveView;
    private ObjectAnimator shiftAnimator;

    public WaveAnimator(WaveView waveView) {
        this.waveView = waveView;
    }

    public void start() {
        // The animator and the attach listener are created only once; later calls to start just
        // start the same animator again.
        if (shiftAnimator == null) {
            // ObjectAnimator finds setWaveShiftRatio by this property name, so renaming that
            // setter stops the animation.
            shiftAnimator = ObjectAnimator.ofFloat(waveView, "waveShiftRatio", 0f, 1f);
            shiftAnimator.setRepeatCount(ValueAnimator.INFINITE);
            // One cycle lasts 1000 ms. With the linear interpolator the shift grows at a constant
            // rate, moving one wavelength per second.
            shiftAnimator.setDuration(1000);
            shiftAnimator.setInterpolator(new LinearInterpolator());
            // Cancelled on detach and restarted on reattach, so the repeating animator does not
            // run for a view that is not showing.
            waveView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    shiftAnimator.start();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    shiftAnimator.cancel();
                }
            });
        }
        shiftAnimator.start();
    }
}
