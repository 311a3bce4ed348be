/*
 * Change-password screen for a logged-in user: the button passes the three raw field values to
 * changePassword, which checks them locally. If they pass, it POSTs the old, new and confirm
 * passwords to the change-password endpoint. A LoadingDialog covers the request. On success a
 * toast shows and the activity closes two seconds later; on failure it stays open for another try.
 */
package net.torvonia.app.xstapp.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.ui.LoadingDialog;
import net.torvonia.app.xstapp.utils.ApiUrls;

import org.json.JSONObject;

public class System_UpdatepwdActivity extends CenterTitleActivity {
    private EditText oldPwdEdit;
    private EditText newPwdEdit;
    private EditText confirmPwdEdit;
    private Button changeButton;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_updatepwd);
        setupToolbar();
        setToolbarTitle("修改密码");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadingDialog = new LoadingDialog(this);
        oldPwdEdit = (EditText) findViewById(R.id.u_oldpwd);
        newPwdEdit = (EditText) findViewById(R.id.u_newpwd);
        confirmPwdEdit = (EditText) findViewById(R.id.u_pwdconfirm);
        changeButton = (Button) findViewById(R.id.uppwdBtn);
        changeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Values are not trimmed, so leading or trailing spaces stay part of each
                // password, and in the new one they are rejected by the space check.
                String oldPwd = oldPwdEdit.getText().toString();
                String newPwd = newPwdEdit.getText().toString();
                String confirmPwd = confirmPwdEdit.getText().toString();

                changePassword(oldPwd, newPwd, confirmPwd);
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

    /**
     * 修改密码方法
     */
    public void changePassword(String oldPassword, String newPassword, String confirmPassword) {
        //验证填入内容
        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
            // Checks stop at the first failure, in order: any field empty, new and confirm differ,
            // a space in the new password, fewer than 6 chars.
            Toast.makeText(System_UpdatepwdActivity.this, "密码不能为空!", Toast.LENGTH_SHORT).show();
            return;
        }
        //验证密码
        if (!newPassword.equals(confirmPassword)) {
            Toast.makeText(System_UpdatepwdActivity.this, "两次密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }
        if (newPassword.contains(" ")) {
            Toast.makeText(System_UpdatepwdActivity.this, getString(R.string.pwd_not_with_space), Toast.LENGTH_SHORT).show();
            return;
        }
        if (newPassword.length() < 6) {
            Toast.makeText(System_UpdatepwdActivity.this, R.string.pwd_is_tooShort, Toast.LENGTH_SHORT).show();
            return;
        }
        // confirmPassword is sent as well, though it already equals newPassword at this point.
        HashMap<String, Object> params = new HashMap<>();
        params.put("oldPassword", oldPassword);
        params.put("newPassword", newPassword);
        params.put("confirmPassword", confirmPassword);

        loadingDialog.show();
        XSTApp.instance.getRequestManager().sendRequest("POST", ApiUrls.changePasswordUrl, params, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, String error, JSONObject json, int status) {
                loadingDialog.dismiss();
                if (success) {
                    //修改成功
                    Toast.makeText(System_UpdatepwdActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                    // The 2000 ms delay leaves time for the success toast before finish(); new
                    // Handler() binds to the looper of the thread running this callback.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 2000);
                } else {
                    //修改失败
                    Toast.makeText(System_UpdatepwdActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Closes the screen like the toolbar home button; the View parameter matches the
     * android:onClick method signature.
     */
    public void goBack(View v) {
        finish();
    }
}
