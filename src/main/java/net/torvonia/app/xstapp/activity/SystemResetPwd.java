/*
 * Second step of a password reset: it takes a new password for the mobile number and captcha
 * handed in by start(), checks it, sends it to the reset endpoint, then logs the user in with it.
 * Success runs a chain of async calls: resetPassword calls loginWithToken, whose token callback
 * calls loadUserInfo, whose chat-store login finally opens SplashActivity as a fresh task. Token,
 * refresh token, expiry, user details and school data are written into the XSTApp singleton as
 * each answer arrives. Each failure branch shows a toast and stops the chain.
 */
package net.torvonia.app.xstapp.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.HashMap;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.manager.InteractiveAppManager;
import net.torvonia.app.xstapp.manager.MessageManager;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.CurrentInfo_StudentClassInfo;
import net.torvonia.app.xstapp.ui.LoadingDialog;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * 重设密码
 */
public class SystemResetPwd extends CenterTitleActivity {

    private EditText pwdEdit;
    private EditText confirmEdit;
    private Button resetButton;
    /**
     * Opened in onCreate on the "info" preferences file; loginWithToken writes the last logged-in
     * account into it under loginAccountKey.
     */
    private SharedPreferences preferences;
    /**
     * mobile and captcha are read once from the intent in onCreate and passed unchanged to
     * resetPassword; they are null if the activity was started without those extras.
     */
    String mobile;
    String captcha;
    protected LoadingDialog loadingDialog;

    private String appKey = "YOUR_APP_KEY";

    private String appSecret = "YOUR_APP_SECRET";

    /**
     * Appended to the random client id before hashing, forming the secret half of the Basic header
     * built in loginWithToken.
     */
    private String passwordSalt = "YOUR_PASSWORD_SALT";

    /**
     * Preference key holding the account name of the last successful token login.
     */
    private final String loginAccountKey = "login_account";


    /**
     * The extra names "captcha" and "mobile" must match the keys onCreate reads back with
     * getStringExtra.
     */
    public static void start(Context context, String captcha, String mobile) {
        Intent intent = new Intent(context, SystemResetPwd.class);
        intent.putExtra("captcha", captcha);
        intent.putExtra("mobile", mobile);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_reset_pwd);
        setupToolbar();
        setToolbarTitle("忘记密码");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadingDialog = new LoadingDialog(this);
        preferences = getSharedPreferences("info", Context.MODE_PRIVATE);

        pwdEdit = (EditText) findViewById(R.id.resetPWD);
        confirmEdit = (EditText) findViewById(R.id.resetConfirm);
        resetButton = (Button) findViewById(R.id.resetBtn);

