/*
 * Shows one approval record in detail and lets the viewer act on it: approve, reject, transfer or
 * withdraw the record, and accept, transfer, withdraw or add a carbon copy. Data enters through
 * loadFromIntent, either as JSON in the "data" extra or fetched by id in loadExamine. showExamine
 * parses it into an Examine, resolves the sender and receiver contacts and the viewer's role, and
 * populateViews fills contentLayout and carbonLayout. Contact picks come back through onNewIntent,
 * where the shared mode field decides their use. Each successful server call sets dataChanged,
 * which finish reports, and calls refresh to reload the record; notification texts are staged in
 * fields before a request and read in its callback.
 */
package net.torvonia.app.xstapp.activity.examine;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.activity.ContactSelectActivity;
import net.torvonia.app.xstapp.activity.ImageViewActivity;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.model.examine.Examine;
import net.torvonia.app.xstapp.model.examine.ExamineDetailCarbon;
import net.torvonia.app.xstapp.model.examine.ExamineItem;
import net.torvonia.app.xstapp.model.examine.ExamineStep;
import net.torvonia.app.xstapp.model.examine.ItemOption;
import net.torvonia.app.xstapp.ui.LoadingDialog;
import net.torvonia.app.xstapp.ui.TipDialog;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Extends CenterTitleActivity, whose setupToolbar and setToolbarTitle supply the toolbar; every
 * field below describes the one record on screen and is replaced on each load.
 */
public class ExamineActivity extends CenterTitleActivity {

    /**
     * Receives, in order, the header, the record number, the form items and the step timeline;
     * showExamine and refresh both empty it before a render.
     */
    LinearLayout contentLayout;
    /**
     * Holds one row per carbon copy; unlike contentLayout it is emptied only by refresh, not by
     * showExamine.
     */
    LinearLayout carbonLayout;
    /**
     * Raw JSON of the record on screen; populateViews parses it again to reach the "controls"
     * section.
     */
    String examineJson;
    Examine examine;
    /**
     * addSteps sets it to the final entry of chaoSongList, or to an empty ExamineDetailCarbon when
     * the list is empty, so reads of lastCarbon.userId never go through a null reference; it is
     * read when a carbon is transferred and after an approval succeeds.
     */
    ExamineDetailCarbon lastCarbon;//最后一个抄送信息
    String examineId;
    /**
     * Looked up from examine.fromUserId in showExamine, and null when no local contact matches;
     * the header, timeline rows and dialog title then use a placeholder or leave the name out.
     */
    XSTContact sender;//发起人
    /**
     * Written by showApproveDialog and read later in that dialog's positive callback as the
     * default note when nothing is typed.
     */
    String actionName;
    /**
     * Staging fields: each request method fills notifyTitle, notifyContent and notifyContentApp
     * before sending, and its callback reads them, so a second request begun before the first
     * returns overwrites the texts the first will send.
     */
    String notifyTitle;//通知的推送题目
    String notifyContent;//通知的推送内容
    String notifyContentApp;//通知app显示的内容
    TipDialog remarkDialog;//使用提示dialog
    CurrentInfo currentUser;
    /**
     * Set on any successful change and never cleared; finish turns it into RESULT_OK for the
     * caller.
     */
    boolean dataChanged = false;
    /**
     * Running number shown on type-8 title rows; showExamine resets it to 0 for each render, and
     * nested titles share the same counter.
     */
    int itemCount = 0;
    /**
     * Points at the state text of the most recently built header; callbacks write the new label
     * here at once, so it shows before refresh redraws the page.
     */
    TextView stateView;
    /**
     * Label chosen in submitExamine and written to stateView only when that request succeeds.
     */
    String stateLabel = "";
    XSTContact receiver;//审批接受者
    /**
     * -1 means not yet known: showExamine derives the role from the current user, the sender, the
     * receiver and the record state, and refresh resets it so the role is derived again after each
     * change.
     */
    int viewerRole = -1; //{1：发起人 0:审批接受人 3:其他}
    TipDialog noteDialog;//批注dialog;

    View buttonRoot;
    AlertDialog cancelDialog;
    /**
     * One listener for every action button, dispatched on view id. Agree and reject open the
     * approval dialog with states 2 and 4 and no users. Transfer, change-carbon and add-carbon
     * open the contact picker with the same four extras, and the pick comes back through
     * onNewIntent, where mode tells the three apart.
     */
    View.OnClickListener carbonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.agree_examine:
                    //同意审批
                    showApproveDialog(2, "", "");
                    break;
                case R.id.reject_examine://拒绝
                    showApproveDialog(4, "", "");
                    break;
                case R.id.submit_examine://转交
                    // Marks the coming pick as an approval transfer, so onNewIntent sends it to
                    // showApproveDialog with state 1 and also refuses the sender.
                    mode = MODE_APPROVE;
                    Intent submit = new Intent(ExamineActivity.this, ContactSelectActivity.class);
                    submit.putExtra("type", XSTContact.Type_TeacherGroup);
                    submit.putExtra("mode", 4);
                    submit.putExtra("activityclass",ExamineDetailActivity.class);
                    submit.putExtra("schoolid",examine.schoolId);
                    startActivity(submit);
                    break;
                case R.id.cancle_examine:
                    //撤回这一条审批
                    showCancelDialog();
                    break;
                // Leaves mode unchanged. This button is shown only by updateCarbonButtons right
                // after it sets MODE_ADD_CARBON, and with no carbons there is no carbon row to
                // switch mode to MODE_APPROVE, so the pick goes to addCarbon.
                case R.id.add_carbon:
                    //补发抄送信息
                    Intent add = new Intent(ExamineActivity.this, ContactSelectActivity.class);
                    add.putExtra("type", XSTContact.Type_TeacherGroup);
                    add.putExtra("mode", 4);
                    add.putExtra("activityclass",ExamineDetailActivity.class);
                    add.putExtra("schoolid",examine.schoolId);
                    startActivity(add);
                    break;
                case R.id.accept_carbon:
                    showCarbonDialog(CarbonAction.acceptCarbon, "收到", "", "");
                    break;
                case R.id.change_carbon:
                    // Marks the pick as a carbon transfer; onNewIntent then passes
                    // lastCarbon.userId as the current holder.
                    mode = MODE_CHANGE_CARBON;
                    Intent changer = new Intent(ExamineActivity.this, ContactSelectActivity.class);
                    changer.putExtra("type", XSTContact.Type_TeacherGroup);
                    changer.putExtra("mode", 4);
                    changer.putExtra("activityclass",ExamineDetailActivity.class);
                    changer.putExtra("schoolid",examine.schoolId);
                    startActivity(changer);
                    break;
                case R.id.cancle_carbon:
                    showCarbonDialog(CarbonAction.cancleCarbon, "撤回", "", "");
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Plain instance ints compared by value against mode; only their distinct values matter.
     */
    int MODE_APPROVE = 1;//事件是用来审批处理
    int MODE_CHANGE_CARBON = 2;//收到转交抄送处理
    int MODE_ADD_CARBON = 3;//发起人有被转交，抄送处理事件
    /**
     * mode decides what a contact picked in onNewIntent is used for. addCarbonView sets
     * MODE_APPROVE when it meets a carbon in state 0. updateCarbonButtons sets MODE_ADD_CARBON
     * when there are no carbons and the viewer is the sender. The transfer and change-carbon
     * buttons set it when tapped. Otherwise the value from the previous render stays.
     */
    int mode = MODE_CHANGE_CARBON;


