// Stand-in for the emojicon library's EmojiconsFragment: typing an emoji into, or deleting one from, a text box.
package com.rockerhieu.emojicon;

import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiconsFragment extends Fragment {

    /** Replaces the selection with the emoji, or appends it when the box has no cursor. */
    public static void input(EditText editText, Emojicon emojicon) {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (start < 0) {
            editText.append(emojicon.getEmoji());
        } else {
            editText.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji());
        }
    }

    /** Deletes the selection, or the one emoji (or character) before the cursor. */
    public static void backspace(EditText editText) {
        Editable text = editText.getText();
        int start = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
        int end = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
        if (end < 0) {
            start = end = text.length();
        }
        if (start == end && start > 0) {
            start -= Character.charCount(Character.codePointBefore(text, start));
            // A keycap emoji is a digit followed by U+20E3; both go.
            if (text.charAt(start) == '\u20E3' && start > 0) {
                start -= Character.charCount(Character.codePointBefore(text, start));
            }
        }
        text.delete(start, end);
    }

    /** Implemented by the activity holding the emoji grids; told when their delete key is tapped. */
    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }
}
