/*
 * Wires every child box of this layout, once inflation finishes, so that typing moves focus
 * forward and delete on an empty box moves back. The result is the boxes' text joined in order.
 * The finish listener fires each time an edit leaves every box holding one character.
 */
package net.torvonia.app.xstapp.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * 一排单字输入框（手机号、验证码），每个 EditText 子控件放一位。输入一位后焦点跳到下一格，
 * 空格里按删除回到上一格；所有格都填满时回调 OnInputFinishListener。
 */
public class InputLayout extends LinearLayout {

    public interface OnInputFinishListener {
        void onInputFinish(String result);
    }

    private OnInputFinishListener listener;

    public InputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Each child must be an EditText, or the cast fails. Listeners are attached only to the
        // children present when inflation finishes.
        for (int i = 0; i < getChildCount(); i++) {
            // The box's position is captured for the callbacks, so boxes must not be reordered
            // after inflation.
            final int index = i;
            final EditText box = (EditText) getChildAt(i);
            box.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // A box being cleared, whether by delete or by setText, neither moves focus
                    // nor fires the listener.
                    if (s.length() == 0) {
                        return;
                    }
                    // The last box keeps focus after it is filled.
                    if (index < getChildCount() - 1) {
                        getChildAt(index + 1).requestFocus();
                    }
                    String content = getInputContent();
                    // The joined text is as long as the number of boxes only when no box is empty,
                    // given one character per box. For example, with 4 boxes, "12", "3" and ""
                    // give length 3, so the listener does not fire.
                    if (content.length() == getChildCount() && listener != null) {
                        listener.onInputFinish(content);
                    }
                }
            });
            box.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only key-down is handled, so one press is not acted on twice. On an empty
                    // box the previous box is cleared and focused, and true consumes the key. The
                    // first box has no previous box, so it falls through.
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                            && box.length() == 0 && index > 0) {
                        EditText previous = (EditText) getChildAt(index - 1);
                        previous.setText("");
                        previous.requestFocus();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    public void setOnInputFinishListener(OnInputFinishListener listener) {
        this.listener = listener;
    }

    /**
     * 各格内容连起来，空格不计
     */
    public String getInputContent() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < getChildCount(); i++) {
            // Empty boxes add nothing, so the joined text is shorter than the box count until
            // every box is filled.
            sb.append(((EditText) getChildAt(i)).getText());
        }
        return sb.toString();
    }

    /**
     * 从第一格起每格填一位，多出格数的部分丢弃，余下的格清空
     */
    public void setText(String text) {
        // Each setText runs the text watcher, so filling boxes here also moves focus and fires the
        // finish listener once the last box is filled. For example, "12345" into 4 boxes gives 1,
        // 2, 3, 4.
        for (int i = 0; i < getChildCount(); i++) {
            ((EditText) getChildAt(i)).setText(i < text.length() ? text.substring(i, i + 1) : "");
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The child boxes are enabled or disabled along with the layout, since the layout does not
        // block input to them by itself.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }
}
