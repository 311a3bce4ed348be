/*
 * Shows a teacher which students in one class have and have not submitted one homework, and lets
 * them send reminders to those who have not. onCreate reads the homework id, class id, homework
 * JSON and subject from the intent, checks that the teacher teaches this class, draws the homework
 * card, and asks the server for the submitters. parseTopStudents fills the submitted list from the
 * server's entry for this class and builds the not-submitted list from the local class contacts
 * minus the submitters. The two tabs copy one of these lists into displayedStudents, which
 * StudentListAdapter renders. The reminder buttons work only on the not-submitted list, and SMS
 * reminders are limited to one per 30 minutes through the app-wide last-SMS time.
 */
package net.torvonia.app.xstapp.activity.homework.newversion;

import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.activity.ContactInfoActivity;
import net.torvonia.app.xstapp.activity.ImageViewActivity;
import net.torvonia.app.xstapp.manager.ActionTracker;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.manager.FileDownloader;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.CurrentInfo_TeachClassInfo;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTFile;
import net.torvonia.app.xstapp.model.homework.HomeworkDayForTeacher;
import net.torvonia.app.xstapp.model.homework.HomeworkFile;
import net.torvonia.app.xstapp.model.homework.TopStudent;
import net.torvonia.app.xstapp.ui.FileItemView;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;
import net.torvonia.app.xstapp.utils.ListViewHeights;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 作业反馈页面
 *
 */
public class NewSubmitActivity extends CenterTitleActivity implements OnClickListener{

	/**
	 * Tab views: each tab has a clickable area, a text label showing its count and an underline
	 * that updateTabColors recolours.
	 */
	View noSubmitLine,hasSubmitLine,noSubmitView,hasSubmitView;
	TextView noSubmitText,hasSubmitText;
	/**
	 * Read once from the intent extras in onCreate; classId is compared as a string against the
	 * teacher's classes and the server's entries.
	 */
	String workId,classId,homeworkJson,subjectName;
	ListView listView;
	SwipeRefreshLayout refreshLayout;
	LinearLayout homeworkLayout;
	
    StudentListAdapter adapter;

	/**
	 * Set in parseTopStudents and returned by StudentListAdapter.getCount, so they must stay equal
	 * to the sizes of the matching lists.
	 */
	int noSubmitCount,hasSubmitCount;

	ImageView smsIcon;
	TextView smsText;

	final int noSubmitTab = 1,hasSubmitTab = 2;
	/**
	 * Starts on the not-submitted tab, which is why parseTopStudents first fills displayedStudents
	 * from noSubmitStudents.
	 */
	int currentTab = noSubmitTab;//1 未上传， 2已上传

	/**
	 * displayedStudents backs the adapter and is cleared and refilled on each tab switch; the
	 * other two lists are the sources it is copied from.
	 */
	ArrayList<TopStudent> displayedStudents = new ArrayList<TopStudent>();
	ArrayList<TopStudent> noSubmitStudents = new ArrayList<TopStudent>();
	ArrayList<TopStudent> hasSubmitStudents = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here: membership is checked before any views are built, and the views must
		// exist before the request callback writes counts into them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_submit);
		setupToolbar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		workId = getIntent().getStringExtra("workId");
		classId = getIntent().getStringExtra("classid");
		homeworkJson = getIntent().getStringExtra("content");
		subjectName = getIntent().getStringExtra("subject_name");

		setToolbarTitle("");

