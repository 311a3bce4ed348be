/*
 * Shows the identities that have been confirmed, taken from a JSON array string passed in the
 * launching Intent, and closes or moves on when the confirm button is pressed. onCreate reads the
 * extras, binds the views, asks the application to refresh the current user when type is 1, and
 * passes the JSON string to showSchools. showSchools parses each entry into an AuthenSchool and
 * replaces the empty-state text with the list when at least one entry was parsed. The nested
 * SchoolAdapter renders rows from the same list the activity filled.
 */
package net.torvonia.app.xstapp.activity.authentication;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.activity.SystemResetPwd;
import net.torvonia.app.xstapp.model.authenidentity.AuthenSchool;
import net.torvonia.app.xstapp.utils.ListViewHeights;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 显示一认证完毕的账号.
 */
public class AuthenedIdentityActivity extends CenterTitleActivity {
    ListView listView;
    Button ensureButton;
    String authenedSchools;
    TextView noAuthenedView;
    ArrayList<AuthenSchool> schools;

    /**
     * mobile is forwarded to SystemResetPwd together with captcha when the confirm button leads
     * there.
     */
    String mobile, pwd;
    /**
     * 1: 刷新用户信息.
     * 4: 确认后进入重置密码界面
     */
    int type;
    /**
     * 重置密码界面需要的验证码
     */
    String captcha;
    /**
     * 是否成功添加过账号
     */
    boolean hasAuthened = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authened_identity);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle("已认证的身份");
        authenedSchools = getIntent().getStringExtra("authenedSchools");
        // An absent "type" extra defaults to 4, so the confirm button takes the reset-password
        // path unless hasAuthened is false.
        type = getIntent().getIntExtra("type", 4);
        captcha = getIntent().getStringExtra("captcha");
        mobile = getIntent().getStringExtra("mobile");
        pwd = getIntent().getStringExtra("pwd");
        hasAuthened = getIntent().getBooleanExtra("hasAuthened", true);
        // Must run before showSchools, which toggles the views looked up here.
        bindViews();
        if (type == 1) {
            //需要刷新一下用户信息.
            XSTApp.instance.refreshCurrentUser();
        }
        showSchools(authenedSchools);
    }

    private void bindViews() {
        listView = (ListView) findViewById(R.id.lv_authened_identity);
        ensureButton = (Button) findViewById(R.id.ensure_authen);
        noAuthenedView = (TextView) findViewById(R.id.no_authened);
        // Starting in the empty state means a parse failure in showSchools leaves the placeholder
        // text showing.
        listView.setVisibility(View.GONE);
        noAuthenedView.setVisibility(View.VISIBLE);
        ensureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With type 4 and hasAuthened false, for example after IdentityActivity's "继续跳过"
                // choice, the button only closes this screen.
                if (type == 4 && hasAuthened) {
                    Intent intent = new Intent(AuthenedIdentityActivity.this, SystemResetPwd.class);
                    intent.putExtra("captcha", captcha);
                    intent.putExtra("mobile", mobile);
                    startActivity(intent);
                }
                finish();
            }
        });
    }

    /**
     * Each element may be a JSON object or a string holding object text, which is what
     * IdentityActivity sends, hence the optString fallback. A JSONException stops the loop, and
     * entries parsed before it stay in the list.
     */
    private void showSchools(String schools) {
        try {
            // The list exists before parsing starts, so the size check below also works when the
            // very first parse step throws.
            if (this.schools == null)
                this.schools = new ArrayList<>();
            JSONArray array = new JSONArray(schools);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null)
                    object = new JSONObject(array.optString(i));
                AuthenSchool school = new AuthenSchool(object);
                this.schools.add(school);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If nothing parsed, the list is hidden and the placeholder is shown instead.
        if (this.schools.size() > 0) {
            noAuthenedView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            SchoolAdapter schoolAdapter = new SchoolAdapter(this, this.schools);
            listView.setAdapter(schoolAdapter);
            ListViewHeights.setListViewHeight(listView, true);
        } else {
            listView.setVisibility(View.GONE);
            noAuthenedView.setVisibility(View.VISIBLE);
        }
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
     * Reads the activity's own ArrayList by reference and reuses row views through ViewHolder
     * tags.
     */
    class SchoolAdapter extends BaseAdapter {
        ArrayList<AuthenSchool> schools;
        Context context;

        public SchoolAdapter(Context context, ArrayList<AuthenSchool> schools) {
            this.context = context;
            this.schools = schools;
        }

        @Override
        public int getCount() {
            return schools.size();
        }

        @Override
        public Object getItem(int position) {
            return schools.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AuthenSchool school = schools.get(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context, R.layout.item_authened_adapter, null);
                holder.itemNumber = (TextView) convertView.findViewById(R.id.item_number);
                holder.schoolName = (TextView) convertView.findViewById(R.id.school_name);
                holder.classAndTeacher = (TextView) convertView.findViewById(R.id.class_and_teacher);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Rows are numbered from 1, so position 0 shows "1".
            holder.itemNumber.setText(position + 1 + "");
            holder.schoolName.setText(school.school_name);
            // usertype 0 is labelled as the teacher identity and every other number as the parent
            // identity; a non-numeric usertype throws NumberFormatException.
            String classAndTeacher = Integer.parseInt(school.usertype) == 0 ? "老师身份" : "家长身份";
            holder.classAndTeacher.setText(classAndTeacher);
            return convertView;
        }

        class ViewHolder {
            TextView itemNumber, schoolName, classAndTeacher;
        }
    }
}
