/*
 * Draws a vertical alphabet index strip and turns touches on it into letter selections. The
 * strip's height is split into one equal slot per letters entry, and onDraw and dispatchTouchEvent
 * use the same integer slot height, so a touched y maps to the letter drawn there. While a finger
 * is down, the chosen letter is highlighted, reported to the listener and shown in an optional
 * overlay TextView; lifting or cancelling calls reset to clear all three.
 */
package net.torvonia.app.xstapp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import net.torvonia.app.xstapp.R;

public class SideBar extends View {

    public static interface OnTouchingLetterChangedListener {
        public void onTouchingLetterChanged(String s);
    }

    // 初始化Letters数组
    public static String[] letters = new String[]{"A", "B", "C", "D", "E", "F",
            "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
            "T", "U", "V", "W", "X", "Y", "Z","#"};

    private int selectedIndex = -1;
    private OnTouchingLetterChangedListener listener;
    private Paint paint = new Paint();
    private TextView textView;

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int height = getHeight();// 获取对应高度
        int width = getWidth(); // 获取对应宽度
        // Integer division: at height 540 each of the 27 slots is 20 px, and any leftover pixels
        // at the bottom belong to no letter.
        int singleHeight = height / letters.length;// 获取每一个字母的高度

        for (int i = 0; i < letters.length; i++) {
            // Empty entries still keep their slot, so later letters stay where the touch mapping
            // expects them.
            if(letters[i].equals("")){
                continue;
            }
            paint.setColor(Color.rgb(33, 65, 98));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setAntiAlias(true);
            paint.setTextSize(26);
            // 选中的状态
            if (i == selectedIndex) {
                paint.setColor(Color.parseColor("#3399ff"));
                // Fake bold is not set again for each letter, so the paint.reset below keeps it
                // from carrying over to the letters after the selected one.
                paint.setFakeBoldText(true);
            }
            // x坐标等于中间-字符串宽度的一半.
            float xPos = width / 2 - paint.measureText(letters[i]) / 2;
            // The baseline sits on the slot's bottom edge; for example, slot 4 with 20 px slots
            // draws at y=100.
            float yPos = singleHeight * i + singleHeight;
            canvas.drawText(letters[i], xPos, yPos, paint);
            paint.reset();// 重置画笔

        }

    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();// 点击y坐标
        final int oldIndex = selectedIndex;// 上一次点击字母的下标
        final OnTouchingLetterChangedListener listener = this.listener;
        final int c = (int) (y / (getHeight() / letters.length));// 点击y坐标/每一个字母的高度(与onDraw一致)就等于点击letters中的个数.

        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                /*手指抬起时还原SideBar*/
                reset();
                break;

            default:
                setBackgroundResource(R.drawable.sidebar_background);
                // The listener fires only when the index changes, so a drag inside one slot
                // notifies once; with 20 px slots, y=95 gives c=4 ("E"), and moves up to y=99
                // repeat it silently.
                if (oldIndex != c) {
                    // Positions past the last slot fall outside the array and are ignored; with 20
                    // px slots, y=540 gives 27.
                    if (c >= 0 && c < letters.length) {
                        if (listener != null) {
                            listener.onTouchingLetterChanged(letters[c]);
                        }
                        if (textView != null) {
                            textView.setText(letters[c]);
                            textView.setVisibility(View.VISIBLE);
                        }

                        selectedIndex = c;
                        invalidate();
                    }
                }
                break;
        }
        // Every event is consumed, so ACTION_UP, or ACTION_CANCEL when a parent takes the gesture,
        // is always delivered here and the strip gets restored.
        return true;
    }

    public void setOnTouchingLetterChangedListener(
            OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Restores the idle translucent grey background, clears the highlight and hides the overlay.
     */
    public void reset(){
        setBackgroundDrawable(new ColorDrawable(0x77DDDDDD));
        selectedIndex = -1;
        invalidate();
        if (textView != null) {
            textView.setVisibility(View.INVISIBLE);
        }
    }
}
