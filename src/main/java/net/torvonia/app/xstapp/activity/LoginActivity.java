package net.torvonia.app.xstapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import net.torvonia.app.xstapp.R;

/**
 * 登录：手机号 + 密码。取令牌、用户信息、身份和聊天登录都沿用重设密码后的登录流程
 * （SystemResetPwd.loginWithToken），成功后回到启动页；失败时留在本页并提示服务端的原因。
 */
public class LoginActivity extends SystemResetPwd {

    private EditText mobileEdit;
    private EditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setupToolbar();
        setToolbarTitle(getString(R.string.activity_login_title));

        mobileEdit = (EditText) findViewById(R.id.login_mobile);
        passwordEdit = (EditText) findViewById(R.id.login_password);
        // 上次登录的账号（loginWithToken 保存的 login_account）
        mobileEdit.setText(getSharedPreferences("info", MODE_PRIVATE).getString("login_account", ""));

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = mobileEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString();
                if (TextUtils.isEmpty(mobile)) {
                    Toast.makeText(LoginActivity.this, R.string.please_input_phone, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(password)) {
                    Toast.makeText(LoginActivity.this, R.string.activity_login_input_password, Toast.LENGTH_SHORT).show();
                } else {
                    loadingDialog.show();
                    loginWithToken(mobile, password);
                }
            }
        });
        findViewById(R.id.login_forget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCaptcha(1);
            }
        });
        findViewById(R.id.login_activate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCaptcha(0);
            }
        });
    }

    /**
     * 短信验证码页：type 1 是忘记密码，其他是账号激活
     */
    private void openCaptcha(int type) {
        Intent intent = new Intent(this, SystemGetYZMActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("mobile", mobileEdit.getText().toString().trim());
        startActivity(intent);
    }
}
