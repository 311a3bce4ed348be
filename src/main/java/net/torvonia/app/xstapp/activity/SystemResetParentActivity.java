/*
 * Lets a parent choose their relation to the child (爸爸, 妈妈 or a typed name) and saves it on the
 * server for the first student in the stored user profile. Tapping a row updates the radio checks
 * and backgrounds. For the two fixed choices, a tap also rebuilds the region XML at once; the
 * typed name is read and encoded only at submit. After a successful save, the full profile is
 * fetched again and written into the application object before the screen closes. The screen
 * returns RESULT_OK when it was opened with where set to 1.
 */
package net.torvonia.app.xstapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.Ion;

import java.util.HashMap;
import java.util.Map;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.CurrentInfo_StudentClassInfo;
import net.torvonia.app.xstapp.ui.LoadingDialog;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONObject;

import timber.log.Timber;

public class SystemResetParentActivity extends CenterTitleActivity {
    private Button resetButton;
    RadioButton babaRadio;
    RadioButton mamaRadio;
    RadioButton otherRadio;

    /**
     * callName and xmlRegion are updated together. xmlRegion is the one-element region XML sent as
     * the Xml parameter, with only callname filled in and student_name and mobile left empty.
     */
    private String callName = "爸爸";
    private String xmlRegion = "";

    XSTApp app = null;

    private LoadingDialog loadingDialog;

    CurrentInfo currentInfo = null;

    EditText otherNameEdit = null;

