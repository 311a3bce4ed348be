/*
 * Shows a parent's weekly course grid for one child at a time, switchable from a popup menu on the
 * title. onCreate reads the child-to-class pairs for the current school from the stored user info,
 * renders any cached schedule, and posts the class ids to the server; a successful reply is cached
 * and rendered again. fillSchedule stores course items per class, then switchStudent clears and
 * rebuilds the grid for the selected child through renderSchedule, buildColumn and addCourseCell.
 * The grid has a row-number column plus seven weekday columns, with today's column tinted and
 * scrolled toward the centre.
 */
package net.torvonia.app.xstapp.activity.schedule;

import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.manager.ActionTracker;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.CurrentInfo_StudentClassInfo;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentScheduleActivity extends CenterTitleActivity implements View.OnClickListener,
   View.OnTouchListener{

   /**
    * School id as a decimal string; loadStudentsFromCurrentInfo compares it with Integer.parseInt,
    * so it must be numeric.
    */
   String schoolId;
   /**
    * Distinct class ids of the qualifying children, sent in the request; stays null when the user
    * info lists no classes, and requestSchedule then finishes the activity.
    */
   ArrayList<String> classIds;
   View emptyView;
   TextView headerText;

   /**
    * Child id to child name, used for the toolbar title and the popup menu entries.
    */
   Map<String, String> studentNames_parse;
   /**
    * Child id to class id; a child listed twice keeps the class from its last qualifying entry.
    */
   Map<String, String> studentClassIds;

   ScrollView scrollView;
   HorizontalScrollView horizontalScrollView;
   LinearLayout scheduleLayout;

   /**
    * Empty until loadStudentsFromCurrentInfo picks the first qualifying child.
    */
   String selectedStudentId = "";
   String selectedClassId = "";


   /**
    * Course items per class id from the latest schedule data; entries are replaced per class but
    * never removed, so a class missing from a newer reply keeps its older items.
    */
   Map<String, JSONArray> courseItemsByClass = new HashMap<String, JSONArray>();
   /**
    * Reset to 0 by switchStudent, raised to the largest sheetOrder found, and then to at least 8
    * by renderSchedule.
    */
   int maxSheetOrder = 0;

   /**
    * Course name per cell key for the selected class, holding one name per cell, so a later item
    * in the same slot overwrites an earlier one.
    */
   Map<String, String> courseNames = new HashMap<String, String>();



   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_student_schedule);

      setupToolbar();
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      setToolbarTitle("孩子课程表");

      schoolId = getIntent().getStringExtra("schoolid");
      findViewById(R.id.titlelayout).setOnClickListener(this);

      ImageView arrowView = (ImageView) findViewById(R.id.topbararrow);
      if (arrowView != null) {
         arrowView.setColorFilter(getResources().getColor(R.color.titlebar));
      }

      // Without the intent extra, the account value is used as the school id.
      if (TextUtils.isEmpty(schoolId)) {
         schoolId = XSTApp.instance.account;
      }

      scrollView = (ScrollView)findViewById(R.id.scrollView);
      headerText = (TextView)findViewById(R.id.textView);
      horizontalScrollView = (HorizontalScrollView)findViewById(R.id.horizontalScrollView);
      emptyView = findViewById(R.id.no_schedule);
      // One gesture on the vertical scroll view also drives the horizontal one, through onTouch.
      scrollView.setOnTouchListener(this);

      scheduleLayout = (LinearLayout)findViewById(R.id.layout_schedule);
      // Children must be loaded first: requestSchedule finishes the activity while classIds is
      // still null, and rendering needs the selection made here.
      loadStudentsFromCurrentInfo();
      requestSchedule();
      // The cached schedule from an earlier successful request is rendered right away; the guard
      // skips it once requestSchedule has finished the activity.
      if (classIds != null) {
         parseSchedule(XSTApp.instance.getStudentSchedule());
      }
      ActionTracker.getInstance().track(ActionTracker.ActionType.查看孩子课表);
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         finish();
         return true;
      }
      return super.onKeyDown(keyCode, event);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == android.R.id.home) {
         finish();
         return true;
      }

      return super.onOptionsItemSelected(item);
   }

   private void requestSchedule() {
      if (classIds == null) {
         finish();
         return;
      }

      JSONArray classIdArray = new JSONArray();
      for (String cid : classIds) {
         classIdArray.put(cid);
      }

      JSONObject params = new JSONObject();
      try {
         params.put("schoolId", schoolId);
         params.put("classId", classIdArray);
      } catch (JSONException e){
         e.printStackTrace();
      }

      XSTApp.instance.getRequestManager().sendJsonRequest("POST", ApiUrls.studentCourseUrl, params.toString(), new ApiClient.ResponseCallback<JSONObject>() {
         @Override
         public void onResult(boolean success, String message, JSONObject bean, int statusCode) {

            // On success the grid is rebuilt from the reply, and the raw data string is cached for
            // the next onCreate.
            if (success) {
               fillSchedule(bean.optJSONArray("data"));
               XSTApp.instance.setStudentSchedule(bean.optString("data"));
            }
         }
      });
   }

   void parseSchedule(String st) {
      try {
         JSONArray scheduleArray = new JSONArray(st);
         // An empty cached array is not rendered, and a parse failure is only logged.
         if (scheduleArray.length() > 0) {
            fillSchedule(scheduleArray);
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   void fillSchedule(JSONArray scheduleArray) {
      for (int i = 0; i < scheduleArray.length(); i++) {
         JSONObject scheduleObject = scheduleArray.optJSONObject(i);
         String classId = scheduleObject.optString("classId");
         JSONArray array = scheduleObject.optJSONArray("studentCourseItem");
         courseItemsByClass.put(classId, array);
      }

      headerText.setText(String.format("本周日期：%s——%s，%s周（单双周按照日历周期排列，若与学校定义不同敬请谅解）",
         getWeekStartDate(), getWeekEndDate(), getWeekParity()));

      // Re-renders the child already selected, so new data refreshes the visible grid without
      // changing the selection.
      switchStudent();
   }

   private void loadStudentsFromCurrentInfo() {
      Gson gson = new Gson();
      CurrentInfo info = gson.fromJson(XSTApp.instance.getUserInfoJson(), new TypeToken<CurrentInfo>(){}.getType());

      // With no class entries this returns early and leaves every collection null.
      if (info.studentClass == null || info.studentClass.size() == 0) {
         return;
      }

      if (classIds == null) {
         classIds = new ArrayList<String>();
      }

      if (studentClassIds == null) {
         studentClassIds = new HashMap<String, String>();
      }

      if (studentNames_parse == null) {
         studentNames_parse = new HashMap<String, String>();
      }

      for (CurrentInfo_StudentClassInfo cinfo:info.studentClass) {
         // Entries from another school, or with an empty class, child or school name, are skipped.
         if (Integer.parseInt(schoolId) != cinfo.schoolId
            || TextUtils.isEmpty(cinfo.className)
            || TextUtils.isEmpty(cinfo.studentName)
            || TextUtils.isEmpty(cinfo.schoolName)) {
            continue;
         }

         // A class shared by two children is sent only once.
         if (!classIds.contains(cinfo.classId+"")) {
            classIds.add(cinfo.classId+"");
         }

         studentClassIds.put(cinfo.studentId+"", cinfo.classId + "");
         studentNames_parse.put(cinfo.studentId+"", cinfo.studentName);

         // The first qualifying child becomes the initial selection.
         if (TextUtils.isEmpty(selectedStudentId)) {
            selectedClassId = cinfo.classId+"";
            selectedStudentId = cinfo.studentId+"";
         }
      }

   }

   @Override
   public boolean onTouch(View v, MotionEvent event) {
      if(v.getId() == R.id.scrollView) {
         // If the horizontal view consumes the event, false lets the ScrollView handle it too, so
         // both axes scroll; otherwise returning true keeps the ScrollView from handling it.
         return !horizontalScrollView.onTouchEvent(event);
      }
      return false;
   }

   @Override
   public void onClick(View v) {
      if (v.getId() == R.id.titlelayout) {
         showStudentMenu(v);
      }
   }

   private void showStudentMenu(View v) {
      PopupMenu menu = new PopupMenu(this, v);
      Menu menuItems = menu.getMenu();
      // Each child becomes a menu item whose id is the numeric child id, so child ids must parse
      // as ints; all items share order 1 and so appear in the map's iteration order.
      for(String sid : studentNames_parse.keySet()) {
         menuItems.add(0, Integer.parseInt(sid), 1, studentNames_parse.get(sid));
      }

      menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
         @Override
         public boolean onMenuItemClick(MenuItem item) {

            // The item id is turned back into the string key the maps use.
            selectedStudentId = item.getItemId()+"";
            switchStudent();

            return false;
         }
      });

      menu.show();
   }

   private void switchStudent() {
      // If no child qualified, both lookups give null and renderSchedule then closes the activity
      // with a toast.
      setToolbarTitle(studentNames_parse.get(selectedStudentId));
      selectedClassId = studentClassIds.get(selectedStudentId);

      // Clearing the names, the views and the row count first keeps the previous child's cells out
      // of the new grid.
      courseNames.clear();
      scheduleLayout.removeAllViews();
      maxSheetOrder = 0;
      renderSchedule();

      // cellWidth is set while renderSchedule inflates cells, so this must come after it. Example:
      // screen width 1080, cellWidth 200, weekday index 5 gives 1100 - 540 = 560. That is at least
      // 540, so the view scrolls to 560.
      int offsetX = cellWidth * CommonUtils.currentWeekdayIndex() + cellWidth/2;

      Point point = new Point();
      getWindowManager().getDefaultDisplay().getSize(point);

      // Subtracting half the screen width centres today's column; when the result is below half
      // the width, the scroll position is left unchanged.
      offsetX -= point.x/2;
      if (point.x/2 <= offsetX)
         horizontalScrollView.scrollTo(offsetX, 0);
   }

   private void renderSchedule() {
      // This lookup runs before the empty check; HashMap accepts a null key and returns null for
      // it.
      JSONArray courseItems = courseItemsByClass.get(selectedClassId);

      // A null or empty class id means no child qualified for this school, so the activity closes.
      if (TextUtils.isEmpty(selectedClassId)) {
         Toast.makeText(this, "当前学校家长身份未认证", Toast.LENGTH_SHORT).show();
         finish();
         return;
      }

      // No course items for the class shows the placeholder view instead of the grid.
      if (null == courseItems || courseItems.length() == 0) {
         emptyView.setVisibility(View.VISIBLE);
         scrollView.setVisibility(View.GONE);
         return;
      } else {
         emptyView.setVisibility(View.GONE);
         scrollView.setVisibility(View.VISIBLE);
      }

      for (int i=0; i<courseItems.length(); ++i) {
         JSONObject courseItem = courseItems.optJSONObject(i);

         int weekDay = courseItem.optInt("weekDays");
         // Weekday 0 is mapped to 7 so it lands in the last column.
         if (weekDay == 0) {
            weekDay = 7;
         }

         int sheetOrder = courseItem.optInt("sheetOrder");
         if (sheetOrder > maxSheetOrder) {
            maxSheetOrder = sheetOrder;
         }

         // cell key: row * 7 + weekday
         int courseIndex = sheetOrder * 7 + weekDay;

         // For example, sheetOrder 3 on weekDay 2 gives key 23, which buildColumn reads back at
         // row 3 of column 2.
         String courseName = courseItem.optString("courseName");
         courseNames.put(courseIndex+"", courseName);
      }

      // At least 8 lesson rows are drawn even when the data has fewer.
      if (maxSheetOrder < 8) {
         maxSheetOrder = 8;
      }

      // Column 0 holds the row numbers and columns 1 to 7 the weekdays.
      for (int i=0; i<8; ++i) {
         buildColumn(i);
      }

   }

   void buildColumn(int weekDay) {
      LinearLayout layout = new LinearLayout(this);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      layout.setOrientation(LinearLayout.VERTICAL);
      layout.setLayoutParams(params);

      // Row 0 is the header, and rows 1 to maxSheetOrder are lessons.
      for (int i=0; i<maxSheetOrder+1; ++i) {
         if (weekDay == 0) {
            if (i == 0) {
               addCourseCell(layout, null, false);
            } else {
               addCourseCell(layout, String.valueOf(i), false);
            }

         } else {
            if (i == 0) {
               addCourseCell(layout, CommonUtils.weekdayNameOf(weekDay), false);
            } else {
               // A slot without a course gets null text; every lesson cell in today's column is
               // tinted.
               addCourseCell(layout, courseNames.get((i * 7 + weekDay) + ""), weekDay == CommonUtils.currentWeekdayIndex());
            }
         }
      }

      scheduleLayout.addView(layout);
   }

   /**
    * Read by switchStudent after rendering to compute the scroll position.
    */
   int cellWidth;

   void addCourseCell(ViewGroup layout, @Nullable String text, boolean daycolor) {
      // Inflating against the parent without attaching keeps the cell layout's own size
      // parameters, which cellWidth reads below.
      View courseView = LayoutInflater.from(this).inflate(R.layout.layout_course, layout, false);

      TextView tv = (TextView)courseView.findViewById(R.id.courseName);
      if (daycolor) {
         tv.setBackgroundColor(0xffffeedd);
      }
      tv.setText(text);

      // Overwritten by each cell, so it holds the width of the last cell inflated.
      cellWidth = tv.getLayoutParams().width;

      layout.addView(courseView);
   }


   private String getWeekEndDate() {
      // Formats the week's end date as month and day with two digits each.
      DateFormat sdf = new SimpleDateFormat("MM月dd日", Locale.CHINA);
      return sdf.format(CommonUtils.parseDate(CommonUtils.weekEndDate()));
   }

   private String getWeekStartDate() {
      DateFormat sdf = new SimpleDateFormat("MM月dd日", Locale.CHINA);
      return sdf.format(CommonUtils.parseDate(CommonUtils.weekStartDate()));
   }

   private String getWeekParity() {
      Calendar c = Calendar.getInstance(Locale.CHINA);

      // Odd week numbers, as Calendar counts them for the China locale, give 单 and even ones 双;
      // for example, week 13 gives 单.
      int w = c.get(Calendar.WEEK_OF_YEAR);
      if (w % 2 == 1)
         return "单";

      return "双";

   }
}
