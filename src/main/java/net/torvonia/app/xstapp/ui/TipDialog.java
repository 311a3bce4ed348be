/*
 * A configurable prompt dialog built through its Builder. The setters only store strings on the
 * dialog; onCreate, which runs on the first show, reads them to fill the title and message and to
 * reveal each button or the input box whose text is non-empty. A button tap reports to the
 * callback with the dialog itself and then dismisses, so the callback can still read getInput.
 */
package net.torvonia.app.xstapp.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.utils.CommonUtils;

public class TipDialog extends Dialog implements View.OnClickListener {

    private TextView titleText;
    private TextView messageText;

    private EditText editMessage;

    private View positiveView;
    private View negativeView;

    private TextView positiveText;
    private TextView negativeText;

    private String title;
    private String message;
    private String positiveLabel;
    private String negativeLabel;
    private String hint;

    /**
     * Receives the dialog, with 1 for the positive button and 0 for the negative one; it may be
     * null.
     */
    private CommonUtils.DialogCallback listener;

    public TipDialog(Context context) {
        super(context, R.style.dialog);
    }

    /**
     * Values set after show are not applied, because onCreate has already read the fields by then.
     */
    public static class Builder {
        private TipDialog dialog;
        public Builder(Context context) {
            dialog = new TipDialog(context);
        }

        public Builder setTitle(String title) {
            dialog.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            dialog.message = message;
            return this;
        }

        public Builder setHint(@Nullable String hint) {
            // Any call to setHint turns the dialog into an input prompt, because an empty hint is
            // replaced by a default; without the call, hint stays null and the message text is
            // shown instead.
            if (TextUtils.isEmpty(hint)) {
                hint = "请输入";
            }
            dialog.hint = hint;
            return this;
        }

        /**
         * A null or empty label keeps that button hidden, so passing only one label gives a
         * single-button dialog.
         */
        public Builder setButtons(@Nullable String positiveLabel, @Nullable String negativeLabel, CommonUtils.DialogCallback listener) {
            dialog.negativeLabel = negativeLabel;
            dialog.positiveLabel = positiveLabel;
            dialog.listener = listener;
            return this;
        }

        public TipDialog show() {
            dialog.show();
            return dialog;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_tip);

        positiveView = findViewById(R.id.positiveview);
        negativeView = findViewById(R.id.negativeview);

        editMessage =  (EditText) findViewById(R.id.editmessage);
        positiveText = (TextView) findViewById(R.id.positivetext);
        negativeText = (TextView) findViewById(R.id.negativetext);

        messageText = (TextView) findViewById(R.id.messagetext);
        titleText = (TextView) findViewById(R.id.titletext);

        positiveView.setOnClickListener(this);
        negativeView.setOnClickListener(this);

        // Every optional part starts hidden, and the setters below reveal only what was
        // configured.
        positiveView.setVisibility(View.GONE);
        negativeView.setVisibility(View.GONE);
        editMessage.setVisibility(View.GONE);

        setPositiveLabel(positiveLabel);
        setNegativeLabel(negativeLabel);

        setEditHint(hint);

        titleText.setText(title);
        messageText.setText(message);
    }

    /**
     * Valid only after the dialog has been shown, because editMessage is looked up in onCreate;
     * returns the text with surrounding whitespace removed.
     */
    public String getInput() {
        return editMessage.getText().toString().trim();
    }

    @Override
    public void onClick(View view) {
        if (view == positiveView) {
            if (listener != null) {
                listener.onPositiveClick(TipDialog.this, 1);
            }
            dismiss();
        }
        else if (view == negativeView) {
            if (listener != null) {
                listener.onNegativeClick(TipDialog.this, 0);
            }
            dismiss();
        }
    }

    private void setEditHint(@Nullable String hint) {
        if (!TextUtils.isEmpty(hint)) {
            editMessage.setVisibility(View.VISIBLE);
            editMessage.setHint(hint);
            // The input box takes the message text's place rather than appearing beside it.
            messageText.setVisibility(View.GONE);
        }
    }

    private void setPositiveLabel(@Nullable String label) {
        if (!TextUtils.isEmpty(label)) {
            positiveView.setVisibility(View.VISIBLE);
            positiveText.setText(label);
        }
    }

    private void setNegativeLabel(@Nullable String label) {
        if (!TextUtils.isEmpty(label)) {
            negativeView.setVisibility(View.VISIBLE);
            negativeText.setText(label);
        }
    }

}
