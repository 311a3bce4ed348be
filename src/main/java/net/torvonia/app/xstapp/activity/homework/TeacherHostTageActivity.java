/*
 * Shows a teacher's avatar, subjects and classes, plus the dates that have homework, grouped under
 * expandable month headers. loadData reads the saved user-info JSON to fill the header views and
 * then posts a date-range search. On success, showHistory turns the returned array into
 * DateForTeacher items and groups their timestamps by month label into monthList and
 * monthToTimestamps. The inner adapter reads those two structures directly. Tapping a date row
 * opens the homework detail screen for that timestamp in milliseconds.
 */
package net.torvonia.app.xstapp.activity.homework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.activity.homework.newversion.HomeworkDetailActivity;
import net.torvonia.app.xstapp.manager.ActionTracker;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.CurrentInfo_TeachClassInfo;
import net.torvonia.app.xstapp.model.homework.DateForTeacher;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;
import net.torvonia.app.xstapp.utils.ListViewHeights;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherHostTageActivity extends CenterTitleActivity {

    ImageView headImage;
    TextView subjectText;
    TextView classesText;
    ExpandableListView homeworkList;

    CurrentInfo currentInfo;
    ArrayList<String> subjects;
    ArrayList<String> classNames;
    ArrayList<DateForTeacher> dates;

    /**
     * Built anew by each showHistory call over the freshly built month structures.
     */
    HomeworkDateAdapter adapter;
    /**
     * Month labels in the "…年…月" form, ordered newest first; these are the adapter's group keys.
     */
    ArrayList<String> monthList;
    /**
     * Maps each month label in monthList to the second-based timestamp strings of that month,
     * newest first.
     */
    HashMap<String, ArrayList<String>> monthToTimestamps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_hostpage);

        setupToolbar();
        setToolbarTitle("历史作业");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Views must be bound before loadData runs, because loadData and its response callback
        // write into headImage, the text views and homeworkList.
        initViews();
        loadData();

        // 记录统计事件
        ActionTracker.getInstance().track(ActionTracker.ActionType.查看历史作业);
    }

    private void loadData() {
        // Gson turns the stored user-info string into CurrentInfo; if that yields null, nothing is
        // shown and no request is sent.
        currentInfo = new Gson().fromJson(XSTApp.instance.getUserInfoJson(), new TypeToken<CurrentInfo>() {
        }.getType());
        if (currentInfo == null) return;

        // Without teaching classes the header stays empty and no homework dates are requested.
        if (currentInfo.teachClass == null || currentInfo.teachClass.size() == 0) {
            return;
        }
        subjects = new ArrayList<>();
        classNames = new ArrayList<>();
        // indexOf checks keep each subject and class name once, in first-seen order; a record with
        // an empty class name adds neither its class nor its subject.
        for (CurrentInfo_TeachClassInfo info : currentInfo.teachClass) {
            //班级名为空则不计入班级列表
            if (TextUtils.isEmpty(info.className)) continue;

            if (subjects.indexOf(info.subjectName) == -1) {
                subjects.add(info.subjectName);
            }
            if (classNames.indexOf(info.className) == -1) {
                classNames.add(info.className);
            }
        }

        if (!CommonUtils.isBlank(currentInfo.image)) {
            Picasso.with(this).load(currentInfo.image).into(headImage);
        }

        // Subjects are joined with "、" and class names with line breaks, with no separator after
        // the last item; for example subjects A and B give "A、B", and an empty list gives "".
        String subjectStr = "", classNameStr = "";
        for (int i = 0; i < subjects.size(); i++) {
            if (i == subjects.size() - 1) subjectStr += subjects.get(i);
            else subjectStr += subjects.get(i) + "、";
        }
        for (int i = 0; i < classNames.size(); i++) {
            if (i == classNames.size() - 1) classNameStr += classNames.get(i);
            else classNameStr += classNames.get(i) + "\n";
        }
        subjectText.setText(subjectStr);
        classesText.setText(classNameStr);
        HashMap<String, Object> params = new HashMap<>();
        // The search window runs from CommonUtils.lastMonthStart() to CommonUtils.nextMonthEnd(),
        // sent as strings.
        params.put("startDate", "" + CommonUtils.lastMonthStart());
        params.put("endDate", "" + CommonUtils.nextMonthEnd());
        XSTApp.instance.getRequestManager().sendRequest("POST", ApiUrls.searchHomeworkByDateUrl, params, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, String message, JSONObject response, int status) {
                // A null response or a status other than 1 leaves the list empty; message and
                // success are not consulted.
                if (response == null) return;
                if (response.optInt("status") == 1) {
                    showHistory(response.optString("data"));
                }
            }
        });
    }

    private void initViews() {
        headImage = (ImageView) findViewById(R.id.img_head);
        subjectText = (TextView) findViewById(R.id.tv_subject);
        classesText = (TextView) findViewById(R.id.tv_classes);
        homeworkList = (ExpandableListView) findViewById(R.id.exl_homework);
        // The built-in group arrow is removed because getGroupView draws its own arrow in
        // indicatorView.
        homeworkList.setGroupIndicator(null);
        homeworkList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
                // Returning false leaves child taps to the click listener that getChildView
                // attaches to each row.
                return false;
            }
        });
    }

    //处理标题栏返回按钮
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes this screen instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Parses the JSON array text in data, sorts it, groups it by month and binds the result to
     * homeworkList; a JSONException keeps the items parsed before the error.
     */
    private void showHistory(String data) {
        Gson gson = new Gson();
        // dates is only created when null, so items from this call are added to any already in the
        // list.
        if (dates == null) dates = new ArrayList<DateForTeacher>();
        try {
            JSONArray arr = new JSONArray(data);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                DateForTeacher dateInfo = new DateForTeacher();
                // The timestamp is stored as decimal text; a missing value becomes "0", so the
                // Long.parseLong calls below always receive a number.
                dateInfo.timestamp = "" + obj.optLong("timestamp", 0);
                dateInfo.date = obj.optString("date", "");
                dates.add(dateInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //按时间倒序排序
        Collections.sort(dates, new Comparator() {
            public int compare(Object arg0, Object arg1) {
                return compareByTimestamp((DateForTeacher) arg0, (DateForTeacher) arg1);
            }

            public int compareByTimestamp(DateForTeacher arg0, DateForTeacher arg1) {
                Long timestamp0 = Long.parseLong(arg0.timestamp);
                Long timestamp1 = Long.parseLong(arg1.timestamp);
                //逆序
                if (timestamp0 > timestamp1) {
                    return -1;
                } else if (timestamp0 < timestamp1) {
                    return 1;
                }
                return 0;
            }
        });
        monthList = new ArrayList<String>();
        monthToTimestamps = new HashMap<String, ArrayList<String>>();

        for (int i = 0; i < dates.size(); i++) {//遍历所有的Date
            final DateForTeacher date = dates.get(i);
            //对月进行分组
            String month;
            month = CommonUtils.formatTimestamp(date.timestamp, true);
            // Only the text up to and including "月" is kept, so a formatted value of the form
            // year年month月day日 becomes year年month月 and all days of one month share a key.
            month = month.substring(0, month.indexOf("月") + 1);
            // Since dates is already newest first, months enter monthList in descending order, and
            // each timestamp is appended to its month's list in the same order.
            if (monthList.indexOf(month) == -1) {
                monthList.add(month);
            }
            if (monthToTimestamps.containsKey(month)) {
                monthToTimestamps.get(month).add(date.timestamp);
            } else {
                ArrayList<String> list = new ArrayList<String>();
                list.add(date.timestamp);
                monthToTimestamps.put(month, list);
            }
        }

        // Sorting is only needed with two or more months; toMonthIndex gives the numeric order.
        if (monthList.size() > 1) {
            //按月份降序排序
            Collections.sort(monthList, new Comparator() {
                public int compare(Object arg0, Object arg1) {
                    return compareMonths((String) arg0, (String) arg1);
                }

                public int compareMonths(String arg0, String arg1) {
                    if (toMonthIndex(arg0) > toMonthIndex(arg1)) {
                        return -1;
                    } else if (toMonthIndex(arg0) < toMonthIndex(arg1)) {
                        return 1;
                    }
                    return 0;
                }
            });
        }


        // Each month's timestamp list with more than one entry is sorted again, newest first, by
        // numeric value rather than by string order.
        Iterator iterator = monthToTimestamps.keySet().iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            if (monthToTimestamps.size() > 0 && monthToTimestamps.get(key) != null && monthToTimestamps.get(key).size() > 1) {
                //对某一月份下的日期进行降序排序
                Collections.sort(monthToTimestamps.get(key), new Comparator() {
                    public int compare(Object arg0, Object arg1) {
                        return compareTimestamps((String) arg0, (String) arg1);
                    }

                    public int compareTimestamps(String arg0, String arg1) {
                        Long time0 = Long.parseLong(arg0);
                        Long time1 = Long.parseLong(arg1);
                        if (time0 > time1) {
                            return -1;
                        } else if (time0 < time1) {
                            return 1;
                        }

                        return 0;
                    }
                });
            }
        }

        adapter = new HomeworkDateAdapter(this, monthList, monthToTimestamps);
        homeworkList.setAdapter(adapter);
        // The height is recomputed now and on every expand or collapse, because the number of
        // visible rows changes each time.
        ListViewHeights.setExpandableListViewHeight(homeworkList);
        homeworkList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int i) {
                ListViewHeights.setExpandableListViewHeight(homeworkList);
            }
        });
        homeworkList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int i) {
                ListViewHeights.setExpandableListViewHeight(homeworkList);
            }
        });

    }

    /**
     * Parses the digits before "年" as the year and those between "年" and "月" as the month and
     * returns year*12+month, so "5年3月" gives 63. Because month is at most 12, a later year always
     * scores higher, which gives a strict chronological key.
     */
    int toMonthIndex(String name) {
        String year = name.substring(0, name.indexOf("年")), month = name.substring(name.indexOf("年") + 1, name.indexOf("月"));
        int yearNo = Integer.parseInt(year);
        int monthNo = Integer.parseInt(month);
        return yearNo * 12 + monthNo;
    }

    /**
     * Caches the row's child views in the row's tag; child rows fill only dateView.
     */
    class ViewHolder {
        TextView dateView;
        TextView checkableView;
        ImageView indicatorView;
    }

    /**
     * Reads groups from groupKeys and children from childrenMap; every group key is expected to
     * have a list in the map, since getChild and getChildrenCount dereference it directly.
     */
    class HomeworkDateAdapter extends BaseExpandableListAdapter {
        Context context;
        /**
         * One holder field is shared by group and child rows and is reassigned on every
         * getGroupView or getChildView call.
         */
        ViewHolder holder;
        ArrayList<String> groupKeys;
        HashMap<String, ArrayList<String>> childrenMap;

        public HomeworkDateAdapter(Context context, ArrayList<String> groupKeys, HashMap<String, ArrayList<String>> childrenMap) {
            this.context = context;
            this.groupKeys = groupKeys;
            this.childrenMap = childrenMap;
        }

        @Override
        public Object getChild(int arg0, int arg1) {
            return childrenMap.get(groupKeys.get(arg0)).get(arg1);
        }

        @Override
        public long getChildId(int arg0, int arg1) {
            // Joins the decimal digits of both positions, so group 2 with child 5 gives 25.
            return Long.parseLong("" + arg0 + arg1);
        }

        @Override
        public int getGroupCount() {
            return groupKeys.size();
        }

        @Override
        public int getChildrenCount(int arg0) {
            return childrenMap.get(groupKeys.get(arg0)).size();
        }

        @Override
        public Object getGroup(int arg0) {
            return groupKeys.get(arg0);
        }

        @Override
        public long getGroupId(int arg0) {
            return arg0;
        }

        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            // Rows are not selectable; taps are handled by each child row's own click listener.
            return false;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context, R.layout.item_hostpage_parentview, null); //加载月份分组的item布局
                holder.dateView = (TextView) convertView.findViewById(R.id.homework_date);
                holder.checkableView = (TextView) convertView.findViewById(R.id.tv_checkable);
                holder.indicatorView = (ImageView) convertView.findViewById(R.id.Indicator);
                convertView.setTag(holder); //设置ViewHolder对象作为View的标志

            } else { //如果之前保存了一个viewholder标志，则直接读出，提升效率
                holder = (ViewHolder) convertView.getTag();
            }
            // Recycled views are re-initialised here: the position is reset, the checkable label
            // is hidden and the arrow follows isExpanded, pointing down when expanded and right
            // when collapsed.
            holder.dateView.setLeft(0);
            String key = groupKeys.get(groupPosition);
            // Trims the key after "月" so the header shows only the year-and-month label.
            String month = key.substring(0, key.indexOf("月") + 1);
            holder.checkableView.setVisibility(View.GONE);
            holder.indicatorView.setImageDrawable(getResources().getDrawable(isExpanded ? R.drawable.ic_arrow_gray_bottom : R.drawable.ic_arrow_gray_right));


            holder.dateView.setText(month);

            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup viewGroup) {
            // This is the second-based timestamp string for the tapped date; the rows come from
            // item_hostpage_childview, which holds only a date text.
            String time = childrenMap.get(groupKeys.get(groupPosition)).get(childPosition);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context, R.layout.item_hostpage_childview, null); //加载日期子项的item布局
                holder.dateView = (TextView) convertView.findViewById(R.id.homework_date);
                convertView.setTag(holder); //设置ViewHolder对象作为View的标志
            } else { //如果之前保存了一个viewholder标志，则直接读出，提升效率
                holder = (ViewHolder) convertView.getTag();
            }

            // A new listener is set on every bind, so a recycled row opens the date now shown
            // rather than the one it first displayed.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(TeacherHostTageActivity.this, HomeworkDetailActivity.class);
                    i.putExtra("type", 2);

                    // The stored value is in seconds and is sent in milliseconds, so "12" becomes
                    // "12000"; type 2 is passed along with it.
                    String timestamapString = "" + Long.parseLong(childrenMap.get(groupKeys.get(groupPosition)).get(childPosition)) * 1000;
                    i.putExtra("timestamp", timestamapString);
                    startActivity(i);
                }
            });
            String date = CommonUtils.formatTimestamp(time, true);
            // Cuts the formatted text after "年", so the row shows only the month and day, since
            // the group header already shows the year.
            date = date.substring(date.indexOf("年") + 1);

            holder.dateView.setText(date);

            return convertView;

        }
    }

}
