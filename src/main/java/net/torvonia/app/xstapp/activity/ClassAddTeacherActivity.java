/*
 * Shows the classes a teacher can work in, grouped by school and grade, and lets the user join a
 * class with chosen subjects or leave one. onCreate parses the current user from cached JSON and
 * collects school names from the classes the user already teaches. It requests each school's
 * subject list, then posts for the class list. The class-list reply fills gradeItems and
 * classesByGrade and binds them to the expandable list, whose callbacks open either a subject
 * picker that leads to joinAsTeacher or a confirm dialog that leads to exitClass. Any successful
 * change sets classChanged, which triggers a user refresh on leaving and is returned to the caller
 * as the "ischange" extra.
 */
package net.torvonia.app.xstapp.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.adapter.expandable.ClassExpandableAdapter;
import net.torvonia.app.xstapp.adapter.expandable.GradeGroup;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.model.ContactGroup;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.CurrentInfo_TeachClassInfo;
import net.torvonia.app.xstapp.model.authenidentity.AuthenSchool;
import net.torvonia.app.xstapp.model.Subject;
import net.torvonia.app.xstapp.model.XSTContactGroup;
import net.torvonia.app.xstapp.model.remoteRenZhiClass;
import net.torvonia.app.xstapp.ui.LoadingDialog;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;
import net.torvonia.app.xstapp.utils.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class ClassAddTeacherActivity extends CenterTitleActivity {
	/**
	 * Set once a join succeeds or an exit is confirmed; goBack, onKeyDown and finish each refresh
	 * the current user while it is true.
	 */
	private boolean classChanged;
	/**
	 * The subject picker currently or last shown, kept so the back-key handler and the picker's
	 * own buttons can reach it.
	 */
	Dialog classDialog;
	private ListView listView;
	private GroupAdapter groupAdapter = null;
	CurrentInfo currentInfo = null;
	HashSet<AuthenSchool> schools = null;
	/**
	 * Subject lists keyed by school id, filled by cacheSubjects as replies arrive; it stays null
	 * until the first reply, and showSubjectPicker treats null or empty as still loading.
	 */
	HashMap<Integer, ArrayList<Subject>> subjectsBySchool;
	/**
	 * School id to name, taken from the user's teachClass entries. Its key set decides which
	 * schools get subject requests up front, and it supplies the name shown on each grade group.
	 */
	HashMap<Integer, String> schoolNames = new HashMap<Integer, String>();
    /**
     * One entry per school and grade, sorted in loadClassGroups; these are the expandable list's
     * groups.
     */
    ArrayList<GradeGroup> gradeItems = new ArrayList<GradeGroup>();
    /**
     * Classes per group under the key "schoolId_gradeId", so school 12, grade 3 is stored under
     * "12_3".
     */
    HashMap<String, ArrayList<remoteRenZhiClass>> classesByGrade = new HashMap<String, ArrayList<remoteRenZhiClass>>();
    ExpandableListView expandableList;
    ClassExpandableAdapter expandAdapter;
    /**
     * 1 by default; confirmExitClass resets it to 1 and sets 0 when the user is head teacher of
     * the chosen class, and its confirm callback reads it. showSubjectPicker and joinAsTeacher
     * take their own userType parameter, which shadows this field.
     */
    int userType = 1;
    private LoadingDialog loadingDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_add_teacher);
	 	setupToolbar();
        setToolbarTitle("任职班级");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// currentInfo must be parsed before loadSchoolNames, which reads teachClass from it. A
		// null result leaves the school names unloaded.
		currentInfo = new Gson().fromJson(XSTApp.instance.getUserInfoJson(),
				new TypeToken<CurrentInfo>() {
		}.getType());

        // Created before any request, because loadTeachClasses shows it and the reply callback
        // dismisses it.
        loadingDialog = new LoadingDialog(this);
		loadSchoolNames();
		
		listView = (ListView) findViewById(R.id.list);
        expandableList = (ExpandableListView)findViewById(R.id.expandlist);
        expandableList.setGroupIndicator(null);

        // The plain ListView is bound to a GroupAdapter over a new empty list; the class data goes
        // to the expandable list instead.
        groupAdapter = new GroupAdapter(this, new ArrayList<ContactGroup>());
        listView.setAdapter(groupAdapter);
   
        // Runs last so expandableList already exists when the reply callback binds an adapter to
        // it.
        loadTeachClasses();
    }
	
	/**
	 * Returns early when the user teaches no classes. Otherwise it fills schoolNames and starts
	 * subject requests for those schools. Schools of classes the user doesn't teach yet get their
	 * subject requests later, from loadClassGroups.
	 */
	private void loadSchoolNames(){
        if ( currentInfo == null || currentInfo.teachClass == null )
            return;
        if ( currentInfo.teachClass.size() == 0 )
			return;
        // Collect schools the current user teaches
        for ( CurrentInfo_TeachClassInfo classInfo: currentInfo.teachClass ){
        	// Schools without a name are skipped here; their subjects are requested with the class list.
        	if(TextUtils.isEmpty(classInfo.schoolName)){
        		continue;
        	}
        	schoolNames.put(classInfo.schoolId, classInfo.schoolName);
        }
        // Load subjects for the schools
        loadSubjects();
	}
	
	void loadClassGroups(JSONArray classesList){
		 // Seeded with the schools already requested. If schoolNames holds {12}, the first class
		 // from school 15 makes add return true and triggers a request; later classes from school
		 // 15 return false and send nothing.
		 HashSet<Integer> subjectSchools = new HashSet<Integer>(schoolNames.keySet());
		 for ( int i = 0; i < classesList.length(); i++ ) {
             // Each array element is re-read as a string and parsed separately into a class
             // object.
             remoteRenZhiClass eachClass = new Gson().fromJson(classesList.optString(i),
            		 new TypeToken<remoteRenZhiClass>() {
                 }.getType());
             GradeGroup groupItem = new GradeGroup();
             groupItem.gradeName = eachClass.gradeName;
             groupItem.gradeId = eachClass.gradeId;
             groupItem.schoolId = eachClass.schoolId;
             if (subjectSchools.add(eachClass.schoolId))
                 requestSubjects(eachClass.schoolId);
             // Null for a school missing from schoolNames, for example a school whose classes the
             // user doesn't teach.
             groupItem.schoolName = schoolNames.get(eachClass.schoolId);
             // ArrayList.contains uses GradeGroup's equals, so duplicate removal works only as
             // well as that method compares.
             if (!gradeItems.contains(groupItem))
                 gradeItems.add(groupItem);
             // Collect classes by grade and school
             if (classesByGrade.containsKey(String.valueOf(groupItem.schoolId) + "_" + String.valueOf(groupItem.gradeId))) {
                 classesByGrade.get(String.valueOf(groupItem.schoolId) + "_" + String.valueOf(groupItem.gradeId)).add(eachClass);
             } else {
                 ArrayList<remoteRenZhiClass> list = new ArrayList<remoteRenZhiClass>();
                 list.add(eachClass);
                 classesByGrade.put(String.valueOf(groupItem.schoolId) + "_" + String.valueOf(groupItem.gradeId), list);
             }
         } // End of collecting classes
         // Sort by school and grade
         Collections.sort(gradeItems, new Comparator() {
             @Override
             public int compare(Object o1, Object o2) {
                 return compare((GradeGroup) o1, (GradeGroup) o2);
             }

             public int compare(GradeGroup group1, GradeGroup group2) {
                 if (group1.schoolId != group2.schoolId)
                     return group1.schoolId - group2.schoolId;
                 return group1.gradeId - group2.gradeId;
             }
         });
		// Built after sorting, so the groups appear in school-then-grade order.
		expandAdapter = new ClassExpandableAdapter(ClassAddTeacherActivity.this, gradeItems, classesByGrade);
        expandAdapter.setListener(new ClassExpandableAdapter.ClassActionListener() {
            // A click on an already-joined class leads to the exit confirmation; a click on join
            // opens the subject picker.
            @Override
            public void onJoinedClassClick(ClassExpandableAdapter.ClassViewHolder holder, String schoolIdText, String classIdText, String className, remoteRenZhiClass rrzc) {
                confirmExitClass(holder, schoolIdText, classIdText, className, rrzc);
            }

            @Override
            public void onJoinClick(ClassExpandableAdapter.ClassViewHolder holder, remoteRenZhiClass rrzc, int userType, int schoolId) {
                showSubjectPicker(holder, rrzc, userType, schoolId);
            }
        });
        expandableList.setAdapter(expandAdapter);
	}
	
	void loadSubjects(){
        if ( schools == null )
            schools = new HashSet<AuthenSchool>();
        // One request per named school, all sent at once; nothing waits for the replies, so their
        // arrival order is arbitrary.
        for (final Integer schoolId : schoolNames.keySet()) {
            requestSubjects(schoolId);
        }
	}

	/**
	 * GETs the subject list for one school and hands the reply's data array to cacheSubjects under
	 * that same school id.
	 */
	private void requestSubjects(final int schoolId) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("school_id", "" + schoolId);
            XSTApp.instance.getRequestManager().sendRequest(
                    "GET",
                    ApiUrls.subjectListUrl,
                    params,
                    new ApiClient.ResponseCallback<JSONObject>() {
                        @Override
                        public void onResult(boolean successful, String message, JSONObject result, int statusCode) {
                            // On failure nothing is cached for this school, so showSubjectPicker
                            // keeps showing its loading toast for that school's classes.
                            if (!successful) {
                                Toast.makeText(ClassAddTeacherActivity.this, "获取课程信息失败", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // schoolId is captured per request, so each response is cached
                            // under the school it was requested for, whatever order the replies
                            // arrive in.
                            cacheSubjects(result.optJSONArray("data"), schoolId);
                        }
                    }
            );
	}
	
	/**
	 * Turns each JSON object into a Subject, defaulting a missing school id to -1 and a missing id
	 * or name to an empty string, then stores the list under the requested school.
	 */
	void cacheSubjects(JSONArray subjectsJson, int schoolId){
        if ( subjectsBySchool == null )
            subjectsBySchool = new HashMap<Integer, ArrayList<Subject>>();
        Subject s = null;
        JSONObject subJson = null;
        ArrayList<Subject> list = new ArrayList<Subject>();
        for (int i = 0; i < subjectsJson.length(); i++) {
            subJson = subjectsJson.optJSONObject(i);
            s = new Subject();
            s.setSchoolId(subJson.optInt("school_id", -1));
            s.setSubjectId(subJson.optString("subject_id", ""));
            s.setSubjectName(subJson.optString("subject_name", ""));
            list.add(s);
        }
        // Only cache a school's subjects once
        if (!subjectsBySchool.containsKey(schoolId))
            subjectsBySchool.put(schoolId, list);
    }
	
	void loadTeachClasses() {
        // Without a network connection only a toast appears; no loading dialog is shown and the
        // expandable list stays unbound.
        if ( !NetworkUtil.isNetworkAvailable(this) ) {
            Toast.makeText(ClassAddTeacherActivity.this, "无法连接网络", Toast.LENGTH_LONG).show();
            return;
        }
        loadingDialog.show();
        XSTApp.instance.getRequestManager().sendRequest(
                "POST",
                ApiUrls.classRoomListUrl,
                new HashMap<String, Object>(),
                new ApiClient.ResponseCallback<JSONObject>() {
                    @Override
                    public void onResult(boolean successful, String message, JSONObject result, int statusCode) {
                        // Dismissed before the success check, so both outcomes clear it.
                        loadingDialog.dismiss();

                        if (!successful) {
                        	// Only this parse-error message is swapped for a retry prompt; other
                        	// server messages are shown as received.
                        	if("json 解析错误".equals(message)){
                        		message = "获取班级任职失败，请重试";
                        	}
                            Toast.makeText(ClassAddTeacherActivity.this, message, Toast.LENGTH_LONG).show();
                            return;
                        }
                        loadClassGroups(result.optJSONArray("data"));
                    }
                }
        );
	}
 
    /**
     * Refreshes the user if anything changed, returns RESULT_OK with the "ischange" flag, and
     * finishes, where finish refreshes again under the same condition.
     */
    public void goBack() {
    	if ( classChanged )
            XSTApp.instance.refreshCurrentUser();
        Intent i = new Intent(this, ClassListActivity.class);
        i.putExtra("ischange", classChanged);
        setResult(RESULT_OK, i);
        finish();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home arrow calls goBack but still falls through to the superclass result.
        if (id == android.R.id.home) {
            goBack();
        }
        return super.onOptionsItemSelected(item);
    }
 
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Runs for any key while classChanged is true, before the key code is checked.
        if(classChanged)
            XSTApp.instance.refreshCurrentUser();
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // With the picker open, back forces its showing flag to true so dismiss takes effect.
            // The key event is then still passed on to super.onKeyDown.
            if (classDialog != null && classDialog.isShowing())
            {
                try
                {
                    Field field = classDialog.getClass().getSuperclass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    // 将mShowing变量设为true，使对话框可以关闭
                    field.set(classDialog, true);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                classDialog.dismiss();
            }
            else {
            	// Otherwise the result is set here and again in goBack, and returning true keeps
            	// the superclass from handling the key.
            	Intent i = new Intent(this, ClassListActivity.class);
            	i.putExtra("ischange", classChanged);
                setResult(RESULT_OK, i);
                goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
	
    @Override
    public void finish() {
        // Covers every path that ends in finish, including goBack and the back key, so a changed
        // class list always triggers a refresh on leaving.
        if ( classChanged )
            XSTApp.instance.refreshCurrentUser();
        super.finish();
    }
    
    /**
     * Shows a multi-choice list of the class's school subjects. Confirming with at least one pick
     * calls joinAsTeacher with that class's ids. Confirming with none keeps the dialog open, and
     * cancel clears the picks.
     */
    void showSubjectPicker(final ClassExpandableAdapter.ClassViewHolder holder, final remoteRenZhiClass rrzc, final int userType, final int schoolId) {
        // Two guards share the same toast: no replies cached yet at all, or none yet (or an empty
        // list) for this school.
        if (subjectsBySchool == null || subjectsBySchool.size() == 0) {
            Toast.makeText(ClassAddTeacherActivity.this, "正在请求课程信息，请稍后再试!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The school argument is used only for this lookup; the join request uses rrzc.schoolId.
        final ArrayList<Subject> subjects = subjectsBySchool.get(schoolId);
        if ( subjects == null || subjects.size() == 0 ){
            Toast.makeText(ClassAddTeacherActivity.this, "正在请求课程信息，请稍后再试!", Toast.LENGTH_SHORT).show();
            return;
        }
        final String[] items = new String[subjects.size()];
        final boolean[] checkItems = new boolean[subjects.size()];
        // The Subject objects are the cached, shared ones, so their flags are cleared here;
        // otherwise picks from an earlier dialog would carry into the next request.
        for (int i = 0; i < subjects.size(); i++) {
            Subject si = subjects.get(i);
            si.isChecked = false;
            items[i] = si.getSubjectName();
            checkItems[i] = false;
        }
        AlertDialog.Builder alertBuilder = CommonUtils.createAlertBuilder(this);
        alertBuilder.setTitle("选择所教的学科");
        alertBuilder.setMultiChoiceItems(items, checkItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // which indexes subjects directly, because items was built from subjects in the
                // same order.
                Subject si = subjects.get(which);
                si.toggle();
            }
        });
        alertBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ArrayList<String> subjectIds = new ArrayList<String>();
                for (int i = 0; i < subjects.size(); i++) {
                    Subject si = subjects.get(i);
                    if (si.isChecked) {
                        subjectIds.add(si.subjectId);
                    }
                }
                // With nothing picked, the showing flag is forced to false so the click's
                // automatic dismissal doesn't close the picker, and the user keeps their place.
                if (subjectIds.size() == 0) {
                    Toast.makeText(ClassAddTeacherActivity.this, "请选择您所任职的课程!", Toast.LENGTH_SHORT).show();
                    try {
                        Field field = classDialog.getClass().getSuperclass()
                                .getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        // 将mShowing变量设为false，表示对话框已关闭，使其不被关闭
                        field.set(classDialog, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // The holder's views are passed so the reply can restyle this row; the request
                    // is sent before the dialog closes.
                    joinAsTeacher(rrzc, holder.joinButton, holder.headTeacher, holder.teacherName, userType, rrzc.schoolId, rrzc.classId, subjectIds);
                    try {
                        Field field = classDialog.getClass().getSuperclass()
                                .getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        // 将mShowing变量设为true，使对话框可以关闭
                        field.set(classDialog, true);
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        alertBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Field field = dialog.getClass().getSuperclass()
                            .getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    // 设置true，表示对话框关闭
                    field.set(dialog, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cancel clears every pick so the shared Subject objects start clean next time.
                for (Subject si : subjects) {
                    si.isChecked = false;
                }
            }
        });
        classDialog = alertBuilder.create();
        // 设置对话框的监听
        classDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // 返回键关闭对话框
                    try {
                        Field field = dialog.getClass().getSuperclass()
                                .getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        // 设置true，使对话框可以关闭
                        field.set(dialog, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
                return false;
            }
        });
        // Touching outside doesn't close the picker, so only the buttons or back end it.
        classDialog.setCanceledOnTouchOutside(false);
        classDialog.show(); // 显示对话框
    }

    /**
     * POSTs the join with the chosen subject ids. On success it updates the row's head-teacher
     * label and button, refreshes the user, marks the class joined and sets classChanged.
     */
    void joinAsTeacher(final remoteRenZhiClass rrzc, final Button joinButton, final TextView headTeacherView, final TextView teacherNameView, final int userType, final int schoolId, final int classId, ArrayList<String> subjectIds) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("usertype", "" + userType);
        // Reads currentInfo.id, so it relies on the user JSON having parsed in onCreate.
        params.put("user_id", currentInfo.id);
        params.put("class_id", "" + classId);
        params.put("school_id", "" + schoolId);
        params.put("customerId", "0");
        params.put("student_id", "0");
        // Subject ids go as a list, unlike the other parameters, which are strings.
        params.put("subject_id", subjectIds);
        if (loadingDialog == null)
            loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        XSTApp.instance.getRequestManager().sendRequest(
                "POST",
                ApiUrls.joinClassUrl,
                params,
                new ApiClient.ResponseCallback<JSONObject>() {
                    @Override
                    public void onResult(boolean successful, String message, JSONObject result, int statusCode) {
                        loadingDialog.dismiss();
                        try {
                            if (successful) {
                                // usertype 0: joined as head teacher
                                if (userType == 0) {
                                    headTeacherView.setVisibility(View.VISIBLE);
                                    if(teacherNameView.getText().toString().equals("暂无班主任"))
                                    {
                                        teacherNameView.setText(XSTApp.instance.getName());
                                    }
                                    else {
                                        teacherNameView.setText(teacherNameView.getText().toString() + "," + XSTApp.instance.getName());
                                    }
                                }
                                XSTApp.instance.refreshCurrentUser();
                                // The button is restyled directly and the adapter is also
                                // notified, so the row shows joined at once.
                                joinButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_addteacher_));
                                joinButton.setText("已加入");
                                joinButton.setTextColor(getResources().getColor(R.color.color_gray));
                                classChanged = true;
                                // Flag 4 passes the (userFlag & 4) == 4 joined test used by
                                // GroupAdapter.
                                rrzc.userFlag = 4;
                                expandAdapter.notifyDataSetChanged();
                                Toast.makeText(ClassAddTeacherActivity.this, "任职成功", Toast.LENGTH_LONG).show();
                            }
                            else {
                                Toast.makeText(ClassAddTeacherActivity.this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (Exception e) {
                            Timber.d(e + "");
                            Toast.makeText(ClassAddTeacherActivity.this, "任职异常，请联系管理员" + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
    
    /**
     * Works out whether the user is head teacher of the class (userType 0) or not (1), then asks
     * for confirmation before calling exitClass with the current user id.
     */
    void confirmExitClass(final ClassExpandableAdapter.ClassViewHolder holder, final String schoolIdText, final String classIdText, final String className, final remoteRenZhiClass rrzc) {
        // Check to see if I'm the head teacher of this class
        userType = 1;
        if (currentInfo.teachClass != null && currentInfo.teachClass.size() > 0) {
            for (CurrentInfo_TeachClassInfo c : currentInfo.teachClass) {
                // parseInt throws NumberFormatException on non-numeric text; this loop isn't
                // inside a try block.
                if (Integer.parseInt(classIdText) == c.classId && c.userType == 0) {
                    userType = 0;
                    break;
                }
            }
        }
        // Title and message are passed as null here and set through the chained calls before show.
        CommonUtils.createConfirmDialog(this, null, null, new CommonUtils.DialogCallback() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                // Set as soon as the user confirms, before the server replies, so a refresh
                // happens on leaving whatever the outcome.
                classChanged = true;
                exitClass(holder, userType, Integer.parseInt(schoolIdText), Integer.parseInt(classIdText), XSTApp.instance.getCurrentUserId(), className, rrzc);
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
            }
        }).setTitle("提示").setMessage("确认退出班级吗？").show();
    }
    
    /**
     * POSTs the exit for one user and class with an empty subject id. On success it deletes the
     * local contact group for the class and restores the row's join button.
     */
    void exitClass(final ClassExpandableAdapter.ClassViewHolder holder, final int userType, final int schoolId, final int classId, String uid, final String className, final remoteRenZhiClass rrzc) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("usertype", "" + userType);
        params.put("class_id", "" + classId);
        params.put("school_id", "" + schoolId);
        params.put("user_id", "" + uid);
        params.put("customerId", "0");
        params.put("student_id", "0");
        params.put("subject_id", "");
        XSTApp.instance.getRequestManager().sendRequest(
                "POST",
                ApiUrls.exitClassUrl,
                params,
                new ApiClient.ResponseCallback<JSONObject>() {
                    @Override
                    public void onResult(boolean successful, String message, JSONObject result, int statusCode) {
                        Timber.d(message + "");
                        Timber.d(result + "");
                        // A null result is reported with the callback message. Otherwise success
                        // or failure decides the branch, and failure shows the result's own
                        // message.
                        if (result == null) {
                            Toast.makeText(ClassAddTeacherActivity.this, "退出异常，请联系管理员" + message, Toast.LENGTH_LONG).show();
                        }
                        else if (successful) {
                            // The local contact group is keyed by the class id as a string.
                            XSTContactGroup.deleteByGroupId(classId+"");
                            // Flag 0 marks the class as not joined, so the next redraw shows the
                            // join state.
                            rrzc.userFlag = 0;
                            holder.joinButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.radius_yellow_white));
                            holder.joinButton.setText("加入");
                            holder.joinButton.setTextColor(getResources().getColor(R.color.titlebar));
                            expandAdapter.notifyDataSetChanged();
                            Toast.makeText(ClassAddTeacherActivity.this, String.format(getString(R.string.exit_class_success_format), className), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(ClassAddTeacherActivity.this, "退出失败:" + result.optString("message"), Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );
    }

	/**
	 * Row views for GroupAdapter; school header rows fill only groupName.
	 */
	public final class ViewHolder{
		public TextView groupName;
		public ImageView avatar;
		public TextView teacherName;
		public Button joinButton;
		public TextView headerTag;
	}
	
	/**
	 * List adapter over ContactGroup entries that draws school header rows and class rows with a
	 * head-teacher name and a join button.
	 */
	private class GroupAdapter extends BaseAdapter {
		private List<ContactGroup> groups = null;
		private Context context = null;
		private LayoutInflater inflater = null;

		public GroupAdapter(Context context, List<ContactGroup> groups){
			this.groups = groups;
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
		}
		
		@Override
		public int getCount() {
			return this.groups.size();
		}

		@Override
		public Object getItem(int position) {
			return this.groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
					// convertView is never reused: every call inflates a new row, and the holder
					// isn't stored as a tag.
					ViewHolder holder = null;
					ContactGroup cGroup = (ContactGroup) getItem(position);
                    View listItem;
                    // isSchool equal to 1 selects the header layout; any other value gets the
                    // class layout.
                    if ( cGroup.isSchool == 1 ) {
                        listItem = this.inflater.inflate(R.layout.classlist_listitemgroup, null);
                        holder = new ViewHolder();
                        holder.groupName = (TextView) listItem.findViewById(R.id.c_item_groupname);
                    } else {
                        listItem = this.inflater.inflate(R.layout.classlist_addteacher_listitem, null);
                        holder = new ViewHolder();
                        holder.groupName = (TextView) listItem.findViewById(R.id.c_item_groupname);
                        // School groups don't have photos
                        {
    					holder.avatar = (ImageView) listItem.findViewById(R.id.c_item_avater);

                        }
                        holder.teacherName = (TextView) listItem.findViewById(R.id.c_addteacher_tname);
                        holder.headerTag = (TextView) listItem.findViewById(R.id.c_addteacher_lbbanzhu);
                        holder.joinButton = (Button) listItem.findViewById(R.id.c_addteacher_renke);
                    }
					if ( cGroup.isSchool == 1 )
						holder.groupName.setText(" " + cGroup.schoolName);
					else {
						holder.groupName.setText(" " + cGroup.groupName);
						// headerTeacher must be non-null, or equals throws; an empty name hides
						// the head-teacher tag instead.
						if ( !cGroup.headerTeacher.equals(""))
							holder.teacherName.setText(cGroup.headerTeacher);
						else
							holder.headerTag.setVisibility(View.GONE);
						// Bit 2 or bit 4 means joined: flag 6 shows the joined style, while flag 8
						// passes none of the three tests (8 & 0xc is 8, not 0xc).
						if ((cGroup.userFlag & 2) == 2 || (cGroup.userFlag & 4) == 4
							|| (cGroup.userFlag & 0xc) == 0xc) {
							holder.joinButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_addteacher_));
							ColorStateList csl = getResources().getColorStateList(R.color.color_gray);
							holder.joinButton.setTextColor(csl);
							holder.joinButton.setText("已加入");
							holder.joinButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
								}
							});
						}
						else {
							holder.joinButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.radius_yellow_white));
							holder.joinButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
								}
							});
						}
					}
			return listItem;
		}
	}
}
