/*
 * Shows one school's menu for the week, taken from cached or freshly fetched JSON. onCreate reads
 * the target school id, and loadSchools builds the user's schools from stored user info, handing
 * managers of that school to PostcaipuActivity. Any cached menu text is drawn at once and a fresh
 * request always follows. That response is cached with setSchoolCaipu and parsed again. parseCaipu
 * fills caipuBySchool keyed by school id, and showWeek renders that school's thisWeek rows, giving
 * placeholders to days before this week's Monday. schoolId is shared state: when the intent has
 * none, the first parsed entry sets it.
 */
package net.torvonia.app.xstapp.activity.caipu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.activity.caipu.adapter.WeekAdapter;
import net.torvonia.app.xstapp.manager.ActionTracker;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.CurrentInfo_StudentClassInfo;
import net.torvonia.app.xstapp.model.CurrentInfo_TeachClassInfo;
import net.torvonia.app.xstapp.model.caipu.CaiPuWeek;
import net.torvonia.app.xstapp.model.caipu.Caipu;
import net.torvonia.app.xstapp.model.caipu.CaipuSchool;
import net.torvonia.app.xstapp.ui.LoadingDialog;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaipuActivity extends CenterTitleActivity {

    RecyclerView recyclerView;
    WeekAdapter adapter;
    /**
     * Cleared and refilled on each showWeek, which also builds a new adapter each time.
     */
    ArrayList<CaiPuWeek> weeks = new ArrayList<>();
    LoadingDialog progressDialog;
    View emptyView;
    /**
     * Comes from the "schoolid" extra, and parseCaipu fills it from the first entry only when it
     * is empty.
     */
    String schoolId;
    /**
     * Kept across parses, so a later response overwrites schools it contains and keeps those it
     * lacks.
     */
    HashMap<String, Caipu> caipuBySchool;//学校和菜谱
    /**
     * Duplicates are found with contains and indexOf, so CaipuSchool's equals decides which
     * entries count as the same school.
     */
    ArrayList<CaipuSchool> schools;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caipu);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle("一周菜谱");

        schoolId = getIntent().getStringExtra("schoolid");
        // Created before loadSchools, because the network callback dismisses it even if this
        // screen has already redirected.
        progressDialog = new LoadingDialog(this);
        initRecyclerView();
        loadSchools();
        // The loading dialog only appears when nothing is cached and loadSchools did not finish this
        // screen. The request is sent either way.
        if (TextUtils.isEmpty(XSTApp.instance.getSchoolCaipu())) {
            if (!isFinishing())
                progressDialog.show();
        } else {
            parseCaipu(XSTApp.instance.getSchoolCaipu());
        }
        requestCaipu();
        ActionTracker.getInstance().track(ActionTracker.ActionType.查看菜谱);
    }

    void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_food);
        emptyView = findViewById(R.id.no_caipu);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    void requestCaipu() {
        HashMap<String, Object> params = new HashMap<>();
        // No parameters are sent, so the response lists every school and the target school is
        // picked locally in showWeek.
        XSTApp.instance.getRequestManager().sendRequest("GET", ApiUrls.getCaiPuListUrl, params, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, String message, JSONObject response, int status) {
                progressDialog.dismiss();
                if (success) {
                    // A missing "data" gives "", which is cached too, so the next launch finds no
                    // cache and shows the loading dialog.
                    String data = response.optString("data", "");
                    XSTApp.instance.setSchoolCaipu(data);
                    parseCaipu(data);
                }
            }
        });
    }

    /**
     * Can run twice in one launch, first on cached text and then on the network response.
     */
    private void parseCaipu(String data) {
        if (TextUtils.isEmpty(data)) {
            progressDialog.dismiss();
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            return;
        }
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        try {
            JSONArray jsonArray = new JSONArray(data);
            if (caipuBySchool == null) {
                caipuBySchool = new HashMap<>();
            }
            JSONObject jsonObject;
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.optJSONObject(i);
                // An element may be a JSON object or a string holding JSON; optJSONObject returns
                // null for a string, so the text is parsed instead.
                if (jsonObject == null) {
                    jsonObject = new JSONObject(jsonArray.optString(i));
                }
                Caipu caipu = new Caipu(jsonObject);
                // Without a school id from the intent, the first entry's school is the one
                // displayed.
                if (TextUtils.isEmpty(schoolId)) schoolId = caipu.schoolID;
                caipuBySchool.put(caipu.schoolID, caipu);
            }

            showWeek();
        } catch (JSONException e) {
            // On a parse error, entries added before the failure stay in the map and showWeek is
            // skipped.
            e.printStackTrace();
        }
    }

    void showWeek() {
        if (caipuBySchool == null)
            return;
        weeks.clear();
        // The empty view shows when the school has no entry, an empty thisWeek, or the literal
        // "[]".
        if (caipuBySchool.get(schoolId) == null || TextUtils.isEmpty(caipuBySchool.get(schoolId).thisWeek) || caipuBySchool.get(schoolId).thisWeek.equals("[]")) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

        Gson gson = new Gson();
        // thisWeek is itself JSON text holding an array of day entries.
        ArrayList<CaiPuWeek> cps = gson.fromJson(caipuBySchool.get(schoolId).thisWeek, new TypeToken<ArrayList<CaiPuWeek>>() {
        }.getType());
        weeks.addAll(cps);
        CaiPuWeek cp;
        for (int i = 0; i < weeks.size(); i++) {
            cp = weeks.get(i);
            // A day dated before this week's Monday gets placeholder text and the date of today
            // plus its index; for example, on a Wednesday index 2 gets Friday's date.
            if (CommonUtils.parseDate(cp.date).before(getMondayDate())) {
                cp.cook = "目前暂无菜谱";
                cp.date = CommonUtils.addDays(new Date(),i);
            }
        }
        adapter = new WeekAdapter(CaipuActivity.this, weeks, false);
        recyclerView.setAdapter(adapter);
    }

    void loadSchools() {
        Gson gson = new Gson();
        // Parsed again here rather than shared with other screens.
        CurrentInfo currentInfo = gson.fromJson(XSTApp.instance.getUserInfoJson(), new TypeToken<CurrentInfo>() {
        }.getType());
        schools = new ArrayList<>();
        CaipuSchool caipuSchool;
        if (currentInfo.studentClass != null) {
            for (CurrentInfo_StudentClassInfo studentClassInfo : currentInfo.studentClass) {
                caipuSchool = new CaipuSchool();
                // The id is turned into text so it can be compared with the intent's string extra.
                caipuSchool.schoolId = studentClassInfo.schoolId + "";
                // The first listing of a school wins, so only its name is kept.
                if (schools.contains(caipuSchool))
                    continue;
                caipuSchool.schoolName = studentClassInfo.schoolName;
                schools.add(caipuSchool);
            }
        }
        if (currentInfo.teachClass != null) {
            for (CurrentInfo_TeachClassInfo teachClassInfo : currentInfo.teachClass) {
                caipuSchool = new CaipuSchool();
                caipuSchool.schoolId = teachClassInfo.schoolId + "";
                // For a school already listed, only the stored entry changes; userType 10 marks a
                // manager.
                if (schools.contains(caipuSchool)) {
                    //如果已存在 判断是否管理员
                    if (teachClassInfo.userType == 10) {
                        // indexOf finds the entry already stored, which may have come from the
                        // student list.
                        schools.get(schools.indexOf(caipuSchool)).isManager = true;
                        schools.get(schools.indexOf(caipuSchool)).schoolName = teachClassInfo.schoolName + " (管理员)";
                    }
                    continue;
                }
                if (teachClassInfo.userType == 10) {
                    caipuSchool.isManager = true;
                    caipuSchool.schoolName = teachClassInfo.schoolName + " (管理员)";
                } else {
                    caipuSchool.schoolName = teachClassInfo.schoolName;
                }
                schools.add(caipuSchool);
            }
        }
        // finish() does not end this method, but with no schools the loop below has nothing to
        // match.
        if (schools.size() == 0) {
            Toast.makeText(this, "验证学校信息失败", Toast.LENGTH_SHORT).show();
            finish();
        }

        for (CaipuSchool camSchool : schools) {
            // Only a managed school equal to the requested id redirects, opening the posting
            // screen with that id and closing this one.
            if (camSchool.schoolId.equals(schoolId) && camSchool.isManager) {
                Intent intent = new Intent(CaipuActivity.this, PostcaipuActivity.class);
                intent.putExtra("schoolId", schoolId);
                startActivity(intent);
                finish();
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the screen directly and consumes the key.
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 获取当前时间所在周的周一
     */
    public Date getMondayDate() {
        Calendar cd = Calendar.getInstance();
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so minus 1 gives Monday=1 and Sunday=0,
        // and Sunday is remapped to 7 so it belongs to the week that began the Monday before.
        int dayOfWeek = cd.get(Calendar.DAY_OF_WEEK) - 1;
        if (dayOfWeek == 0)
            dayOfWeek = 7;
        // Steps back dayOfWeek-1 days: Wednesday (3) moves back 2, and Sunday (7) moves back 6.
        cd.add(Calendar.DATE, -dayOfWeek + 1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        try {
            // Formatting and parsing again drops the time of day, leaving midnight of Monday; if
            // parsing fails, Monday with the current time is returned.
            return sdf.parse(sdf.format(cd.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
            return cd.getTime();
        }
    }
}
