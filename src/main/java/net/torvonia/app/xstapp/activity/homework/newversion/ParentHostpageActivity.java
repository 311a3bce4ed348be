/*
 * Shows a parent the homework of one child at a time. loadChildren picks the children from the
 * stored user info, the spinner selects one, and onItemSelected posts a list request for that
 * child. The reply is sorted newest first, grouped by day and written into days and rows, which
 * share indexes so that a tapped row opens its day. childIndex marks the child whose list is shown
 * and lets late replies for another child be dropped.
 */
package net.torvonia.app.xstapp.activity.homework.newversion;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.CurrentInfo_StudentClassInfo;
import net.torvonia.app.xstapp.model.homework.HomeworkSubject;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONObject;

/**
 * 家长的作业主页（应用 904）：选孩子，按天列出孩子上月初到下月底的作业（新的在前），
 * 点某天打开作业详情（type 3，可提交）。孩子取自当前用户信息里该校（intent 的 schoolid）的学生班级，
 * 该校没有时取全部。
 */
public class ParentHostpageActivity extends CenterTitleActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Student class entries from the user info; spinner position n is children.get(n).
     */
    private final ArrayList<CurrentInfo_StudentClassInfo> children = new ArrayList<>();
    /** 每一行是一天的作业，按日期倒序 */
    private final ArrayList<List<HomeworkSubject>> days = new ArrayList<>();
    /**
     * Display rows for SimpleAdapter with the keys "date" and "subjects"; row n describes
     * days.get(n), so the two lists are always cleared and filled together.
     */
    private final ArrayList<Map<String, String>> rows = new ArrayList<>();
    /**
     * -1 matches no position, so the first selection always sends a request.
     */
    private int childIndex = -1;
    private ListView listView;
    private SimpleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_hostpage);
        setupToolbar();
        setToolbarTitle("作业");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadChildren();
        if (children.isEmpty()) {
            Toast.makeText(this, "请去认证身份中认证家长身份", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ArrayList<String> names = new ArrayList<>();
        for (CurrentInfo_StudentClassInfo child : children) {
            names.add(child.studentName + "  " + child.className);
        }
        Spinner childSpinner = (Spinner) findViewById(R.id.child_spinner);
        childSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names));
        childSpinner.setOnItemSelectedListener(this);

        listView = (ListView) findViewById(R.id.listView);
        // The empty view shows while rows is empty, including before the first reply arrives.
        listView.setEmptyView(findViewById(R.id.empty));
        adapter = new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"date", "subjects"}, new int[]{android.R.id.text1, android.R.id.text2});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes days because each row was added together with its day.
                openDay(days.get(position));
            }
        });
        // Loads the first child directly; when the spinner then reports position 0, childIndex
        // already equals it and no second request goes out.
        onItemSelected(null, null, 0, 0);
    }

    private void loadChildren() {
        CurrentInfo info = new Gson().fromJson(XSTApp.instance.getUserInfoJson(), new TypeToken<CurrentInfo>() {
        }.getType());
        if (info == null || info.studentClass == null) {
            return;
        }
        String schoolId = getIntent().getStringExtra("schoolid");
        for (CurrentInfo_StudentClassInfo item : info.studentClass) {
            // A child counts only with a non-blank class name and the intent's school id, compared
            // as a string.
            if (!CommonUtils.isBlank(item.className) && String.valueOf(item.schoolId).equals(schoolId)) {
                children.add(item);
            }
        }
        // With no child in that school, every child that has a class name is taken instead.
        if (children.isEmpty()) {
            for (CurrentInfo_StudentClassInfo item : info.studentClass) {
                if (!CommonUtils.isBlank(item.className)) {
                    children.add(item);
                }
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // 初次显示时下拉框也会回调一次，同一个孩子不重复请求
        if (position == childIndex) {
            return;
        }
        // Set before the request, so a reply can be checked against the child selected now.
        childIndex = position;
        HashMap<String, Object> params = new HashMap<>();
        params.put("studentId", "" + children.get(position).studentId);
        // The window runs from the start of last month to the end of next month, computed when the
        // child is selected.
        params.put("startDate", "" + CommonUtils.lastMonthStart());
        params.put("endDate", "" + CommonUtils.nextMonthEnd());
        // Copy of the position for the callback, compared with childIndex when the reply comes in.
        final int requested = position;
        XSTApp.instance.getRequestManager().sendRequest("POST", ApiUrls.getHomeworkListUrl, params, new ApiClient.ToastCallback<JSONObject>(this) {
            @Override
            public void onSuccess(JSONObject json) {
                // 等待期间换了孩子时丢掉旧结果
                if (requested == childIndex) {
                    showHomework(json.optString("data"));
                }
            }
        });
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    private void showHomework(String data) {
        ArrayList<HomeworkSubject> list = new Gson().fromJson(data, new TypeToken<ArrayList<HomeworkSubject>>() {
        }.getType());
        // Both lists are cleared even when data parses to null, so a reply without data shows the
        // empty view.
        days.clear();
        rows.clear();
        if (list != null) {
            Collections.sort(list, new Comparator<HomeworkSubject>() {
                @Override
                public int compare(HomeworkSubject a, HomeworkSubject b) {
                    // Comparing b before a gives newest first; items at 18:00 and 08:00 on one day
                    // come out with 18:00 first.
                    return CommonUtils.parseDate(b.date).compareTo(CommonUtils.parseDate(a.date));
                }
            });
            // 按日期（yyyy-MM-dd）分组，保持倒序
            LinkedHashMap<String, List<HomeworkSubject>> byDay = new LinkedHashMap<>();
            for (HomeworkSubject item : list) {
                // The first ten characters are the day, so items at different times on one day
                // share a key, and LinkedHashMap keeps the newest-first order in which days first
                // appear.
                String day = item.date.substring(0, 10);
                if (!byDay.containsKey(day)) {
                    byDay.put(day, new ArrayList<HomeworkSubject>());
                }
                byDay.get(day).add(item);
            }
            for (Map.Entry<String, List<HomeworkSubject>> entry : byDay.entrySet()) {
                StringBuilder subjects = new StringBuilder();
                for (HomeworkSubject item : entry.getValue()) {
                    // The separator goes only between names: subjects A then B give "A、B".
                    subjects.append(subjects.length() == 0 ? "" : "、").append(item.subjectName);
                }
                HashMap<String, String> row = new HashMap<>();
                row.put("date", CommonUtils.formatChineseDate(entry.getKey()));
                row.put("subjects", subjects.toString());
                rows.add(row);
                // days gets its entry in the same step as rows, which keeps their indexes aligned.
                days.add(entry.getValue());
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 作业详情按作业 id 取出当天该班的全部学科作业
     */
    private void openDay(List<HomeworkSubject> day) {
        // After the sort the first item is the newest of that day; its work id and time stand for
        // the whole day.
        HomeworkSubject first = day.get(0);
        Intent intent = new Intent(this, HomeworkDetailActivity.class);
        intent.putExtra("type", 3);
        intent.putExtra("workId", first.workId);
        // The class id comes from the child selected now, which is the child whose list is shown.
        intent.putExtra("classid", "" + children.get(childIndex).classId);
        // Milliseconds of the first item's parsed date.
        intent.putExtra("timestamp", "" + CommonUtils.parseDate(first.date).getTime());
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
