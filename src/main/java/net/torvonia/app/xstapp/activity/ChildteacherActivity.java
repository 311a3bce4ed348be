/*
 * Shows a parent the teachers of their children's classes within one school, using locally synced
 * contacts, and opens a teacher's contact page on tap. start passes the school id. onCreate goes
 * through the saved user info, takes each distinct classId in that school, and appends that
 * class's contacts of type Type_AllMyTeacherGroup to teachers. TeacherAdapter renders that list
 * through personRow, and the "empty" view appears when it has no entries.
 */
package net.torvonia.app.xstapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.CurrentInfo_StudentClassInfo;
import net.torvonia.app.xstapp.model.XSTContact;

/**
 * 家长在通讯录里看孩子（该学校内）所在班级的任课老师，数据是本地同步的全部老师（contactType 3）
 */
public class ChildteacherActivity extends CenterTitleActivity {
    private List<XSTContact> teachers = new ArrayList<>();

    public static void start(Context context, String schoolId) {
        Intent intent = new Intent(context, ChildteacherActivity.class);
        intent.putExtra("schoolId", schoolId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_childteacher);
        setupToolbar();
        setToolbarTitle("孩子的老师");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String schoolId = getIntent().getStringExtra("schoolId");
        CurrentInfo info = new Gson().fromJson(XSTApp.instance.getUserInfoJson(), CurrentInfo.class);
        List<Integer> classIds = new ArrayList<>();
        if (info != null && info.studentClass != null) {
            for (CurrentInfo_StudentClassInfo child : info.studentClass) {
                // Each class is queried only once, even when two children share it. A teacher of
                // two different classes is still appended once for each class.
                if (String.valueOf(child.schoolId).equals(schoolId) && !classIds.contains(child.classId)) {
                    classIds.add(child.classId);
                    teachers.addAll(XSTContact.findContacts(String.valueOf(child.classId), XSTContact.Type_AllMyTeacherGroup));
                }
            }
        }

        ListView listView = (ListView) findViewById(R.id.list);
        listView.setEmptyView(findViewById(R.id.empty));
        listView.setAdapter(new TeacherAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes teachers in the same order the adapter shows them, and the
                // contact's database id is passed on.
                ContactInfoActivity.startByDbId(ChildteacherActivity.this, teachers.get(position).getId());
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
            // The row position serves as the id, since the list never changes after onCreate.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            XSTContact teacher = teachers.get(position);
            return personRow(convertView, parent, teacher.imageUrl, teacher.name, teacher.subjectName);
        }
    }

    /** A row of item_person: avatar (the default photo when there is none), name and a detail line. */
    static View personRow(View convertView, ViewGroup parent, String image, String name, String detail) {
        // A recycled row from the ListView is reused, and a new item_person row is inflated only
        // when none is given. The avatar load then replaces the previous row's image.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_person, parent, false);
        }
        ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
        // A null or empty image loads the default photo directly. Otherwise the default photo
        // serves as a placeholder until the URL loads.
        if (TextUtils.isEmpty(image)) {
            Picasso.with(parent.getContext()).load(R.drawable.defphoto).into(avatar);
        } else {
            Picasso.with(parent.getContext()).load(image).placeholder(R.drawable.defphoto).into(avatar);
        }
        ((TextView) convertView.findViewById(R.id.name)).setText(name);
        ((TextView) convertView.findViewById(R.id.detail)).setText(detail);
        return convertView;
    }
}
