/*
 * Shows one leave-from-school request fetched from the server, builds a timeline of its approval
 * steps, and lets the current user approve, reject, withdraw or hand it to another teacher.
 * onCreate reads the request id, binds the views and calls loadDetail, whose success path runs
 * bindDetail; bindDetail fills the fields and header, then adds the applicant's own step and every
 * server step through addStep, which also decides which action buttons appear. The View-taking
 * handlers open a confirm dialog whose positive click runs submitExamine; on success the screen
 * reloads and sendMessage notifies the affected user. Fields filled by bindDetail (source, ids,
 * name, time, reason) are read later by submitExamine, so actions assume a successful load.
 */
package net.torvonia.app.xstapp.interactive.leave;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.activity.StudentSelectActivity;
import net.torvonia.app.xstapp.manager.ActionTracker;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.ui.LoadingDialog;
import net.torvonia.app.xstapp.ui.TipDialog;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 离校请假审批详情，可同意、拒绝、撤回或转交
 */
public class LeaveExamineDetailActivity extends CenterTitleActivity {

    /**
     * Who created the request, as read by bindDetail: 1 teacher, 2 student, 3 parent; 0 makes
     * bindDetail close the screen, and it also picks the notice wording and target in
     * submitExamine.
     */
    private int applySource;
    private String studentId;
    private String classId;
    private String examineId;
    /**
     * Applicant's user id; compared with the current user id to show the withdraw button, and used
     * as the default notice target for non-student requests.
     */
    private String fromUserId;
    private String personName;
    private String leaveTime;
    private String leaveReason;
    /**
     * Overall request state from the server; addStep shows action buttons only while it is 1 or 5,
     * and submitExamine's parameter of the same name shadows it.
     */
    private int state = 0;   //0:- 1:需要审批 2:同意 3:撤回 4:拒绝 6:转交
    TipDialog confirmDialog;
    /**
     * Applicant contact resolved in bindDetail; addCurrentStep reads its name and image, so it
     * must be set before that call.
     */
    private XSTContact contact;
    /**
     * Parents of the student, looked up only when agreeing or rejecting; the notice target for
     * student requests and the second recipient when a teacher request is approved.
     */
    XSTContact parentContact;

    private ImageView headImage;        //申请人头像
    private ImageView studentImage;     //学生头像
    private ImageView examineImage;     //审批单附图

    private TextView nameView;
    private TextView identityView;
    private TextView timeView;
    private TextView examineNumberView;
    private TextView studentNameView;
    private TextView leaveSchoolTimeView;
    private TextView leaveReasonView;


    private ViewGroup optStepLayout;
    private ViewGroup imageLayout;

    private View cancelLine;
    private View cancelButton;
    private View optButtonLayout;
    private View buttonLayout;              //审批按钮

    /**
     * Created lazily and shared by loading and submitting; each callback path dismisses it.
     */
    LoadingDialog loadingDialog;

    /**
     * The id travels under the "examineId" extra, the key onCreate reads.
     */
    public static void start(Context from, String examineId) {
        Intent intent = new Intent(from, LeaveExamineDetailActivity.class);
        intent.putExtra("examineId", examineId);
        from.startActivity(intent);
    }

