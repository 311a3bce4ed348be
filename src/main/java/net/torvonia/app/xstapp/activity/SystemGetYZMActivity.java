/*
 * Drives phone verification for account activation, and for password recovery when the intent's
 * type extra is 1. The user enters a phone number and requests an SMS code, which starts a
 * 60-second countdown on the request button. Finishing the code input submits it. A successful
 * check chains into an identity-list lookup, after which navigateAfterVerify opens either the
 * password-reset screen or the identity screen. The isConfirmed field is shared across these
 * steps: the code-request response sets it, and the lookup can only turn it to true.
 */
package net.torvonia.app.xstapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.authentication.IdentityActivity;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.model.authenidentity.AuthenSchool;
import net.torvonia.app.xstapp.ui.InputLayout;
import net.torvonia.app.xstapp.ui.LoadingDialog;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONObject;

/**
 * 获取短信的界面
 */
public class SystemGetYZMActivity extends CenterTitleActivity {

    String userId = "";
    /**
     * Decides the final route, where true leads to password reset. It is set from the boolean data
     * of the code-request response and can only be raised to true by the identity list, so a true
     * from the first request is kept even if no listed identity is confirmed.
     */
    boolean isConfirmed = false;

    private InputLayout captchaLayout;
    private InputLayout phoneLayout;
    private Button getCaptchaButton;
    Button changePwdButton;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_getyzm);
        setupToolbar();
        setToolbarTitle("账号激活");
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        String mobile = intent.getStringExtra("mobile");
        // The value is -1 when the extra is absent; only 1 changes the title, and any other value
        // keeps the activation title.
        int type = intent.getIntExtra("type", -1);
        if (type == 1) {
            setToolbarTitle("忘记密码");
        }

        loadingDialog = new LoadingDialog(this);
        userId = ((XSTApp) getApplication()).getNoLoginToken();
        captchaLayout = (InputLayout) findViewById(R.id.yzm_inputlayout);
        phoneLayout = (InputLayout) findViewById(R.id.phone_inputlayout);

        // Completing the phone field moves focus to the first child of the captcha field so the
        // code can be typed next.
        phoneLayout.setOnInputFinishListener(new InputLayout.OnInputFinishListener() {
            @Override
            public void onInputFinish(String result) {
                captchaLayout.getChildAt(0).requestFocus();
            }
        });

        // The field is prefilled only when the passed number passes the mobile check, so a null or
        // malformed extra leaves it empty.
        if (CommonUtils.isMobileNumber(mobile)) {
            phoneLayout.setText(mobile);
        }

        getCaptchaButton = (Button) findViewById(R.id.yzmBtn);
        getCaptchaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCaptcha(phoneLayout.getInputContent());
            }
        });

        // Finishing code entry is what submits it, paired with whatever the phone field holds at
        // that moment, so both checks in submitCaptcha run against what is on screen.
        captchaLayout.setOnInputFinishListener(new InputLayout.OnInputFinishListener() {
            @Override
            public void onInputFinish(String result) {
                submitCaptcha(phoneLayout.getInputContent(), result);
            }
        });

        changePwdButton = (Button) findViewById(R.id.getpwdChangePWD);
        changePwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
     * Validates the number, then starts the countdown and greys the button before sending. The
     * phone travels only as the Mobile query parameter, and the parameter map stays empty.
     */
    public void requestCaptcha(String phone) {
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(SystemGetYZMActivity.this, getResources().getString(R.string.please_input_phone), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!CommonUtils.isMobileNumber(phone)) {
            Toast.makeText(SystemGetYZMActivity.this, getResources().getString(R.string.please_input_correct_phone), Toast.LENGTH_SHORT).show();
            return;
        }
        new CodeCountDownTimer(60 * 1000, 1000).start();
        getCaptchaButton.setBackgroundResource(R.drawable.radius_gray02);
        String destUrl = ApiUrls.captchaUrl;
        destUrl = destUrl + "?Mobile=" + phone;
        Map<String, Object> params = new HashMap<String, Object>();
        XSTApp.instance.getRequestManager().sendRequest("GET", destUrl, params, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, String message, JSONObject resultObj, int statusCode) {
                loadingDialog.dismiss();
                // A null body is treated as a network failure regardless of the success flag.
                if (resultObj == null) {
                    Toast.makeText(SystemGetYZMActivity.this, "获取异常，请检查网络", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (success) {
                    // optBoolean yields false when data is missing or not a boolean. Locking the
                    // phone field keeps the number that received the code from being edited; the
                    // submitCaptcha callback unlocks it.
                    isConfirmed = resultObj.optBoolean("data");
                    phoneLayout.setEnabled(false);
                } else {
                    Toast.makeText(SystemGetYZMActivity.this, "" + message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Rejects an empty or invalid phone and an empty code before any request, then sends the code
     * and phone in the query string together with pass=Empty. On success the loading dialog stays
     * open because the queryAccount callback dismisses it.
     */
    public void submitCaptcha(final String phone, final String code) {
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(SystemGetYZMActivity.this, getResources().getString(R.string.please_input_phone), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!CommonUtils.isMobileNumber(phone)) {
            Toast.makeText(SystemGetYZMActivity.this, getResources().getString(R.string.please_input_correct_phone), Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(SystemGetYZMActivity.this, getResources().getString(R.string.please_input_SMS), Toast.LENGTH_SHORT).show();
            return;
        }

        loadingDialog.show();
        String destUrl = ApiUrls.resetPassUrl;
        destUrl = destUrl + "?captcha=" + code + "&Mobile=" + phone + "&pass=Empty";
        Map<String, Object> params = new HashMap<String, Object>();
        XSTApp.instance.getRequestManager().sendRequest("GET", destUrl, params, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, String message, JSONObject resultObj, int statusCode) {
                // The phone field is re-enabled on every response, including failures, so the
                // number can be corrected.
                phoneLayout.setEnabled(true);
                if (resultObj == null) {
                    Toast.makeText(SystemGetYZMActivity.this, "获取异常，请检查网络", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (success) {
                    // The dialog is still showing on this path; the lookup's callback closes it.
                    queryAccount(phone, code);
                } else {
                    loadingDialog.dismiss();
                    Toast.makeText(SystemGetYZMActivity.this, "" + message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Looks up the identities registered for the phone. The data field arrives as a JSON string
     * that navigateAfterVerify parses into AuthenSchool entries.
     */
    public void queryAccount(final String phone, final String code) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("mobile", phone);
        XSTApp.instance.getRequestManager().sendRequest("GET", ApiUrls.identityListUrl, params, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, String message, JSONObject resultObj, int statusCode) {
                loadingDialog.dismiss();
                if (success) {
                    String data = resultObj.optString("data");
                    navigateAfterVerify(data, phone, code);
                } else {
                    Toast.makeText(SystemGetYZMActivity.this, "" + message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Example: data [{isconfirm:"0"},{isconfirm:"1"}] sets isConfirmed at the second entry and
     * stops. An empty list leaves isConfirmed as the code request left it. Each isconfirm goes
     * through Integer.parseInt, so it must be a numeric string. Either route forwards the phone
     * and the verified code.
     */
    private void navigateAfterVerify(String jsonString, String phone, String code) {
        // 解析响应数据
        Gson gson = new Gson();
        ArrayList<AuthenSchool> myList = gson.fromJson(jsonString, new TypeToken<ArrayList<AuthenSchool>>() {
        }.getType());
        // Gson returns null for an empty string, which optString gives when data is missing;
        // substituting an empty list lets the loop run without a null check.
        if (myList == null) {
            myList = new ArrayList<AuthenSchool>();
        }
        // 检查是否有已确认的身份
        for (AuthenSchool authenSchool : myList) {
            if (Integer.parseInt(authenSchool.isconfirm) == 1) {
                isConfirmed = true;
                break;
            }
        }
        // 根据验证结果决定下一步操作
        boolean shouldNavigateToIdentity = !isConfirmed;
        if (!shouldNavigateToIdentity) {
            // 已确认身份，跳转到重置密码页
            SystemResetPwd.start(SystemGetYZMActivity.this, code, phone);
        } else {
            // 未确认身份，跳转到身份认证页
            Intent intent = new Intent(SystemGetYZMActivity.this, IdentityActivity.class);
            intent.putExtra("mobile", phone);
            intent.putExtra("captcha", code);
            // The identity screen receives the phone, the verified code and type 4.
            intent.putExtra("type", 4);
            startActivity(intent);
        }
    }

    /**
     * Drives the lockout of the code button. A new instance is created for each request, spanning
     * 60000 ms with a 1000 ms tick.
     */
    class CodeCountDownTimer extends CountDownTimer {
        TextView button;

        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Looks up the same yzmBtn view that getCaptchaButton holds, through the enclosing
            // activity.
            button = (TextView) findViewById(R.id.yzmBtn);
        }

        @Override
        public void onFinish() {
            // After the full span, restores the normal background, label and enabled state.
            button.setBackgroundResource(R.drawable.radius_white_yellow);
            button.setText("获取验证码");
            button.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds remaining come from integer division, so 42700 ms shows (42). The
            // button is disabled again on every tick.
            button.setText("请等待60秒(" + millisUntilFinished / 1000 + ")...");
            button.setEnabled(false);
        }
    }
}
