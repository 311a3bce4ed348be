/*
 * A modal wait dialog: the constructor applies the MyProgressDialog theme and inflates its layout
 * right away, so setMessage can change the wait text even before show is called.
 */
package net.torvonia.app.xstapp.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import net.torvonia.app.xstapp.R;

public class LoadingDialog extends Dialog{
    private  TextView messageView;
    public LoadingDialog(Context context) {
        super(context, R.style.MyProgressDialog);
        setContentView(R.layout.ui_progress_dialog);
        messageView= (TextView) findViewById(R.id.txt_wait);
    }

    public void setMessage(String message){
        if(messageView!=null){
            messageView.setText(message);
        }
    }
}
