/*
 * Guides the user through confirming each unconfirmed identity by rebuilding the name on file from
 * its characters, which are shown in reverse order in a grid. The school list comes from an Intent
 * extra for types 0, 1 and 2, or from a server request keyed by mobile for type 4. loadSchools
 * parses it into authenSchools, splits the entries by isconfirm into unauthenedSchools and
 * authenedSchools, sorts the unconfirmed ones by usertype and shows the one at schoolIndex. A
 * successful submit or the skip menu item moves schoolIndex forward through nextSchool. Past the
 * last entry, openAuthenedPage hands the confirmed entries to AuthenedIdentityActivity, except
 * that with type 4 and none confirmed a dialog offers to go back or skip.
 */
package net.torvonia.app.xstapp.activity.authentication;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.authenidentity.AuthenSchool;
import net.torvonia.app.xstapp.ui.LoadingDialog;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentityActivity extends CenterTitleActivity {
    /**
     * Selects where schools come from: 0 and 2 read a JSON array from "authenSchool", 1 wraps one
     * school string, 4 fetches from the server; any other value loads nothing.
     */
    int type;
    TextView schoolNameView, usertypeView, identityNotify;
    EditText usernameEdit;
    GridView gridView;
    View backspaceView;
    Button nextButton;
    CurrentInfo currentInfo;
    LoadingDialog progressDialog;
    /**
     * 未认证的所有学校
     */
    ArrayList<AuthenSchool> unauthenedSchools;
    /**
     * 所有学校
     */
    ArrayList<AuthenSchool> authenSchools;
    /**
     * Index into unauthenedSchools of the entry on screen; nextSchool increments before reading,
     * so the dialog handlers set it one below the wanted index.
     */
    int schoolIndex = 0;
    CharAdapter adapter;
    /**
     * Characters of the current school's name, shared by reference with CharAdapter, so clearing,
     * refilling and notifyDataSetChanged update the grid.
     */
    ArrayList<String> characters;
    String mobile, pwd, captcha;
    /**
     * 已认证的学校
     */
    ArrayList<AuthenSchool> authenedSchools = new ArrayList<AuthenSchool>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identity);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle("身份实名认证");
        type = getIntent().getIntExtra("type", 0);
        identityNotify = (TextView) findViewById(R.id.identity_notify);
        schoolNameView = (TextView) findViewById(R.id.tv_school_name);
        usertypeView = (TextView) findViewById(R.id.tv_usertype);
        usernameEdit = (EditText) findViewById(R.id.et_username);
        backspaceView = findViewById(R.id.backspace);
        nextButton = (Button) findViewById(R.id.btn_next);
        gridView = (GridView) findViewById(R.id.gridView2);
        // Disabled so the name can only be built with the grid and the backspace view.
        usernameEdit.setEnabled(false);
        backspaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String word = usernameEdit.getText().toString();
                // Drops the last character, so "abc" becomes "ab"; one character or an empty field
                // leaves "".
                if (word.length() > 1) {
                    word = word.substring(0, word.length() - 1);
                    usernameEdit.setText(word);
                } else {
                    usernameEdit.setText("");
                }
            }
        });
        //variable重点标色
        String allString = getString(R.string.identity_notify_new);
        SpannableString span = new SpannableString(allString);
        // The resource text must contain "400" before the parenthesised warning, or the span range
        // is invalid.
        span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.titlebar)),
                allString.indexOf("400"),
                allString.indexOf("(选择跳过会导致您的该身份不可用)"),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        identityNotify.setText(span);
        //初始化gridview
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid items stay after a tap, so the same character can be appended any number of
                // times.
                usernameEdit.setText(usernameEdit.getText().toString() + characters.get(position));
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing while the list is still null or when the index is past the end.
                if (unauthenedSchools != null && unauthenedSchools.size() > schoolIndex) {
                    submitAuthen(unauthenedSchools.get(schoolIndex));
                }
            }
        });
        // mobile comes from the stored user info first; types 0, 2 and 4 then replace it from the
        // Intent, while type 1 keeps it.
        if (!CommonUtils.isBlank(XSTApp.instance.getUserInfoJson())) {
            currentInfo = new Gson().fromJson(XSTApp.instance.getUserInfoJson(), new TypeToken<CurrentInfo>() {
            }.getType());
            mobile = currentInfo.mobile;
        }
        if (type == 2) {
            schoolIndex = 0;
            mobile = getIntent().getStringExtra("mobile");
            pwd = getIntent().getStringExtra("pwd");
            // A missing or malformed extra becomes an empty array, so loadSchools finds no entries
            // and goes straight to nextSchool.
            String schoolsJson = getIntent().getStringExtra("authenSchool");
            JSONArray array = null;
            try {
                array = new JSONArray(schoolsJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (array == null) {
                array = new JSONArray();
            }
            loadSchools(array);
        } else if (type == 0) {
            schoolIndex = 0;
            mobile = getIntent().getStringExtra("mobile");
            pwd = getIntent().getStringExtra("pwd");
            String schoolsJson = getIntent().getStringExtra("authenSchool");
            JSONArray array = null;
            try {
                array = new JSONArray(schoolsJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (array == null) {
                array = new JSONArray();
            }
            loadSchools(array);
        } else if (type == 1) {
            schoolIndex = 0;
            String schoolJson = getIntent().getStringExtra("authenSchool");
            // For type 1 the extra is a single school's JSON text; it is added as a string
            // element, which loadSchools parses through its optString fallback.
            JSONArray array = new JSONArray();
            array.put(schoolJson);
            loadSchools(array);
        } else if (type == 4) {//忘记密码的处理方式
            mobile = getIntent().getStringExtra("mobile");
            captcha = getIntent().getStringExtra("captcha");
            fetchSchools();
        }
    }

    /**
     * 请求身份列表
     */
    private void fetchSchools() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("mobile", mobile);
        XSTApp.instance.getRequestManager().sendRequest("GET", ApiUrls.identityListUrl,
                params, new ApiClient.ResponseCallback<JSONObject>() {
                    @Override
                    public void onResult(boolean success, String message, JSONObject response, int id) {
                        // If the request fails, unauthenedSchools stays null and the user is
                        // offered a retry with the server message.
                        schoolIndex = 0;
                        if (success) {
                            // A response without a "data" array is treated as an empty list.
                            JSONArray array = response.optJSONArray("data");
                            if (array == null) {
                                array = new JSONArray();
                            }
                            loadSchools(array);
                        } else {
                            new AlertDialog.Builder(IdentityActivity.this)
                                    .setMessage(message)
                                    .setCancelable(false)
                                    .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            fetchSchools();
                                        }
                                    })
                                    .setNegativeButton("取消", null)
                                    .show();
                        }
                    }
                });
    }

    /**
     * Each element is parsed on its own, so a malformed one is skipped without losing the rest.
     * Entries with isconfirm 0 go to unauthenedSchools; the others go to authenedSchools unless
     * contains already finds them. A non-numeric isconfirm or usertype throws
     * NumberFormatException.
     */
    private void loadSchools(JSONArray array) {
        if (unauthenedSchools != null) {
            unauthenedSchools.clear();
        }
        if (authenSchools == null) {
            authenSchools = new ArrayList<AuthenSchool>();
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject object;
            try {
                object = array.optJSONObject(i);
                if (object == null) {
                    object = new JSONObject(array.optString(i));
                }
                AuthenSchool school = new AuthenSchool(object);
                authenSchools.add(school);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (unauthenedSchools == null) {
            unauthenedSchools = new ArrayList<AuthenSchool>();
        }
        for (AuthenSchool school : authenSchools) {
            if (Integer.parseInt(school.isconfirm) == 0) {
                unauthenedSchools.add(school);
            } else {//已认证,不放在本次认证之中
                if (!authenedSchools.contains(school)) {
                    authenedSchools.add(school);
                }
            }
        }
        // Ascending usertype puts usertype 0 entries ("您的姓名") first; for example [1, 0, 2] becomes
        // [0, 1, 2], and Collections.sort keeps the server order among equal values.
        Collections.sort(unauthenedSchools, new Comparator<AuthenSchool>() {
            @Override
            public int compare(AuthenSchool lhs, AuthenSchool rhs) {
                return Integer.parseInt(lhs.usertype) - Integer.parseInt(rhs.usertype);
            }
        });
        if (characters == null) {
            characters = new ArrayList<>();
        }
        // With nothing to confirm, nextSchool moves schoolIndex from 0 to 1, which is past size 0,
        // so the end-of-list handling runs.
        if (unauthenedSchools.size() == 0) {//没有需要认证的身份
            nextSchool();
            return;
        }
        // Every caller has set schoolIndex to 0 before this point.
        showSchool(unauthenedSchools.get(schoolIndex));
    }

    /**
     * Splits the name from its last character to its first, so "abc" fills characters with ["c",
     * "b", "a"].
     */
    private void showSchool(AuthenSchool school) {
        characters.clear();
        String name = school.name;
        // Clears the name field so text built for the previous school does not carry over.
        usernameEdit.setText("");
        if (Integer.parseInt(school.usertype) == 0) {
            usertypeView.setText("您的姓名:");
        } else {
            usertypeView.setText("您孩子的姓名:");
        }
        if (!CommonUtils.isBlank(school.school_name)) {
            schoolNameView.setText(school.school_name);
        }
        while (name.length() > 0) {
            characters.add(name.substring(name.length() - 1));
            name = name.substring(0, name.length() - 1);
        }
        // The adapter is created once and then only notified, because it keeps the same list.
        if (adapter == null) {
            adapter = new CharAdapter(this, characters);
            gridView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A blank name blocks the request. On success the school joins authenedSchools and the flow
     * advances. On failure the server message is shown and schoolIndex stays, so the user can try
     * again.
     */
    private void submitAuthen(final AuthenSchool school) {
        final String name = usernameEdit.getText().toString();
        if (CommonUtils.isBlank(name)) {
            Toast.makeText(this, "未选择姓名", Toast.LENGTH_SHORT).show();
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("user_id", school.user_id);
        params.put("school_id", school.school_id);
        params.put("name", name);
        params.put("customerId", school.customerId);
        params.put("mobile", mobile);
        params.put("usertype", school.usertype);
        // Created lazily and reused for later submits.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        }
        progressDialog.show();
        XSTApp.instance.getRequestManager().sendRequest("POST", ApiUrls.sendMessageUrl, params,
                new ApiClient.ResponseCallback<JSONObject>() {
                    @Override
                    public void onResult(boolean success, String message, JSONObject response, int id) {
                        progressDialog.dismiss();
                        if (success) {
                            authenedSchools.add(school);
                            Toast.makeText(IdentityActivity.this, "认证成功", Toast.LENGTH_SHORT).show();
                            nextSchool();
                        } else {
                            Toast.makeText(IdentityActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Advances to the next unconfirmed school, finishes the flow past the end, or asks the user to
     * wait while the list is still null.
     */
    public void nextSchool() {
        schoolIndex++;
        if (unauthenedSchools != null) {
            if (schoolIndex < unauthenedSchools.size()) {
                showSchool(unauthenedSchools.get(schoolIndex));
            } else {
                if (type == 4 && authenedSchools.size() == 0) {
                    AlertDialog.Builder builder = CommonUtils.createConfirmBuilder(IdentityActivity.this, "认证一个", "继续跳过", new CommonUtils.DialogCallback() {
                        @Override
                        public void onPositiveClick(DialogInterface dialog, int which) {
                            // Minus two followed by nextSchool's increment nets one step back:
                            // with 3 entries, index 3 becomes 1, then 2, showing the last entry.
                            // With no entries, index 1 becomes -1, then 0, which is not below size
                            // 0, so this dialog appears again.
                            schoolIndex = schoolIndex - 2;
                            nextSchool();
                        }

                        @Override
                        public void onNegativeClick(DialogInterface dialog, int which) {
                            // Passing false makes the confirm button on the next page only close
                            // it.
                            openAuthenedPage(false);
                        }
                    });
                    builder.setNeutralButton("认证所有", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The increment in nextSchool turns -1 into 0, restarting from the
                            // first entry.
                            schoolIndex = -1;
                            nextSchool();
                        }
                    });
                    builder.setTitle("所有身份都未认证")
                            .setMessage("继续跳过可能会导致您的账号不可用 ");
                    AlertDialog dialog =builder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                } else {
                    openAuthenedPage(true);
                }
            }

        } else {
            Toast.makeText(IdentityActivity.this, "正在请求数据，请稍后", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each confirmed school is added as its toString text, which AuthenedIdentityActivity reads
     * back through its optString fallback.
     */
    void openAuthenedPage(boolean hasAuthened){
        Toast.makeText(IdentityActivity.this, "本次认证结束", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(IdentityActivity.this, AuthenedIdentityActivity.class);
        intent.putExtra("mobile", mobile);
        intent.putExtra("pwd", pwd);
        JSONArray array = new JSONArray();
        for (AuthenSchool school : authenedSchools) {
            array.put(school.toString());
        }
        if (type == 4) {//如果是忘记密码.则加入一个验证码存入,为了返回的时候用
            intent.putExtra("captcha", captcha);
        }
        intent.putExtra("type", type);
        intent.putExtra("hasAuthened",hasAuthened);
        intent.putExtra("authenedSchools", array.toString());
        startActivity(intent);
        // Finishing here keeps this flow from reappearing when the user goes back from the next
        // page.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The activity finishes, and the key event is still passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cs, menu);
        // The first item of the inflated menu is relabelled as the skip action.
        menu.getItem(0).setTitle("跳过");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_done) {
            // Skipping advances without submitting, so the skipped school is not added to
            // authenedSchools.
            nextSchool();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates a new view on every call without reusing convertView, and reads the activity's
     * characters list by reference.
     */
    class CharAdapter extends BaseAdapter {
        Context context;
        ArrayList<String> chars;

        public CharAdapter(Context context, ArrayList<String> chars) {
            this.context = context;
            this.chars = chars;
        }

        @Override
        public int getCount() {
            return chars.size();
        }

        @Override
        public Object getItem(int position) {
            return chars.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = View.inflate(context, R.layout.a_a_textview, null);
            TextView textView = (TextView) convertView.findViewById(R.id.tv_grid);
            textView.setText(chars.get(position));
            return convertView;
        }
    }
}
