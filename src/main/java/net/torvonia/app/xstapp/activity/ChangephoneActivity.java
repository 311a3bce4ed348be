/*
 * Rebinds the user's account to a new mobile number in two steps. First, sendCaptcha checks the
 * typed number and asks the server to send a verification code to it. Then submitCaptcha sends the
 * number and the entered code to confirm the change. The stored user info is parsed at start so
 * that a number equal to the current one can be refused. After a successful change, phoneChanged
 * is set, and finish, which both the back key and the home button call, returns the new number to
 * the caller.
 */
package net.torvonia.app.xstapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.manager.ActionTracker;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.ui.LoadingDialog;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONObject;

/**
 * 手机换绑的activity
 */
public class ChangephoneActivity extends CenterTitleActivity{
    EditText mobileInput, captchaInput;
    Button getCaptchaButton, confirmButton;
    String newMobile;
    LoadingDialog progressDialog;
//    当前用户信息
    CurrentInfo currentInfo;
    boolean phoneChanged=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changephone);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle("手机换绑");
        mobileInput= (EditText) findViewById(R.id.newMobile);
        captchaInput= (EditText) findViewById(R.id.setYzm);
        getCaptchaButton= (Button) findViewById(R.id.getyzmBtn);
        confirmButton= (Button) findViewById(R.id.setNewphone);
//        获取用户信息，用于检测新手机号是否与原手机号相同
        currentInfo=new Gson().fromJson(XSTApp.instance.getUserInfoJson(),new TypeToken<CurrentInfo>(){}.getType());
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCaptcha(captchaInput.getText().toString().trim());
                ActionTracker.getInstance().track(ActionTracker.ActionType.确定换绑);
            }
        });
        getCaptchaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCaptcha(mobileInput.getText().toString().trim());
            }
        });
        ActionTracker.getInstance().track(ActionTracker.ActionType.手机号换绑);
    }

    public void sendCaptcha(final String phonenum){
        // The loading dialog is created by whichever request runs first; submitCaptcha does the
        // same.
        if(progressDialog==null){
            progressDialog=new LoadingDialog(this);
        }
        // Checks run in order: empty, bad format, then same as the current number. Each failure
        // shows a toast and sends nothing.
        if(TextUtils.isEmpty(phonenum)){
            Toast.makeText(this, getResources().getString(R.string.please_input_phone), Toast.LENGTH_SHORT).show();
            return;
        }
//       判断手机号式是否错误
        if(!CommonUtils.isMobileNumber(phonenum)){
            Toast.makeText(this, getResources().getString(R.string.please_input_correct_phone), Toast.LENGTH_SHORT).show();
            return;
        }
//        如果获取手机 号码的时候和本的手机号码相同不操作
        if(phonenum.equals(currentInfo.mobile)){
            Toast.makeText(this,"换绑的手机号与原手机号一致，不需要换绑",Toast.LENGTH_SHORT).show();
            return;
        }
        ActionTracker.getInstance().track(ActionTracker.ActionType.获取验证码);
        HashMap<String,Object> params=new HashMap<>();
        params.put("mobile", phonenum);
        progressDialog.show();
        XSTApp.instance.getRequestManager().sendRequest("GET", ApiUrls.changePhoneCaptchaUrl, params, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, String msg, JSONObject result, int statusCode) {
                progressDialog.dismiss();
                // A null result is treated as a network failure whatever success says, and the
                // number field is re-enabled.
                if(result==null){
                    mobileInput.setEnabled(true);
                    Toast.makeText(ChangephoneActivity.this, "获取异常，请检查网络", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(success){
                    // newMobile is set only after a successful send, to the number the code was
                    // sent to. finish returns it to the caller.
                    newMobile=phonenum;
                    Toast.makeText(ChangephoneActivity.this, getResources().getString(R.string.SMS_have_send), Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(ChangephoneActivity.this, "获取失败" + msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
//    最终的申请换绑
    public void submitCaptcha(final String captcha){
        // Codes shorter than 4 characters are rejected before any request is made.
        if(captcha.length()<4||TextUtils.isEmpty(captcha)){
            Toast.makeText(this,"请确认验证码是否正确", Toast.LENGTH_SHORT).show();
            return;
        }
        if(progressDialog==null){
            progressDialog=new LoadingDialog(this);
        }
        progressDialog.show();
        HashMap<String,Object> params=new HashMap<>();
        // This sends newMobile, the number the code was sent to, falling back to the field's text
        // if no code has been sent yet.
        params.put("mobile", newMobile!=null?newMobile:mobileInput.getText().toString().trim());
        params.put("captcha", captchaInput.getText().toString().trim());
        XSTApp.instance.getRequestManager().sendRequest("GET", ApiUrls.changePhoneUrl, params, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, String msg, JSONObject result, int statusCode) {
                progressDialog.dismiss();
                // On success the cached user is refreshed and phoneChanged is set, but the screen
                // stays open; the new number is reported only when finish runs.
                if(success){
                    XSTApp.instance.refreshCurrentUser();
                    phoneChanged=true;
                }else{
                    // On failure the server's message is shown, and the number field is re-enabled
                    // so the user can edit it and retry.
                    mobileInput.setEnabled(true);
                    Toast.makeText(ChangephoneActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()== android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed straight to finish, which sets the result when the phone was changed.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void finish() {
        // The result is set only after a successful change; otherwise none is set, so the caller
        // sees RESULT_CANCELED. The intent serves only to carry the mobile extra back to the
        // caller.
        if(phoneChanged){
            Intent intent=new Intent(this,MyMessageActivity.class);
            intent.putExtra("mobile", newMobile);
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }
}
