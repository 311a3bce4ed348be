/*
 * Replaces a TextView's link handling so that tapping a ClickableSpan opens it only when the
 * finger lifts within 500 ms of pressing. ACTION_DOWN over a link records the time and selects the
 * span's text. ACTION_UP runs the span's onClick if the gap is short enough. Touches away from any
 * link clear the selection, and those touches, like every other action, fall through to the
 * default Touch handling.
 */
package net.torvonia.app.xstapp.messagelist;

import android.text.Layout;
import android.text.NoCopySpan;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 只在快速点击时触发链接，长按不触发
 */
public class LinkTouchMovement extends LinkMovementMethod {
    private static Object noCopySpan = new NoCopySpan.Concrete();
    private long lastClickTime = 0;//最后按下时间

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        Log.d("onTouchEvent:", "" + event.getAction());
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            // Converts the touch point from view coordinates into text layout coordinates by
            // removing padding and adding the scroll offset, then maps it to a line and a
            // character offset.
            int x = (int) event.getX();
            int y = (int) event.getY();
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
            if (links.length != 0) {
                //只有当手指抬起时再执行onClick事件
                if (action == MotionEvent.ACTION_UP) {
                    // 避免影响长按事件
                    if (System.currentTimeMillis() - lastClickTime < 500) {
                        links[0].onClick(widget);
                    }
                } else if (action == MotionEvent.ACTION_DOWN){
                    lastClickTime = System.currentTimeMillis();
                    Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
                }

                // Any down or up over a link is consumed here, even a slow release, so Touch does
                // not handle it as well.
                return true;
            } else {
                Selection.removeSelection(buffer);
            }
        }

        return Touch.onTouchEvent(widget, buffer, event);
    }
}
