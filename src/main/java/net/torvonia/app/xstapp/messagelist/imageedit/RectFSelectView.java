/*
 * Draws a bitmap scaled to fit inside the view and dims everything outside a crop rectangle. The
 * user can drag the edges of that rectangle, move it whole, or pinch to resize it. After a touch
 * or pinch ends, cropTask is posted to run two seconds later; a new gesture cancels it. When it
 * runs, cropBitmap cuts the selection out of currentBitmap, fits the result into the view again
 * and resets the selection to the whole image. Rotation and reset also replace currentBitmap,
 * while originalBitmap from setBitmap is kept for reset. imageRect, cropRect and sourceRect are
 * built lazily in onDraw, and fitRect reads viewRect, which is only set on the first draw, so
 * cropping, rotating and resetting rely on at least one draw having happened.
 */
package net.torvonia.app.xstapp.messagelist.imageedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;

public class RectFSelectView extends View {
    private Paint paint;
    private Bitmap originalBitmap;
    private Bitmap currentBitmap;

    private RectF cropRect;
    private RectF imageRect;
    private Rect sourceRect;
    private ScaleGestureDetector scaleDetector;
    /**
     * Width in px of the band on each side of an edge that counts as grabbing that edge; it also
     * widens the area where a touch may start.
     */
    private int touchAreaWidth = 80;
    /**
     * Last pinch factor, clamped to 0.1–5; set back to 1 after a crop.
     */
    private float scale = 1f;
    /**
     * Inset in px applied on every side of the fitted image rectangle by fitRect.
     */
    private int viewBorder = 10;
    private float rotation = 0f;

    /**
     * Runs two seconds after a gesture ends and is cancelled when a new one starts, so the bitmap
     * is only cut once the user pauses.
     */
    private Runnable cropTask = new Runnable() {
        @Override
        public void run() {
            cropBitmap();
        }
    };
    /**
     * View bounds from the origin, created once on the first draw and not updated if the view is
     * resized later.
     */
    private RectF viewRect;
    private RectF initialRect;
    /**
     * -1 means no touch is in progress; set on ACTION_DOWN and updated on every move so that
     * offsets are incremental.
     */
    private float lastTouchX = -1;
    private float lastTouchY = -1;
    /**
     * Edge flags choose which edges follow the finger; moving is set when none of them is set, and
     * all are cleared on ACTION_UP or when a second finger lifts.
     */
    private boolean dragLeft = false;
    private boolean dragRight = false;
    private boolean dragTop = false;
    private boolean dragBottom = false;
    private boolean moving = false;

