/*
 * Base for one freehand stroke: the constructor records the start point, colour and width,
 * subclasses extend the shape through lineTo and render it in draw, and drawExtras is an optional
 * hook that does nothing here.
 */
package net.torvonia.app.xstapp.activity.rts.doodle.strokes;

import android.graphics.Canvas;

public abstract class DoodleStroke {

    protected int strokeWidth;

    protected int color = 0xFF000000;

    protected float startX;
    protected float startY;
    protected float lastX;
    protected float lastY;

    DoodleStroke(float x, float y, int color, int strokeWidth) {
        startX = x;
        startY = y;
        lastX = x;
        lastY = y;
        this.color = color;
        this.strokeWidth = strokeWidth;
    }


    public abstract void lineTo(float x, float y);

    public abstract void draw(Canvas canvas);

    public void drawExtras(Canvas canvas){

    }
}
