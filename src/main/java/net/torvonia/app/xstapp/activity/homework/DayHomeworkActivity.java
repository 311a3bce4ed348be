/*
 * Shows one day's homework in a list, choosing its source from the intent's "type" extra: a server
 * search by day (1), a JSON subject list passed in the intent (0), homework stored locally for a
 * work and class (3), or one homework fetched from the server for the user's class (2).
 * Teacher-style entries and subject entries each keep a full list and a shown list. The adapter
 * displays the shown list, and the options menu filters it by subject id. Server requests share
 * one loading dialog and pass their replies to callback objects built with this activity.
 * loadSubjects and loadTeacherHomeworks rebuild the adapter and call invalidateOptionsMenu so the
 * filter menu matches the new data.
 */
package net.torvonia.app.xstapp.activity.homework;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.BaseActivity;
import net.torvonia.app.xstapp.adapter.homework.HomeworkDayAdapter;
import net.torvonia.app.xstapp.adapter.homework.HomeworkSubjectAdapter;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.CurrentInfo_StudentClassInfo;
import net.torvonia.app.xstapp.model.XSTHomework;
import net.torvonia.app.xstapp.model.homework.HomeworkDayForTeacher;
import net.torvonia.app.xstapp.model.homework.HomeworkFile;
import net.torvonia.app.xstapp.model.homework.HomeworkSubject;
import net.torvonia.app.xstapp.model.homework.PublishHomeworkClass;
import net.torvonia.app.xstapp.ui.LoadingDialog;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;
import common.log.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 授课老师作业列表
 */
public class DayHomeworkActivity extends BaseActivity {
    /**
     * Text from the "date" extra in type 0; formatDateText reads fixed character positions from it
     * to build the title.
     */
    String date;
	/**
	 * Subject to preselect. Only types 2 and 3 set it, and loaded entries are compared against it
	 * to choose selectedPosition.
	 */
	String subjectName;
	/** 作业时间 */
	String displayDate;
	/** 1 表示按天查询老师列表 <br>0 表示按天按组查询作业 */
	int type;
    ListView listView;
    /**
     * Full result of the last teacher-style load. The menu is built from it, and the "全部" item
     * copies it back into the shown list.
     */
    ArrayList<HomeworkDayForTeacher> allTeacherHomeworks = new ArrayList<HomeworkDayForTeacher>();
    /**
     * The list given to teacherAdapter. Filtering changes it in place and then notifies the
     * adapter.
     */
    ArrayList<HomeworkDayForTeacher> shownTeacherHomeworks = new ArrayList<HomeworkDayForTeacher>();
    HomeworkDayAdapter teacherAdapter;
    HomeworkSubjectAdapter subjectAdapter;
    /**
     * Full and shown subject lists, used the same way as the teacher-style pair above.
     */
    ArrayList<HomeworkSubject> allSubjects = new ArrayList<HomeworkSubject>();
    ArrayList<HomeworkSubject> shownSubjects = new ArrayList<HomeworkSubject>();
    String timestamp;
    String workId;
    String classId;
    String studentId;
    String homeworkContent;
    /**
     * Index to scroll to after a load. It stays 0 unless a loaded subject name equals subjectName,
     * and it keeps its old value across later loads.
     */
    int selectedPosition;

