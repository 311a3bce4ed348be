/*
 * Shows and edits one school's weekly menu (菜谱) for this week and next week, and publishes it.
 * onCreate reads the school id, builds the user's school list from stored user info, shows any
 * cached menu and always asks the server for fresh data. parseCaipu turns the response into two
 * date-sorted lists of at least seven days, and reloadList renders the current list as
 * CaipuItemView rows. The menu item switches the current tab into editing, and the post button
 * collects the rows into JSON and posts them. currentTab, currentWeeks and the two week-state
 * fields are shared by every handler: they decide editability, post-button visibility, the menu
 * title and whether tab switching is allowed.
 */
package net.torvonia.app.xstapp.activity.caipu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.activity.caipu.adapter.SchoolSpinnerAdapter;
import net.torvonia.app.xstapp.manager.ActionTracker;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.CurrentInfo_StudentClassInfo;
import net.torvonia.app.xstapp.model.CurrentInfo_TeachClassInfo;
import net.torvonia.app.xstapp.model.caipu.CaiPuWeek;
import net.torvonia.app.xstapp.model.caipu.CaipuSchool;
import net.torvonia.app.xstapp.ui.CaipuItemView;
import net.torvonia.app.xstapp.ui.LoadingDialog;
import net.torvonia.app.xstapp.ui.TipDialog;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostcaipuActivity extends CenterTitleActivity {

	LinearLayout caipuContainer; //菜谱容器
	View postButton;//发布按钮

	TextView thisWeekText; //本周文本
	TextView nextWeekText; //下周文本
	View thisWeekLine; //本周显示线
	View nextWeekLine; //下周展示线
	View emptyView; // 空布局


	/**
	 * Tab ids compared against currentTab; the default shows this week first.
	 */
	private final int TAB_THIS_WEEK = 0; //这一周
	private final int TAB_NEXT_WEEK = 1; //下一周
	int currentTab = TAB_THIS_WEEK; // 当前tab

	ArrayList<CaiPuWeek> thisWeekList; //这一周菜谱
	ArrayList<CaiPuWeek> nextWeekList; //下一周菜谱
	/**
	 * Always an alias of thisWeekList or nextWeekList, chosen by currentTab; reloadList renders
	 * only this list.
	 */
	ArrayList<CaiPuWeek> currentWeeks; //当前周的菜谱

	/**
	 * This week uses 1/2 and next week uses 3/4, so each state field is compared only against its
	 * own pair.
	 */
	private final int STATE_EDITING=1; //这周编辑中
	private final int STATE_SAVED=2;//这周发布
	private final int STATE_NEXT_EDITING=3;//下周编辑中
	private final int STATE_NEXT_SAVED=4;//下周发布

	/**
	 * Both weeks start in the saved state, so rows are read-only and the menu shows "编辑" until the
	 * user asks to edit.
	 */
	int thisWeekState = STATE_SAVED; //本周菜谱编辑状态
	int nextWeekState = STATE_NEXT_SAVED; //下周菜谱编辑状态
	LoadingDialog loadingDialog;


	boolean nextWeekNeedsFill = false; // 是否需要填充：当没有下周菜谱的时候是否需要填充
	View nextWeekButton; // 下周标签
	View thisWeekButton;// 本周标签

	/**
	 * Maps each schoolID in the last parsed response to that school's raw JSON object string.
	 */
	HashMap<String,String> caipuBySchool = new HashMap<String, String>(); // 学校id对应的菜谱
	/**
	 * Key into caipuBySchool; it can differ from the school that loadSchools redirects to.
	 */
	String schoolId;
	ArrayList<CaipuSchool> schools;
	SchoolSpinnerAdapter schoolAdapter;
	InputMethodManager inputMethodManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_postcaipu);
		setupToolbar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setToolbarTitle("菜谱");
		schoolId = getIntent().getStringExtra("schoolId");
		loadingDialog = new LoadingDialog(this);
		inputMethodManager =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();

		// May call finish(), or start CaipuActivity and finish, before any menu is shown.
		loadSchools();

		//如果缓存不为空 使用缓存
		if(!TextUtils.isEmpty(XSTApp.instance.getSchoolCaipu())) {
			parseCaipu(XSTApp.instance.getSchoolCaipu());
		}else {
			loadingDialog.show();
		}
		requestCaipu();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}


	void requestCaipu(){
		HashMap<String,Object> params = new HashMap<String, Object>();
		// GET with no parameters; the response holds menus for every school, and parseCaipu picks
		// one.
		XSTApp.instance.getRequestManager().sendRequest("GET", ApiUrls.getCaiPuListUrl, params, new ApiClient.ResponseCallback<JSONObject>() {
			@Override
			public void onResult(boolean success, String errorMsg, JSONObject object, int serverTimestamp) {
				if (PostcaipuActivity.this.loadingDialog.isShowing()) {
					PostcaipuActivity.this.loadingDialog.dismiss();
				}
				if (success) {
					String schoolCaipu = object.optString("data");
					parseCaipu(schoolCaipu);
					// The cache is written after parsing, so the next onCreate can render before
					// the network answers.
					XSTApp.instance.setSchoolCaipu(schoolCaipu);
				}
			}
		});
	}


	/**
	 * 解析菜谱数据 并且显示
	 */
	private void parseCaipu(String schoolCaipu) {
		// Cleared on every parse so schools missing from a newer response don't linger; a repeated
		// schoolID keeps the last entry.
		caipuBySchool.clear();
		try {
			JSONArray allSchoolCaipu = new JSONArray(schoolCaipu);
			for(int i=0;i<allSchoolCaipu.length();i++){
				JSONObject obj = new JSONObject(allSchoolCaipu.optString(i));
				caipuBySchool.put(obj.optString("schoolID"),allSchoolCaipu.optString(i));
			}

			JSONObject  schoolCaipuInfo;
			String schoolCaipuInfStr = caipuBySchool.get(schoolId);
			// An unknown school gives an empty object, so both optString calls fall back to "[]"
			// and both weeks become seven placeholder days.
			if(TextUtils.isEmpty(schoolCaipuInfStr)){
				schoolCaipuInfo = new JSONObject();
			}else{
				schoolCaipuInfo = new JSONObject(schoolCaipuInfStr);
			}

			Gson gson = new Gson();
			thisWeekList = gson.fromJson(schoolCaipuInfo.optString("thisWeek", "[]"), new TypeToken<ArrayList<CaiPuWeek>>() {}.getType());
			nextWeekList = gson.fromJson(schoolCaipuInfo.optString("nextWeek", "[]"), new TypeToken<ArrayList<CaiPuWeek>>() {}.getType());
			// Gson can return null, for example when the field holds JSON null; empty lists keep
			// the padding below working.
			if (thisWeekList == null) {
				thisWeekList = new ArrayList<CaiPuWeek>();
			}

			if (nextWeekList == null) {
				nextWeekList = new ArrayList<CaiPuWeek>();
			}

			// Pads to seven days, each one day after the current last element in received order.
			// Example: with three entries whose last date is a Wednesday, Thursday to Saturday are
			// added. With none, the first day is weekStartDate() and the rest follow it.
			for(int i=thisWeekList.size();i<7;i++){
				CaiPuWeek cook = new CaiPuWeek();
				if(thisWeekList.size()>0) {
					CaiPuWeek lastCook = thisWeekList.get(thisWeekList.size()-1);
					cook.date = CommonUtils.addDays(lastCook.date, 1);
					cook.user_id = lastCook.user_id;
					cook.school_id = lastCook.school_id;
				}else{
					cook.date = CommonUtils.weekStartDate();
					cook.user_id = XSTApp.instance.getCurrentUserId();
					cook.school_id = schoolId;
				}
				cook.intime = CommonUtils.formatIsoTime(System.currentTimeMillis());
				cook.cook = "目前暂无菜谱";
				thisWeekList.add(cook);
			}
			// Set here from whether the data has a next week. The first "编辑" on next week clears
			// it and copies this week's dishes in.
			nextWeekNeedsFill = nextWeekList.size()==0;
			// An empty next week starts seven days after thisWeekList.get(0), the first entry in
			// received order, because sorting has not run yet. Example: a this-week start of
			// Monday gives next Monday, then six following days.
			for (int i=nextWeekList.size();i<7;i++) {
				CaiPuWeek cook = new CaiPuWeek();
				CaiPuWeek lastCook ;
				if(nextWeekList.size()>0) {
					lastCook = nextWeekList.get(nextWeekList.size() - 1);
					cook.date = CommonUtils.addDays(lastCook.date, 1);
				}else{
					lastCook = thisWeekList.get(0);
					cook.date = CommonUtils.addDays(lastCook.date, 7);
				}
				cook.user_id = lastCook.user_id;
				cook.school_id = lastCook.school_id;
				cook.intime = CommonUtils.formatIsoTime(System.currentTimeMillis());
				cook.cook = "目前暂无菜谱";
				nextWeekList.add(cook);
			}

			// Sorting by parsed date runs after padding, so padded days are ordered together with
			// the received ones.
			Collections.sort(thisWeekList, new Comparator() {
				@Override
				public int compare(Object lhs, Object rhs) {
					return compareByDate((CaiPuWeek) lhs, (CaiPuWeek) rhs);
				}

				public int compareByDate(CaiPuWeek lhs, CaiPuWeek rhs){
					Date lhsDate = CommonUtils.parseDate(lhs.date);
					Date rhsDate = CommonUtils.parseDate(rhs.date);
					if(lhsDate.after(rhsDate)) return 1;
					else if(lhsDate.before(rhsDate)) return -1;
					else return 0;
				}
			});

			Collections.sort(nextWeekList, new Comparator() {
				@Override
				public int compare(Object lhs, Object rhs) {
					return compareByDate((CaiPuWeek) lhs, (CaiPuWeek) rhs);
				}

				public int compareByDate(CaiPuWeek lhs, CaiPuWeek rhs){
					Date lhsDate = CommonUtils.parseDate(lhs.date);
					Date rhsDate = CommonUtils.parseDate(rhs.date);
					if(lhsDate.after(rhsDate)) return 1;
					else if(lhsDate.before(rhsDate)) return -1;
					else return 0;
				}
			});
			// Repoints currentWeeks at the new list objects, so a refresh while next week is shown
			// stays on next week.
			if(currentTab==TAB_THIS_WEEK){
				currentWeeks = thisWeekList;
			}else if(currentTab== TAB_NEXT_WEEK){
				currentWeeks = nextWeekList;
			}

			reloadList(false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	void loadSchools(){
		Gson gson = new Gson();
		// Stored user info gives the student and teacher classes that decide which schools this
		// user may see.
		CurrentInfo currentInfo = gson.fromJson(XSTApp.instance.getUserInfoJson(), new TypeToken<CurrentInfo>() {
		}.getType());
		schools = new ArrayList<CaipuSchool>();

		if(currentInfo.studentClass!=null) {
			for (CurrentInfo_StudentClassInfo info : currentInfo.studentClass) {
				CaipuSchool school = new CaipuSchool();
				school.schoolId = "" + info.schoolId;
				// contains uses CaipuSchool's equals, checked while only schoolId is set; the
				// first occurrence keeps its name.
				if(!schools.contains(school)) {
					school.schoolName = info.schoolName;
					schools.add(school);
				}
			}
		}

		if(currentInfo.teachClass!=null) {
			for (CurrentInfo_TeachClassInfo info : currentInfo.teachClass) {
				CaipuSchool school = new CaipuSchool();
				school.schoolId = "" + info.schoolId;
				if(!schools.contains(school)) {
					// Teacher entries with userType 10 get isManager and the " (管理员)" suffix on
					// their label.
					if(info.userType==10){
						school.isManager=true;
						school.schoolName = info.schoolName+" (管理员)";
					}else{
						school.schoolName = info.schoolName;
					}
					schools.add(school);
				}else{
					// A school already added from a student class is upgraded in place when a
					// later teacher entry has userType 10.
					if(info.userType==10){
						schools.get(schools.indexOf(school)).isManager = true;
						schools.get(schools.indexOf(school)).schoolName = info.schoolName+" (管理员)";
					}
				}
			}
		}

		// No school at all: tell the user and close.
		if(schools.size()==0) {
			Toast.makeText(PostcaipuActivity.this, "验证学校信息失败", Toast.LENGTH_SHORT).show();
			finish();
		}
		// A single school the user does not manage is opened in CaipuActivity with that school's
		// id instead of this screen.
		if (schools.size() == 1 && !schools.get(0).isManager) {
			Intent intent = new Intent(this, CaipuActivity.class);
			intent.putExtra("schoolId", schools.get(0).schoolId);
			startActivity(intent);
			finish();
			return;
		}
		schoolAdapter = new SchoolSpinnerAdapter(this, schools);
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		emptyView = findViewById(R.id.no_caipu);
		caipuContainer = (LinearLayout) findViewById(R.id.caipu_item_root);

		thisWeekText = (TextView) findViewById(R.id.tv_this_week);
		nextWeekText = (TextView) findViewById(R.id.tv_next_week);
		thisWeekLine = findViewById(R.id.this_week_line);
		nextWeekLine = findViewById(R.id.next_week_line);
		postButton = findViewById(R.id.tv_post_caipu);
		thisWeekButton = findViewById(R.id.this_week);
		nextWeekButton = findViewById(R.id.next_week);
		postButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmPublish();
			}
		});

		// Stays hidden until the current week enters editing through the menu.
		postButton.setVisibility(View.GONE);

		thisWeekButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switching is refused while next week is editing, so the post button and the menu
				// title always belong to the week being edited.
				if (currentTab == TAB_NEXT_WEEK) {
					if(nextWeekState==STATE_NEXT_EDITING){
						Toast.makeText(PostcaipuActivity.this,"编辑状态不可切换",Toast.LENGTH_SHORT).show();
						return;
					}
					// Copies the rows back into the current list before currentWeeks changes,
					// because reloadList rebuilds rows only from the lists.
					syncCurrentWeek();
					currentTab = TAB_THIS_WEEK;
					currentWeeks = thisWeekList;
					reloadList();
					updateTabColors();
					if(thisWeekState==STATE_EDITING){
						postButton.setVisibility(View.VISIBLE);
					}else postButton.setVisibility(View.GONE);
					caipuContainer.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
					// Reruns onCreateOptionsMenu so the item title matches the new tab's state.
					invalidateOptionsMenu();
				}
			}
		});

		nextWeekButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//切换到下周
				if (currentTab == TAB_THIS_WEEK) {
					if(thisWeekState==STATE_EDITING){
						Toast.makeText(PostcaipuActivity.this,"编辑状态不可切换",Toast.LENGTH_SHORT).show();
						return;
					}
					syncCurrentWeek();
					currentTab = TAB_NEXT_WEEK;
					currentWeeks = nextWeekList;
					updateTabColors();
					if(nextWeekState==STATE_NEXT_EDITING){
						postButton.setVisibility(View.VISIBLE);
					}else postButton.setVisibility(View.GONE);
					reloadList();
					// A list with no entries swaps the row container for the empty layout.
					if(currentWeeks.size()==0){
						caipuContainer.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}else {
						caipuContainer.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					}
					invalidateOptionsMenu();
				}
			}
		});
		updateTabColors();
	}

	/**
	 * 同步当前周菜谱数据
	 */
	void syncCurrentWeek(){
		Gson gson = new Gson();
		if (currentTab == TAB_THIS_WEEK) {
			// Replaces the list object itself; currentWeeks keeps pointing at the old one until a
			// tab switch or parse reassigns it.
			thisWeekList = gson.fromJson(collectCaipuJson(true),new TypeToken<ArrayList<CaiPuWeek>>() {}.getType());
		}else{
			nextWeekList = gson.fromJson(collectCaipuJson(true),new TypeToken<ArrayList<CaiPuWeek>>() {}.getType());
		}
	}

	/**
	 *收集菜谱信息 为Json
	 */
	String collectCaipuJson(boolean withState){
		JSONArray array = new JSONArray();
		// Every child is cast to CaipuItemView, which holds because reloadList adds only those.
		// withState chooses getContentWithstate over getContent.
		for(int i=0;i<caipuContainer.getChildCount();i++){
			CaipuItemView v = (CaipuItemView) caipuContainer.getChildAt(i);
			if(withState) {
				array.put(v.getContentWithstate());
			}else{
				array.put(v.getContent());
			}
		}
		return array.toString();
	}

	public void reloadList() {
		reloadList(false);
	}

	/**
	 * 加载数据
	 */
	private void reloadList(boolean showState) {
		// Old rows are removed first, so a null or empty list leaves the container blank.
		caipuContainer.removeAllViews();
		if (currentWeeks == null || currentWeeks.size() < 1) return;
		for (int i = currentWeeks.size(); i < 7; i++) {
			CaiPuWeek cook = new CaiPuWeek();
			CaiPuWeek lastCook = currentWeeks.get(currentWeeks.size() - 1);
			cook.date = CommonUtils.addDays(lastCook.date, 1);
			cook.user_id = lastCook.user_id;
			cook.school_id = lastCook.school_id;
			cook.intime = CommonUtils.formatIsoTime(System.currentTimeMillis());
			cook.cook = "目前暂无菜谱";
		}
		// All rows of one rebuild share the same canEdit, taken from the shown tab's state field.
		for (int i = 0; i < currentWeeks.size(); i++) {
			boolean canEdit; //是否可编辑
			if (currentTab == TAB_THIS_WEEK) {
				canEdit = (thisWeekState == STATE_EDITING);
			} else {
				canEdit = (nextWeekState == STATE_NEXT_EDITING);
			}
			CaipuItemView caipuItem = new CaipuItemView(this, currentWeeks.get(i), canEdit,showState);
			caipuContainer.addView(caipuItem);
		}
		caipuContainer.requestFocus();
	}

	/**
	 * 更新tab的颜色
	 */
	private void updateTabColors() {
		// The active tab gets the titlebar color on its text and underline. The inactive underline
		// uses common_bg4, and the inactive text is black for next week and gray for this week.
		if (currentTab == TAB_THIS_WEEK) {
			thisWeekText.setTextColor(getResources().getColor(R.color.titlebar));
			nextWeekLine.setBackgroundColor(getResources().getColor(R.color.common_bg4));
			thisWeekLine.setBackgroundColor(getResources().getColor(R.color.titlebar));
			nextWeekText.setTextColor(getResources().getColor(R.color.text_black));
		} else {
			nextWeekText.setTextColor(getResources().getColor(R.color.titlebar));
			thisWeekLine.setBackgroundColor(getResources().getColor(R.color.common_bg4));
			nextWeekLine.setBackgroundColor(getResources().getColor(R.color.titlebar));
			thisWeekText.setTextColor(getResources().getColor(R.color.text_gray));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_cs, menu);
		// Item 0 reads "编辑" when the shown week is saved and "清空" otherwise; onOptionsItemSelected
		// depends on these exact strings.
		if (currentTab == TAB_THIS_WEEK) {
			if (thisWeekState == STATE_SAVED) {
				menu.getItem(0).setTitle("编辑");
			} else {
				menu.getItem(0).setTitle("清空");
			}
		} else if(currentTab == TAB_NEXT_WEEK){
			if(nextWeekState==STATE_NEXT_SAVED) menu.getItem(0).setTitle("编辑");
			else menu.getItem(0).setTitle("清空");
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.action_done) {
			String itemTitle = item.getTitle().toString();
			// Dispatch goes by title text, so any change to the titles set in onCreateOptionsMenu
			// must be made here too.
			if (itemTitle.equals("编辑")) {
				item.setTitle("清空");
				postButton.setVisibility(View.VISIBLE);
				if(currentTab==TAB_THIS_WEEK) {
					thisWeekState = STATE_EDITING;
				}else {
					nextWeekState = STATE_NEXT_EDITING;
					// The first edit of an empty next week copies dishes by index 0–6. Both lists
					// hold at least seven entries because parseCaipu padded them.
					if(nextWeekNeedsFill){
						nextWeekNeedsFill=false;
						for(int i=0;i<7;i++){
							nextWeekList.get(i).cook=thisWeekList.get(i).cook;
						}
						currentWeeks = nextWeekList;
						caipuContainer.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
						reloadList();
					}
				}
				// Rebuilds the rows so they pick up canEdit from the new editing state.
				reloadList();
			} else if (itemTitle.equals("清空")) {
				// Rebuilds the rows from currentWeeks with showState set to true.
				reloadList(true);
			}
		}

		return super.onOptionsItemSelected(item);
	}



	/**
	 * 确认发布 弹出对话框
	 */
	void confirmPublish(){
		// Only the positive button publishes; cancelling does nothing and keeps the editing state.
		final TipDialog.Builder builder = CommonUtils.createConfirmDialog(this, "发布", "取消", new CommonUtils.DialogCallback() {
			@Override
			public void onPositiveClick(DialogInterface dialog, int which) {
				publishCaipu();
			}

			@Override
			public void onNegativeClick(DialogInterface dialog, int which) {

			}
		});
		builder.setTitle("提示").setMessage("确定发布菜谱吗?");
		builder.show();
	}

	/**
	 * 发布
	 */
	void publishCaipu() {
		// Pulls the current rows into the shown week's list before the payload is built from the
		// views.
		syncCurrentWeek();
		JSONObject data = new JSONObject();
		try {
			JSONArray weekCaiPu=new JSONArray(collectCaipuJson(false));
			boolean isEmpty = true;
			// Publishing needs at least one day whose cook text is non-empty and not the
			// placeholder. Seven placeholder days fail and return before any request is made.
			for(int i=0;i<weekCaiPu.length();i++){
				JSONObject caipu=new JSONObject(weekCaiPu.optString(i));
				String cook=caipu.optString("cook","");
				if(!TextUtils.isEmpty(cook) && !cook.equals("目前暂无菜谱")){
					isEmpty=false;
					break;
				}
			}
			if(isEmpty){
				Toast.makeText(this,"至少有一天的菜谱内容不为空",Toast.LENGTH_SHORT).show();
				return;
			}
			// The POST body has the form {"weekCaiPu": [one object per row]}.
			data.put("weekCaiPu", weekCaiPu);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
		}
		loadingDialog.show();
		XSTApp.instance.getRequestManager().sendJsonRequest("POST", ApiUrls.postCaiPuUrl, data.toString(),
				new ApiClient.ResponseCallback<JSONObject>() {
					@Override
					public void onResult(boolean success, String message, JSONObject data, int updateTime) {
						loadingDialog.dismiss();
						if (success) {
							// On success each row is locked, matching the saved state set below.
							for (int i = 0; i < caipuContainer.getChildCount(); i++) {
								CaipuItemView emptyContentView = (CaipuItemView) caipuContainer.getChildAt(i);
								emptyContentView.setCanEdit(false);
							}
							ActionTracker.getInstance().track(ActionTracker.ActionType.发布编辑的菜谱);
							// The tab still matches the published week, because tab switching is
							// blocked while a week is editing.
							if (currentTab == TAB_THIS_WEEK) {
								thisWeekState = STATE_SAVED;
							} else {
								nextWeekState = STATE_NEXT_SAVED;
							}
							postButton.setVisibility(View.GONE);
							invalidateOptionsMenu();
							Toast.makeText(PostcaipuActivity.this, "发布菜谱成功", Toast.LENGTH_SHORT).show();
						} else {
							// On failure the server message is shown and the week stays editable
							// with its post button visible.
							Toast.makeText(PostcaipuActivity.this, message, Toast.LENGTH_SHORT).show();
						}
					}
				});
	}
}