    /**
     * Order matters: the layouts and currentUser must be ready before loadFromIntent, because
     * showExamine empties contentLayout and compares ids against currentUser.id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_examine_detail);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        contentLayout = (LinearLayout) findViewById(R.id.content_root);
        carbonLayout = (LinearLayout) findViewById(R.id.layout_carbon);
        String userInfoStr = XSTApp.instance.getUserInfoJson();
        // Parses the stored JSON of the signed-in user into CurrentInfo with Gson; its id and name
        // drive the role checks, the "me" label and the notification texts.
        currentUser = new Gson().fromJson(userInfoStr, new TypeToken<CurrentInfo>() {
        }.getType());
        loadFromIntent(getIntent());
    }


    /**
     * 显示这次审批的基本信息
     */
    private void populateViews() {
        contentLayout.addView(createHeaderView());
        contentLayout.addView(createExamNoView());
        try {
            // The record holds controls as a JSON string, and controls holds items as another
            // string, so each level is parsed separately.
            JSONObject response = new JSONObject(examineJson);
            String controlStr = response.optString("controls");
            //加载content信息
            JSONObject view = new JSONObject(controlStr);
            String items = view.optString("items");
            JSONArray itemArray = new JSONArray(items);
            addItems(itemArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        addSteps(examine.stepList);
        //设置审批按钮
        if (Integer.parseInt(examine.state) != 3) {
            setupButtons();
        }
    }

    /**
     * Type-7 items put their pictures in a separate panel, added right after their key/value row.
     */
    private void addImageLayout(String options) {
        View imagePanel = View.inflate(this, R.layout.view_layout_item_imagelayout, null);
        LinearLayout imageParent = (LinearLayout) imagePanel.findViewById(R.id.layout_examine_image);
        addImages(options, imageParent);
        contentLayout.addView(imagePanel);
    }

    /**
     * Serves two purposes. When XSTContact.findById returns a contact for the "cid" extra (default
     * -1), the intent is a contact-picker result; otherwise it is loaded as a new record. Picking
     * oneself is refused in every mode, and picking the sender is refused only for an approval
     * transfer.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        long cid = intent.getLongExtra("cid", -1);
        XSTContact xstContact = XSTContact.findById(cid);
        if (xstContact != null) {
            if (xstContact.userId.equals(currentUser.id)) {
                //自己不能将审批转交给自己
                if (mode == MODE_APPROVE) {
                    Toast.makeText(this, "不能将审批转交给自己", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "不能将抄送转交给自己", Toast.LENGTH_SHORT).show();
                }
                return;
            }

            if (xstContact.userId.equals(sender.userId) && mode == MODE_APPROVE) {
                Toast.makeText(this, "不能将审批转交给发起人", Toast.LENGTH_SHORT).show();
                return;
            }
            // Dispatches by mode. An approval transfer asks for confirmation with state 1 and the
            // current user as the old holder. A carbon transfer asks with lastCarbon's user as the
            // old holder. A new carbon is added at once, without a dialog.
            if (mode == MODE_APPROVE) {
                //审批被转交了
                showApproveDialog(1, xstContact.userId, XSTApp.instance.getCurrentUserId());
            } else if (mode == MODE_CHANGE_CARBON) {
                //抄送被转交了
                showCarbonDialog(CarbonAction.changeCarbon, "转交", xstContact.userId, lastCarbon.userId);
            } else if (mode == MODE_ADD_CARBON) {
                //补发抄送信息
                addCarbon(xstContact.userId);
            }
        } else {
            loadFromIntent(intent);
        }

    }

    /**
     * A non-empty "data" extra is rendered directly; otherwise the record is fetched by the
     * "examineId" extra. The "type" extra presets viewerRole, and its default of -1 lets
     * showExamine work the role out.
     */
    private void loadFromIntent(Intent intent) {
        examineJson = intent.getStringExtra("data");
        Timber.i(examineJson);
        viewerRole = intent.getIntExtra("type", -1);
        if (TextUtils.isEmpty(examineJson)) {
            examineId = intent.getStringExtra("examineId");
            loadExamine(examineId);
        } else {
            showExamine(examineJson);
        }
    }

    /**
     * Created on the first load and reused by later loads, including every refresh.
     */
    LoadingDialog loadingDialog;

    /**
     * Sends the id through submitMapA while a loading dialog shows. On success the "data" string
     * of the response goes to showExamine. On failure the message is shown, and "" + turns a null
     * message into text.
     */
    void loadExamine(String examId) {
        HashMap<String, Object> param = new HashMap<>();
        param.put("examId", examId);
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
        XSTApp.instance.getRequestManager().submitMapA(param, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, String message, JSONObject content, int errorCode) {
                loadingDialog.dismiss();
                if (success) {
                    showExamine(content.optString("data"));
                    Timber.d(content.optString("data"));
                } else {
                    Toast.makeText(ExamineActivity.this, "" + message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Empty input returns early and leaves the page as it is. Otherwise it resets the content and
     * the item counter, keeps the JSON, builds the Examine and its contacts, and sets viewerRole
     * if it is still -1. If the current user has no id, it returns before populateViews, so
     * nothing is drawn.
     */
    void showExamine(String examineJson) {
        if (TextUtils.isEmpty(examineJson)) {
            return;
        }

        contentLayout.removeAllViews();
        itemCount = 0;
        this.examineJson = examineJson;
        try {
            JSONObject response = new JSONObject(examineJson);
            examine = new Examine(response);
            //获取审批id
            examineId = examine.id;
            sender = XSTContact.findContact(examine.fromUserId);
            receiver = XSTContact.findContact(examine.toUserId);
            if (TextUtils.isEmpty(currentUser.id)) {
                return;
            }

            // Role rules, checked in order: the sender is 1; the receiver is 0 only while the
            // state is 1 or 5; anyone else is 3. For example, a receiver opening an agreed record
            // (state 2) gets role 3 and so sees no approve buttons.
            if (viewerRole == -1) {
                //找到旁观者的角色
                if (sender != null && currentUser.id.equals(sender.userId)) {
                    viewerRole = 1;
                } else if (receiver != null && currentUser.id.equals(receiver.userId) && (Integer.parseInt(examine.state) == 1 || Integer.parseInt(examine.state) == 5)) {
                    viewerRole = 0;
                } else {
                    viewerRole = 3;
                }
            }
            setToolbarTitle(examine.title);
        } catch (JSONException e) {

            Timber.d(e.toString());
            e.printStackTrace();
        }

        populateViews();
    }

    /**
     * 将审批步骤排序后加入布局
     */
    void addSteps(String result) {
        List<ExamineStep> stepList = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(result);
            for (int i = 0; i < array.length(); i++) {
                JSONObject stepObject = new JSONObject(array.optString(i));
                ExamineStep step = new ExamineStep(stepObject);
                stepList.add(step);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Oldest first, so the last row is the newest step, which addStepView uses to show the
        // overall state; steps with equal times keep their order because Collections.sort is
        // stable.
        Collections.sort(stepList, new Comparator<ExamineStep>() {
            @Override
            public int compare(ExamineStep lhs, ExamineStep rhs) {

                long lLong = parseTimeMillis(lhs.inTime);
                long rLong = parseTimeMillis(rhs.inTime);
                if (lLong > rLong) {
                    return 1;
                } else if (lLong < rLong) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        addDivider(contentLayout);
        addInitiatorStep();
        for (int i = 0; i < stepList.size(); i++) {
            ExamineStep step = stepList.get(i);
            // Passing index and size lets addStepView tell the newest row (index == size - 1) from
            // the earlier transfer rows.
            addStepView(step, i, stepList.size());
        }

        try {
            // If chaoSongList is not valid JSON, any rows already added stay, lastCarbon keeps its
            // earlier value and the carbon buttons are left as they were.
            JSONArray carbonArray = new JSONArray(examine.chaoSongList);
            for (int i = 0; i < carbonArray.length(); i++) {
                ExamineDetailCarbon carbon = new ExamineDetailCarbon(carbonArray.optString(i));
                addCarbonView(carbon);
            }
            //处理最后一个抄送
            if (carbonArray.length() > 0) {
                // Parsed again from the same element, giving a separate object from the one drawn;
                // only this last carbon decides the carbon buttons.
                lastCarbon = new ExamineDetailCarbon(carbonArray.optString(carbonArray.length() - 1));
            } else {
                lastCarbon = new ExamineDetailCarbon();
            }
            updateCarbonButtons(lastCarbon, carbonArray.length());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes Back through finish so the dataChanged result is set.
     */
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

    /**
     * RESULT_OK with an empty intent is set only after a change; otherwise the default Activity
     * result stands.
     */
    @Override
    public void finish() {
        if (dataChanged) {
            setResult(RESULT_OK, new Intent());
        }
        super.finish();
    }

    /**
     * 添加单个步骤
     */
    void addStepView(ExamineStep step, int index, int stepSize) {
        XSTContact onwer = XSTContact.findContact(step.userId);

        View item = View.inflate(this, R.layout.view_layout_item_step, null);
        ImageView state = (ImageView) item.findViewById(R.id.iv_examine_state);
        ImageView examinerImage = (ImageView) item.findViewById(R.id.examiner_image);
        TextView examineContent = (TextView) item.findViewById(R.id.examine_content);
        TextView time = (TextView) item.findViewById(R.id.examine_time);
        TextView examinerName = (TextView) item.findViewById(R.id.examine_name);
        TextView stepNote = (TextView) item.findViewById(R.id.examine_note);
        item.findViewById(R.id.divider_line).setVisibility(View.GONE);
        // When the sender views a record with exactly one step, that row shows the receiver from
        // examine.toUserId instead of the step's own user.
        if (viewerRole == 1 && stepSize == 1) {
            onwer = XSTContact.findContact(examine.toUserId);
        }

        if (onwer != null) {
            if (onwer.userId.equals(currentUser.id)) {
                examinerName.setText("我");
            } else {
                examinerName.setText(onwer.name);
            }
        } else {
            examinerName.setText("未知用户");
        }

        if (TextUtils.isEmpty(step.notes)) {
            stepNote.setVisibility(View.GONE);
        } else {
            // Notes use a fixed opaque ARGB colour, the same one the header uses for its state
            // text.
            stepNote.setTextColor(0xffbdbdbd);
            stepNote.setVisibility(View.VISIBLE);
            stepNote.setText(step.notes);
        }
        examinerName.setTextSize(14);
        item.findViewById(R.id.examine_state).setVisibility(View.GONE);
        if (onwer != null && !CommonUtils.isBlank(onwer.imageUrl)) {
            Picasso.with(this).load(onwer.imageUrl).into(examinerImage);
        } else {
            examinerImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_avater2));
        }

        String actionName;
        // The newest step shows the overall state. States 2 and 4 show the completion label with
        // its time. State 3 is shown as withdrawn by the sender. Any other state shows it as
        // in progress, with no time and with the edit marker.
        if (index == stepSize - 1) {
            //最后一个状态,说明正在审批中
            state.setImageDrawable(getResources().getDrawable(R.drawable.examining));
            time.setVisibility(View.GONE);
            item.findViewById(R.id.edit_examine).setVisibility(View.VISIBLE);
            actionName = "审批中";
            //{1:审批中|2:同意|3:撤销|4:拒绝|5:提交}
            switch (Integer.parseInt(examine.state)) {
                case 4:
                    //拒绝
                    time.setVisibility(View.VISIBLE);
                    state.setImageDrawable(getResources().getDrawable(R.drawable.start_examine));
                    actionName = "审批完成(拒绝)";
                    item.findViewById(R.id.edit_examine).setVisibility(View.GONE);
                    break;
                case 2:
                    time.setVisibility(View.VISIBLE);
                    state.setImageDrawable(getResources().getDrawable(R.drawable.start_examine));
                    actionName = "审批完成(同意)";
                    item.findViewById(R.id.edit_examine).setVisibility(View.GONE);
                    break;
                case 3:
                    //撤销
                    item.findViewById(R.id.edit_examine).setVisibility(View.GONE);
                    state.setImageDrawable(getResources().getDrawable(R.drawable.start_examine));
                    // A withdrawn examine shows the sender's photo and name on this row, since
                    // only the sender can withdraw it.
                    String withdrawer = sender == null ? "未知姓名" : (sender.userId.equals(currentUser.id) ? "我" : sender.name);
                    if (sender == null || CommonUtils.isBlank(sender.imageUrl)) {
                        Picasso.with(this).load(R.drawable.defphoto).into(examinerImage);
                    } else {
                        Picasso.with(this).load(sender.imageUrl).into(examinerImage);
                    }
                    examinerName.setText(withdrawer);
                    actionName = withdrawer + "已撤回";
                    break;
                default:
                    break;
            }
        } else {
            // 提交状态
            actionName = "已转交";
            state.setImageDrawable(getResources().getDrawable(R.drawable.submit_examine));
        }

        examineContent.setText(actionName);
        examineContent.setTextSize(14);
        examineContent.setTextColor(getResources().getColor(R.color.titlebar));
        // The time text is set even on in-progress rows, where the time view is hidden.
        time.setText(formatTime(step.postTime));
        contentLayout.addView(item);
    }

    /**
     * Called only when the record is not withdrawn. The sender gets only the withdraw button, and
     * none at all once the record is agreed (2) or rejected (4). The receiver role gets agree,
     * reject and transfer. For role 3 nothing here is touched, so the button area keeps its layout
     * visibility.
     */
    private void setupButtons() {
        buttonRoot = findViewById(R.id.examine_button_root);
        //1:审批中|2:已经同意|3:审批给撤销|4:已经拒绝|5:已经转交
        if (viewerRole == 1) {
            switch (Integer.parseInt(examine.state)) {
                case 2:
                    buttonRoot.setVisibility(View.GONE);
                    break;
                case 4:
                    //已拒绝，隐藏按钮
                    buttonRoot.setVisibility(View.GONE);
                    break;
                default:
                    buttonRoot.setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_examinetome_btn).setVisibility(View.GONE);
                    findViewById(R.id.cancle_examine).setOnClickListener(carbonClickListener);
                    findViewById(R.id.cancle_examine).setVisibility(View.VISIBLE);
                    findViewById(R.id.agree_examine).setVisibility(View.GONE);
                    findViewById(R.id.reject_examine).setVisibility(View.GONE);
                    findViewById(R.id.submit_examine).setVisibility(View.GONE);

                    break;
            }
        } else if (viewerRole == 0) {
            //审批的接受人
            buttonRoot.setVisibility(View.VISIBLE);
            findViewById(R.id.cancle_examine).setVisibility(View.GONE);
            findViewById(R.id.agree_examine).setVisibility(View.VISIBLE);
            findViewById(R.id.reject_examine).setVisibility(View.VISIBLE);
            findViewById(R.id.submit_examine).setVisibility(View.VISIBLE);
            findViewById(R.id.agree_examine).setOnClickListener(carbonClickListener);
            findViewById(R.id.reject_examine).setOnClickListener(carbonClickListener);
            findViewById(R.id.submit_examine).setOnClickListener(carbonClickListener);
        }
    }

    /**
     * The confirmation dialog is built once and reused. Its positive action withdraws examine.id
     * as it is at click time, so after a reload it targets the record then on screen.
     */
    void showCancelDialog() {
        if (cancelDialog == null) {
            AlertDialog.Builder builder = CommonUtils.createConfirmBuilder(this, "撤销", null, new CommonUtils.DialogCallback() {
                @Override
                public void onPositiveClick(DialogInterface dialog, int which) {
                    withdrawExamine(examine.id);
                }

                @Override
                public void onNegativeClick(DialogInterface dialog, int which) {

                }
            });
            builder.setMessage("确定要撤回这条审批吗?");
            cancelDialog = builder.create();
        }
        cancelDialog.show();
    }

    /**
     * First timeline row, always drawn: the sender (or placeholders), a start icon and the
     * record's inTime.
     */
    private void addInitiatorStep() {
        View item = View.inflate(this, R.layout.view_layout_item_step, null);
        ImageView state = (ImageView) item.findViewById(R.id.iv_examine_state);
        ImageView examinerImage = (ImageView) item.findViewById(R.id.examiner_image);
        TextView examineContent = (TextView) item.findViewById(R.id.examine_content);
        TextView examinerName = (TextView) item.findViewById(R.id.examine_name);
        TextView time = (TextView) item.findViewById(R.id.examine_time);
        item.findViewById(R.id.divider_line).setVisibility(View.GONE);
        item.findViewById(R.id.examine_state).setVisibility(View.GONE);
        if (sender != null && !CommonUtils.isBlank(sender.imageUrl)) {
            Picasso.with(this).load(sender.imageUrl).into(examinerImage);
        } else {
            Picasso.with(this).load(R.drawable.defphoto).into(examinerImage);
        }
        Picasso.with(this).load(R.drawable.start_examine).into(state);
        if (sender != null) {
            if (sender.userId.equals(currentUser.id)) {
                examinerName.setText("我");
            } else {
                examinerName.setText(sender.name);
            }
        } else {
            examinerName.setText("未知姓名");
        }
        examinerName.setTextSize(14);
        examineContent.setText("发起审批");
        examineContent.setTextSize(14);
        examineContent.setTextColor(getResources().getColor(R.color.titlebar));
        time.setText(formatTime(examine.inTime));
        contentLayout.addView(item);
    }

    /**
     * Adds one row per carbon to carbonLayout. The owner is looked up in the teacher group first,
     * then among all contacts. The note view is shown even when the note is empty. The switch maps
     * the carbon state to a label and icon, and an unknown state leaves the label empty.
     */
    void addCarbonView(ExamineDetailCarbon carbon) {//加入抄送
        String actionName = "";
        View item = View.inflate(this, R.layout.view_layout_item_step, null);
        ImageView state = (ImageView) item.findViewById(R.id.iv_examine_state);
        ImageView examinerImage = (ImageView) item.findViewById(R.id.examiner_image);
        TextView examineContent = (TextView) item.findViewById(R.id.examine_content);
        TextView examinerName = (TextView) item.findViewById(R.id.examine_name);
        TextView time = (TextView) item.findViewById(R.id.examine_time);
        TextView carbonState = (TextView) item.findViewById(R.id.txt_carbon_state);
        TextView note = (TextView) item.findViewById(R.id.examine_note);
        note.setText(carbon.notes);
        note.setVisibility(View.VISIBLE);
        item.findViewById(R.id.examine_state).setVisibility(View.GONE);
        item.findViewById(R.id.divider_line).setVisibility(View.GONE);
        examineContent.setTextSize(14);
        XSTContact owner = XSTContact.findContact(carbon.userId, XSTContact.Type_TeacherGroup);
        if (owner == null) {
            owner = XSTContact.findContact(carbon.userId);
        }
        if (owner == null) {
            Picasso.with(this).load(R.drawable.defphoto).into(examinerImage);
            examinerName.setText("未知姓名");
        } else {
            if ((TextUtils.isEmpty(owner.imageUrl))) {
                Picasso.with(this).load(R.drawable.defphoto).into(examinerImage);
            } else {
                Picasso.with(this).load(owner.imageUrl).into(examinerImage);
            }
            examinerName.setText(owner.name);
        }
        switch (Integer.parseInt(carbon.state)) {
            // A pending carbon (0) depends on the record. With record state 1 it reads as in
            // progress with the edit marker; with 3 or 4 it reads as ended; otherwise it reads as
            // not needed. For example, record 2 with carbon 0 gives the not-needed label.
            case 0://抄送中
                state.setImageResource(R.drawable.examining);
                actionName = "不需要抄送";
                // Side effect on the shared picker mode: drawing any pending carbon makes the next
                // pick count as an approval transfer, unless a button sets mode again.
                mode = MODE_APPROVE;
                if ((Integer.parseInt(examine.state) == 1)) {
                    actionName = "抄送中";
                    item.findViewById(R.id.edit_examine).setVisibility(View.VISIBLE);
                }
                time.setVisibility(View.GONE);
                item.findViewById(R.id.vertical_line).setVisibility(View.GONE);
                int examineState = Integer.parseInt(examine.state);
                if (examineState == 3 || examineState == 4) {
                    state.setImageResource(R.drawable.start_examine);
                    actionName = "抄送结束";
                }
                break;
            case 1:
                time.setVisibility(View.GONE);
                actionName = "抄送中";
                item.findViewById(R.id.edit_examine).setVisibility(View.VISIBLE);
                state.setImageResource(R.drawable.examining);
                break;
            case 2:
                actionName = "抄送同意";
                state.setImageResource(R.drawable.start_examine);
                break;
            case 4:
                actionName = "抄送拒绝";
                state.setImageResource(R.drawable.start_examine);
                break;
            case 3:
                actionName = "已撤销";
                state.setImageResource(R.drawable.start_examine);
                break;
            case 5:
                state.setImageResource(R.drawable.submit_examine);
                actionName = "转交";
                break;
            case 6:
                state.setImageResource(R.drawable.submit_examine);
                actionName = "已转交";
                break;
            default:
                break;
        }

        examineContent.setText(actionName);
        // A missing post time shows blank text.
        if (TextUtils.isEmpty(carbon.postTime)) {
            time.setText("");
        } else {
            time.setText(formatTime(carbon.postTime));
        }
        carbonLayout.addView(item);
    }

    /**
     * Wraps every element as an ExamineItem first, then draws them in array order; an empty array
     * draws nothing. addItem can call back into this method through addItemsFromJson, so nested
     * groups are drawn depth first.
     */
    void addItems(JSONArray itemArray) {
        if (itemArray.length() > 0) {
            List<ExamineItem> items = new ArrayList<>();
            for (int i = 0; i < itemArray.length(); i++) {
                JSONObject item = itemArray.optJSONObject(i);
                items.add(new ExamineItem(item));
            }
            for (int i = 0; i < items.size(); i++) {
                ExamineItem item = items.get(i);
                addItem(item);
            }
        }
    }

    /**
     * 审批发起初始页面
     *
     * @return 返回视图
     */
    View createHeaderView() {
        View item = View.inflate(this, R.layout.item_examine, null);
        item.findViewById(R.id.divider_line).setVisibility(View.VISIBLE);
        stateView = (TextView) item.findViewById(R.id.examine_content);
        TextView examinerName = (TextView) item.findViewById(R.id.examine_name);
        TextView time = (TextView) item.findViewById(R.id.examine_time);
        if (sender != null) {
            examinerName.setText(sender.name);
        } else {
            examinerName.setText("未知姓名");
        }
        examinerName.setTextSize(16);
        time.setText(formatTime(examine.inTime));
        String actionName = "";
        switch (Integer.parseInt(examine.state)) {
            case 2:
                actionName = "审批完成(同意)";
                break;
            case 4:
                actionName = "审批完成(拒绝)";
                break;
            case 5:
                actionName = "已转交";
                break;
            case 3:
                actionName = "已撤回";
                break;
            case 1:
                actionName = viewerRole == 1 ? "等待审批" : "等待我审批";
                break;
            default:
                break;
        }

        stateView.setText(actionName);
        stateView.setTextSize(14);
        stateView.setTextColor(0xffbdbdbd);
        item.findViewById(R.id.examine_state).setVisibility(View.GONE);
        ImageView examinerImage = (ImageView) item.findViewById(R.id.examiner_image);
        if (sender != null && !CommonUtils.isBlank(sender.imageUrl)) {
            Picasso.with(this).load(sender.imageUrl).into(examinerImage);
        }
        return item;
    }

    /**
     * Key/value row showing the record's examNo.
     */
    View createExamNoView() {
        View item = View.inflate(this, R.layout.view_layout_item_keyvalue, null);
        TextView key = (TextView) item.findViewById(R.id.item_key);
        TextView value = (TextView) item.findViewById(R.id.item_value);
        key.setText("审批编号:");
        value.setText(examine.examNo);
        return item;
    }

    /**
     * 添加单个项目布局
     */
    void addItem(ExamineItem item) {
        int type = Integer.parseInt(item.type);
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
                addKeyValueView(item, type);
                break;
            case 7:
                addKeyValueView(item, type);
                addImageLayout(item.options);
                break;
            case 8:
                // Incremented before the title is drawn, so the first title shows 1. Because
                // children are drawn afterwards, a title nested in title 1 shows 2 and the next
                // top-level title shows 3.
                itemCount++;
                addTitleItem(item);
                break;
            case 5:
                //处理子项
                try {
                    JSONArray itemArray = new JSONArray(item.items);
                    if (itemArray.length() > 0) {
                        addItemsFromJson(item.items);
                    } else {
                        addKeyValueView(item, type);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * options is a JSON array of objects whose value is an image URL, and each goes to addImage. A
     * bad element stops the loop but keeps the images already added.
     */
    void addImages(String options, final LinearLayout layout) {
        try {
            JSONArray optionArray = new JSONArray(options);
            for (int i = 0; i < optionArray.length(); i++) {
                JSONObject object = new JSONObject(optionArray.optString(i));
                final ItemOption option = new ItemOption(object);
                addImage(option, layout);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips blank URLs. Each image loads resized to 320 by 360 pixels and opens ImageViewActivity
     * with its URL when tapped. A 5-pixel-wide spacer goes before every image except the first,
     * since the check runs on the child count: three images give image, spacer, image, spacer,
     * image.
     */
    void addImage(final ItemOption option, LinearLayout layout) {
        if (!CommonUtils.isBlank(option.value)) {
            ImageView imageView = new ImageView(this);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageViewActivity.start(ExamineActivity.this, option.value, new Point());
                }
            });
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Picasso.with(this).load(option.value).resize(320, 360).into(imageView);
            if (layout.getChildCount() > 0) {
                View border = new View(this);
                border.setLayoutParams(new ViewGroup.LayoutParams(5, ViewGroup.LayoutParams.WRAP_CONTENT));
                layout.addView(border);
            }
            layout.addView(imageView);
        }
    }

    /**
     * Draws "title:" beside the item's value, with a divider above. Type 2 only recolours the
     * value. Type 3 replaces it with the first option, and type 4 with all options joined by
     * newlines.
     */
    void addKeyValueView(ExamineItem item, int type) {
        View keyValueView = View.inflate(this, R.layout.view_layout_item_keyvalue, null);
        TextView key = (TextView) keyValueView.findViewById(R.id.item_key);
        TextView value = (TextView) keyValueView.findViewById(R.id.item_value);
        key.setText(item.title + ":");
        value.setText(item.value);
        if (type == 2) {
            value.setTextColor(getResources().getColor(R.color.titlebar));
        } else if (type == 3) {
            try {
                JSONArray optionArray = new JSONArray(item.options);
                // Only the first option counts; its "value" is preferred, and "text" is used when
                // value is empty.
                JSONObject object = new JSONObject(optionArray.optString(0));
                String optionText = object.optString("text");
                String optionValue = object.optString("value");
                if (TextUtils.isEmpty(optionValue)) {
                    value.setText(optionText);
                } else {
                    value.setText(optionValue);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type == 4) {
            try {
                JSONArray optionArray = new JSONArray(item.options);
                String optionText = "";
                String optionValue = "";
                // A newline goes between entries but not after the last. With one option whose
                // value is empty, optionValue stays empty and the text is shown instead.
                for (int i = 0; i < optionArray.length(); i++) {
                    JSONObject object = new JSONObject(optionArray.optString(i));
                    optionText += object.optString("text");
                    optionValue += object.optString("value");
                    if (i < optionArray.length() - 1) {
                        optionText += "\n";
                        optionValue += "\n";
                    }
                }

                if (TextUtils.isEmpty(optionValue)) {
                    value.setText(optionText);
                } else {
                    value.setText(optionValue);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        addDivider(contentLayout);
        contentLayout.addView(keyValueView);
    }

    /**
     * Draws a divider, then a row with the itemCount number and the title, then the group's
     * children from its items string.
     */
    void addTitleItem(ExamineItem item) {
        addDivider(contentLayout);
        View titleGroup = View.inflate(this, R.layout.view_layout_item_title, null);
        TextView titleId = (TextView) titleGroup.findViewById(R.id.tv_number);
        TextView title = (TextView) titleGroup.findViewById(R.id.tv_content);
        titleId.setText("" + itemCount);
        title.setText(item.title);
        contentLayout.addView(titleGroup);
        addItemsFromJson(item.items);
    }

    /**
     * Parses a nested items string and draws it with addItems; a string that is not a JSON array
     * draws nothing.
     */
    void addItemsFromJson(String itemsStr) {
        try {
            JSONArray items = new JSONArray(itemsStr);
            addItems(items);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A 5-pixel-tall strip in common_bg4, placed between rows.
     */
    void addDivider(ViewGroup parentView) {
        View divider = new View(this);
        divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 5));
        divider.setBackgroundColor(getResources().getColor(R.color.common_bg4));
        parentView.addView(divider);
    }

    /**
     * 接受审批按钮弹出框
     *
     * @param state  操作状态
     * @param userId 审批接受者id
     */
    private void showApproveDialog(final int state, final String userId, final String oldUserId) {
        String title = "";
        if (sender != null) {
            title = sender.name + " 的审批";
        }
        if (state == 2) {
            actionName = "同意";
            title = "确定" + actionName + " " + title;
        } else if (state == 4) {
            actionName = "拒绝";
            title = "确定" + actionName + " " + title;
        } else if (state == 1 || state == 5) {
            actionName = "转交";
            title = "确定" + actionName + "" + title;
        }
        TipDialog.Builder dialog = CommonUtils.createConfirmDialog(this, actionName, null, new CommonUtils.DialogCallback() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                submitExamine(
                        examine.id,
                        TextUtils.isEmpty(noteDialog.getInput()) ? actionName : noteDialog.getInput(),
                        state + "",
                        userId,
                        oldUserId
                );
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setTitle(title)
                .setHint("说点儿什么");
        // noteDialog is assigned from show(). The positive callback reads it only when tapped,
        // after this assignment, and sends its input as the note, or the action name when the
        // input is empty.
        noteDialog = dialog.show();
    }

    //提交审批数据
    private void submitExamine(String examId, String remark, final String state, final String userId, final String oldUserId) {
        HashMap<String, Object> param = new HashMap<>();
        param.put("examID", examId);
        param.put("notes", remark);
        param.put("state", state);
        param.put("userId", userId);
        param.put("oldUserId", oldUserId);
        String url = ApiUrls.postExamineDetailUrl;
        // Checked before sending, so a transfer to oneself never reaches the server.
        if (currentUser.id.equals(userId)) {
            Toast.makeText(this, "不能将审批转交给自己", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!CommonUtils.isBlank(state)) {
            if (Integer.parseInt(state) == 2) {//同意
                stateLabel = "审批完成(同意)";
                notifyTitle = "已同意" + sender.name + "的审批";
                notifyContent = "";
                notifyContent = "您的" + examine.title + "审批已经结束，" + currentUser.name + "同意该审批。";
                notifyContentApp = "您的" + examine.title + "审批已经结束，" + currentUser.name + "同意该审批。";
            } else if (Integer.parseInt(state) == 4) {//拒绝
                stateLabel = "审批完成(拒绝)";
                notifyTitle = "已经拒绝" + sender.name + "的审批";
                notifyContent = "您的" + examine.title + "审批已经结束，" + currentUser.name + "拒绝该审批。";
                notifyContentApp = "您的" + examine.title + "审批已经结束，" + currentUser.name + "拒绝该审批。";
            } else if (Integer.parseInt(state) == 1) {
                //转交
                url = ApiUrls.changeExamineDetailUrl;
                stateLabel = "已转交";
                XSTContact user = XSTContact.findContact(userId);
                notifyTitle = "您的审批已转交给" + (user == null ? "" : user.name);
                notifyContent = "您收到" + sender.name + "发起的" + examine.title + "审批,请及时查看处理";
                notifyContentApp = "您收到" + sender.name + "发起的" + examine.title + "审批,请及时登录学事通APP查看处理";

            } else if (Integer.parseInt(state) == 5) {
                //转交
                url = ApiUrls.changeExamineDetailUrl;
                stateLabel = "已转交";
                XSTContact user = XSTContact.findContact(userId);
                notifyTitle = "您的审批已转交给" + (user == null ? "" : user.name);
                notifyContent = "您收到" + sender.name + "发起的" + examine.title + "审批,请及时查看处理";
                notifyContentApp = "您收到" + sender.name + "发起的" + examine.title + "审批,请及时登录学事通APP查看处理";

            }
        } else {
            //转交
            url = ApiUrls.changeExamineDetailUrl;
            XSTContact user = XSTContact.findContact(userId);
            notifyTitle = "您的审批已转交给" + (user == null ? "" : user.name);
            notifyContent = examine.title;
        }

        // On success it marks the data changed and notifies userId; sendMessage replaces an empty
        // userId with the sender, as happens for agree and reject. It then updates the header,
        // notifies the last carbon's user as well on an agree, and reloads.
        XSTApp.instance.getRequestManager().sendRequest("POST", url, param, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, String message, JSONObject content, int errorCode) {
                if (success) {
                    dataChanged = true;
                    sendMessage(userId, notifyTitle, notifyContent, notifyContentApp);
                    stateView.setText(stateLabel);
                    if (Integer.parseInt(state) == 2 && !TextUtils.isEmpty(lastCarbon.userId)) {
                        //有抄送信息，向抄送者发送消息
                        XSTContact carbon = XSTContact.findContact(lastCarbon.userId);
                        notifyContent = String.format("您收到%s抄送的%s审批，请及时查看处理。", (carbon == null ? "未知姓名" : carbon.name), examine.title);
                        notifyContentApp = String.format("您收到%s抄送的%s审批，请及时登陆学事通app查看处理。", (carbon == null ? "未知姓名" : carbon.name), examine.title);
                        sendMessage(lastCarbon.userId, "", notifyContent, notifyContentApp);
                    }
                    refresh();
                } else {
                    Toast.makeText(ExamineActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * With no carbons, the sender of a record in state 1, 2, 5 or 6 gets only the add-carbon
     * button, and mode becomes MODE_ADD_CARBON; a sender viewing an agreed record with no carbons
     * is one such case. Otherwise only the last carbon matters: pending (0) hides the buttons, and
     * in state 1 its holder sees accept, transfer and withdraw. Every other case hides the carbon
     * buttons.
     */
    void updateCarbonButtons(ExamineDetailCarbon carbon, int size) {
        if (size == 0) {//没有抄送的情况
            int mExamState = Integer.parseInt(examine.state);
            if (currentUser.id.equals(examine.fromUserId) && (mExamState == 5 ||
                    mExamState == 2 || mExamState == 1 || mExamState == 6)) {
                mode = MODE_ADD_CARBON;
                findViewById(R.id.carbon_button_root).setVisibility(View.VISIBLE);
                findViewById(R.id.carbon_action_part).setVisibility(View.GONE);
                findViewById(R.id.add_carbon).setVisibility(View.VISIBLE);
                findViewById(R.id.add_carbon).setOnClickListener(carbonClickListener);
            } else {
                findViewById(R.id.carbon_button_root).setVisibility(View.GONE);
            }
            return;
        }
        int state = Integer.parseInt(carbon.state);
        //当 是 待抄送 的时候
        if (Integer.parseInt(carbon.state) == 0) {
            //如果抄送待处理的话直接不显示按钮
            findViewById(R.id.carbon_button_root).setVisibility(View.GONE);
            return;
        }

        if (currentUser.id.equals(carbon.userId) && state == 1) {
            findViewById(R.id.carbon_button_root).setVisibility(View.VISIBLE);
            findViewById(R.id.add_carbon).setVisibility(View.GONE);
            findViewById(R.id.accept_carbon).setOnClickListener(carbonClickListener);
            findViewById(R.id.change_carbon).setOnClickListener(carbonClickListener);
            findViewById(R.id.cancle_carbon).setOnClickListener(carbonClickListener);
        } else {
            findViewById(R.id.carbon_button_root).setVisibility(View.GONE);
        }
    }

    /**
     * A blank receiver id falls back to the record's fromUserId. Sends one notice to that contact
     * through sendExamineNotice, with the content, the app text in the smsContent slot and the
     * record id. On success the title appears as a toast only when it is non-empty, so callers
     * pass an empty title to skip it.
     */
    private void sendMessage(String receiverId, final String nnotifyTitle, final String notifyContent, final String smsContent) {
        receiverId = CommonUtils.isBlank(receiverId) ? examine.fromUserId : receiverId;
        ArrayList<XSTContact> receivers = new ArrayList<>();
        receivers.add(XSTContact.findContact(receiverId));
        String result = "";
        XSTApp.instance.getRequestManager().sendExamineNotice(receivers, notifyContent, smsContent, examine.id, new ApiClient.ResponseCallback<XSTMessage>() {

            @Override
            public void onResult(boolean success, String message, XSTMessage content, int errorCode) {
                if (success) {
                    if (!TextUtils.isEmpty(nnotifyTitle))
                        Toast.makeText(ExamineActivity.this, nnotifyTitle, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ExamineActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        }, result);

    }

    /**
     * The three carbon actions; submitCarbon and its callback choose the endpoint, the parameters
     * and the notice receiver from the constant alone.
     */
    enum CarbonAction {
        acceptCarbon("收到", 0), changeCarbon("转交", 1), cancleCarbon("撤销", 2);

        CarbonAction(String label, int value) {
        }
    }

    /**
     * Accept posts state 2 to postExamineChaoSongUrl. Transfer posts state 0 with the new and old
     * holders to changeExamineChaoSongUrl, naming the old holder in the notice. Withdraw posts
     * only the record id, under the key examId rather than examID, to removeChaoSongUrl. The
     * notice goes to the new holder on a transfer and to the sender otherwise, then the page
     * reloads.
     */
    void submitCarbon(final CarbonAction action, String remark, final String userId, String oldUserId) {
        HashMap<String, Object> param = new HashMap<>();
        String url = "";
        switch (action) {
            case acceptCarbon://同意抄送
                param.put("examID", examine.id);
                param.put("state", "2");
                param.put("notes", remark);
                url = ApiUrls.postExamineChaoSongUrl;
                notifyTitle = "已收到抄送";
                notifyContent = String.format("您的%s已经抄送完成", examine.title);
                notifyContentApp = String.format("您的%s已经抄送完成", examine.title);
                break;
            case changeCarbon://转移
                url = ApiUrls.changeExamineChaoSongUrl;
                param.put("examID", examine.id);
                param.put("userId", userId);
                param.put("notes", remark);
                param.put("state", "0");
                param.put("oldUserId", oldUserId);
                XSTContact contact = XSTContact.findContact(oldUserId);
                notifyContent = String.format("您收到%s抄送的%s审批，请及时查看处理。", (contact == null ? "未知姓名" : contact.name), examine.title);
                notifyContentApp = String.format("您收到%s抄送的%s审批，请及时登陆学事通app查看处理。", (contact == null ? "未知姓名" : contact.name), examine.title);
                notifyTitle = "抄送已转交";
                break;
            case cancleCarbon://撤销抄送
                param.put("examId", examine.id);
                url = ApiUrls.removeChaoSongUrl;
                notifyContent = String.format("您的%s已经抄送撤销", examine.title);
                notifyContentApp = String.format("您的%s已经抄送撤销", examine.title);
                notifyTitle = "已撤回这条抄送";
                break;
            default:
                break;
        }
        XSTApp.instance.getRequestManager().sendRawRequest(param, url, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, String message, JSONObject content, int errorCode) {
                if (success) {
                    dataChanged = true;
                    // Comparing ordinals here is the same as testing action == changeCarbon.
                    if (action.ordinal() == CarbonAction.changeCarbon.ordinal()) {
                        sendMessage(userId, notifyTitle, notifyContent, notifyContentApp);
                    } else {
                        sendMessage(sender.userId, notifyTitle, notifyContent, notifyContentApp);
                    }
                    refresh();
                } else {
                    Toast.makeText(ExamineActivity.this, ""+message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * defaultText is both the dialog's action label and the note sent when nothing is typed;
     * remarkDialog is assigned from show() and read only on click.
     */
    void showCarbonDialog(final CarbonAction action, final String defaultText, final String userId, final String oldUserId) {
        remarkDialog = CommonUtils.createConfirmDialog(ExamineActivity.this, defaultText, null, new CommonUtils.DialogCallback() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                String notes=TextUtils.isEmpty(remarkDialog.getInput())?defaultText:remarkDialog.getInput();
                submitCarbon(action,notes,userId,oldUserId);
                dialog.dismiss();
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setTitle("提示")
                .setHint("请输入(非必填)")
                .show();
    }

    /**
     * 给抄送用户添加抄送
     *
     * @param userId 抄送人id
     */
    void addCarbon(final String userId) {
        HashMap<String, Object> param = new HashMap<>();
        param.put("examId", examine.id);
        param.put("toUserId", userId);
        XSTApp.instance.getRequestManager().submitMapB(param, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, String message, JSONObject content, int errorCode) {
                if (success) {
                    dataChanged = true;
                    ExamineDetailCarbon carbon = new ExamineDetailCarbon();
                    carbon.userId = userId;
                    carbon.state = Integer.parseInt(examine.state) == 2 ? "1" : "0";
                    addCarbonView(carbon);
                    carbonLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.carbon_button_root).setVisibility(View.GONE);
                    Toast.makeText(ExamineActivity.this, "已补发抄送信息", Toast.LENGTH_SHORT).show();
                    if (Integer.parseInt(examine.state) == 2) {
                        XSTContact contact = XSTContact.findContact(userId);
                        notifyContent = String.format("您收到%s抄送的%s审批，请及时查看处理。", (contact == null ? "未知姓名" : contact.name), examine.title);
                        notifyContentApp = String.format("您收到%s抄送的%s审批，请及时登陆学事通app查看处理。", (contact == null ? "未知姓名" : contact.name), examine.title);
                        sendMessage(userId, "", notifyContent, notifyContentApp);
                        findViewById(R.id.carbon_button_root).setVisibility(View.GONE);
                    }
                    refresh();
                } else {
                    Toast.makeText(ExamineActivity.this, ""+message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 撤销这条审批的信息
     *
     * @param examId 审批id
     */
    private void withdrawExamine(String examId) {
        HashMap<String, Object> param = new HashMap<>();
        param.put("examId", examId);
        XSTApp.instance.getRequestManager().sendRequest("POST", ApiUrls.removeExamineUrl, param, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, String message, JSONObject content, int errorCode) {
                if (success) {
                    dataChanged = true;
                    stateView.setText("已撤回");
                    Toast.makeText(ExamineActivity.this, "已成功撤回这一条审批", Toast.LENGTH_SHORT).show();
                    refresh();
                } else {
                    Toast.makeText(ExamineActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 将时间转换成 00-00 00：00 时间格式
     */
    String formatTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return time;
        }
        if (time.length() < 17) {
            return time;
        }

        StringBuilder builder = new StringBuilder(time.substring(5, 10));
        builder.append("  ");
        builder.append(time.substring(11, 16));

        return builder.toString();
    }

    /**
     * Converts a time string to epoch milliseconds through CommonUtils.parseDate; it serves only
     * as the sort key in addSteps.
     */
    long parseTimeMillis(String time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(CommonUtils.parseDate(time));
        return cal.getTimeInMillis();
    }

    /**
     * 刷新
     */
    void refresh() {
        carbonLayout.removeAllViews();
        contentLayout.removeAllViews();
        viewerRole = -1;
        loadExamine(examineId);
    }
}
