/*
 * Shows the profile of a campus-card student whose number arrives in the "num" extra. onCreate
 * sets the title and home button, finds the views and submits the number through the app's request
 * manager while a loading dialog is shown. On success the name, school, class and code fill the
 * text views and the photo is loaded with Picasso, or a default drawable if no photo URL is given.
 * An empty student code is treated as no such user or no access and closes the screen after a
 * toast, as does any request error.
 */
package net.torvonia.app.xstapp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONObject;

/**
 * Describe: 校园卡学生信息查看
 */
public class XSTCardInfoActivity extends CenterTitleActivity{
    private TextView studentNameView;
    private TextView schoolNameView;
    private TextView studentCodeView;
    private TextView classNameView;
    private ImageView studentPhotoView;

    private String studentNum;

    private Dialog loadingDialog;

    /**
     * The number is stored under the key that onCreate reads back.
     */
    public static void start(Activity activity, String studentNum){
        Intent intent = new Intent(activity, XSTCardInfoActivity.class);
        intent.putExtra("num", studentNum);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_xstcard_info);

        setupToolbar();
        setToolbarTitle("学生信息");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        schoolNameView = (TextView)this.findViewById(R.id.school);
        classNameView = (TextView)this.findViewById(R.id.classname);
        studentNameView = (TextView)this.findViewById(R.id.name);
        studentCodeView = (TextView)this.findViewById(R.id.snum);
        studentPhotoView = (ImageView)this.findViewById(R.id.student_img);

        this.studentNum = this.getIntent().getStringExtra("num");

        loadingDialog = CommonUtils.showLoading(this);
        XSTApp.instance.getRequestManager().submitStudentCode(this.studentNum, new ApiClient.ToastCallback<JSONObject>(this){
            @Override
            public void onStart() {
                // The loading dialog is dismissed in onStart, as the request starts.
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(JSONObject response) {
                // The fields are set first; an empty student code then closes the screen.
                JSONObject data = response.optJSONObject("data");
                studentNameView.setText(data.optString("name"));
                schoolNameView.setText(data.optString("school_name"));
                classNameView.setText(data.optString("class_name"));
                studentCodeView.setText(data.optString("student_code"));
                String face = data.optString("face", "");
                if(TextUtils.isEmpty(face)){
                    // An empty or missing face value loads the bundled default photo instead of a
                    // URL.
                    Picasso.with(XSTCardInfoActivity.this).load(R.drawable.defphoto).into(XSTCardInfoActivity.this.studentPhotoView);
                }else{
                    Picasso.with(XSTCardInfoActivity.this).load(face).fit().centerInside().into(XSTCardInfoActivity.this.studentPhotoView);
                }
                // An empty code means the user does not exist or the caller may not view it; the
                // screen toasts and closes.
                if(TextUtils.isEmpty(data.optString("student_code"))){
                    Toast.makeText(XSTCardInfoActivity.this, "对不起，用户不存在或您无此查阅权限", (Toast.LENGTH_SHORT)).show();
                    XSTCardInfoActivity.this.finish();
                }
            }

            @Override
            public void showError(String message) {
                // Keeps the callback's toast and then closes, so the screen is never left empty.
                super.showError(message);
                XSTCardInfoActivity.this.finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes this screen instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
