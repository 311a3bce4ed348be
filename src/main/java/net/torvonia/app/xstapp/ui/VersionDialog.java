/*
 * An update prompt showing a version, a size and release notes, with confirm and cancel buttons
 * that call the listener and then dismiss. The constructor stores the strings and sizes the
 * window; onCreate, on first show, inflates the layout and fills in the views.
 */
package net.torvonia.app.xstapp.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import net.torvonia.app.xstapp.R;

public class VersionDialog extends Dialog {
	/**
	 * These default to empty but are overwritten by the constructor arguments.
	 */
	String versionNum = "";
	String sizeNum = "";
	String content = "";

	private OnVersionDialogClickListener listener;
	public interface OnVersionDialogClickListener{
		void onSure();
		void onCancel();
	}


	public VersionDialog(Context context, String versionNum,String sizeNum,String content, int theme, OnVersionDialogClickListener listener) {
		super(context, theme);
		this.listener=listener;
		this.versionNum=versionNum;
		this.sizeNum=sizeNum;
		this.content=content;

		Window window=this.getWindow();
		WindowManager.LayoutParams lp=window.getAttributes();
		float density=getDensity(context);
		// The size is in dp: at density 2.0 the window is 600 by 180 pixels, centred.
		lp.width=(int)(300*density);
		lp.height=(int)(90*density);
		lp.gravity= Gravity.CENTER;
		window.setAttributes(lp);
	}


	/** 获取密度 */
	private float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * The listener is called without a null check, so the buttons need a non-null listener.
	 */
	private View.OnClickListener sureListener=new View.OnClickListener(){
		public void onClick(View v) {
			listener.onSure();
			dismiss();
		}
	};
	private View.OnClickListener cancelListener=new View.OnClickListener(){
		public void onClick(View v){
			listener.onCancel();
			dismiss();
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myversiondialog );

		Button okButton=(Button)findViewById(R.id.btnSure);
		okButton.setOnClickListener(sureListener);
		Button cancelButton=(Button)findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(cancelListener);

		TextView txtVersionNum=(TextView)findViewById(R.id.txtVersionNum);
		txtVersionNum.setText(versionNum);
		TextView txtSizeNum=(TextView)findViewById(R.id.txtSizeNum);
		txtSizeNum.setText(sizeNum);
		TextView txtContent=(TextView)findViewById(R.id.txtContent);
		txtContent.setText(content);
		// Lets long release notes scroll inside their TextView instead of being cut off.
		txtContent.setMovementMethod(ScrollingMovementMethod.getInstance());
	}

}
