package net.torvonia.app.xstapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.ui.LoadingDialog;

/**
 * 选择学校的主管老师（审批人/抄送人），列表取自 School/MasterTeacher。
 * 选中后以 RESULT_OK 返回 "userid"。
 */
public class MasterTeacherSelectActivity extends CenterTitleActivity {
    private List<JSONObject> teachers = new ArrayList<>();
    private TeacherAdapter adapter;

    public static void start(Activity activity, String schoolId, int requestCode) {
        Intent intent = new Intent(activity, MasterTeacherSelectActivity.class);
        intent.putExtra("schoolId", schoolId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master_teacher_select);
        setupToolbar();
        setToolbarTitle("选择老师");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView listView = (ListView) findViewById(R.id.list);
        listView.setEmptyView(findViewById(R.id.empty));
        adapter = new TeacherAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra("userid", teachers.get(position).optString("user_id"));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        loadTeachers();
    }

    private void loadTeachers() {
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.show();
        XSTApp.instance.getRequestManager().fetchSchoolInfo(getIntent().getStringExtra("schoolId"),
                new ApiClient.ToastCallback<JSONObject>(this) {
                    @Override
                    public void onStart() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onSuccess(JSONObject result) {
                        JSONArray array = result.optJSONArray("data");
                        teachers.clear();
                        for (int i = 0; array != null && i < array.length(); i++) {
                            teachers.add(array.optJSONObject(i));
                        }
                        adapter.notifyDataSetChanged();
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

    private class TeacherAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return teachers.size();
        }

        @Override
        public Object getItem(int position) {
            return teachers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject teacher = teachers.get(position);
            return ChildteacherActivity.personRow(convertView, parent, teacher.optString("face"),
                    teacher.optString("name"), teacher.optString("roleName"));
        }
    }
}