        captcha = getIntent().getStringExtra("captcha");
        mobile = getIntent().getStringExtra("mobile");

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order and stop at the first failure: empty, mismatch, space, then
                // length. Only confirm is trimmed, so a trailing space fails the equality test
                // first: "abc123 " against a confirm trimmed to "abc123" shows the mismatch
                // message, not the space one.
                String pwd = pwdEdit.getText().toString();
                String confirm = confirmEdit.getText().toString().trim();
                if (TextUtils.isEmpty(pwd)) {
                    Toast.makeText(SystemResetPwd.this, "密码不能为空!", Toast.LENGTH_SHORT).show();
                } else if (!pwd.equals(confirm)) {
                    Toast.makeText(SystemResetPwd.this, getString(R.string.pwd_is_not_same), Toast.LENGTH_SHORT).show();
                } else if (pwd.contains(" ")) { // 密码不能有空格
                    Toast.makeText(SystemResetPwd.this, getString(R.string.pwd_not_with_space), Toast.LENGTH_SHORT).show();
                } else if (pwd.length() < 6) { // 密码长度至少6位
                    Toast.makeText(SystemResetPwd.this, getString(R.string.pwd_is_tooShort), Toast.LENGTH_SHORT).show();
                } else {
                    // mobile and captcha here are the fields filled from the intent, not values
                    // from the UI.
                    resetPassword(mobile, captcha, pwd);
                }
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
     * 后台修改密码
     */
    public void resetPassword(String mobile, String captcha, String password) {

        // Shown for the reset request only; the callback dismisses it at once, so the later login
        // steps run without it, though their failure branches call dismiss again.
        loadingDialog.show();
        // The map stays empty: captcha, mobile and password travel in the query string, each
        // passed through Uri.encode so characters such as '&' or '+' cannot split or change the
        // query.
        HashMap<String, Object> params = new HashMap<String, Object>();
        XSTApp.instance.getRequestManager().sendRequest("GET", ApiUrls.resetPassUrl + "?captcha=" + Uri.encode(captcha)
                + "&Mobile=" + Uri.encode(mobile) + "&pass=" + Uri.encode(password),
                params, new ApiClient.ResponseCallback<JSONObject>() {
                    @Override
                    public void onResult(boolean success, String error, JSONObject json, int status) {
                        loadingDialog.dismiss();

                        // A null body only adds this toast; success is still checked on its own
                        // below, so a failed request also shows "修改失败" with the error text.
                        if (json == null) {
                            Toast.makeText(SystemResetPwd.this, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
                        }
                        if (success) {
                            //修改成功
                            //用修改之后的密码身份认证登录
                            loginWithToken(mobile, password);

                            Toast.makeText(SystemResetPwd.this, "密码修改成功", Toast.LENGTH_SHORT).show();
                        } else {
                            //修改失败
                            Toast.makeText(SystemResetPwd.this, "修改失败:" + error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }


    /**
     * 用账号和新密码向授权服务器申请令牌
     */
    public void loginWithToken(String username, String password) {
        // Stays empty if building the header throws; the token request below is still sent, with
        // an empty Authorization value.
        String BasicHeader = "";
        // The client id is the MD5 of the current time in millis joined with an array's toString;
        // the secret is the MD5 of that id followed by passwordSalt. The pair joined by ':' is
        // Base64 encoded without line wraps to make an HTTP Basic header.
        try {
            // 随机客户端标识，及其加盐后的MD5值作为验证
            String rawSalt = CommonUtils.md5(System.currentTimeMillis() + new int[(int) Math.random() * 100].toString());
            BasicHeader = "Basic " + Base64.encodeToString((rawSalt + ":" + CommonUtils.md5(rawSalt + passwordSalt)).getBytes("ASCII"),
                    Base64.NO_WRAP);
            String testHeader = "Basic " + Base64.encodeToString("123456:abcdef".getBytes("ASCII"),
                    Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sends grant_type=password with username and password as form body parameters and a 5000
        // ms timeout; the callback gets a parsed JSON object, or a null result plus the exception.
        Ion.with(getApplication()).load(ApiUrls.tokenUrl)
                .setHeader("Authorization", BasicHeader).setTimeout(5000)
                .setBodyParameter("grant_type", "password")
                .setBodyParameter("username", username).setBodyParameter("password", password)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {

            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // A non-null result can still be an error body: a missing access_token,
                // refresh_token or expires_in makes the lookups throw, which goes to the catch
                // below.
                if (result != null) {
                    try {
                        String token = result.getAsJsonPrimitive(
                                "access_token").getAsString();
                        XSTApp.instance.setToken(token);
                        XSTApp.instance.setToken(token);
                        XSTApp.instance.setRefreshToken(result.getAsJsonPrimitive("refresh_token").getAsString());
                        // expires_in is in seconds: 7200 becomes 7,200,000 ms, and the stored
                        // value is the absolute expiry time, now plus that span.
                        long expire_Millis = result.getAsJsonPrimitive("expires_in").getAsLong() * 1000;
                        XSTApp.instance.setTokenValidMillis(System.currentTimeMillis() + expire_Millis);
                        // Runs only after the token, refresh token and expiry have been stored in
                        // XSTApp.
                        InteractiveAppManager.getInstance().fetchAppList();
                        // Rewrites the stored account only when it is empty or differs from
                        // username; commit() writes synchronously on this thread.
                        if (TextUtils.isEmpty(preferences.getString(loginAccountKey, ""))
                                || !preferences.getString(loginAccountKey, "").equals(username)) {
                            preferences.edit().putString(loginAccountKey, username).commit();
                        }
                        // Continues the chain; from here on, the user details decide whether the
                        // screen closes or a failure toast shows.
                        loadUserInfo();

                    } catch (Exception ex) {
                        loadingDialog.dismiss();
                        // Shows "登录:" followed by the server's "error" string, or nothing after
                        // the colon when the body has no string "error" field.
                        Toast.makeText(SystemResetPwd.this,
                                "登录:" + (result.has("error") && result.get("error").isJsonPrimitive() ? result.get("error").getAsString() : ""),
                                Toast.LENGTH_SHORT).show();
                        Timber.d("" + ex);
                        Timber.d("" + result);
                    }
                } else {
                    // A null result means the request failed or timed out; e holds the cause,
                    // which is logged below.
                    loadingDialog.dismiss();
                    Toast.makeText(SystemResetPwd.this, "对不起，网络连接失败",
                            Toast.LENGTH_SHORT).show();
                    Timber.d("" + e);
                    Timber.d("" + result);
                }
            }
        });

    }

    /**
     * 获取用户信息
     */
    private void loadUserInfo() {
        // Fetches the current user's details using the token just stored; the fields used come
        // from the response's "data" member.
        XSTApp.instance.getRequestManager().fetchDetails(new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, String error, JSONObject json, int status) {
                if (success) {
                    boolean isStudent = false;
                    boolean isTeacher = false;
                    Gson g = new Gson();
                    // A missing "data" gives an empty string, for which Gson returns null, so the
                    // else branch reports the failure.
                    CurrentInfo userInfo = g.fromJson(json.optString("data"), (new TypeToken<CurrentInfo>() {
                    }).getType());
                    if (userInfo != null) {
                        XSTApp.instance.setUserInfoJson(json.optString("data"));
                        XSTApp.instance.setUserId(userInfo.id);
                        XSTApp.instance.setName(userInfo.name);
                        // Provisional type; the type is set again below once student and teacher
                        // classes have been checked.
                        XSTApp.instance.setUserType(0);
                        XSTApp.instance.setAuthenMobile(userInfo.mobile);
                        // Passes a null callback, so the binding result is not awaited here.
                        XSTApp.instance.getRequestManager().fetchMobileBinding(userInfo.mobile, null);

                        //判断用户身份
                        //①判断是否是学生
                        if (userInfo.studentClass != null && userInfo.studentClass.size() > 0) {
                            //是学生身份，记录一下学校ID
                            isStudent = true;
                            // Only the first student class gives the school; the teacher block
                            // below runs later and overwrites it when the user also teaches.
                            XSTApp.instance.setSchoolId("" + userInfo.studentClass.get(0).schoolId);
                            XSTApp.instance.setSchoolName("" + userInfo.studentClass.get(0).schoolName);
                            //如果是第一次登陆，注册一下该用户所属的班级，用于通知
                            if (Integer.parseInt(userInfo.loginCount) == 0) {
                                // Reached only on a first login (loginCount "0"). It collects
                                // every student class id as a string, so ids 12 and 15 give ["12",
                                // "15"], and subscribes them. The parseInt check above throws if
                                // loginCount is null or not a plain integer.
                                ArrayList<String> tmpList = new ArrayList<>();
                                for (CurrentInfo_StudentClassInfo classInfo : userInfo.studentClass) {
                                    tmpList.add("" + classInfo.classId);
                                }
                                subscribeClasses(tmpList);
                            }
                        }
                        //②判断是否是老师
                        if (userInfo.teachClass != null && userInfo.teachClass.size() > 0) {
                            //是老师身份，记录一下学校ID及老师的身份ID
                            isTeacher = true;
                            // Teacher data wins: school id, name and teacher type come from the
                            // first teaching class. Then the final type is chosen: both flags give
                            // 2, teacher only gives 1, and student only or neither gives 0.
                            XSTApp.instance.setSchoolId("" + userInfo.teachClass.get(0).schoolId);
                            XSTApp.instance.setSchoolName(userInfo.teachClass.get(0).schoolName);
                            XSTApp.instance.setTeacherType(userInfo.teachClass.get(0).userType);

                        }
                        //③判断所得身份
                        if (isStudent && isTeacher) {
                            //既是学生又是老师
                            XSTApp.instance.setUserType(2);
                        } else if (isTeacher) {
                            //是老师
                            XSTApp.instance.setUserType(1);
                        } else {
                            //是学生
                            XSTApp.instance.setUserType(0);
                        }
                        //使用会话服务，用户信息获取正常，登录会话
                        ((XSTApp) getApplication()).getStore().login(userInfo.id, CommonUtils.md5(userInfo.id), new MessageManager.ResultCallback<Void>() {
                            // The chat store logs in with the user id and its MD5; only its
                            // success marks the app logged in and restarts at SplashActivity.
                            @Override
                            public void onResult2(boolean success, String error, Void data) {
                                loadingDialog.dismiss();
                                if (success) {
                                    // finish() runs before the new task starts, and
                                    // FLAG_ACTIVITY_CLEAR_TASK also removes the rest of the back
                                    // stack, so back cannot return to the reset screens.
                                    finish();
                                    XSTApp.instance.setLogin(true);
                                    Intent intent = new Intent(SystemResetPwd.this, SplashActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    Toast.makeText(SystemResetPwd.this, "登录成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    // Clears login flag, token and user info; the refresh token,
                                    // expiry and school data set earlier are not cleared here.
                                    XSTApp appx = (XSTApp) getApplication();
                                    appx.setLogin(false);
                                    appx.setToken("");
                                    appx.setUserInfoJson("");
                                    Toast.makeText(SystemResetPwd.this, "聊天服务登录失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        // userInfo is null when "data" was missing or empty.
                        loadingDialog.dismiss();
                        Toast.makeText(SystemResetPwd.this, "从服务端获取用户信息失败", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    loadingDialog.dismiss();
                    Toast.makeText(SystemResetPwd.this, "从服务端获取用户信息失败", Toast.LENGTH_SHORT).show();
                    Timber.d("" + error);
                    Timber.d("" + json);
                }
            }
        });
    }

    //通知订阅
    void subscribeClasses(ArrayList<String> classIds) {
        // school_id is a one-element list holding the school just stored, which is the first
        // student class's school because the teacher block has not run yet when this is called.
        ArrayList<String> schoolIds = new ArrayList<>();
        schoolIds.add(XSTApp.instance.getSchoolId());

        HashMap<String, Object> params = new HashMap<>();
        params.put("school_id", schoolIds);
        params.put("class_id", classIds);
        params.put("pushType", "1");

        // The empty callback ignores both success and error, so a failed subscription is neither
        // retried nor reported.
        XSTApp.instance.getRequestManager().sendRequest("GET", ApiUrls.pushNotifyUrl, params, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, String error, JSONObject json, int status) {
            }
        });
    }
}
