/*
 * Builds a crop screen in code as a vertical column: a top bar with cancel and crop buttons, a
 * RectFSelectView taking the remaining height, and a centered bottom bar with restore and rotate
 * buttons. All four buttons share one click listener that tells them apart by identity and
 * forwards to the selection view; cancel and crop also report to an ImageClipListener when one is
 * set. setBitmap and getBitmap pass straight through to the selection view.
 */
package net.torvonia.app.xstapp.messagelist.imageedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ImageClipView extends LinearLayout {
    private RectFSelectView clipView;

    private TextView cancelButton;
    private TextView clipButton;
    private TextView restoreButton;
    private TextView rotateButton;
    private ImageClipListener clipListener;

    public ImageClipView(Context context) {
        super(context);
        init(context);
    }

    public ImageClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Children are added in call order, which fixes their top-to-bottom order: top bar, crop
        // view, bottom bar.
        setOrientation(VERTICAL);
        setupTopBar(context);
        setupClipView(context);
        setupBottomBar(context);
    }

    private void setupTopBar(Context context) {
        FrameLayout topBar = new FrameLayout(context);
        addView(topBar);
        LayoutParams topbarLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        topbarLayoutParams.width = LayoutParams.MATCH_PARENT;
        topbarLayoutParams.height = LayoutParams.WRAP_CONTENT;
        topBar.setLayoutParams(topbarLayoutParams);
        setupCancelButton(context, topBar);
        setupClipButton(context, topBar);
    }

    private void setupCancelButton(Context context, FrameLayout topBar) {
        cancelButton = new TextView(context);
        topBar.addView(cancelButton);
        // No gravity is set, so inside the FrameLayout the cancel button sits at the top-left,
        // opposite the right-aligned crop button.
        FrameLayout.LayoutParams cancelLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        cancelButton.setPadding(20, 20, 20, 20);
        cancelButton.setText("取消");
        cancelButton.setTextSize(16);
        cancelButton.setTextColor(Color.WHITE);
        cancelButton.setLayoutParams(cancelLayoutParams);
        cancelButton.setOnClickListener(clickListener);
    }

    /**
     * Assigned by its field initializer, which runs before the constructor body calls init, so
     * every setup method attaches a non-null listener.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == cancelButton) {
                // Releases the selection view first, then tells the listener, if any, that
                // cropping was cancelled.
                reset();
                if (clipListener != null) {
                    clipListener.onCancel();
                }
            } else if (v == clipButton) {
                // The crop is applied before getBitmap is read, and reset runs only after onClip
                // returns, so the listener receives the cropped bitmap before the selection view
                // is released.
                clipView.applyCrop();
                if (clipListener != null) {
                    clipListener.onClip(getBitmap());
                }
                reset();
            } else if (v == restoreButton) {
                clipView.resetBitmap();
            } else if (v == rotateButton) {
                clipView.setRotationDegrees(90);
            }
        }
    };

    private void setupClipButton(Context context, FrameLayout topBar) {
        clipButton = new TextView(context);
        topBar.addView(clipButton);
        FrameLayout.LayoutParams clipLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        clipLayoutParams.gravity = Gravity.RIGHT;
        clipButton.setPadding(20, 20, 20, 20);
        clipButton.setText("裁剪");
        clipButton.setTextSize(16);
        clipButton.setTextColor(Color.WHITE);
        clipButton.setLayoutParams(clipLayoutParams);
        clipButton.setOnClickListener(clickListener);
    }

    public void setBitmap(Bitmap bitmap) {
        clipView.setBitmap(bitmap);
    }

    private void setupClipView(Context context) {
        clipView = new RectFSelectView(context);
        addView(clipView);
        // Height 0 with weight 1 gives the crop view whatever vertical space the two bars leave.
        LayoutParams clipLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        clipLayoutParams.height = 0;
        clipLayoutParams.weight = 1;
        clipView.setLayoutParams(clipLayoutParams);
    }


    private void setupBottomBar(Context context) {
        LinearLayout bottomBar = new LinearLayout(context);
        // WRAP_CONTENT width plus CENTER_HORIZONTAL keeps the restore and rotate pair centered
        // under the crop view.
        LayoutParams bottomLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        bottomLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(bottomBar, bottomLayoutParams);
        setupRestoreButton(context, bottomBar);
        setupRotateButton(context, bottomBar);
    }

    private void setupRestoreButton(Context context, LinearLayout bottomBar) {
        restoreButton = new TextView(context);
        bottomBar.addView(restoreButton);
        LayoutParams restoreLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // This 10 px right margin plus the rotate button's 10 px left margin leave a 20 px gap
        // between the two.
        restoreLayoutParams.rightMargin = 10;
        restoreButton.setPadding(20, 20, 20, 20);
        restoreButton.setText("还原");
        restoreButton.setTextSize(16);
        restoreButton.setTextColor(Color.WHITE);
        restoreButton.setLayoutParams(restoreLayoutParams);
        restoreButton.setOnClickListener(clickListener);
    }

    private void setupRotateButton(Context context, LinearLayout bottomBar) {
        rotateButton = new TextView(context);
        bottomBar.addView(rotateButton);
        LayoutParams rotateLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rotateLayoutParams.leftMargin = 10;
        rotateButton.setPadding(20, 20, 20, 20);
        rotateButton.setText("旋转");
        rotateButton.setTextSize(16);
        rotateButton.setTextColor(Color.WHITE);
        rotateButton.setLayoutParams(rotateLayoutParams);
        rotateButton.setOnClickListener(clickListener);
    }

    public Bitmap getBitmap() {
        return clipView.getBitmap();
    }

    /**
     * Runs after both cancel and crop; the host may call it too.
     */
    public void reset() {
        clipView.release();
    }

    public void setOnImageClipClickListener(ImageClipListener listener) {
        clipListener = listener;
    }


    public interface ImageClipListener {
        void onCancel();

        void onClip(Bitmap bitmap);
    }
}