    /**
     * Created on the first request and reused for later ones.
     */
    LoadingDialog progressDialog;
    


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day_homework);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listView = (ListView) findViewById(R.id.lv_dayhomeworks);
        handleIntent(getIntent());
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	handleIntent(intent);
    }
    
    private void handleIntent(Intent intent) {
    	// A missing "type" extra counts as 1, the day search.
    	type = intent.getIntExtra("type", 1);
    	if (type == 1) {
    		timestamp = intent.getStringExtra("timestamp");
    		 displayDate = CommonUtils.formatTimestamp("" + timestamp, false);
             // Keeps the text after the first "年". If that character is absent, indexOf gives -1,
             // so substring(0) keeps the whole string.
             displayDate = displayDate.substring(displayDate.indexOf("年") + 1);
             setToolbarTitle(displayDate);
    		 searchHomeworkByDay();
    	} else if (type == 0){
    		homeworkContent = intent.getStringExtra("homework_content");
    		date = intent.getStringExtra("date");
    		studentId = intent.getStringExtra("studentId");
            setToolbarTitle(formatDateText(date));
    		loadSubjects(homeworkContent);
    	} else if (type == 3){
    		timestamp = intent.getStringExtra("timestamp");
    		subjectName = intent.getStringExtra("subjectname");
    		workId = intent.getStringExtra("workId");
    		classId = intent.getStringExtra("classid");
   		 	displayDate = CommonUtils.formatTimestamp("" + timestamp, false);
            displayDate = displayDate.substring(displayDate.indexOf("年") + 1);
            setToolbarTitle(displayDate);
            loadLocalHomework();
    	} else if (type == 2){
    		timestamp = intent.getStringExtra("timestamp");
    		subjectName = intent.getStringExtra("subjectname");
    		workId = intent.getStringExtra("workId");
    		classId = intent.getStringExtra("classid");
   		 	displayDate = CommonUtils.formatTimestamp("" + timestamp, false);
            displayDate = displayDate.substring(displayDate.indexOf("年") + 1);
            setToolbarTitle(displayDate);
            loadHomeworkOne();
    	}
    }
    private void loadLocalHomework() {
    	
    	ArrayList<XSTHomework> homeworks = (ArrayList<XSTHomework>) XSTHomework.findHomeworkByWorkIdAndclassId(workId, classId);
    	
    	try {
    		allTeacherHomeworks.clear();
    		for (XSTHomework item:homeworks) {
	            HomeworkDayForTeacher info = new HomeworkDayForTeacher();
	            info.subjectName = item.subjectName;
	            info.workId = item.workId;
	            info.content = item.content;
	            info.date = item.date;
	            info.teacherId = item.teacherId;
	            
				ArrayList<PublishHomeworkClass> classes = new ArrayList<PublishHomeworkClass>();
	            ArrayList<HomeworkFile> files = new ArrayList<HomeworkFile>();
	            
	        	// Each local record belongs to one class, so the entry gets a single-element class
	        	// list.
	        	PublishHomeworkClass pclass = new PublishHomeworkClass();
	        	pclass.classId = item.classId;
	        	pclass.className = item.className;
	            // fileItems must hold a JSON array, and each element is parsed as a HomeworkFile.
	            // Any JSONException ends the whole loop before the adapter is set, so the list
	            // view keeps its earlier contents.
	            JSONArray array = new JSONArray(item.fileItems);
	            classes.add(pclass);
	            
	            for (int i = 0; i < array.length(); i++) {
	            	HomeworkFile file = new Gson().fromJson(array.getString(i), new HomeworkFileType(this).getType());
	            	files.add(file);
	            }
	            info.classes = classes;
	            info.files = files;
	            // The list is cleared before the loop, so a reload replaces earlier entries.
	            allTeacherHomeworks.add(info);
    		}
	        shownTeacherHomeworks.clear();
	        shownTeacherHomeworks.addAll(allTeacherHomeworks);
	        teacherAdapter = new HomeworkDayAdapter(DayHomeworkActivity.this, shownTeacherHomeworks);
	        listView.setAdapter(teacherAdapter);
	        
	        // selectedPosition is not set in this method, so the scroll uses whatever an earlier
	        // load left, 0 by default.
	        if (type == 3) {
	            listView.setSelection(selectedPosition);
	        }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadHomeworkOne() {
    	Gson gson = new Gson();
    	CurrentInfo info = gson.fromJson(XSTApp.instance.getUserInfoJson(),new CurrentInfoType(this).getType());
		// The label belongs to the if block, so break loop leaves it at the first class whose id
		// equals classId. Classes with a blank name are skipped. A non-numeric classId throws
		// NumberFormatException.
		loop:if(info!=null && info.studentClass!=null && info.studentClass.size()>0){
			for (CurrentInfo_StudentClassInfo studentClassInfo : info.studentClass) {
				if(CommonUtils.isBlank(studentClassInfo.className)){
					continue;//跳过班级名为空的项
				}else if(classId!=null && Integer.parseInt(classId)==studentClassInfo.classId){
					studentId = studentClassInfo.studentId+"";
					break loop;
				}
			}
		}
		// With no match, studentId keeps its earlier value, which is null at first. The problem is
		// only logged, and the request is still sent.
		if(TextUtils.isEmpty(studentId)){
			AppLogger.error("---erro", "未找到老师发布的作业");
		}
    	
    	HashMap<String, Object> params = new HashMap<String, Object>();
    	params.put("workId", workId);
    	params.put("studentId", studentId);
    	
    	if (progressDialog == null) {
    		progressDialog = new LoadingDialog(this);
    	}
		progressDialog.show();
		
        // The reply is handled by HomeworkOneCallback, which is built with this activity.
        XSTApp.instance.getRequestManager().sendRequest("POST", ApiUrls.getHomeworkOneUrl, params, new HomeworkOneCallback(this));
		
	}

	/**
	 * @加载对应天的作业
	 */
	private void searchHomeworkByDay() {
		HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("date", timestamp);
		
    	if (progressDialog == null) {
    		progressDialog = new LoadingDialog(this);
    	}
    	progressDialog.show();
    	
        // The timestamp goes out as the "date" parameter, and the reply goes to
        // HomeworkDaySearchCallback.
        XSTApp.instance.getRequestManager().sendRequest("POST", ApiUrls.searchHomeworkByDayUrl, params, new HomeworkDaySearchCallback(this));
		
	}

    /**
     * @load subjects
     * @param jsonArrayString 
     */
    void loadSubjects(String jsonArrayString) {
        allSubjects.clear();
        shownSubjects.clear();

        try {
	    	// Expected shape: an array of objects, each with a "subjectList" array of subject
	    	// objects. All subjects are flattened into one list in order.
	    	JSONArray subjectArray = new JSONArray(jsonArrayString);
	    	// An empty array shows a toast, but an empty adapter is still installed below.
	    	if (subjectArray.length() == 0) {
	    		Toast.makeText(this, "未找到本次作业,请联系老师确认作业是否已被删除", Toast.LENGTH_SHORT).show();
	    	}
			for (int j = 0; j < subjectArray.length(); j++) {
				String json = subjectArray.optString(j);
				JSONObject obj = new JSONObject(json);
				JSONArray list = obj.optJSONArray("subjectList");
				
				for (int i = 0; i < list.length(); i++) {
					String json2 = list.optString(i);
					HomeworkSubject subject = new Gson().fromJson(json2, new HomeworkSubjectType(this).getType());
					
					if (null != subjectName && subjectName.equals(subject.subjectName)) {
						// Records the outer group index j, not the subject's place in the
						// flattened list. A later match overwrites an earlier one.
						selectedPosition = j;
					}
					allSubjects.add(subject);
					shownSubjects.add(subject);
				}
			}
		    subjectAdapter = new HomeworkSubjectAdapter(this, shownSubjects, studentId);
		    listView.setAdapter(subjectAdapter);
		    
		    // Only the day-search type scrolls to selectedPosition here.
		    if (type == 1) {
		        listView.setSelection(selectedPosition);
		    }
		    invalidateOptionsMenu();
        } catch (JSONException e) {
			e.printStackTrace();
		}
    }
    void loadTeacherHomeworks(JSONArray list) {
    	allTeacherHomeworks.clear();
    	try {
    		 for (int i = 0; i < list.length(); i++) {
 	            HomeworkDayForTeacher info = new Gson().fromJson(list.getString(i),new HomeworkDayTeacherType(this).getType());
 	            // Entries with a blank subject name are left out of the list and the menu. A
 	            // matching name sets selectedPosition to i, its index in the incoming array.
 	            if (!CommonUtils.isBlank(info.subjectName)) {
 	            	allTeacherHomeworks.add(info);
 	            	if (info.subjectName.equals(subjectName)) {
 	            		selectedPosition = i;
 	            	}
 	            }
			}
        }catch (JSONException e) {
            e.printStackTrace();
        }
        shownTeacherHomeworks.clear();
        shownTeacherHomeworks.addAll(allTeacherHomeworks);
        teacherAdapter = new HomeworkDayAdapter(DayHomeworkActivity.this, shownTeacherHomeworks);
        listView.setAdapter(teacherAdapter);
        if (type == 3) {
            listView.setSelection(selectedPosition);
        }
        invalidateOptionsMenu();
    	
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_homework, menu);

        if (type == 1 || type == 3) {
        	// The filter appears only when there is more than one entry. "全部" uses
        	// Integer.MAX_VALUE as its item id, and onOptionsItemSelected checks for that id to
        	// restore the full list.
        	if (allTeacherHomeworks.size() > 1) {
	            menu.add(R.id.action_show, Integer.MAX_VALUE, 0, "全部");
	            for(int i = 0; i < allTeacherHomeworks.size(); i++) {
	                HomeworkDayForTeacher item = allTeacherHomeworks.get(i);
	                if (!CommonUtils.isBlank(item.subjectId)) {
	                    // The numeric subjectId becomes the item id, and i becomes the order. A
	                    // non-numeric subjectId throws NumberFormatException.
	                    menu.add(R.id.action_show, Integer.parseInt(item.subjectId),
	                            i, item.subjectName);
	                }
	            }
            }
        } else if(type == 0 || type == 2){
        	if (allSubjects.size() > 1) {
	            menu.add(R.id.action_show, Integer.MAX_VALUE, 0, "全部");
	            
	            for(int i = 0; i < allSubjects.size(); i++) {
	                HomeworkSubject item = allSubjects.get(i);
	                // This branch checks the subject name for blankness but still parses the item
	                // id from subjectId.
	                if (!CommonUtils.isBlank(item.subjectName)) {
	                    menu.add(R.id.action_show, Integer.parseInt(item.subjectId),
	                            i, item.subjectName);
	                }
	            }
        	}
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        
        if (type == 1 || type == 3) {
        	// Copies the full list back into the shown list, undoing any subject filter.
        	if (item.getItemId() == Integer.MAX_VALUE) {
                shownTeacherHomeworks.clear();
                shownTeacherHomeworks.addAll(allTeacherHomeworks);
                teacherAdapter.notifyDataSetChanged();
                return true;
            }
            // Ids come from the same parse of subjectId that built the menu, so a menu item
            // matches the entry that created it.
            for (HomeworkDayForTeacher homework : allTeacherHomeworks) {
                // Entries with a blank subjectId are skipped, as in the menu.
                // The first matching entry wins.
                if (!CommonUtils.isBlank(homework.subjectId)
                        && item.getItemId() == Integer.parseInt(homework.subjectId)) {
                    shownTeacherHomeworks.clear();
                    shownTeacherHomeworks.add(homework);
                    teacherAdapter.notifyDataSetChanged();
                    return true;
                }
            }
        	
        } else if(type == 0){
            if (item.getItemId() == Integer.MAX_VALUE) {
                shownSubjects.clear();
                shownSubjects.addAll(allSubjects);
                subjectAdapter.notifyDataSetChanged();
                return true;
            }
            // Only the first subject whose parsed subjectId equals the item id is kept in the
            // shown list.
            for (HomeworkSubject subject : allSubjects) {
                if (item.getItemId() == Integer.parseInt(subject.subjectId)) {
                    shownSubjects.clear();
                    shownSubjects.add(subject);
                    subjectAdapter.notifyDataSetChanged();
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Reads characters 5–6 as the month and 8–9 as the day, so a "yyyy-MM-dd" string becomes
     * "MM月dd日". A string shorter than 10 characters throws StringIndexOutOfBoundsException.
     */
    String formatDateText(String originalDate) {
    	return originalDate.substring(5, 7) + "月" + originalDate.substring(8, 10) + "日";
    }
    
}
