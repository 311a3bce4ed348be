/*
 * Shows who has and has not submitted one homework in one class. It builds two fragments with the
 * same workId and classId arguments and puts them in a two-tab ViewPager. Once the pager has laid
 * out, it fetches the submit result and pushes this class's top students string to every
 * registered listener. The two bottom buttons forward reminder requests to the not-submitted
 * fragment.
 */
package net.torvonia.app.xstapp.activity.homework.newversion;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.activity.homework.newversion.fragment.HassubmitFragment;
import net.torvonia.app.xstapp.activity.homework.newversion.fragment.NosubmitFragment;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.utils.ApiUrls;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 某班某次作业的提交情况：“未提交”“已提交”两个页签，数据由本页取一次（HomeworkSubmitResult）后
 * 分给两个页签；底部提醒未提交的家长（应用消息）或老师（短信，30 分钟一次）。
 * extras 同 NewSubmitActivity：workId、classid、subject_name、content。
 */
public class SubmitActivity extends CenterTitleActivity implements View.OnClickListener {

    /**
     * Callback for fragments that need the submitted student list this page fetches.
     */
    public interface OnSubmitDataListener {
        /**
         * @param data 本班已提交学生（TopStudent）的 JSON 数组
         */
        void onSubmitData(String data);
    }

    /**
     * Kept in the order added; each listener gets every matching data item, so a reply that lists
     * this classId twice calls each listener twice.
     */
    private final ArrayList<OnSubmitDataListener> listeners = new ArrayList<>();
    /**
     * Kept as a field because the reminder buttons call it; the submitted tab exists only as a
     * local.
     */
    private final NosubmitFragment nosubmitFragment = new NosubmitFragment();
    private String workId, classId, subjectName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        workId = getIntent().getStringExtra("workId");
        classId = getIntent().getStringExtra("classid");
        subjectName = getIntent().getStringExtra("subject_name");
        setToolbarTitle(subjectName + "作业提交情况");

        // One Bundle shared by both fragments, carrying workId and classId as given in the intent.
        Bundle args = new Bundle();
        args.putString("workId", workId);
        args.putString("classId", classId);
        final HassubmitFragment hassubmitFragment = new HassubmitFragment();
        nosubmitFragment.setArguments(args);
        hassubmitFragment.setArguments(args);
        final ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is the not-submitted tab, matching the titles below.
                return position == 0 ? nosubmitFragment : hassubmitFragment;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "未提交" : "已提交";
            }
        });
        ((TabLayout) findViewById(R.id.tabLayout)).setupWithViewPager(viewPager);
        findViewById(R.id.not1).setOnClickListener(this);
        findViewById(R.id.not2).setOnClickListener(this);
        // 两个页签的 View 在 ViewPager 第一次布局时才建好，数据在那之后再取
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                loadSubmitData();
            }
        });
    }

    public void addOnSubmitDataListener(OnSubmitDataListener listener) {
        listeners.add(listener);
    }

    /**
     * top 取本班学生数，这样已提交的学生都在结果里
     */
    private void loadSubmitData() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("workId", workId);
        // top is the number of contacts in the class group for classId; a group of 40 contacts
        // sends "40".
        params.put("top", "" + XSTContact.findSingleContacts(classId, XSTContact.Type_ClassGroup).size());
        XSTApp.instance.getRequestManager().sendRequest("POST", ApiUrls.homeworkSubmitResultUrl, params, new ApiClient.ToastCallback<JSONObject>(this) {
            @Override
            public void onSuccess(JSONObject json) {
                JSONArray data = json.optJSONArray("data");
                // A missing data array leaves the listeners uncalled.
                for (int i = 0; data != null && i < data.length(); i++) {
                    JSONObject item = data.optJSONObject(i);
                    // The reply may cover several classes; only the item whose classId equals this
                    // page's is passed on.
                    if (item.optString("classId").equals(classId)) {
                        for (OnSubmitDataListener listener : listeners) {
                            listener.onSubmitData(item.optString("topStudents"));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.not1) {
            // Parents are reminded through the fragment with this page's work, class and subject.
            nosubmitFragment.remindParents(workId, classId, subjectName);
        } else if (v.getId() == R.id.not2) {
            // 30 * 60 * 1000 is 1,800,000 ms; a last SMS 10 minutes ago (600,000 ms) blocks the
            // press, one 31 minutes ago lets it through.
            if (System.currentTimeMillis() - XSTApp.instance.getLastSms() < 30 * 60 * 1000) {
                Toast.makeText(this, "提醒间隔不能小于30分钟", Toast.LENGTH_SHORT).show();
                return;
            }
            // The content extra is read only here, when the teacher reminder goes out.
            nosubmitFragment.remindTeachers(workId, getIntent().getStringExtra("content"), subjectName);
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
}
