/*
 * Draws, over the camera preview, whatever Path was last given to setPath. When no path has been
 * set, onDraw draws nothing beyond the base view.
 */
package io.github.cydevo.rectangledetection.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the outline of the detected document over the camera preview.
 */
public class DrawView extends View {

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Path path;

  public DrawView(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint.setColor(0xFF00E676);
    paint.setStyle(Paint.Style.STROKE);
    // The stroke is 3 density-independent pixels: 3 physical pixels at density 1.0 and 9 at
    // density 3.0.
    paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
  }

  public void setPath(Path path) {
    // This only stores the path and does not redraw, so the caller must invalidate the view before
    // the new outline appears.
    this.path = path;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (path != null) {
      canvas.drawPath(path, paint);
    }
  }
}