    public RectFSelectView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        // In the layout editor nothing is allocated, and onDraw returns early for the same case,
        // so the null fields are never read.
        if(isInEditMode()) {
            return;
        }
        cropRect = new RectF();
        initialRect = new RectF();
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);

        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // getScaleFactor is the change since the previous scale event, so each event
                // scales the current rectangle. Each edge moves by a third of the size change.
                // Example: width 300 and factor 0.9 give cropWidth 270 and dw 10, so left moves in
                // 10 and right moves in 10, for a new width of 280.
                scale = detector.getScaleFactor();
                scale = Math.max(0.1f, Math.min(scale, 5.0f));
                float cropWidth = cropRect.width() * scale;
                float cropHeight = cropRect.height() * scale;
                float dw = (cropRect.width() - cropWidth) / 3;
                float dh = (cropRect.height() - cropHeight) / 3;
                float left = cropRect.left + dw;
                float right = cropRect.right - dw;
                float top = cropRect.top + dh;
                float bottom = cropRect.bottom - dh;

                // The result is clamped to the image. Left and top are pushed to 2 px inside the
                // image once they come within 1 px of its edge; right and bottom are clamped to
                // the edge itself.
                if(imageRect!=null&&left<imageRect.left+1) {
                    left=imageRect.left+2;
                }
                if(imageRect!=null&&top<imageRect.top+1) {
                    top=imageRect.top+2;
                }
                if(imageRect!=null&&right>imageRect.right) {
                    right=imageRect.right;
                }
                if(imageRect!=null&&bottom>imageRect.bottom) {
                    bottom=imageRect.bottom;
                }
                cropRect.set(left, top, right, bottom);
                invalidate();
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Cancels a pending crop so that the bitmap is not cut in the middle of a pinch.
                removeCallbacks(cropTask);
                return super.onScaleBegin(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                postDelayed(cropTask, 2000);
            }
        });
        // getLeft and the other getters are parent coordinates, and they read 0 before layout. On
        // the first draw, onDraw replaces this rectangle with the fitted image rectangle anyway.
        cropRect.set(getLeft(), getTop(), getRight(), getBottom());
        if (cropRect.width() == 0 || cropRect.height() == 0) {
            // 如果运行在view未进行layout的地方，则无宽高
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // removeOnGlobalLayoutListener exists only from API 16. On older versions the
                    // listener stays attached, and the width check below makes its later calls do
                    // nothing.
                    if (Build.VERSION.SDK_INT > 15) {
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    if(cropRect.width()>0&&cropRect.height()>0) {
                        return;
                    }
                    cropRect.set(getLeft(), getTop(), getRight(), getBottom());
                }
            });
        }
        // Snapshot taken right away. If layout has not happened yet, it is the empty rectangle,
        // because the listener above fills cropRect only later.
        initialRect = new RectF(cropRect);
        invalidate();
    }

    /**
     * Reflects every crop and rotation applied so far; a selection still waiting on cropTask is
     * not included unless applyCrop is called first.
     */
    public Bitmap getBitmap(){
        return currentBitmap;
    }

    /**
     * Cancels the delayed task and crops at once, so the current selection is committed
     * synchronously.
     */
    public void applyCrop() {
        removeCallbacks(cropTask);
        cropBitmap();
    }

    private void cropBitmap() {
        if(currentBitmap==null||imageRect==null) {
            return;
        }
        // Bitmap pixels per screen pixel along x; the same factor is also used for y. Example: a
        // 2000 px wide bitmap shown 500 px wide gives 4, so a crop starting 50 px right of the
        // image gives x = 200.
        double xscale = currentBitmap.getWidth() / imageRect.width();
        int x = (int) (Math.max(cropRect.left - imageRect.left, 0) * xscale);
        int y = (int) (Math.max(cropRect.top - imageRect.top, 0) * xscale);
        int width = (int) (cropRect.width() * xscale);
        int height = (int) (cropRect.height() * xscale);


        if(x<0) {
            x=0;
        }
        if(y<0) {
            y=0;
        }
        // Rounding and the shared factor can make the region overshoot the bitmap, so width and
        // height shrink one pixel at a time until it fits. createBitmap throws
        // IllegalArgumentException if either ends at zero or below.
        while(x+width>currentBitmap.getWidth()) {
            --width;
        }
        while(y+height>currentBitmap.getHeight()) {
            --height;
        }
        // createBitmap may return its source when the region covers the whole bitmap, so the old
        // bitmap is recycled only if it is neither the new result nor the original that is kept
        // for reset.
        Bitmap bitmap = currentBitmap;
        currentBitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
        if (bitmap != originalBitmap && bitmap != currentBitmap) {
            bitmap.recycle();
        }
        // The cropped bitmap is fitted into the view again, and the selection is reset to cover
        // all of it.
        scale = 1;
        imageRect = fitRect(viewRect, currentBitmap.getWidth(), currentBitmap.getHeight());
        cropRect.set(imageRect);
        sourceRect = new Rect(0, 0, currentBitmap.getWidth(), currentBitmap.getHeight());
        invalidate();
    }

    public void setRotationDegrees(float degrees) {
        // The angle is applied to currentBitmap as it is now, not to the original: calling with 90
        // twice gives 180 in total. Values are reduced modulo 360, so 450 becomes 90.
        if (degrees % 90 > 0) {
            throw new IllegalStateException("degrees 必须是90的倍数");
        }
        rotation = degrees % 360;
        rotateBitmap();
    }

    private void rotateBitmap() {
        Bitmap bitmap = currentBitmap;
        Matrix matrix = new Matrix();
        // Rotates about the centre; createBitmap with the matrix sizes the output to the rotated
        // bounds, so 90 or 270 swaps width and height.
        matrix.setRotate(rotation, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        currentBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        imageRect = fitRect(viewRect, currentBitmap.getWidth(), currentBitmap.getHeight());
        cropRect.set(imageRect);
        sourceRect = new Rect(0, 0, currentBitmap.getWidth(), currentBitmap.getHeight());
        // The original is never recycled here, because resetBitmap returns to it.
        if (bitmap != originalBitmap) {
            bitmap.recycle();
        }
        removeCallbacks(cropTask);
        invalidate();
    }

    /**
     * Returns to the bitmap given to setBitmap, dropping crops and rotations, and fits it again;
     * the rotation field keeps its last value.
     */
    public void resetBitmap() {
        removeCallbacks(cropTask);
        currentBitmap = originalBitmap;
        imageRect=null;
        imageRect = fitRect(viewRect, currentBitmap.getWidth(), currentBitmap.getHeight());
        cropRect.set(imageRect);
        sourceRect = new Rect(0, 0, currentBitmap.getWidth(), currentBitmap.getHeight());
        invalidate();
    }

    /**
     * The rectangles are cleared so that the next onDraw fits the new bitmap and resets the
     * selection to it.
     */
    public void setBitmap(Bitmap bitmap) {
        currentBitmap = bitmap;
        originalBitmap = bitmap;
        imageRect = null;
        sourceRect = null;
        invalidate();
    }

    public void setTouchAreaWidth(int width) {
        // Values below 40 or above a third of the view width are ignored silently; before layout
        // getWidth is 0, so every call is ignored.
        if (width < 40 || width > getWidth() / 3) {
            return;
        }
        touchAreaWidth = width;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning false without a bitmap lets touches reach other views.
        if (currentBitmap == null) {
            return false;
        }
        // Multi-touch goes only to the pinch detector. When a finger lifts, drag state is cleared
        // and the last touch point moves to a finger that stays down.
        if (event.getPointerCount() > 1) {
            scaleDetector.onTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                // Takes whichever of pointers 0 and 1 did not lift; a later move then continues
                // from that finger's position instead of jumping.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastTouchX = event.getX(remaining);
                lastTouchY = event.getY(remaining);
                dragLeft = dragRight = dragTop = dragBottom = moving = false;
            }
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A new gesture cancels the crop scheduled by the previous one.
                removeCallbacks(cropTask);
                RectF rectF = new RectF();
                rectF.left = cropRect.left - touchAreaWidth;
                rectF.top = cropRect.top - touchAreaWidth;
                rectF.right = cropRect.right + touchAreaWidth;
                rectF.bottom = cropRect.bottom + touchAreaWidth;
                // Hit area is the crop rectangle grown by touchAreaWidth on every side. Returning
                // false for ACTION_DOWN means the rest of this gesture is not delivered.
                if (!rectF.contains(event.getX(), event.getY())) {
                    return false;
                }
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                // Edges can be grabbed only when the rectangle is wider or taller than both bands
                // plus 10 px, so the two bands cannot overlap. With 80 px, that means more than
                // 170 px.
                if(cropRect.width() > touchAreaWidth * 2 + 10) {
                    dragLeft = lastTouchX>cropRect.left - touchAreaWidth && lastTouchX<cropRect.left + touchAreaWidth;
                    dragRight = lastTouchX<cropRect.right + touchAreaWidth && lastTouchX>cropRect.right - touchAreaWidth;
                }
                if(cropRect.height() > touchAreaWidth * 2 + 10) {
                    dragTop = lastTouchY>cropRect.top - touchAreaWidth && lastTouchY<cropRect.top + touchAreaWidth;
                    dragBottom = lastTouchY<cropRect.bottom + touchAreaWidth && lastTouchY>cropRect.bottom - touchAreaWidth;
                }
                // Set when the touch is in the interior, or when the rectangle is too small for
                // its edges to be grabbed.
                moving = !dragLeft&&!dragRight&&!dragTop&&!dragBottom;
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                dragSelection(event);
                break;
            }
            case MotionEvent.ACTION_UP: {
                postDelayed(cropTask, 2000);
                lastTouchX = -1;
                lastTouchY = -1;
                dragLeft = dragRight = dragTop = dragBottom = moving = false;
                break;
            }
            default:
                break;
        }
        return true;
    }


    private boolean dragSelection(MotionEvent event) {
        if(cropRect==null||imageRect==null) {
            return false;
        }
        final float offsetX = event.getX() - lastTouchX;
        final float offsetY = event.getY() - lastTouchY;
        lastTouchX = event.getX();
        lastTouchY = event.getY();
        //当横向、竖向均小于touchArea*2+10的时候不做任何拖动
        if(cropRect.width()-Math.abs(offsetX)<touchAreaWidth * 2 + 10
                &&cropRect.height()-Math.abs(offsetY)<touchAreaWidth * 2 + 10) {
            return false;
        }
        // The whole rectangle is offset. Any axis that reaches or passes an image edge is then
        // restored, so the rectangle stops short of that edge instead of snapping to it.
        if(moving) {
            if(cropRect==null||imageRect==null) {
                return false;
            }
            float left = cropRect.left;
            float top = cropRect.top;
            float right = cropRect.right;
            float bottom = cropRect.bottom;
            cropRect.offset(offsetX, offsetY);
            if(cropRect.left<=imageRect.left) {
                cropRect.right = right;
                cropRect.left = left;
            }
            if(cropRect.right>=imageRect.right) {
                cropRect.right = right;
                cropRect.left = left;
            }
            if(cropRect.top<=imageRect.top) {
                cropRect.top = top;
                cropRect.bottom = bottom;
            }
            if(cropRect.bottom>=imageRect.bottom) {
                cropRect.bottom = bottom;
                cropRect.top = top;
            }
        }
        //当横向大于touchArea*2+10的时候才会产生动作
        if(cropRect.width()-Math.abs(offsetX)>touchAreaWidth * 2 + 10) {
            if(dragLeft){
                if(cropRect==null||imageRect==null) {
                    return false;
                }
                if (cropRect.left + offsetX < imageRect.left + 2) {
                    return false;
                }
                cropRect.left+=offsetX;
            }
            if(dragRight){
                if(cropRect==null||imageRect==null) {
                    return false;
                }
                if (cropRect.right + offsetX > imageRect.right - 2) {
                    return false;
                }
                cropRect.right+=offsetX;
            }
        }
        //当竖向大于touchArea*2+10的时候才会产生动作
        if(cropRect.height()-Math.abs(offsetY)>touchAreaWidth * 2 + 10) {
            if(dragTop){
                if(cropRect==null||imageRect==null) {
                    return false;
                }
                if (cropRect.top + offsetY < imageRect.top + 2) {
                    return false;
                }
                cropRect.top+=offsetY;
            }
            if(dragBottom){
                if(cropRect==null||imageRect==null) {
                    return false;
                }
                if (cropRect.bottom + offsetY > imageRect.bottom - 2) {
                    return false;
                }
                cropRect.bottom+=offsetY;
            }
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(isInEditMode()) {
            return;
        }
        if(currentBitmap==null) {
            return;
        }
        // Built only once, so later size changes do not refit the image.
        if (viewRect == null) {
            viewRect = new RectF(0, 0, getWidth(), getHeight());
        }
        // First draw after setBitmap: fit the bitmap and select the whole image.
        if(imageRect==null) {
            imageRect = fitRect(viewRect, currentBitmap.getWidth(), currentBitmap.getHeight());
            cropRect.set(imageRect);
        }
        if (sourceRect == null) {
            sourceRect = new Rect(0, 0, currentBitmap.getWidth(), currentBitmap.getHeight());
        }
        // Scales the whole bitmap into imageRect.
        canvas.drawBitmap(currentBitmap, sourceRect, imageRect, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x60000000);

        // Four bands dim everything outside the selection: a full-width band above it, one on its
        // left, a full-width band below it and one on its right.
        canvas.drawRect(0, 0, getWidth(), cropRect.top, paint);
        canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, paint);
        canvas.drawRect(0, cropRect.bottom, getWidth(), getHeight(), paint);
        canvas.drawRect(cropRect.right, cropRect.top, getWidth(), cropRect.bottom, paint);

        paint.setColor(0xFFFFFFFF);
        // Draws two 2 px lines on each axis at thirds of the selection. With a width of 300 they
        // sit at left+100 and left+200.
        final int i = 3;
        for(int p=1;p<i;++p) {
            float x = cropRect.left + cropRect.width()/i*p;
            canvas.drawRect(x, cropRect.top, x+2, cropRect.bottom, paint);
            float y = cropRect.top + cropRect.height()/i*p;
            canvas.drawRect(cropRect.left, y, cropRect.right, y+2, paint);
        }
        // Paint is still in FILL style here, so the corner marks are solid; stroke style is
        // restored only for the outline.
        drawCorners(canvas);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRect(cropRect, paint);
    }

    /**
     * Each corner gets an L-shaped mark 5 px thick and 40 px long, drawn just outside the
     * selection.
     */
    private void drawCorners(Canvas canvas) {
        final int w = 5;
        final int l = 40;
        //左上角
        canvas.drawRect(cropRect.left-w, cropRect.top-w, cropRect.left, cropRect.top+l, paint);
        canvas.drawRect(cropRect.left, cropRect.top-w, cropRect.left+l, cropRect.top, paint);
        //右上角
        canvas.drawRect(cropRect.right-l, cropRect.top-w, cropRect.right+w, cropRect.top, paint);
        canvas.drawRect(cropRect.right, cropRect.top, cropRect.right+w, cropRect.top+l, paint);
        //左下角
        canvas.drawRect(cropRect.left-w, cropRect.bottom-l, cropRect.left, cropRect.bottom+w, paint);
        canvas.drawRect(cropRect.left, cropRect.bottom, cropRect.left+l, cropRect.bottom+w, paint);
        //右下角
        canvas.drawRect(cropRect.right, cropRect.bottom-l, cropRect.right+w, cropRect.bottom+w, paint);
        canvas.drawRect(cropRect.right-l, cropRect.bottom, cropRect.right, cropRect.bottom+w, paint);
    }

    /**
     * Chooses the scale that keeps the aspect ratio and still fits inside viewRect, centres the
     * result, then insets it by viewBorder on every side. Example: view 1080×1920 with bitmap
     * 2000×1000 gives xScale 0.54 and height 540, which fits, so the result is 10, 700, 1070,
     * 1220.
     */
    private RectF fitRect(RectF viewRect,float width,float height) {
        float xScale = viewRect.width() / width;
        float yScale = viewRect.height() / height;
        float fw, fh;
        if(xScale * height > viewRect.height()) {
            fh = viewRect.height();
            fw = width * yScale;
        }
        else {
            fw = viewRect.width();
            fh = height * xScale;
        }
        RectF rectF=new RectF();
        rectF.left = (viewRect.width() - fw) / 2 + viewBorder;
        rectF.top = (viewRect.height() - fh) / 2 + viewBorder;
        rectF.right = (viewRect.width() - fw) / 2 + fw - viewBorder;
        rectF.bottom = (viewRect.height() - fh) / 2 + fh - viewBorder;
        return rectF;
    }

    /**
     * 设置缩放或裁剪时留边的宽度
     * @param borderWidth 单位：px
     */
    public void setViewBorder(int borderWidth) {
        // The new border is applied only when the rectangles are next fitted, by a crop, rotation,
        // reset or new bitmap; invalidate alone does not refit an existing imageRect.
        if(borderWidth < 10) {
            return;
        }
        viewBorder = borderWidth;
        invalidate();
    }

    public void release() {
        // Only the original is recycled, and only when a crop or rotation has replaced it; the
        // current bitmap is left intact. Afterwards touches are ignored and onDraw draws nothing.
        if(originalBitmap!=currentBitmap&&originalBitmap!=null) {
            originalBitmap.recycle();
        }
        originalBitmap=null;
        currentBitmap=null;
    }
}