    /**
     * Only the value 1 makes refreshUserInfo set RESULT_OK; any other value just finishes.
     */
    int where = 0; // 是否来自宝宝信息页面

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_reset_parent);
        setupToolbar();
        setToolbarTitle("与子女关系");
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        app = (XSTApp) getApplication();
        loadingDialog = new LoadingDialog(this);

        // 判断是否来自宝宝信息页面
        where = getIntent().getIntExtra("where", 0);

        resetButton = (Button) findViewById(R.id.resetBtn);
        babaRadio = (RadioButton) findViewById(R.id.rbBaba);
        mamaRadio = (RadioButton) findViewById(R.id.rbMama);
        otherRadio = (RadioButton) findViewById(R.id.rbOther);
        otherNameEdit = (EditText) findViewById(R.id.edtOtherName);

        // These defaults match the initial callName, so the checks and the XML agree before any
        // tap.
        babaRadio.setChecked(true);
        mamaRadio.setChecked(false);
        otherRadio.setChecked(false);
        otherNameEdit.setVisibility(View.GONE);
        callName = "爸爸";
        xmlRegion = "<region student_name=\"\" mobile=\"\" callname=\"" + callName + "\"/>";

        setupRoleSelection();
    }

    private void setupRoleSelection() {
        ViewGroup layoutBaba = (ViewGroup) findViewById(R.id.layoutBaba);
        ViewGroup layoutMama = (ViewGroup) findViewById(R.id.layoutMama);
        ViewGroup layoutOther = (ViewGroup) findViewById(R.id.layoutOther);
        assert(layoutBaba != null);
        layoutBaba.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callName = "爸爸";
                xmlRegion = "<region student_name=\"\" mobile=\"\" callname=\"" + callName + "\"/>";
                Drawable drawableYellow = getResources().getDrawable(R.drawable.ic_circle_yellow);
                babaRadio.setBackgroundDrawable(drawableYellow);
                babaRadio.setChecked(true);
                mamaRadio.setChecked(false);
                otherRadio.setChecked(false);
                otherNameEdit.setVisibility(View.GONE);
                Drawable drawableGray = getResources().getDrawable(R.drawable.ic_circle_gray);
                mamaRadio.setBackgroundDrawable(drawableGray);
                otherRadio.setBackgroundDrawable(drawableGray);
            }
        });
        assert(layoutMama != null);
        layoutMama.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callName = "妈妈";
                xmlRegion = "<region student_name=\"\" mobile=\"\" callname=\"" + callName + "\"/>";
                Drawable drawableYellow = getResources().getDrawable(R.drawable.ic_circle_yellow);
                mamaRadio.setBackgroundDrawable(drawableYellow);
                babaRadio.setChecked(false);
                mamaRadio.setChecked(true);
                otherRadio.setChecked(false);
                otherNameEdit.setVisibility(View.GONE);
                Drawable drawableGray = getResources().getDrawable(R.drawable.ic_circle_gray);
                babaRadio.setBackgroundDrawable(drawableGray);
                otherRadio.setBackgroundDrawable(drawableGray);
            }
        });
        assert(layoutOther != null);
        // Unlike the other two rows, this one leaves callName and xmlRegion untouched. They are
        // filled from the text field in submitReset, so the previous choice stays in them until
        // then.
        layoutOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Drawable drawableYellow = getResources().getDrawable(R.drawable.ic_circle_yellow);
                otherRadio.setBackgroundDrawable(drawableYellow);
                babaRadio.setChecked(false);
                mamaRadio.setChecked(false);
                otherRadio.setChecked(true);
                otherNameEdit.setVisibility(View.VISIBLE);
                Drawable drawableGray = getResources().getDrawable(R.drawable.ic_circle_gray);
                babaRadio.setBackgroundDrawable(drawableGray);
                mamaRadio.setBackgroundDrawable(drawableGray);
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReset();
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
     * For the typed name, the value is HTML-encoded into the attribute, so A&B becomes
     * callname="A&amp;B"; the fixed names go in as they are. The XML is built before the empty
     * check, but an empty name returns before anything is sent.
     */
    public void submitReset() {
        if (otherRadio.isChecked()) {
            callName = otherNameEdit.getText().toString();
            xmlRegion = "<region student_name=\"\" mobile=\"\" callname=\"" + TextUtils.htmlEncode(callName) + "\"/>";
            if (TextUtils.isEmpty(callName)) {Toast.makeText(this, getString(R.string.indentity_is_notNull), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The stored profile JSON is parsed again on every submit. Only the first studentClass
        // entry is used, and an empty list returns with no message and no request.
        currentInfo = new Gson().fromJson(app.getUserInfoJson(),
                new TypeToken<CurrentInfo>(){}.getType());
        if (currentInfo.studentClass.size() == 0) return;
        CurrentInfo_StudentClassInfo studentInfo = currentInfo.studentClass.get(0);
                loadingDialog.show();
                Map<String, Object> params = new HashMap<String, Object>();
                // The IDs are sent as strings by prefixing an empty string.
                params.put("student_id", "" + studentInfo.studentId);
                params.put("parent_id", "" + studentInfo.parentId);
                params.put("Xml", xmlRegion);
                XSTApp.instance.getRequestManager().sendRequest("POST", ApiUrls.updateParentInfoUrl, params, new ApiClient.ResponseCallback<JSONObject>() {
                    @Override
                    public void onResult(boolean success, String message, JSONObject resultObj, int statusCode) {
                        loadingDialog.dismiss();
                        // A null body is reported as a receive error even when the success flag is
                        // set.
                        if (resultObj == null) {
                            Toast.makeText(SystemResetParentActivity.this, R.string.receiveMSGException, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (success) {
                            Toast.makeText(SystemResetParentActivity.this, getString(R.string.change_indentity_success), Toast.LENGTH_SHORT).show();
                            // The dialog is already closed at this point. The screen closes only
                            // after the new profile has been fetched and stored.
                            refreshUserInfo();
                        } else {
                            Toast.makeText(SystemResetParentActivity.this, getString(R.string.change_indentity_failed) + message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    // 成功修改亲子关系后，刷新用户信息
    private void refreshUserInfo() {
        // Fetches the current profile using the bearer token and a generated sign header, with
        // body parameter p=0, and reads the reply as a Gson JsonObject.
        Builders.Any.B builder = Ion.with(SystemResetParentActivity.this).load(ApiUrls.currentInfoAltUrl);
        builder.setHeader("Authorization", "Bearer " + app.getToken()).setHeader("sign", CommonUtils.generateToken()).setBodyParameter("p", "0").asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                try {
                    loadingDialog.dismiss();

                    if (result != null) {
                        Gson gson = new Gson();
                        // The data object is serialized back to a string so it can be stored as
                        // the profile JSON that submitReset parses.
                        String data = "" + gson.toJson(result.getAsJsonObject("data"));
                        CurrentInfo info = gson.fromJson(data, new TypeToken<CurrentInfo>(){}.getType());
                        if (info != null) {
                            app.setUserInfoJson(data);
                            app.setUserId(info.id);
                            app.setName(info.name);
                            // User type starts at 0 and becomes 1 when any teaching class exists.
                            // School id and name are taken from the first student class and then
                            // overwritten by the first teaching class, so a user with both ends up
                            // with the teaching school.
                            app.setUserType(0);
                            if (info.studentClass != null && info.studentClass.size() > 0) {
                                app.setSchoolId("" + info.studentClass.get(0).schoolId);
                                app.setSchoolName("" + info.studentClass.get(0).schoolName);
                            }
                            if (info.teachClass != null && info.teachClass.size() > 0) {
                                app.setSchoolId("" + info.teachClass.get(0).schoolId);
                                app.setSchoolName(info.teachClass.get(0).schoolName);
                                app.setUserType(1);
                                app.setTeacherType(info.teachClass.get(0).userType);
                            }

                            // 来自宝宝信息页面，需要更新数据后在返回
                            if (where == 1) {
                                // This intent only carries the result code back and has no extras.
                                Intent intent = new Intent(SystemResetParentActivity.this, MineBabyInfoActivity.class);
                                setResult(Activity.RESULT_OK, intent);
                            }
                            // The screen closes only when the profile parsed; a null info leaves
                            // it open.
                            finish();
                        }
                    } else {
                        // When the result is null, the exception is only logged, no message is
                        // shown and the screen stays open.
                        Timber.d("" + e);
                        Timber.d("" + result);
                    }

                } catch (Exception ex) {
                    // Any exception while storing the profile is logged and shown as a receive
                    // error, and the screen stays open. This includes a data field that is not a
                    // JSON object.
                    Timber.d("" + e);
                    Timber.d("" + result);
                    Toast.makeText(SystemResetParentActivity.this,
                            R.string.receiveMSGException, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
