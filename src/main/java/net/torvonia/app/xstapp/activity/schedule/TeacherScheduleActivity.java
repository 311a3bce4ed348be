/*
 * Shows the signed-in teacher's weekly course grid for a school, where one time slot can hold
 * courses of several classes. onCreate measures the screen, renders the cached schedule, then
 * sends a GET request; a successful reply is cached and passed to parseSchedule again.
 * parseSchedule resets all grid state, groups course items by slot, and calls buildGrid, which
 * builds eight columns through buildColumn and addCell and then scrolls toward today's column.
 * Cell sizes scale with screen height, and row height grows with the largest number of courses
 * sharing a slot.
 */
package net.torvonia.app.xstapp.activity.schedule;

import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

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
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherScheduleActivity extends CenterTitleActivity {

   TextView headerText;
   ScrollView scrollView;
   HorizontalScrollView horizontalScrollView;
   LinearLayout contentLayout;
   View emptyView;


   /**
    * Measured once in onCreate; addCell sizes cells from the height, and buildGrid centres using
    * the width.
    */
   int screenWidth;
   int screenHeight;

   /**
    * Courses per slot key; items in the same slot share one list and are drawn in one cell.
    */
   Map<Integer, ArrayList<JSONObject>> coursesBySlot = new HashMap<Integer, ArrayList<JSONObject>>();
   SparseArray slotCache = new SparseArray();

   int maxSheetOrder = 0;
   /**
    * Both this and maxSheetOrder are reset at the start of every parse.
    */
   int maxCoursesPerSlot = 1;
   int scrollOffset;
   /**
    * firstColumnWidth and cellWidth are written by addCell while columns are built and read by
    * buildGrid afterwards.
    */
   int firstColumnWidth;
   int cellWidth;
   private String schoolId;


   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_teacher_schedule);

      setupToolbar();
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      setToolbarTitle("教师课表");

      Point point = new Point();
      getWindowManager().getDefaultDisplay().getSize(point);
      screenHeight = point.y;
      screenWidth = point.x;

      schoolId = getIntent().getStringExtra("schoolid");
      if (TextUtils.isEmpty(schoolId)) {
         schoolId = XSTApp.instance.account;
      }

      headerText = (TextView)findViewById(R.id.textView);
      scrollView = (ScrollView)findViewById(R.id.scrollView);
      horizontalScrollView = (HorizontalScrollView)findViewById(R.id.hScrollView);
      contentLayout = (LinearLayout) findViewById(R.id.layout_content);
      emptyView = findViewById(R.id.no_content);

      // Returning the negation lets the ScrollView also handle any event the horizontal view
      // consumes, so one gesture scrolls both axes.
      scrollView.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View view, MotionEvent motionEvent) {
            return !horizontalScrollView.onTouchEvent(motionEvent);
         }
      });


      // The cached reply from an earlier successful load is rendered before the fresh request is
      // sent.
      String teacherScheduleString = XSTApp.instance.getTeacherSchedule();
      parseSchedule(teacherScheduleString);
      loadTeacherSchedule();
      ActionTracker.getInstance().track(ActionTracker.ActionType.查看教师课表);
   }

   private void loadTeacherSchedule() {
      HashMap<String, Object> params = new HashMap<String, Object>();
      params.put("school_id", schoolId);
      XSTApp.instance.getRequestManager().sendRequest("GET", ApiUrls.teacherCourseUrl, params,new ApiClient.ResponseCallback<JSONObject>() {
         @Override
         public void onResult(boolean success, String message, JSONObject result, int statusCode) {
            if (success) {
               // A reply without data parses as an empty array.
               parseSchedule(result.optString("data", "[]"));
               XSTApp.instance.setTeacherSchedule(result.optString("data", "[]"));
            } else {
               // Concatenating with an empty string keeps the toast text non-null; a null message
               // shows as the word null.
               Toast.makeText(TeacherScheduleActivity.this, "" + message, Toast.LENGTH_SHORT).show();
            }
         }
      });
   }

   private void parseSchedule(String st) {
      // All grid state is reset first, so the second call after the cached render replaces the
      // grid instead of adding columns; a parse failure leaves the grid empty.
      contentLayout.removeAllViews();
      coursesBySlot.clear();
      maxSheetOrder = 0;
      maxCoursesPerSlot = 1;

      try {

         JSONArray array = new JSONArray(st);

         // An empty array shows the placeholder, but the code below still runs and builds an empty
         // grid in the hidden scroll view.
         if (array.length() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
         } else {
            emptyView.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
         }


         for (int i = 0; i < array.length(); i++) {
            JSONObject dataItem = array.optJSONObject(i);

            int weekday = dataItem.optInt("weekDays");
            int sheetOrder = dataItem.optInt("sheetOrder");

            if (sheetOrder > maxSheetOrder) {
               maxSheetOrder = sheetOrder;
            }

            if (weekday == 0) {
               // Weekday 0 becomes 7 both in the stored item and for the slot key.
               dataItem.put("weekDays", 7);
               weekday = 7;
            }

            // cell key: row * 7 + weekday
            int slot = weekday + 7 * sheetOrder;

            // For example, sheetOrder 2 on weekday 0 becomes weekday 7, giving slot 21, which
            // buildColumn reads at row 2 of column 7.
            ArrayList<JSONObject> coursesInSlot = coursesBySlot.get(slot);
            if (null == coursesInSlot) {
               coursesInSlot = new ArrayList<JSONObject>();
               coursesInSlot.add(dataItem);
               coursesBySlot.put(slot, coursesInSlot);
            } else {
               coursesInSlot.add(dataItem);
            }

            // Two courses in one slot raise this to 2, which doubles the height of every lesson
            // row.
            if (coursesInSlot.size() > maxCoursesPerSlot) {
               maxCoursesPerSlot = coursesInSlot.size();
            }
         }

         // At least 8 lesson rows are drawn even when the data has fewer.
         if (maxSheetOrder < 8) {
            maxSheetOrder = 8;
         }

         headerText.setText(String.format("本周日期：%s——%s，%s周（单双周按照日历周期排列，若与学校定义不同敬请谅解）",
            getWeekStartDate(), getWeekEndDate(), getWeekParity()));

         buildGrid();

      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   void buildGrid() {
      for (int i=0; i<8; ++i) {
         buildColumn(i);
      }

      // Centres today's column: at screen height 1280, cellWidth is 240 and firstColumnWidth 90,
      // so index 3 on a 720-wide screen gives 90 + 480 - 360 + 120 = 330. It needs the widths
      // addCell set in the loop above, and scrollBy moves relative to the current position.
      scrollOffset = firstColumnWidth + (CommonUtils.currentWeekdayIndex() - 1) * cellWidth - screenWidth/2  + cellWidth/2;
      if (scrollOffset > 0)
         horizontalScrollView.scrollBy(scrollOffset, 0);
   }

   void buildColumn(int weekday) {
      LinearLayout layout = new LinearLayout(this);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      layout.setOrientation(LinearLayout.VERTICAL);
      layout.setLayoutParams(params);

      for (int i=0; i<maxSheetOrder+1; ++i) {
         if (weekday == 0) {
            if (i == 0) {
               // The corner cell is a title cell, so it gets the fixed header height.
               addCell(layout, null, false, true, weekday);
            } else {
               // Row numbers use lesson cells so their height matches the lesson rows.
               addCourseCell(layout, String.valueOf(i), false, weekday);
            }

         } else {
            if (i == 0) {
               addCell(layout, CommonUtils.weekdayNameOf(weekday), false, true, weekday);
            } else {
               ArrayList<JSONObject> courses = coursesBySlot.get(weekday + i * 7);
               if (null == courses) {
                  // An empty slot still gets a cell, tinted when it is in today's column.
                  addCourseCell(layout, null, weekday == CommonUtils.currentWeekdayIndex(), weekday);
               } else {
                  String courseString = null;
                  // Each course adds its class name and course name on separate lines, so two
                  // courses give four lines in one cell.
                  for (JSONObject course:courses) {
                     if (TextUtils.isEmpty(courseString)) {
                        courseString = course.optString("className") + ":\n" + course.optString("courseName");
                     } else {
                        courseString +=  ("\n" + course.optString("className") + ":\n" + course.optString("courseName"));
                     }
                  }


                  addCourseCell(layout, courseString, weekday == CommonUtils.currentWeekdayIndex(), weekday);

               }
            }
         }
      }

      contentLayout.addView(layout);
   }


   private void addCourseCell(ViewGroup layout, String courseName, boolean daycolor, int weekday) {
      addCell(layout, courseName, daycolor, false, weekday);
   }

   void addCell(ViewGroup layout,
                String content,
                boolean daycolor,
                boolean isTitle,
                int weekday) {

      View courseView = LayoutInflater.from(this).inflate(R.layout.layout_course, layout, false);

      TextView tv = (TextView) courseView.findViewById(R.id.courseName);

      // sizes are scaled from a 1280px-high reference screen
      int width = (int) (240 * screenHeight / 1280.0);
      // Taken before the column-0 override, so cellWidth always holds the weekday column width.
      cellWidth = width;
      // The ternary gives the same value as 90 * maxCoursesPerSlot; for example, screen height
      // 1920 and three courses per slot give 270 * 1.5 = 405.
      int height = (int) ((maxCoursesPerSlot == 1 ? 90 : 90 * maxCoursesPerSlot) * (screenHeight / 1280.0));

      if (isTitle) {
         // Header cells keep one unit of height whatever the slot count.
         height = (int) (screenHeight * 90 / 1280.0);
      }

      if (weekday == 0) {
         // Column 0 is narrower: at height 1920 it is 135 wide, against a cellWidth of 360.
         width = (int) (90 * screenHeight / 1280.0);
         firstColumnWidth = width;
      }

      // The computed size replaces the one from the cell layout.
      tv.setLayoutParams(new FrameLayout.LayoutParams(width, height));

      if (daycolor) {
         tv.setBackgroundColor(0xffffeedd);
      }
      tv.setText(content);
      layout.addView(courseView);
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


   private String getWeekEndDate() {
      DateFormat sdf = new SimpleDateFormat("MM月dd日", Locale.CHINA);
      return sdf.format(CommonUtils.parseDate(CommonUtils.weekEndDate()));
   }

   private String getWeekStartDate() {
      DateFormat sdf = new SimpleDateFormat("MM月dd日", Locale.CHINA);
      return sdf.format(CommonUtils.parseDate(CommonUtils.weekStartDate()));
   }

   private String getWeekParity() {
      Calendar c = Calendar.getInstance(Locale.CHINA);

      // Odd week numbers, as Calendar counts them for the China locale, give 单 and even ones 双.
      int w = c.get(Calendar.WEEK_OF_YEAR);
      if (w % 2 == 1)
         return "单";

      return "双";

   }


}
