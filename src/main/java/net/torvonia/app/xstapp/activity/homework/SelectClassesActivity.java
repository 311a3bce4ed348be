/*
 * Builds the teacher's homework-assignment screen from the user-info JSON held by XSTApp. loadData
 * parses it into CurrentInfo and skips teach classes with a blank class, subject or school name.
 * It folds each remaining class into a Local_SubjectHomework that counts as equal to it, sorts the
 * result, and hands it to SubjectAdapter. Each list row shows one subject with a grid of its
 * classes. initViews must run before loadData, because loadData and updateEmptyState write to
 * listView and to the two root views, showing one and hiding the other.
 */
package net.torvonia.app.xstapp.activity.homework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.BaseActivity;
import net.torvonia.app.xstapp.adapter.GroupContentAdapter;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.CurrentInfo_TeachClassInfo;
import net.torvonia.app.xstapp.model.homework.Local_HomeworkClass;
import net.torvonia.app.xstapp.model.homework.Local_SubjectHomework;
import net.torvonia.app.xstapp.utils.AppUtils;
import net.torvonia.app.xstapp.utils.CommonUtils;
import net.torvonia.app.xstapp.utils.ListViewHeights;
import net.torvonia.app.xstapp.utils.SortKeyProvider;

public class SelectClassesActivity extends BaseActivity {
    ArrayList<Local_SubjectHomework> subjectHomeworks;
    ListView listView;
    CurrentInfo currentInfo;
    SubjectAdapter subjectAdapter;
    View noClassRoot, selectClassRoot;

