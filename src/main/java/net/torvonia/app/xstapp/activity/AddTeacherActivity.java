/*
 * Lists the classes the current user can take a teaching post in, grouped under school headers,
 * and lets the user join or leave each class. onCreate reads the cached user info and sends the
 * class-list request. On success loadClasses fills grade groups, and buildContactGroups turns the
 * same data into rows for ContactGroupAdapter and then calls loadSubjects. That fills
 * subjectsBySchool, which the subject-choice dialog needs before a join can be sent. Joining or
 * leaving sets hasChanged, which makes goBack, onKeyDown and finish refresh the current user and
 * report "ischange" in the result Intent.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.adapter.expandable.ClassExpandableAdapter;
import net.torvonia.app.xstapp.adapter.expandable.GradeGroup;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.model.ContactGroup;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.CurrentInfo_StudentClassInfo;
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

public class AddTeacherActivity extends CenterTitleActivity{
	/**
	 * Set to true by a successful join or by confirming an exit; it is never reset to false within
	 * this activity.
	 */
	private boolean hasChanged ;
	private ListView listView;
	private ContactGroupAdapter adapter = null;
	/**
	 * Keyed by school id and created lazily by saveSubjects, so it stays null until the first
	 * subject response arrives.
	 */
	HashMap<Integer, ArrayList<Subject>> subjectsBySchool;
	CurrentInfo currentInfo = null;
	ExpandableListView expandList;
	ClassExpandableAdapter expandAdapter;
	/**
	 * Rebuilt by buildContactGroups and then read by loadSubjects to decide which schools'
	 * subjects to request.
	 */
	HashSet<AuthenSchool> schoolSet = null;
	/**
	 * Filled only from the user's teach-class records that have a non-empty school name, so
	 * loadClasses gets a null school name for any other school.
	 */
	HashMap<Integer, String> schoolNames = new HashMap<Integer, String>();
	/**
	 * Appended to by loadClasses and never cleared.
	 */
	ArrayList<GradeGroup> classGroups = new ArrayList<GradeGroup>();
	ArrayList<remoteRenZhiClass> classes = new ArrayList<remoteRenZhiClass>();
	Dialog subjectDialog;
	int userType=1;
	/**
	 * Keyed by grade id alone, so classes from different schools that share a grade id end up in
	 * one list.
	 */
	HashMap<Integer,ArrayList<remoteRenZhiClass>> classesByGrade = new HashMap<Integer,ArrayList<remoteRenZhiClass>>();

	private LoadingDialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_add_teacher);
		setupToolbar();
		setToolbarTitle("任职班级");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Parsed before loadSchoolNames and the requests below, since all of them read
		// currentInfo.
		currentInfo = new Gson().fromJson(XSTApp.instance.getUserInfoJson(), new TypeToken<CurrentInfo>() {
			}.getType());

		loadingDialog = new LoadingDialog(this);

		loadSchoolNames();

		listView = (ListView)findViewById(R.id.list);
		expandList = (ExpandableListView)findViewById(R.id.expandlist);
		expandList.setGroupIndicator(null);

		ArrayList<ContactGroup> Items = new ArrayList<ContactGroup>();

		// Starts with an empty list; the rows arrive later, when requestTeachClasses swaps
		// adapter.groups.
		adapter = new ContactGroupAdapter(this,Items);
		listView.setAdapter(adapter);

		// Sends the only network request made at startup; the subject requests start from its
		// success callback.
		requestTeachClasses();
	}
	/**
	 * Returns without changes if there is no user info or no teach-class record; a later record
	 * for the same school id overwrites the name from an earlier one.
	 */
	private void loadSchoolNames(){
		if(currentInfo==null||currentInfo.teachClass==null||currentInfo.teachClass.size()==0) {
			return;
		}
		for(CurrentInfo_TeachClassInfo claz:currentInfo.teachClass){
			if(TextUtils.isEmpty(claz.schoolName)) {
				continue;
			}

			schoolNames.put(claz.schoolId,claz.schoolName);
		}
	}
	/**
	 * Each array element is parsed on its own into a class, and one GradeGroup per class is added
	 * unless classGroups already contains an equal one.
	 */
	void loadClasses(JSONArray arr){

		for (int i=0;i<arr.length();i++) {
			String classStr = arr.optString(i);
			remoteRenZhiClass clz = new Gson().fromJson(classStr, new TypeToken<remoteRenZhiClass>() {
			}.getType());

			GradeGroup gr = new GradeGroup();
			gr.gradeName = clz.gradeName;
			gr.gradeId = clz.gradeId;
			gr.schoolId = clz.schoolId;
			gr.schoolName = schoolNames.get(clz.schoolId);
			// Whether two groups count as duplicates depends on how GradeGroup defines equality.
			if(!classGroups.contains(gr)) {
				classGroups.add(gr);
			}

			// Appends to the grade's existing list or starts one, so a grade id that appears twice
			// collects both classes.
			if(classesByGrade.containsKey(gr.gradeId)){
				classesByGrade.get(gr.gradeId).add(clz);
			}else{
				ArrayList<remoteRenZhiClass> list = new ArrayList<remoteRenZhiClass>();
				list.add(clz);
				classesByGrade.put(gr.gradeId,list);
			}

		}



		// 先按学校排序，再按年级排序
		Collections.sort(classGroups, new Comparator() {
			public int compare(Object arg0, Object arg1) {
				return compareGroups((GradeGroup)arg0,(GradeGroup)arg1);

			}
			// Subtraction gives the order: for school 3 with grade 2 against school 3 with grade
			// 5, the result is 2 - 5 = -3, so grade 2 sorts first.
			public int compareGroups(GradeGroup arg0, GradeGroup arg1) {
				if (arg0.schoolId != arg1.schoolId){
					return arg0.schoolId - arg1.schoolId;
				} else {
					return arg0.gradeId - arg1.gradeId;
				}
			}

		});
		// The adapter is attached only after sorting, so the expandable list never shows the
		// unsorted order.
		expandList.setAdapter(expandAdapter);
	}
	/**
	 * Sends one GET per school in schoolSet; the responses come back asynchronously and in no
	 * fixed order.
	 */
	void loadSubjects() {


		// Guards the loop for when buildContactGroups has not run yet.
		if (schoolSet == null) {
			schoolSet = new HashSet<AuthenSchool>();
		}
		for (final AuthenSchool school : schoolSet) {
			Map<String,Object> map = new HashMap<String, Object>();
			map.put("school_id",school.school_id+"");

			XSTApp.instance.getRequestManager().sendRequest("GET", ApiUrls.subjectListUrl, map, new ApiClient.ResponseCallback<JSONObject>() {
				@Override
				public void onResult(boolean success, String message, JSONObject result, int statusCode) {
					if (success) {
						// The school id is stored as a string in AuthenSchool, so it is parsed
						// back to an int here to act as the map key.
						saveSubjects(result.optJSONArray("data"), Integer.parseInt(school.school_id));
					}
					else{
						Toast.makeText(AddTeacherActivity.this,"获取课程信息失败",Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

	}
	/**
	 * Turns each JSON object into a Subject, using defaults of -1, "" and "" for missing fields.
	 */
	void saveSubjects(JSONArray arr,int schoolId){
		if (subjectsBySchool == null) {
			subjectsBySchool = new HashMap<Integer, ArrayList<Subject>>();
		}
		ArrayList<Subject> subjects = new ArrayList<Subject>();
		for(int i = 0;i<arr.length();i++){
			JSONObject object = arr.optJSONObject(i);
			Subject s = new Subject();
			s.setSchoolId(object.optInt("school_id",-1));
			s.setSubjectId(object.optString("subject_id",""));
			s.setSubjectName(object.optString("subject_name",""));
			subjects.add(s);
		}
		// Only the first list stored for a school is kept, so a later response for the same school
		// is dropped.
		if(!subjectsBySchool.containsKey(schoolId)){
            subjectsBySchool.put(schoolId,subjects);
		}
	}
    void requestTeachClasses(){
		// With no network, no request is sent and the list stays empty; only a toast is shown.
		if(NetworkUtil.isNetworkAvailable(this)){
			loadingDialog.show();
			XSTApp.instance.getRequestManager().sendRequest("POST",ApiUrls.classRoomListUrl,new HashMap<String, Object>(),new ApiClient.ResponseCallback<JSONObject>(){
				@Override
				public void onResult(boolean success, String message, JSONObject result, int statusCode) {
					// The loading dialog is dismissed first, so it closes whether the request
					// succeeded or failed.
					loadingDialog.dismiss();

					if (success) {
						// Reads the same "data" array as the Gson parse below: once into grade
						// groups for the expandable list and once into rows for the flat list.
						loadClasses(result.optJSONArray("data"));


				 	   List<remoteRenZhiClass> clazzs = new Gson().fromJson(result.optString("data"), new TypeToken<ArrayList<remoteRenZhiClass>>() {
					   }.getType());

						adapter.groups = buildContactGroups(clazzs);
						adapter.notifyDataSetChanged();

					} else {
						String msg = message;
						// Replaces that one parser error message with a friendly retry prompt; any
						// other server message is shown unchanged.
						if ("json 解析错误".equals(message)) {
							msg = "获取班级任职失败，请重试";
						}
						Toast.makeText(AddTeacherActivity.this,msg,Toast.LENGTH_LONG).show();

					}
				}
			});
		}else{
			Toast.makeText(AddTeacherActivity.this,"无法连接网络",Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Produces a flat list in which each school header row is followed by that school's class
	 * rows, which is the layout getView expects.
	 */
	List<ContactGroup> buildContactGroups(List<remoteRenZhiClass> groups ){

		List<ContactGroup> ret = new ArrayList<ContactGroup>();
		HashSet<Integer> schools = new HashSet<Integer>();
		for(remoteRenZhiClass g : groups){
			schools.add(g.schoolId);
		}

		// A school gets into the set only if the user's student-class or teach-class records
		// contain its id, so classes from any other school get no header and no row.
		schoolSet = new HashSet<AuthenSchool>();
		for (int schoolId : schools) {
			if (currentInfo.studentClass != null && currentInfo.studentClass.size() > 0) {
				for (CurrentInfo_StudentClassInfo claz : currentInfo.studentClass) {
					if (schoolId == claz.schoolId) {
						AuthenSchool school = new AuthenSchool();
						school.school_id = "" + schoolId;
						school.school_name = claz.schoolName;
						schoolSet.add(school);
					}
				}
			}

			if (currentInfo.teachClass != null && currentInfo.teachClass.size() > 0) {
				for (CurrentInfo_TeachClassInfo claz : currentInfo.teachClass) {
					if (schoolId == claz.schoolId) {
						AuthenSchool school = new AuthenSchool();
						school.school_id = "" + schoolId;
						school.school_name = claz.schoolName;
						schoolSet.add(school);
					}
				}
			}

		}

		// Headers come out in the set's iteration order, not in the order the server sent the
		// classes.
		if (schoolSet != null && schoolSet.size() > 0) {
			Iterator<AuthenSchool> it = schoolSet.iterator();

			while (it.hasNext()) {
				AuthenSchool school = it.next();

				ContactGroup group = new ContactGroup();
				group.schoolId = Integer.parseInt(school.school_id);
				group.schoolName = school.school_name;
				group.isSchool = 1;
				// The header marker isSchool = 1, together with a group id of -1, keeps header
				// rows apart from class rows.
				group.groupId = -1;
				ret.add(group);

				// Goes over every class once for each school, so a class row follows the header of
				// the school it belongs to.
				for(remoteRenZhiClass g : groups){
					if (Integer.parseInt(school.school_id) == g.schoolId) {
						ContactGroup ct = new ContactGroup(g);

						ret.add(ct);
					}
				}
			}
		}
		// Sends the subject requests now that schoolSet holds this response's schools, so the
		// subject dialog can open once they come back.
		loadSubjects();
		return ret;
    }

    /**
     * Refreshes the user when something changed, then sets RESULT_OK with the "ischange" flag
     * before closing.
     */
    public void goBack() {
	 	if(hasChanged) {
			XSTApp.instance.refreshCurrentUser();
		}
        Intent intent = new Intent(AddTeacherActivity.this, ClassListActivity.class);
        intent.putExtra("ischange", hasChanged);
        setResult(RESULT_OK, intent);
		this.finish();
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			goBack();
		}
		
		// The home button still goes on to the superclass after goBack has already finished the
		// activity.
		return super.onOptionsItemSelected(item);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	 	// The refresh runs on any key press once hasChanged is set, before the key code is even
	 	// checked.
	 	if(hasChanged) {
			XSTApp.instance.refreshCurrentUser();
		}
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Back closes an open subject dialog instead of leaving the screen.
        	if (subjectDialog != null && subjectDialog.isShowing()) {
        		try {
                    // Walks two levels up the dialog's class chain to reach the mShowing field; if
                    // reflection throws, the trace is printed and dismiss is still called.
                    Field field = subjectDialog.getClass()
                        .getSuperclass().getSuperclass()
                        .getDeclaredField("mShowing");
                    field.setAccessible(true);
                    // 将mShowing变量设为true，使dismiss能真正关闭对话框
                    field.set(subjectDialog, true);
                } catch (Exception e) {
                	e.printStackTrace();
                }
        		subjectDialog.dismiss();
        	}
        	else {
        		// Sets the result here and goBack sets it again, and true consumes the key so the
        		// superclass does not handle back a second time.
        		Intent intent = new Intent(AddTeacherActivity.this, ClassListActivity.class);
        		intent.putExtra("ischange", hasChanged);
        		setResult(RESULT_OK, intent);
        		goBack();
        		return true;
        	}
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
	 	// Every way of closing the screen ends here, so after goBack the refresh runs a second
	 	// time.
	 	if(hasChanged) {
			XSTApp.instance.refreshCurrentUser();
		}
        super.finish();
    }
    
    /**
     * Draws two kinds of rows from one list, chosen by isSchool, and holds the join flow: subject
     * dialog first, then the join request.
     */
    private class ContactGroupAdapter extends BaseAdapter {
    	private List<ContactGroup> groups = null;
    	private Context context = null;
    	private LayoutInflater inflater = null;
    	
    	public ContactGroupAdapter(Context context, List<ContactGroup> contactGroup) {
    		this.groups = contactGroup;
    		this.context = context;
    		this.inflater = LayoutInflater.from(context);
    	}
    	
    	@Override
    	public int getCount() {
    		return groups.size();
    	}

    	@Override
    	public Object getItem(int arg0) {
    		return groups.get(arg0);
    	}

    	@Override
    	public long getItemId(int arg0) {
    		return arg0;
    	}

		/**
		 * Inflates a new view on every call without reusing the old one, so notifyDataSetChanged
		 * redraws each row from its ContactGroup state.
		 */
		@Override
		public View getView(final int arg0, View view, ViewGroup arg2) {
			// A new holder is made for each row; for school header rows only groupName is set and
			// the other fields stay null.
			final ViewHolder holder = new ViewHolder();
			final ContactGroup item = (ContactGroup) getItem(arg0);
			View v = null;
			if (item.isSchool == 1) {
				v=inflater.inflate(R.layout.classlist_listitemgroup, null);
				holder.groupName = (TextView) v.findViewById(R.id.c_item_groupname);
			} else {
				v=inflater.inflate(R.layout.classlist_addteacher_listitem, null);
				holder.groupName = (TextView) v.findViewById(R.id.c_item_groupname);
			
				holder.avatar = (ImageView) v.findViewById(R.id.c_item_avater);
				holder.teacherName = (TextView) v.findViewById(R.id.c_addteacher_tname);
				holder.headerLabel = (TextView) v.findViewById(R.id.c_addteacher_lbbanzhu);
				
				holder.actionButton = (Button) v.findViewById(R.id.c_addteacher_renke);
			}
			if (item.isSchool == 1) {
				holder.groupName.setText(" "+item.schoolName);
			} else {
				holder.groupName.setText(" "+item.groupName);
				
				// An empty headerTeacher hides the label and leaves the name text as the layout
				// sets it.
				if(!item.headerTeacher.equals("")) {
					holder.teacherName.setText(item.headerTeacher);
				}
				else {				
					holder.headerLabel.setVisibility(View.GONE);
				}

				// Bit 1 or bit 2 of userFlag marks the class as joined. For example, userFlag 4
				// gives 4 & 4 == 4, so the row shows "已加入", while userFlag 0 or 8 matches none of
				// the tests and shows the join button.
				if ((item.userFlag & (1<<1)) == (1<<1) || (item.userFlag & (1<<2)) ==(1<<2) ||
						(item.userFlag & ((1<<2)+(1<<3)) )==((1<<2)+(1<<3))) {
					holder.actionButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_addteacher_));
					ColorStateList csl = getResources().getColorStateList(R.color.color_gray);
					holder.actionButton.setTextColor(csl);
					holder.actionButton.setText("已加入");
					holder.actionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping a joined class asks for confirmation before leaving it.
							confirmExitClass(holder, "" + item.schoolId, "" + item.groupId, item.groupName,item);
						}
					});
				} else {
					holder.actionButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.radius_yellow_white));
					holder.actionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A join from this row always sends userType 1; the argument shadows
							// the activity's userType field.
							showSubjectDialog(holder,item,1,item.schoolId);
						}
					});
				}		
			}
			return v;
		}
		/**
		 * Needs this school's subjects to be loaded; until they are, it only shows a toast and
		 * opens no dialog.
		 */
		void showSubjectDialog(final ViewHolder holder, final ContactGroup group, final int userType, final int schoolId){

			if(subjectsBySchool==null||subjectsBySchool.size()==0){
				Toast.makeText(AddTeacherActivity.this,"正在请求课程信息，请稍后再试!",Toast.LENGTH_SHORT).show();
				return;
			}

			final ArrayList<Subject> subjects = subjectsBySchool.get(schoolId);
			if (subjects == null || subjects.size() == 0) {
				Toast.makeText(AddTeacherActivity.this,"正在请求课程信息，请稍后再试!",Toast.LENGTH_SHORT).show();
				return;
			}
			//选择课程
			String[] subjectNames = new String[subjects.size()];
			boolean[] checkedStates = new boolean[subjects.size()];
			// Clears the checked state left from any earlier dialog, so every dialog opens with
			// nothing selected.
			for (int i = 0; i < subjects.size(); i++) {
				Subject s = subjects.get(i);
				s.isChecked = false;
				subjectNames[i] = s.getSubjectName();
				checkedStates[i] = (false);
			}
			AlertDialog.Builder builder = CommonUtils.createAlertBuilder(AddTeacherActivity.this);
			builder.setTitle("选择所教的学科");
			builder.setMultiChoiceItems(subjectNames, checkedStates, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which , boolean isChecked){
					// The Subject objects are the source of truth for the selection, and the
					// positive button reads them rather than the dialog's own array.
					subjects.get(which).toggle();
				}
			});
			builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ArrayList<String> choised = new ArrayList<String>();
				
					for(int i = 0 ;i<subjects.size();i++){
						Subject s = subjects.get(i);
						if (s.isChecked) {
							choised.add(s.subjectId);
						}
					}
					// With no subject chosen, the dialog stays open; the flag is written to
					// subjectDialog, the field that holds the dialog shown below.
					if (choised.size() == 0) {
						Toast.makeText(AddTeacherActivity.this,"请选择您所任职的课程!",Toast.LENGTH_SHORT).show();
						try {
							// 将mShowing变量设为false，使对话框在点击按钮后不关闭
							Field field = subjectDialog.getClass().getSuperclass()
							    .getSuperclass().getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(subjectDialog, false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else {					
						// Sends the join request first, then closes the dialog.
						submitTeach(group, holder.actionButton, holder.headerLabel, holder.teacherName,userType,group.schoolId,group.groupId,choised);
						try {
				            Field field = subjectDialog.getClass().getSuperclass()
				            .getSuperclass().getDeclaredField("mShowing");
				            field.setAccessible(true);
				            // 将mShowing变量设为true，使dismiss能真正关闭对话框
				            field.set(subjectDialog, true);
				            dialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Sets the flag back to true in case an earlier empty confirm set it to false,
					// so Cancel really closes the dialog.
					try {
						Field field = dialog.getClass().getSuperclass()
						.getSuperclass().getDeclaredField("mShowing");
						field.setAccessible(true);
						field.set(dialog, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					for(Subject s:subjects){
						s.isChecked = false;
					}
				}
			});
			// Kept in a field so that onKeyDown and the positive button can reach the dialog that
			// is showing.
			subjectDialog = builder.create();
			subjectDialog.setCanceledOnTouchOutside(false);
			subjectDialog.show();
		}

		/**
		 * The schoolId and classId come from the row's ContactGroup; the chosen subject ids are
		 * sent as a list under "subject_id".
		 */
		void submitTeach(final ContactGroup group,final Button actionButton, final TextView headerLabel, final TextView teacherName,
                         final int userType, int schoolId, int classId, final ArrayList<String> choised){
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("usertype", userType+"");
			paramsMap.put("user_id", currentInfo.id);
			paramsMap.put("class_id", classId+"");
			paramsMap.put("school_id", schoolId+"");
			paramsMap.put("customerId", "0");
			paramsMap.put("student_id", "0");
			paramsMap.put("subject_id", choised);
			XSTApp.instance.getRequestManager().sendRequest("POST", ApiUrls.joinClassUrl, paramsMap,new ApiClient.ResponseCallback<JSONObject>(){
				@Override
				public void onResult(boolean success, String message, JSONObject result, int statusCode) {
					try {
						if (success) {
							// Only a userType of 0 changes the head-teacher text: it replaces the
							// "暂无班主任" placeholder with the user's name or appends the name after a
							// comma.
							if (userType == 0) {
								headerLabel.setVisibility(View.VISIBLE);
								if (teacherName.getText().toString().equals("暂无班主任")) {
									teacherName.setText(XSTApp.instance.getName());
								} else {
									teacherName.setText(teacherName.getText().toString() + "," + XSTApp.instance.getName());
								}
							}
							XSTApp.instance.refreshCurrentUser();
							actionButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_addteacher_));
							actionButton.setText("已加入");
							actionButton.setTextColor(getResources().getColor(R.color.color_gray));
							hasChanged = true;
							// Setting userFlag to 4 sets bit 2, so the redraw that follows keeps
							// showing the row as joined.
							group.userFlag = 4;
							// Because getView rebuilds each row, this redraw replaces the direct
							// button changes made just above with the state drawn from the row's
							// data.
							notifyDataSetChanged();
							Toast.makeText(AddTeacherActivity.this,"任职成功",Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(AddTeacherActivity.this,message,Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						Timber.d("" + e);
						Toast.makeText(AddTeacherActivity.this, "任职异常，请联系管理员" + e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			});
		}

	}


	void confirmExitClass(final ViewHolder holder,final String schoolId,final String classId, final String groupName, final ContactGroup group) {
		// When there are no teach-class records, the field keeps the value it already had, which
		// starts at 1.
		if(currentInfo.teachClass!=null&&currentInfo.teachClass.size()>0){
            userType=1;
            for(CurrentInfo_TeachClassInfo claz:currentInfo.teachClass){
                // A head-teacher record for this class changes the exit request's usertype to 0.
                // The field is reset to 1 before each search.
                if(Integer.parseInt(classId)==claz.classId&&claz.userType==0){//班主任
                    userType=0;
                    break;
                }
            }
		}
		
		CommonUtils.createConfirmDialog(this,null,null, new CommonUtils.DialogCallback() {
			@Override
			public void onPositiveClick(DialogInterface dialog, int button) {
				// Marked as changed as soon as the user confirms, before the exit request has a
				// result.
				hasChanged = true;
				exitClass(holder, userType,Integer.parseInt(schoolId),Integer.parseInt(classId),XSTApp.instance.getCurrentUserId(), groupName,group);
			}

			@Override
			public void onNegativeClick(DialogInterface dialog, int button) {
			}

		}).setTitle("提示").setMessage("确认退出班级吗？").show();

		
	}

	/**
	 * Sends the exit request with an empty subject id; on success it removes the cached contact
	 * group for the class and turns the row back into a join button.
	 */
	void exitClass(final ViewHolder holder,int userType, final int schoolId, final int classId, final String userId, final String groupName, final ContactGroup group) {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("usertype", userType+"");
		paramsMap.put("class_id", classId+"");
		paramsMap.put("school_id", schoolId+"");
		paramsMap.put("user_id", userId+"");
		paramsMap.put("customerId", "0");
		paramsMap.put("student_id", "0");
		paramsMap.put("subject_id", "");
		XSTApp.instance.getRequestManager().sendRequest("POST", ApiUrls.exitClassUrl, paramsMap,new ApiClient.ResponseCallback<JSONObject>(){
			@Override
			public void onResult(boolean success, String message, JSONObject result, int statusCode) {
				Timber.d(""+message);
				Timber.d(""+result);
				// A null result is reported with the callback message; only a non-null result is
				// checked for success.
				if (result == null) {
					Toast.makeText(AddTeacherActivity.this, "退出异常，请联系管理员" + message, Toast.LENGTH_LONG).show();
				} else if (success) {
					XSTContactGroup.deleteByGroupId(classId + "");

					// Clearing userFlag to 0 makes getView show the join button again when the
					// list is redrawn.
					group.userFlag = 0;
					holder.actionButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.radius_yellow_white));
					holder.actionButton.setText("加入");
					adapter.notifyDataSetChanged();
					Toast.makeText(AddTeacherActivity.this,
							String.format(getString(R.string.exit_class_success_format),groupName), Toast.LENGTH_LONG).show();
				} else {
					// On failure the reason is taken from the response body's own "message" field,
					// not from the callback message.
					Toast.makeText(AddTeacherActivity.this, "退出失败:" + result.optString("message"), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	/**
	 * Filled by getView and captured by the click listeners, so the join and exit callbacks can
	 * reach the row's views.
	 */
	public final class ViewHolder{
		public TextView  groupName  ;
		public TextView  teacherName  ;
		public ImageView avatar ;
		public TextView headerLabel ;
		public Button actionButton ;
	}
}
