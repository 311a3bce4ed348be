/*
 * Bottom bar holding an EditText that rises with the soft keyboard. setup inflates the layout,
 * finds the EditText and wires the complete and cancel buttons. It also adds a global layout
 * listener on the root that measures the keyboard from the visible display frame, then shows the
 * bar above it or hides the bar. showInput fills in the text and asks for the keyboard. Complete
 * closes the keyboard and passes the text to the listener; cancel hides the bar, clears the text
 * and closes the keyboard. setup must run before showInput or getEditText, because editText is
 * only assigned there.
 */
package net.torvonia.app.xstapp.messagelist.imageedit;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import net.torvonia.app.xstapp.R;

public class TextInputToolBar extends FrameLayout {
    private EditText editText;
    private TextInputListener textInputListener;

    public TextInputToolBar(Context context) {
        super(context);
    }

    public TextInputToolBar(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public void showInput(String text) {
        setVisibility(View.VISIBLE);
        editText.setText(text);
        // Puts the cursor after existing text; null or empty text leaves the selection alone.
        if(!TextUtils.isEmpty(text)){
            editText.setSelection(text.length());
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void setTextInputListener(TextInputListener textInputListener) {
        this.textInputListener = textInputListener;
    }

    public void setup(final FrameLayout root) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_inputtoolbar, null);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText = (EditText) findViewById(R.id.editText);
        //监听键盘高度变化
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                root.getWindowVisibleDisplayFrame(rect);
                // Keyboard height is the root height minus the visible frame; more than 100 px
                // counts as open. Example: root 1920 and visible 1100 give 820, which becomes the
                // bottom margin.
                int keyboardHeight = root.getHeight() - rect.height();
                Log.d("TextInputToolBar", "def:" + keyboardHeight);
                if(keyboardHeight > 100) {
                    setVisibility(View.VISIBLE);
                }
                else {
                    setVisibility(View.GONE);
                    return;
                }
                // Assumes FrameLayout layout params from the parent. The margin is set only when
                // it changes, because setLayoutParams starts another layout pass, which calls this
                // listener again.
                FrameLayout.LayoutParams layoutParams = (LayoutParams) getLayoutParams();
                if(layoutParams.bottomMargin != keyboardHeight){
                    layoutParams.bottomMargin = keyboardHeight;
                    setLayoutParams(layoutParams);
                }
            }
        });
        findViewById(R.id.complete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, the click does nothing and the keyboard stays open. When it
                // does close, the layout listener hides the bar.
                if (textInputListener != null) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                    textInputListener.onTextEntered(editText.getText().toString());
                }
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is not told about cancel; the text is simply dropped.
                setVisibility(View.GONE);
                editText.setText(null);
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        });
    }

    public EditText getEditText() {
        return editText;
    }

    public interface TextInputListener {
        void onTextEntered(String string);
    }
}