    /**
     * sendMessage sets RESULT_OK once a notice is sent, so the calling fragment can tell through
     * requestCode that the request changed.
     */
    public static void startForResult(Fragment from, String examineId, int requestCode) {
        Intent intent = new Intent(from.getContext(), LeaveExamineDetailActivity.class);
        intent.putExtra("examineId", examineId);
        from.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_examine_detail);
        setupToolbar();
        setToolbarTitle("离校请假");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Only used for the first fetch; bindDetail then replaces it with the server's "examId".
        examineId = getIntent().getStringExtra("examineId");
        // Views must be bound before loadDetail, because bindDetail and addStep write into them.
        findViews();
        loadDetail(examineId);
        ActionTracker.getInstance().track(ActionTracker.ActionType.学生请假_查看);
    }

    /**
     * Shows the loading dialog and queries the detail by "ExamId"; on success it binds the "data"
     * object and dismisses, on error the base callback shows the message before the dismissal.
     */
    private void loadDetail(String examineId) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(LeaveExamineDetailActivity.this);
        }
        loadingDialog.show();
        HashMap<String, Object> params = new HashMap<>();
        params.put("ExamId", examineId);
        XSTApp.instance.getRequestManager().queryMapData(params, new ApiClient.ToastCallback<JSONObject>(this) {
            @Override
            public void onSuccess(JSONObject json) {
                JSONObject data = json.optJSONObject("data");
                bindDetail(data);
                loadingDialog.dismiss();
            }

            @Override
            public void showError(String msg) {
                super.showError(msg);
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Order matters: applySource is checked first so a missing request stops early, and the
     * contact is resolved before addCurrentStep reads it.
     */
    private void bindDetail(JSONObject json) {
        examineId = json.optString("examId");
        studentId = json.optString("studentId");
        classId = json.optString("class_id");
        applySource = json.optInt("applySource");
        // A missing or zero "applySource" means the server has no such request; the screen closes
        // after a short toast.
        if (applySource == 0) {
            Toast.makeText(this, "该请假审批不存在", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        personName = json.optString("name");
        String headImgUrl = json.optString("photo");
        String attachImgUrl = json.optString("attachImg");
        fromUserId = json.optString("fromUserId");
        leaveTime = json.optString("leaveTime");
        Timber.d("fromUserId:%s", fromUserId);
        state = json.optInt("state", 0);
        // For a teacher applicant the header name and photo come from the teacher-group contact;
        // if none is found the name view keeps its layout text.
        if (applySource == 1) {  //老师
            contact = XSTContact.findContact(fromUserId, XSTContact.Type_TeacherGroup);
            if (contact != null) {
                nameView.setText(contact.name);
                if (!TextUtils.isEmpty(contact.imageUrl)) {
                    Picasso.with(this).load(contact.imageUrl).fit().centerCrop().into(headImage);
                }
            }
            identityView.setText("老师");
        } else if (applySource == 3) { //家长
            contact = XSTContact.findContact(json.optString("fromUserId"), XSTContact.Type_ClassGroup);
            if (contact != null && !TextUtils.isEmpty(contact.imageUrl)) {
                Picasso.with(this).load(contact.imageUrl).fit().centerCrop().into(headImage);
            }
            nameView.setText(personName);
            identityView.setText("家长");
        } else if (applySource == 2) { //孩子
            // For a student request the contact is the student's parents, so the header shows the
            // server name without a photo.
            contact = XSTContact.findParentsByStudent(studentId);
            nameView.setText(personName);
            identityView.setText("学生");
        }
        // Fallback lookup without a group type, for any source whose group lookup found nothing.
        if (contact == null) {
            contact = XSTContact.findContact(json.optString("fromUserId"));
        }
        examineNumberView.setText(json.optString("examNo"));
        studentNameView.setText(personName);
        if (!TextUtils.isEmpty(headImgUrl)) {
            // The "photo" field is shown as the student's picture, not in the applicant header.
            Picasso.with(this).load(headImgUrl).fit().into(studentImage);
        }
        // The raw time stays in leaveTime for notice text; only the displayed copy is reformatted.
        leaveSchoolTimeView.setText(CommonUtils.reformatDateString(json.optString("leaveTime")));
        leaveReason = json.optString("leaveReason");
        leaveReasonView.setText(leaveReason);
        // The attachment row is made visible only when an attachment URL exists.
        if (!TextUtils.isEmpty(attachImgUrl)) {
            imageLayout.setVisibility(View.VISIBLE);
            Picasso.with(this).load(attachImgUrl).fit().centerCrop().into(examineImage);
        }
        // The applicant's step is added first so it sits at the top, followed by server steps in
        // array order.
        addCurrentStep(json.optString("leaveTime"));
        addSteps(json.optJSONArray("viewExamineDetail"));
    }

    /**
     * Each array entry becomes one row; ExamineStep2 may replace the server name and image with a
     * teacher contact's.
     */
    private void addSteps(JSONArray stepArray) {
        for (int i = 0; i < stepArray.length(); i++) {
            JSONObject jsonObject = stepArray.optJSONObject(i);
            ExamineStep2 step = new ExamineStep2(jsonObject);
            addStep(step);
        }
    }

    /**
     * Builds the synthetic "request started" row. Its name falls back to a fixed label when no
     * contact was found; a parent viewing their own request gets their stored profile parsed with
     * Gson, and a student request shows the server's name.
     */
    private void addCurrentStep(String postTime) {
        ExamineStep2 step = new ExamineStep2();
        step.setPostTime(postTime);
        step.imageUrl = (contact != null ? contact.imageUrl : "");
        // -1 matches no server state and selects the start branch in addStep.
        step.state = -1;
        step.name = (contact != null ? contact.name : "陌生人");
        if (applySource == 3 && XSTApp.instance.getCurrentUserId().equals(fromUserId)) {
            CurrentInfo info = new Gson().fromJson(XSTApp.instance.getUserInfoJson(), new com.google.gson.reflect.TypeToken<CurrentInfo>() {
            }.getType());
            step.name = info.name;
            step.imageUrl = info.image;
        } else if (applySource == 2) {
            step.name = personName;
        }
        addStep(step);
    }

    /**
     * Inflates one timeline row, hides its divider and state view, fills name, image and time,
     * then styles it by step state. Rows are appended, so call order is display order.
     */
    private void addStep(ExamineStep2 step) {
        View view = View.inflate(this, R.layout.view_layout_item_step, null);
        ImageView stateImage = view.findViewById(R.id.iv_examine_state);
        ImageView image = view.findViewById(R.id.examiner_image);
        TextView content = view.findViewById(R.id.examine_content);
        TextView time = view.findViewById(R.id.examine_time);
        TextView name = view.findViewById(R.id.examine_name);
        final View divider = view.findViewById(R.id.divider_line);
        divider.setVisibility(View.GONE);
        view.findViewById(R.id.examine_state).setVisibility(View.GONE);
        if (!TextUtils.isEmpty(step.imageUrl)) {
            Picasso.with(this).load(step.imageUrl).fit().into(image);
        }
        name.setText(step.name);
        name.setTextSize(16);
        content.setTextSize(13);
        // Null when the time failed to parse, which leaves the row's time empty.
        time.setText(step.formattedPostTime);
        switch (step.state) {
            case 1:
                content.setText("审批中");
                // Buttons appear only while the overall state is 1 or 5 and the current user is
                // this step's approver or the applicant. An applicant who is not the approver gets
                // the button bar with only withdraw and no separator; an approver who is not the
                // applicant gets the approve/reject group; one who is both gets all of them with
                // the separator.
                if ((state == 1 || state == 5)
                        && (XSTApp.instance.getCurrentUserId().equals(step.userId) || XSTApp.instance.getCurrentUserId().equals(fromUserId))) {
                    // Visibility is only ever switched on here, which is why refresh hides the bar
                    // before reloading.
                    buttonLayout.setVisibility(View.VISIBLE);
                    if (XSTApp.instance.getCurrentUserId().equals(fromUserId)) {
                        cancelButton.setVisibility(View.VISIBLE);
                        if (XSTApp.instance.getCurrentUserId().equals(step.userId)) {
                            cancelLine.setVisibility(View.VISIBLE);
                        } else {
                            cancelLine.setVisibility(View.GONE);
                        }
                    }
                    if (XSTApp.instance.getCurrentUserId().equals(step.userId)) {
                        optButtonLayout.setVisibility(View.VISIBLE);
                    } else {
                        optButtonLayout.setVisibility(View.GONE);
                    }
                }
                stateImage.setImageResource(R.drawable.examining);
                // A pending step has no finish time to show.
                time.setVisibility(View.GONE);
                break;
            case 2:
                content.setText("审批完成(同意)");
                content.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            case 3:
                content.setText("已撤回");
                content.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            case 4:
                content.setText("审批完成(拒绝)");
                content.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            // Only handed-on steps change the state icon; other finished states keep the layout's
            // icon.
            case 6:
                content.setText("已转交");
                stateImage.setImageResource(R.drawable.submit_examine);
                content.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
            case -1:
                content.setText("发起审批");
                content.setTextColor(getResources().getColor(R.color.colorAccent));
                break;
        }
        optStepLayout.addView(view);
    }

    private void findViews() {
        headImage = (ImageView) findViewById(R.id.headImg);
        studentImage = (ImageView) findViewById(R.id.studentImage);
        examineImage = (ImageView) findViewById(R.id.examineImg);

        nameView = (TextView) findViewById(R.id.name);
        identityView = (TextView) findViewById(R.id.identity);
        timeView = (TextView) findViewById(R.id.time);
        examineNumberView = (TextView) findViewById(R.id.examineNumber);
        studentNameView = (TextView) findViewById(R.id.studentName);
        leaveSchoolTimeView = (TextView) findViewById(R.id.leaveSchoolTime);
        leaveReasonView = (TextView) findViewById(R.id.leaveReason);

        optStepLayout = (ViewGroup) findViewById(R.id.optStepLayout);
        imageLayout = (ViewGroup) findViewById(R.id.imageLayout);

        buttonLayout = findViewById(R.id.btnLayout);
        cancelLine = findViewById(R.id.cancelLine);
        cancelButton = findViewById(R.id.cancelBtn);
        optButtonLayout = findViewById(R.id.optBtnLayout);
    }

    /**
     * Expects a "key_jsonData" extra holding JSON with a "key_id" field; if that id matches a
     * teacher contact it opens the hand-on confirm with that teacher as target and empty notes.
     * Malformed JSON is logged and ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String jsonData = intent.getStringExtra("key_jsonData");
        XSTContact contact = null;

        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject json = new JSONObject(jsonData);
                contact = XSTContact.findContact(json.optString("key_id"), XSTContact.Type_TeacherGroup);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (contact != null) {
            showConfirmDialog("", 6, contact.userId);
        }
    }

    /**
     * Clears the timeline and hides the buttons first, since addStep only appends rows and only
     * turns buttons on.
     */
    private void refresh() {
        optStepLayout.removeAllViews();
        buttonLayout.setVisibility(View.GONE);
        loadDetail(examineId);
    }

    public void agreeLeave(View view) {
        // Parents are looked up before confirming so submitExamine can notify them.
        parentContact = XSTContact.findParentsByStudent(studentId);
        showConfirmDialog("同意", 2, null);
    }

    public void cancelLeave(View view) {
        // No parent lookup: withdrawing sends no notice.
        showConfirmDialog("撤回", 3, null);
    }

    public void rejectLeave(View view) {
        parentContact = XSTContact.findParentsByStudent(studentId);
        showConfirmDialog("拒绝", 4, null);
    }

    public void transmitLeave(View view) {
        // Opens a contact picker for the request's class; the pick returns through onNewIntent.
        StudentSelectActivity.start(this, classId, "选择联系人", 0, this.getClass());
    }

    /**
     * The button text replaces the title given to the dialog builder; for state 4 it becomes the
     * confirm word plus the action word plus the request word. Withdraw shows no input hint; the
     * others do. The notes argument is passed unchanged to submitExamine.
     */
    private void showConfirmDialog(final String notes, final int state, @Nullable final String userId) {
        String title = "";
        String btnText = "这条审批";
        if (state == 2) {
            title = "同意";
            btnText = "确定" + title + btnText;
        } else if (state == 4) {
            title = "拒绝";
            btnText = "确定" + title + btnText;
        } else if (state == 6) {
            title = "转交";
            btnText = "确定" + title + btnText;
        } else if (state == 3) {
            title = "撤销";
            btnText = "确定" + title + btnText;
        }
        TipDialog.Builder builder = CommonUtils.createConfirmDialog(this, title, null, new CommonUtils.DialogCallback() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                submitExamine(notes, state, userId);
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (state == 3) {
            builder.setTitle(btnText);
        } else {
            builder.setTitle(btnText).setHint("说点儿什么");
        }
        confirmDialog = builder.show();
    }

    /**
     * Posts the action with the current local time in ISO-like form. A given userId, only from
     * hand-on, is sent to the server and also becomes the notice target; otherwise the target is
     * the parents for a student request or the applicant for the rest. Example: rejecting a
     * parent's request with no userId targets fromUserId.
     */
    private void submitExamine(final String notes, final int state, @Nullable String userId) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CHINA);
        HashMap<String, Object> params = new HashMap<>();
        params.put("examId", examineId);
        params.put("notes", notes);
        params.put("state", String.valueOf(state));
        params.put("postTime", format.format(System.currentTimeMillis()));
        if (!TextUtils.isEmpty(userId)) {
            params.put("userId", userId);
        } else {
            if (applySource == 2) {
                userId = parentContact != null ? parentContact.userId : null;
            } else {
                userId = fromUserId;
            }
        }
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(LeaveExamineDetailActivity.this);
        }
        loadingDialog.show();
        // Final copy so the callback can read the derived target.
        final String targetUserId = userId;
        // The callback is tied to the application context rather than this screen.
        XSTApp.instance.getRequestManager().submitMapC(params, new ApiClient.ToastCallback<JSONObject>(XSTApp.instance) {
            @Override
            public void onSuccess(JSONObject json) {
                String shortMsg = "";
                String longMsg = "";
                String title = "";
                SimpleDateFormat f = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分", Locale.CHINA);
                // Builds notice text per action and source; withdraw leaves all three strings
                // empty.
                if (state == 2) {  //同意
                    if (applySource == 1) {  //老师发起
                        title = String.format("%s同意您代发的请假审批", XSTApp.instance.getName());
                        longMsg = String.format("您代发学生%s%s，由于%s申请离校，通过了", personName, f.format(CommonUtils.parseDate(leaveTime)), leaveReason);
                        shortMsg = longMsg + ",请登录学事通APP查看下详情";
                    } else if (applySource == 3) {
                        title = String.format("%s同意您发起的请假审批", XSTApp.instance.getName());
                        longMsg = String.format("您的孩子%s%s，由于%s申请离校，通过了", personName, f.format(CommonUtils.parseDate(leaveTime)), leaveReason);
                        shortMsg = longMsg + ",请登录学事通APP查看下详情";
                    } else if (applySource == 2) {
                        title = String.format("%s同意您的孩子发起的请假审批", XSTApp.instance.getName());
                        longMsg = String.format("您孩子%s%s，由于%s申请离校，通过了", personName, f.format(CommonUtils.parseDate(leaveTime)), leaveReason);
                        shortMsg = longMsg + ",请登录学事通APP查看下详情";
                    }
                } else if (state == 4) { //拒绝
                    shortMsg = String.format("您的请假审批已经结束,%s拒绝该审批", XSTApp.instance.getName());
                    longMsg = String.format("您的请假审批已经结束,%s拒绝该审批", XSTApp.instance.getName());
                    title = String.format("%s拒绝您的请假审批", XSTApp.instance.getName());
                } else if (state == 6) {    //转交
                    shortMsg = String.format("您收到%s转交的请假审批,请及时查看处理", XSTApp.instance.getName());
                    longMsg = String.format("您收到%s转交的请假审批,请及时登录学事通APP查看处理", XSTApp.instance.getName());
                    title = String.format("%s转交的请假审批", XSTApp.instance.getName());
                }
                // Reloads the detail before any notice, so the timeline reflects the new state.
                refresh();
                // Withdraw or a missing target sends nothing and ends the loading dialog here;
                // otherwise sendMessage ends it when the send starts.
                if (state == 3 || TextUtils.isEmpty(targetUserId)) {
                    loadingDialog.dismiss();
                } else {
                    sendMessage(targetUserId, shortMsg, longMsg, title);
                }
                Timber.d("parent is null:%s", parentContact == null);
                Timber.d("applySource：%s", applySource);
                Timber.d("state：%s", state);
                // 老师发起的请假被同意后，再通知家长
                if (parentContact != null
                        && applySource == 1
                        && state == 2) {
                    // Any exception while building or sending the parent notice is logged, and the
                    // first notice is unaffected.
                    try {
                        shortMsg = String.format("您孩子%s%s，由于%s申请离校，通过了,请登录学事通APP查看详情", personName, f.format(CommonUtils.parseDate(leaveTime)), leaveReason);
                        longMsg = String.format("您孩子%s%s，由于%s申请离校，通过了", personName, f.format(CommonUtils.parseDate(leaveTime)), leaveReason);
                        title = String.format("您的孩子%s的请假审批", personName);
                        sendMessage(parentContact.userId, shortMsg, longMsg, title);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void showError(String msg) {
                super.showError(msg);
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Wraps the target's contact in a one-item list and sends the notice with the long text before
     * the short one, the reverse of this method's order.
     */
    private void sendMessage(String targetUserId, String shortMsg, String longMsg, String title) {
        Timber.d("userId:%s", targetUserId);
        ArrayList<XSTContact> contacts = new ArrayList<>();
        contacts.add(XSTContact.findContact(targetUserId));
        XSTApp.instance.getRequestManager().sendLeaveExamineNoticeAuto(contacts, longMsg, shortMsg, examineId,
                new ApiClient.ToastCallback<XSTMessage>(XSTApp.instance) {

                    @Override
                    public void onStart() {
                        super.onStart();
                        // The loading dialog ends as soon as the send starts, not when it
                        // completes.
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }

                    @Override
                    public void onSuccess(XSTMessage message) {
                        // An empty result intent; the caller learns only that a notice went out.
                        Intent result = new Intent();
                        LeaveExamineDetailActivity.this.setResult(RESULT_OK, result);
                    }
                }, title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * One timeline row: who acted, their image, state code and display time.
     */
    private static class ExamineStep2 {
        String notes;
        String userId;
        String imageUrl;
        int state;
        String name;
        String formattedPostTime;

        ExamineStep2() {

        }

        /**
         * A missing "state" defaults to 1, which shows as pending; a matching teacher contact then
         * overrides the server name and image.
         */
        ExamineStep2(JSONObject json) {
            userId = json.optString("userId");
            name = json.optString("name");
            notes = json.optString("notes");
            state = json.optInt("state", 1);
            formatPostTime(json.optString("postTime"));
            setContact(XSTContact.findContact(userId, XSTContact.Type_TeacherGroup));
        }

        /**
         * A found contact's name is joined directly with its role name; null keeps the current
         * values.
         */
        void setContact(XSTContact contact) {
            if (contact == null) {
                return;
            } else {
                name = contact.name + contact.roleName;
                imageUrl = contact.imageUrl;
            }
        }

        /**
         * Formats as month-day hour:minute; a parsed time at or before the epoch counts as missing
         * and leaves formattedPostTime unchanged.
         */
        private void formatPostTime(String postTimeStr) {
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
            Date date = CommonUtils.parseDate(postTimeStr);
            if (date.getTime() <= 0) {
                return;
            }
            this.formattedPostTime = f.format(date);
        }

        /**
         * Lets the synthetic start step use the same parsing rules as server steps.
         */
        public void setPostTime(String postTime) {
            formatPostTime(postTime);
        }
    }
}