		checkClassMembership();
		initViews();
		addHomeworkView();
		updateTabColors();
		requestTopStudents();
	}

	/**
	 * Decodes the cached user-info JSON. With no user info or no teach-class list the screen
	 * finishes. finish() does not stop onCreate, so the remaining setup calls still run.
	 */
	private void checkClassMembership() {
		String currentInfoJson = XSTApp.instance.getUserInfoJson();
		Gson gson = new Gson();
		CurrentInfo currentInfo = gson.fromJson(currentInfoJson, new TypeToken<CurrentInfo>(){}.getType());
		if (currentInfo == null){
			finish();
			return;
		}
		if (currentInfo.teachClass == null){
			Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// classId is converted with String.valueOf so a numeric id such as 1024 matches the extra
		// "1024". When no class matches, only an alert is shown and loading continues.
		for (CurrentInfo_TeachClassInfo info : currentInfo.teachClass){
			if (String.valueOf(info.classId).equals(classId))
				return;
		}
		CommonUtils.showAlert(this, "\u60a8\u5f53\u524d\u4e0d\u5728\u672c\u73ed\u4efb\u804c\uff0c\u6240\u4ee5\u65e0\u6cd5\u67e5\u770b\u4f5c\u4e1a\u63d0\u4ea4\u60c5\u51b5");
	}

	/**
	 * The "top" parameter is the number of local contacts in the class, so the server is asked for
	 * at most that many submitters. For example, 35 contacts sends top="35".
	 */
	private void requestTopStudents() {
		List<XSTContact> allStudents = XSTContact.findSingleContacts(classId, XSTContact.Type_ClassGroup);
		HashMap<String,Object> param = new HashMap<>();
		Dialog loadingDialog = CommonUtils.showLoading(this);
		param.put("workId", workId);
		param.put("top",""+allStudents.size());
		XSTApp.instance.getRequestManager().sendRequest(
				"POST",ApiUrls.homeworkSubmitResultUrl,param,new ApiClient.ResponseCallback<JSONObject>() {
					@Override
					public void onResult(boolean success, String message, JSONObject responseObj,
										 int resultCode) {
						if (success){
							JSONArray data = responseObj.optJSONArray("data");
							parseTopStudents(data);
							Timber.d(responseObj.toString());
						} else {
							Toast.makeText(NewSubmitActivity.this, message, Toast.LENGTH_SHORT).show();
						}
						// The loading dialog is dismissed on both success and failure; a failure
						// leaves both lists empty and the counts at zero.
						loadingDialog.dismiss();
					}
				});
	}

	/**
	 * Only the entry whose classId equals this class is used. If several entries match, the last
	 * one wins. A missing or unparsable topStudents value leaves an empty list.
	 */
	private void parseTopStudents(JSONArray data){
		if (data!=null) {
			for (int i=0;i<data.length();i++){
				JSONObject obj = data.optJSONObject(i);
				if (obj.optString("classId","").equals(classId)){
					Gson gson = new Gson();
					hasSubmitStudents = gson.fromJson(obj.optString("topStudents"), new TypeToken<ArrayList<TopStudent>>(){}.getType());
					if (hasSubmitStudents == null) hasSubmitStudents = new ArrayList<>();
					hasSubmitCount = hasSubmitStudents.size();
				}
			}
		}
		// Not-submitted students start as one TopStudent per class contact, carrying only the user
		// id. Submitters are then removed with List.remove, which matches by TopStudent.equals and
		// drops the first match.
		List<XSTContact> allStudents = XSTContact.findSingleContacts(classId, XSTContact.Type_ClassGroup);
		for (XSTContact contact : allStudents){
			TopStudent student = new TopStudent();
			student.user_Id = contact.userId;
			noSubmitStudents.add(student);
		}
		for (TopStudent student : hasSubmitStudents){
			noSubmitStudents.remove(student);
		}
		noSubmitCount = noSubmitStudents.size();
		displayedStudents.clear();
		displayedStudents.addAll(noSubmitStudents);
		String prefix1 = "", prefix2 = "";
		// Each count is written into its tab label after an empty prefix.
		noSubmitText.setText(prefix1 + noSubmitCount + ")");
		hasSubmitText.setText(prefix2 + hasSubmitCount + ")");
		adapter = new StudentListAdapter();
		listView.setAdapter(adapter);
		// Recomputes the list's height from its rows after the adapter is attached.
		ListViewHeights.setListViewHeight(listView, true);
	}

	private void initViews() {
		refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefresh);
		listView = (ListView)findViewById(R.id.listView);
		homeworkLayout = (LinearLayout)findViewById(R.id.homework_layout);
		noSubmitLine = findViewById(R.id.no_submit_line);
		hasSubmitLine = findViewById(R.id.has_submit_line);
		noSubmitView = findViewById(R.id.no_submit);
		hasSubmitView = findViewById(R.id.has_submit);
		noSubmitText = (TextView)findViewById(R.id.no_submit_tv);
		hasSubmitText = (TextView)findViewById(R.id.has_submit_tv);
		smsIcon = (ImageView)findViewById(R.id.smsicon);
		smsText = (TextView)findViewById(R.id.txt_sms);
		findViewById(R.id.not1).setOnClickListener(this);
		findViewById(R.id.not2).setOnClickListener(this);
		// 30*60*1000 = 1,800,000 ms. If the last SMS was sent within that window, the SMS button
		// is greyed so it matches the toast that onClick shows.
		if (System.currentTimeMillis() - XSTApp.instance.getLastSms() < 30*60*1000){
			smsIcon.setColorFilter(getResources().getColor(R.color.gray));
			smsText.setTextColor(getResources().getColor(R.color.gray));
		}

		listView.setFocusable(false);
		noSubmitView.setOnClickListener(this);
		hasSubmitView.setOnClickListener(this);
		refreshLayout.setColorSchemeResources(R.color.titlebar);
		// A pull to refresh does not re-request submissions. It re-adds the homework card after 3
		// seconds only when homeworkLayout is empty, and otherwise stops the spinner at once.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshLayout.setRefreshing(true);
				if (homeworkLayout.getChildCount() == 0) {
					homeworkLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							addHomeworkView();
							refreshLayout.setRefreshing(false);
						}
					}, 3 * 1000);
				} else {
					refreshLayout.setRefreshing(false);
				}
			}
		});
	}

	/**
	 * The active tab gets the titlebar colour for its text and underline. The inactive underline
	 * gets common_bg4, and the inactive text gets black or gray depending on which tab is
	 * inactive.
	 */
	void updateTabColors(){
		if (currentTab == noSubmitTab){
			noSubmitText.setTextColor(getResources().getColor(R.color.titlebar));
			noSubmitLine.setBackgroundColor(getResources().getColor(R.color.titlebar));
			hasSubmitLine.setBackgroundColor(getResources().getColor(R.color.common_bg4));
			hasSubmitText.setTextColor(getResources().getColor(R.color.text_black));
		} else {
			hasSubmitText.setTextColor(getResources().getColor(R.color.titlebar));
			noSubmitLine.setBackgroundColor(getResources().getColor(R.color.common_bg4));
			hasSubmitLine.setBackgroundColor(getResources().getColor(R.color.titlebar));
			noSubmitText.setTextColor(getResources().getColor(R.color.text_gray));
		}
	}

	@Override
	public void onClick(View view) {
		// Tab clicks act only when they change the tab. Each switch refills displayedStudents,
		// notifies the adapter if it exists yet, and remeasures the list height.
		if (view.getId() == R.id.no_submit){
			if(currentTab == hasSubmitTab) {
				currentTab = noSubmitTab;
				updateTabColors();
				displayedStudents.clear();
				displayedStudents.addAll(noSubmitStudents);
				if(adapter!=null)adapter.notifyDataSetChanged();
				ListViewHeights.setListViewHeight(listView, true);
			}
		} else if (view.getId() == R.id.has_submit){
			if(currentTab == noSubmitTab){
				currentTab = hasSubmitTab;
				updateTabColors();
				displayedStudents.clear();
				displayedStudents.addAll(hasSubmitStudents);
				if(adapter!=null)adapter.notifyDataSetChanged();
				ListViewHeights.setListViewHeight(listView, true);
			}
		} else if (view.getId() == R.id.not1){
			ActionTracker.getInstance().track(ActionTracker.ActionType.作业_应用提醒);
			sendAppNotice();
		}else if (view.getId() == R.id.not2){
			// Enforces the same 30-minute window as initViews: 1,800,000 ms after the last
			// successful SMS.
			if (System.currentTimeMillis() - XSTApp.instance.getLastSms() < 30*60*1000){
				Toast.makeText(NewSubmitActivity.this, "\u63d0\u9192\u95f4\u9694\u4e0d\u80fd\u5c0f\u4e8e30\u5206\u949f", Toast.LENGTH_SHORT).show();
				return;
			}
			ActionTracker.getInstance().track(ActionTracker.ActionType.作业_短信提醒);
			sendSmsReminder();
		}
	}

	/**
	 * Splits not-submitted students by their contact's loginCount. Those who have logged in get
	 * the normal notification, and those who never have get the activation SMS.
	 */
	public void sendSmsReminder(){
		ArrayList<String> alreadyActiveAccids = new ArrayList<>();
		ArrayList<String> notYetActiveAccids = new ArrayList<>();
		for (TopStudent student : noSubmitStudents){
			XSTContact contact = XSTContact.findContact(student.user_Id, classId, XSTContact.Type_ClassGroup);
			if (contact.loginCount > 0){
				alreadyActiveAccids.add(contact.customerId);
			} else{
				notYetActiveAccids.add(contact.customerId);
			}
		}
		String smsContent = String.format("", subjectName.contains("")?subjectName:subjectName+"");
		HashMap<String,Object> param = new HashMap<>();
		param.put("","");
		param.put("",alreadyActiveAccids);
		param.put("smsContent",smsContent);
		// The two requests are sent one after the other without waiting, so their toasts may
		// appear in either order.
		XSTApp.instance.getRequestManager().sendRequest("POST",ApiUrls.normalNotifyUrl , param,
				new ApiClient.ResponseCallback<JSONObject>() {
					@Override
					public void onResult(boolean success, String message, JSONObject responseObj,
										 int resultCode) {
						if (success){
							// The throttle time is recorded only when the normal notification
							// succeeds, and the button is then greyed for the rest of this screen.
							XSTApp.instance.setLastSms(System.currentTimeMillis());
							smsIcon.setColorFilter(getResources().getColor(R.color.gray));
							smsText.setTextColor(getResources().getColor(R.color.gray));
							Toast.makeText(NewSubmitActivity.this, "", Toast.LENGTH_SHORT).show();
						} else{
							Toast.makeText(NewSubmitActivity.this, ""+message, Toast.LENGTH_SHORT).show();
						}
					}
				});
		sendActivationSms(notYetActiveAccids);
	}

	void sendActivationSms(ArrayList<String> accountIds){
		// Does nothing when no not-yet-active accounts remain, so no request or toast happens in
		// that case.
		if (accountIds == null || accountIds.size() == 0) return;
		HashMap<String,Object> param = new HashMap<>();
		param.put("","");
		param.put("",accountIds);
		param.put("smsContent","");
		XSTApp.instance.getRequestManager().sendRequest("POST",ApiUrls.nonactivatedNotifyUrl , param,
				new ApiClient.ResponseCallback<JSONObject>() {
					@Override
					public void onResult(boolean success, String message, JSONObject responseObj,
										 int resultCode) {
						if (success){
							Toast.makeText(NewSubmitActivity.this, "\u63d0\u9192\u7528\u6237\u6fc0\u6d3b\u77ed\u4fe1\u53d1\u9001\u6210\u529f", Toast.LENGTH_SHORT).show();
						} else{
							Toast.makeText(NewSubmitActivity.this, "\u63d0\u9192\u7528\u6237\u6fc0\u6d3b\u77ed\u4fe1\u53d1\u9001\u5931\u8d25:"+message, Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * Sends an in-app message rather than an SMS. Students with an empty user id are skipped. The
	 * message is built from the subject and the teacher's name and sent under the teacher's school
	 * id.
	 */
	public void sendAppNotice() {
		Gson gson = new Gson();
		String currentInfoJson = XSTApp.instance.getUserInfoJson();
		CurrentInfo currentInfo = gson.fromJson(currentInfoJson, new TypeToken<CurrentInfo>(){}.getType());
		ArrayList<String> userIds = new ArrayList<>();
		for (TopStudent student : noSubmitStudents){
			if (!TextUtils.isEmpty(student.user_Id))
				userIds.add(student.user_Id);
		}
		String notice = subjectName + ""+currentInfo.name+"";
		String content = ApiClient.buildWorkRemainMessage(workId, classId,notice);
		Dialog dialog = CommonUtils.showLoading(NewSubmitActivity.this);
		XSTApp.instance.getRequestManager().sendMessageToAccids(userIds, content, "",new ApiClient.ResponseCallback<JSONObject>() {
			@Override
			public void onResult(boolean success, String message, JSONObject responseObj, int resultCode) {
				// The dialog is closed before the result toast on both outcomes.
				dialog.dismiss();
				if (success){
					Toast.makeText(NewSubmitActivity.this, "",Toast.LENGTH_SHORT).show();
				} else{
					Toast.makeText(NewSubmitActivity.this, ""+message, Toast.LENGTH_SHORT).show();
				}
			}
		}, currentInfo.getUserSchoolId());
	}

	/**
	 * Parses the server's finish time with CommonUtils.parseDate and reformats it with the pattern
	 * given here, using Chinese locale rules.
	 */
	String formatTime(String operationTime) {
		Date date = CommonUtils.parseDate(operationTime);
		SimpleDateFormat sdf = new SimpleDateFormat("", Locale.CHINA);
		return sdf.format(date);
	}

	/**
	 * The holder's constructor adds the inflated card to homeworkLayout before the JSON is parsed,
	 * so the card is attached even if parsing throws.
	 */
	void addHomeworkView(){
		View cView = View.inflate(this, R.layout.item_hdadapter, null);
		HomeworkItemHolder homeworkHolder = new HomeworkItemHolder(cView);
		try {
			JSONObject homeworkObject = new JSONObject(homeworkJson);
			HomeworkDayForTeacher homeworkDay = new HomeworkDayForTeacher(homeworkObject);

			if (TextUtils.isEmpty(homeworkDay.subjectName)) {
				homeworkHolder.subjectView.setText(null);
			} else {
				homeworkHolder.subjectView.setText(homeworkDay.subjectName + "");
			}

			homeworkHolder.contentView.setText(homeworkDay.content);


			// fileType "1" adds an image thumbnail and "2" adds a file row; other values add
			// nothing.
			if (homeworkDay.files != null) {
				for (HomeworkFile file : homeworkDay.files) {
					if (Integer.parseInt(file.fileType) == 1) {
						addImageView(homeworkHolder, file);
					} else if (Integer.parseInt(file.fileType) == 2) {
						addFileView(homeworkHolder, file);
					}
				}
			}
		} catch (JSONException e){
			e.printStackTrace();
		}
	}

	void addFileView(HomeworkItemHolder homeworkHolder, HomeworkFile file){
		try {
			// fileContent holds a JSON description of the cloud file. XSTFile.findAndCreateByJson
			// turns it into the object that the row displays and downloads.
			JSONObject json = new JSONObject(file.fileContent);
			XSTFile cloudfile = XSTFile.findAndCreateByJson(json);
			FileItemView fileItemView = new FileItemView(this);
			fileItemView.setup(cloudfile);
			fileItemView.setMode(FileItemView.DisplayMode.Detail);
			fileItemView.setListener(fileItemListener);
			homeworkHolder.fileContainer.addView(fileItemView);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared by every file row. A file already downloaded opens at once; otherwise it is
	 * downloaded, the row is refreshed on each progress step and on completion, and it opens only
	 * if the download succeeded.
	 */
	FileItemView.FileItemListener fileItemListener = new FileItemView.FileItemListener() {

		@Override
		public void onFileClick(final FileItemView view) {
			if (view.file.state == XSTFile.STATE_DLSUCCESSL) {
				XSTApp.instance.getNotifier().openFile(view.file, NewSubmitActivity.this);
			} else {
				FileDownloader.getInstance().download(view.file, new FileDownloader.DownloadListener() {
					@Override
					public void onProgress(XSTFile file, long readBytes, long total) {
						view.refresh();
					}

					@Override
					public void onComplete(boolean download, @NonNull XSTFile result, @Nullable Exception exception) {
						view.refresh();
						if (download)
							XSTApp.instance.getNotifier().openFile(view.file, NewSubmitActivity.this);
					}
				});
			}
		}

		@Override
		public void onActionClick(FileItemView view) {

		}
	};

	void addImageView(HomeworkItemHolder homeworkHolder, final HomeworkFile file){
		View cView = View.inflate(this, R.layout.item_imageselect, null);
		ImageView imageView = (ImageView) cView.findViewById(R.id.imageView);
		cView.findViewById(R.id.del).setVisibility(View.GONE);
		// Thumbnails are fixed at 300 by 300 pixels with small margins. The delete button of the
		// reused image-select layout is hidden because these images are read-only here.
		int w = 300, h = 300;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w,h);
		params.leftMargin = 10;
		params.topMargin = 5;
		params.bottomMargin = 5;
		imageView.setLayoutParams(params);
		// An empty URL leaves the image unloaded, but the click still opens the viewer with that
		// URL.
		if (!TextUtils.isEmpty(file.fileUrl)){
			Picasso.with(this).load(file.fileUrl)
					.fit().centerCrop()
					.into(imageView);
		}
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ImageViewActivity.start(NewSubmitActivity.this, file.fileUrl, new Point());
			}
		});
		homeworkHolder.imageContainer.addView(cView);
	}

	/**
	 * Looks up the card's views and attaches the card to homeworkLayout as part of construction.
	 */
	class HomeworkItemHolder {
		TextView subjectView, contentView, submitView;
		LinearLayout fileContainer,imageContainer,classContainer;
		public HomeworkItemHolder(View view) {
			subjectView = (TextView) view.findViewById(R.id.txt_hw_subjectname);
			submitView = (TextView) view.findViewById(R.id.txt_submit);
			contentView = (TextView) view.findViewById(R.id.txt_hw_content);
			fileContainer = (LinearLayout) view.findViewById(R.id.ll_cf);
			imageContainer = (LinearLayout) view.findViewById(R.id.ll_img);
			classContainer = (LinearLayout) view.findViewById(R.id.ll_submitclass);
			homeworkLayout.addView(view);
		}
	}

	class StudentListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Row count comes from the stored counts for the current tab rather than from
			// displayedStudents, so the counts and the list contents must be updated together.
			if (currentTab == hasSubmitTab)
				return hasSubmitCount;
			else if (currentTab == noSubmitTab)
				return noSubmitCount;
			return displayedStudents.size();
		}

		@Override
		public Object getItem(int position) {
			return displayedStudents.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			StudentItemHolder holder;
			// Rows are recycled; a new row stores its holder as the view tag, and a reused row
			// takes it back from that tag.
			if (convertView == null){
				convertView = view = LayoutInflater.from(NewSubmitActivity.this).inflate(R.layout.item_submit, null,false);
				holder = new StudentItemHolder(view);
				view.setTag(holder);
			} else{
				view = convertView;
				holder = (StudentItemHolder)view.getTag();
			}
			TopStudent student = displayedStudents.get(position);
			// A parent can stand in several classes; this class's row names the right child.
			XSTContact inClass = XSTContact.findContact(student.user_Id, classId, XSTContact.Type_ClassGroup);
			final XSTContact contact = inClass != null ? inClass : XSTContact.findContact(student.user_Id);
			// Reset on every bind because recycled rows may still show the label from an earlier
			// student.
			holder.inactiveText.setVisibility(View.GONE);
			holder.itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					ContactInfoActivity.startInNewTask(NewSubmitActivity.this, contact);
				}
			});
			if (contact != null){

				// A contact that has never logged in (loginCount 0) shows the inactive label.
				if (contact.loginCount < 1)
					holder.inactiveText.setVisibility(View.VISIBLE);
				if (TextUtils.isEmpty(contact.imageUrl)){
					Picasso.with(NewSubmitActivity.this).load(R.drawable.defphoto).into(holder.avatar);
				} else {
					Picasso.with(NewSubmitActivity.this).load(contact.imageUrl).into(holder.avatar);
				}
			} else{
				Picasso.with(NewSubmitActivity.this).load(R.drawable.defphoto).into(holder.avatar);
			}
			// Submitted rows carry a finish time from the server and show the server's student
			// name and the formatted time. Not-submitted rows were built with only a user id, so
			// they fall back to the contact's name and hide the time.
			if (!TextUtils.isEmpty(student.finishTime)) {
				holder.submitTime.setVisibility(View.VISIBLE);
				holder.nameText.setText(student.studentName + "");
				holder.submitTime.setText(formatTime(student.finishTime));
			} else{
				if (contact != null)
					holder.nameText.setText(contact.name);
				holder.submitTime.setVisibility(View.GONE);
			}
			return view;
		}
	}

	/**
	 * Caches one student row's avatar, name, submit time and inactive label, plus the row view
	 * used for clicks.
	 */
	class StudentItemHolder {
		ImageView avatar;
		TextView submitTime,nameText,inactiveText;
		View itemView;

		public StudentItemHolder(View view) {
			itemView = view;
			avatar = (ImageView) view.findViewById(R.id.image);
			submitTime = (TextView) view.findViewById(R.id.submit_time);
			nameText = (TextView) view.findViewById(R.id.name);
			inactiveText = (TextView) view.findViewById(R.id.tv_noactive);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow closes this screen.
		if (item.getItemId() == android.R.id.home){
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
