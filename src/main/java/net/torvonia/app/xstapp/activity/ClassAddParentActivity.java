package net.torvonia.app.xstapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.ui.LoadingDialog;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONObject;

/**
 * 班主任给本班添加家长：填学生姓名、家长手机号和称呼，提交到 NimServer/CreateParent。
 * 成功后以 RESULT_OK 和 "ischange" 返回班级成员页。
 */
public class ClassAddParentActivity extends CenterTitleActivity {
    private EditText studentNameInput, mobileInput, callNameInput;
    private int schoolId;
    private String schoolName, classId, teacherName;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_add_parent);
        setupToolbar();
        setToolbarTitle("添加家长");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        schoolId = getIntent().getIntExtra("schoolId", 0);
        schoolName = getIntent().getStringExtra("schoolName");
        classId = getIntent().getStringExtra("classId");
        teacherName = getIntent().getStringExtra("teacherName");

        studentNameInput = (EditText) findViewById(R.id.studentName);
        mobileInput = (EditText) findViewById(R.id.mobile);
        callNameInput = (EditText) findViewById(R.id.callName);
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        String studentName = studentNameInput.getText().toString().trim();
        String mobile = mobileInput.getText().toString().trim();
        if (TextUtils.isEmpty(studentName)) {
            Toast.makeText(this, "请输入学生姓名", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!CommonUtils.isMobileNumber(mobile)) {
            Toast.makeText(this, R.string.please_input_correct_phone, Toast.LENGTH_SHORT).show();
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("school_id", "" + schoolId);
        params.put("school_name", schoolName);
        params.put("class_id", classId);
        params.put("student_name", studentName);
        params.put("mobile", mobile);
        params.put("callname", callNameInput.getText().toString().trim());
        params.put("teacher_name", teacherName);
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
        XSTApp.instance.getRequestManager().sendRequest("POST", ApiUrls.createParentUrl, params,
                new ApiClient.ToastCallback<JSONObject>(this) {
                    @Override
                    public void onStart() {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(JSONObject result) {
                        Toast.makeText(ClassAddParentActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.putExtra("ischange", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