    /**
     * Built when the activity object is created, before onCreate, so the button bound in initViews
     * already has a listener to receive.
     */
    View.OnClickListener joinClickListener = new JoinClickListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_classes);
        setupToolbar();
        setToolbarTitle("布置家庭作业");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
        loadData();
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.listView);
        findViewById(R.id.join).setOnClickListener(joinClickListener);

        noClassRoot = findViewById(R.id.no_class_root);
        selectClassRoot = findViewById(R.id.select_class_root);
    }


    public void setOwnerStyle(View view) {
        startActivity(new Intent(this, OwnerhomeworkStyleActivity.class));
    }

    private void loadData() {

        // 解析
        currentInfo = new Gson().fromJson(XSTApp.instance.getUserInfoJson(),
                new CurrentInfoType(this).getType());
        // subjectHomeworks has not been built yet at this point, so updateEmptyState always takes
        // its empty branch and shows the no-class view.
        if (currentInfo == null || currentInfo.teachClass == null || currentInfo.teachClass.size() == 0) {
            updateEmptyState();
            return;
        }

        // 将教学班转换为本地作业班班
        subjectHomeworks = new ArrayList<Local_SubjectHomework>();
        for (int i = 0; i < currentInfo.teachClass.size(); i++) {
            CurrentInfo_TeachClassInfo c = currentInfo.teachClass.get(i);
            // A class missing any of these three names is dropped entirely and never reaches the
            // list.
            if (CommonUtils.isBlank(c.className) || CommonUtils.isBlank(c.subjectName) || CommonUtils.isBlank(c.schoolName)) {
                continue;
            }
            Local_SubjectHomework subjectHomework = new Local_SubjectHomework();
            Local_HomeworkClass homeworkClass = new Local_HomeworkClass();

            homeworkClass.className = c.className;
            homeworkClass.classId = c.classId;
            homeworkClass.schoolId = c.schoolId;
            homeworkClass.schoolName = c.schoolName;

            subjectHomework.schoolId = c.schoolId;        // 学校id
            subjectHomework.sysSubjectId = c.sysSubjectId;        // 系统学科id
            subjectHomework.schoolName = c.schoolName;
            subjectHomework.teacherId = c.teacherId;
            subjectHomework.subjectName = c.subjectName;
            subjectHomework.subjectId = c.subjectId;
            // Grouping depends on Local_SubjectHomework's equals, since contains and indexOf both
            // use it. For example, two teach classes whose copied fields make them equal become
            // one subject row holding both classes. A class already present in that row is not
            // added twice.
            if (subjectHomeworks.contains(subjectHomework)) {
                Local_SubjectHomework existing = subjectHomeworks.get(subjectHomeworks.indexOf(subjectHomework));
                if (!existing.homeworkClasses.contains(homeworkClass))
                    existing.homeworkClasses.add(homeworkClass);
            } else {
                subjectHomework.homeworkClasses.add(homeworkClass);
                subjectHomeworks.add(subjectHomework);
            }
        }
        // 排序
        SortKeyProvider sortKeyProvider = SortKeyProvider.getInstance();
        Collections.sort(subjectHomeworks, new SubjectComparator(this, sortKeyProvider));

        // The list can still be empty here even though teachClass was not, when every entry was
        // skipped for a blank name. The same check then shows the no-class view instead of an
        // adapter.
        if (updateEmptyState()) {
            return;
        } else {
            subjectAdapter = new SubjectAdapter(this, subjectHomeworks);
            listView.setAdapter(subjectAdapter);
            ListViewHeights.setListViewHeight(listView, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cs, menu);
        // The first item inflated from menu_cs is retitled, whatever title the menu resource gives
        // it.
        menu.getItem(0).setTitle("历史作业");
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true when the empty view is shown, so loadData can stop before creating the adapter.
     */
    boolean updateEmptyState() {
        if (subjectHomeworks == null || subjectHomeworks.size() == 0) {
            noClassRoot.setVisibility(View.VISIBLE);
            selectClassRoot.setVisibility(View.GONE);
            return true;
        } else {
            noClassRoot.setVisibility(View.GONE);
            selectClassRoot.setVisibility(View.VISIBLE);
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // This branch does not return, so the item also passes on to the superclass handler.
        if (item.getItemId() == R.id.action_done) {
            startActivity(new Intent(SelectClassesActivity.this, TeacherHostTageActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    static class ViewHolder {
        TextView subjectName;
        TextView schoolName;
        CheckBox allClassCheck;
        GridView groupContent;
        Button setHomework;
    }

    class SubjectAdapter extends BaseAdapter {

        Context context;
        private ArrayList<Local_SubjectHomework> homeworks;


        public SubjectAdapter(Context context, @NonNull ArrayList<Local_SubjectHomework> homeworks) {
            this.context = context;
            this.homeworks = homeworks;
        }

        @Override
        public int getCount() {
            return homeworks.size();
        }

        @Override
        public Object getItem(int position) {
            return homeworks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Local_SubjectHomework subjectHomework = homeworks.get(position);
            ViewHolder holder;
            // Rows are recycled. A fresh row inflates its layout and caches its views in a
            // ViewHolder stored as the tag, while a reused row reads the holder back. Everything
            // below is set again on each bind, because a recycled row may have shown another
            // subject.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context, R.layout.item_homework_subject, null);
                holder.subjectName = (TextView) convertView.findViewById(R.id.sublect_name);
                holder.allClassCheck = (CheckBox) convertView.findViewById(R.id.allclass);
                holder.groupContent = (GridView) convertView.findViewById(R.id.groupcontent);
                holder.setHomework = (Button) convertView.findViewById(R.id.set_homework);
                holder.schoolName = (TextView) convertView.findViewById(R.id.tv_schoolname);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The school name is hidden when the row above has the same schoolId, so a run of rows
            // from one school shows its name once. For example, rows 0 and 1 both with schoolId 7
            // show the name only on row 0.
            if (position > 0 && subjectHomework.schoolId == homeworks.get(position - 1).schoolId) {
                holder.schoolName.setVisibility(View.GONE);
            } else {
                holder.schoolName.setVisibility(View.VISIBLE);
            }
            holder.schoolName.setText(subjectHomework.schoolName);
            holder.subjectName.setText(subjectHomework.subjectName);
            holder.allClassCheck.setChecked(subjectHomework.isChecked);
            // New listeners are created for each bind so that clicks act on this position's
            // subjectHomework, not on the subject the recycled row showed before.
            holder.setHomework.setOnClickListener(new SetHomeworkClickListener(this, subjectHomework));

            // The grid receives the list returned by AppUtils.copyList, not homeworkClasses
            // itself. The class-select callback and the all-class listener get the subject and the
            // adapter to work between the two.
            GroupContentAdapter groupContentAdapter = new GroupContentAdapter(context, AppUtils.copyList(subjectHomework.homeworkClasses));
            holder.groupContent.setAdapter(groupContentAdapter);
            groupContentAdapter.setOnClassSelectListener(new ClassSelectCallback(this, subjectHomework, holder));
            // The grid height is only set when the subject has at least one class. An empty
            // subject keeps whatever height the layout or a previous bind left.
            if (subjectHomework.homeworkClasses.size() > 0) {
                ListViewHeights.setGridViewHeight(holder.groupContent, 2, 5);
            }

            holder.allClassCheck.setOnClickListener(new AllClassCheckClickListener(this, subjectHomework, groupContentAdapter));
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }


}
