/*
 * Shows one approval record and lets the current user act on it. The record's JSON arrives either
 * in the "data" extra or from a fetch by "examineId", and showExamine turns it into an Examine,
 * resolves the sender and approver contacts, and picks a viewMode. populateViews then fills
 * contentLayout with the header, number, form items (nested items are handled recursively),
 * attachments and the step timeline, and fills carbonLayout with the carbon-copy rows. It then
 * shows only the buttons that fit the current user and the states. Each action (agree, reject,
 * transfer, withdraw, and carbon accept, transfer or add) posts to the server, sends notices, sets
 * resultChanged and calls reload, which fetches and rebuilds everything. Picks from the contact or
 * member picker come back through onNewIntent, and carbonMode records which button opened the
 * picker.
 */
package net.torvonia.app.xstapp.activity.examine;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import net.torvonia.app.xstapp.activity.ExamineSelectActivity;
import net.torvonia.app.xstapp.activity.ImageViewActivity;
import net.torvonia.app.xstapp.manager.ActionTracker;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.manager.FileDownloader;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTFile;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.model.clouddisk.CloudFile;
import net.torvonia.app.xstapp.model.examine.Examine;
import net.torvonia.app.xstapp.model.examine.ExamineDetailCarbon;
import net.torvonia.app.xstapp.model.examine.ExamineItem;
import net.torvonia.app.xstapp.model.examine.ExamineStep;
import net.torvonia.app.xstapp.model.examine.ItemOption;
import net.torvonia.app.xstapp.ui.FileItemView;
import net.torvonia.app.xstapp.ui.LoadingDialog;
import net.torvonia.app.xstapp.ui.TipDialog;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Implements the download listener so attachment rows can redraw while files download. It
 * implements the file item listener so that tapping a row opens or downloads that file.
 */
public class ExamineDetailActivity extends CenterTitleActivity implements FileDownloader.DownloadListener, FileItemView.FileItemListener {

    /**
     * Passes only an id; handleIntent then finds "data" empty and loads the record with
     * fetchExamine.
     */
    public static void start(Activity activity, String examineId) {
        Intent intent = new Intent(activity, ExamineDetailActivity.class);
        intent.putExtra("examineId", examineId);
        activity.startActivity(intent);
    }

    /**
     * Passes the record JSON and an explicit viewMode, so no fetch is needed; finish reports
     * RESULT_OK to the fragment only after an action succeeded.
     */
    public static void startForResult(Fragment fragment, String examineJson, int mode, int requestCode) {
        Intent intent = new Intent(fragment.getContext(), ExamineDetailActivity.class);
        intent.putExtra("data", examineJson);
        intent.putExtra("type", mode);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Holds the header, number row, form items, attachments, divider, initiator row and step rows,
     * in that order; showExamine and reload clear it before each rebuild.
     */
    LinearLayout contentLayout;

    /**
     * The header's state label; buildHeaderView reassigns it on every rebuild, and the success
     * callbacks write the new state text into it before reload replaces the header.
     */
    TextView stateText;
    /**
     * Built once by showCancelDialog and reused for every later withdraw prompt.
     */
    AlertDialog cancelDialog;
    View buttonRoot;
    View agreeButton, rejectButton, submitButton, cancelButton;
    LinearLayout carbonLayout;

    /**
     * Kept in fields so the positive-click callbacks can read what the user typed into the dialog
     * that is showing.
     */
    TipDialog opinionDialog, promptDialog;

    /**
     * Rebuilt by showExamine from each loaded JSON; almost every method reads it, so none of them
     * may run before the first successful load.
     */
    Examine examine;
    /**
     * Only assigned when the carbon array is non-empty; updateCarbonButtons reads its state and
     * submitExamine checks it for null and for a user id.
     */
    ExamineDetailCarbon lastCarbon;
    /**
     * Created on first use and cleared on each showSteps; updateCarbonButtons scans it for the
     * current user, and an agree notifies every user id in it.
     */
    List<ExamineDetailCarbon> carbonList;

    /**
     * fromContact is never left null by showExamine (a placeholder is made when no local contact
     * exists); toContact stays null when the approver is not a local contact.
     */
    XSTContact fromContact, toContact;
    CurrentInfo currentUser;

    /**
     * Set by every successful server action; finish turns it into RESULT_OK for the caller.
     */
    boolean resultChanged = false;
    /**
     * Running number shown on group title rows; showExamine resets it to 0, and addItem increments
     * it before each title, so the first group shows 1.
     */
    int itemIndex = 0;
    /**
     * -1 makes showExamine derive it: 1 when the current user is the sender, 0 when they are the
     * approver and the state is 1 or 5, otherwise 3. A value passed in the "type" extra skips that
     * derivation.
     */
    int viewMode = -1;
    LoadingDialog loadingDialog;
    String examineJson, examineId;

    /**
     * carbonMode holds one of these to record which button opened a picker, so onNewIntent can
     * route the returned pick.
     */
    int MODE_SUBMIT = 1, MODE_CHANGE = 2, MODE_ADD = 3;
    /**
     * Starts at MODE_CHANGE, so a pick that arrives before any button press is treated as a carbon
     * transfer.
     */
    int carbonMode = MODE_CHANGE;

    LinearLayout fileLayout;

    /**
     * Only the number is kept; it becomes the state string given to reportAction, where 8 and 9
     * match tracked cases and 10 matches none.
     */
    enum CarbonAction {
        acceptCarbon("收到", 8), changeCarbon("转交", 9), cancleCarbon("撤销", 10);
        public final int code;

        CarbonAction(String note, int value) {
            this.code = value;
        }
    }

    /**
     * Shared by every approval and carbon button; updateButtons and updateCarbonButtons attach it,
     * and it dispatches on the view id.
     */
    View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Agree and reject pass state codes 2 and 4 with no target user, so confirmExamine
                // asks for an opinion before anything is posted.
                case R.id.agree_examine:
                    confirmExamine(2, "", "");
                    break;
                case R.id.reject_examine:
                    confirmExamine(4, "", "");
                    break;
                // The mode is set before the picker opens so that the pick arriving in onNewIntent
                // is sent as a transfer (state 5).
                case R.id.submit_examine:
                    carbonMode = MODE_SUBMIT;
                    // With no preset transfer target, the user picks a teacher. With a preset one,
                    // the picker is skipped and the transfer goes straight to the opinion dialog.
                    if (TextUtils.isEmpty(examine.czUserId)) {
                        Intent intent = new Intent(ExamineDetailActivity.this, ContactSelectActivity.class);
                        intent.putExtra("type", XSTContact.Type_TeacherGroup);
                        intent.putExtra("mode", 4);
                        intent.putExtra("activityclass", ExamineDetailActivity.class);
                        intent.putExtra("schoolid", examine.schoolId);
                        startActivity(intent);
                    } else {
                        // Ensures a local contact row exists for the preset id, so later lookups
                        // by that id in submitExamine and its callback can find one.
                        XSTContact contact = XSTContact.findContact(examine.czUserId);
                        if (contact == null) {
                            contact = new XSTContact();
                            contact.userId = examine.czUserId;
                            contact.save();
                        }
                        // The current user is sent as oldUserId so the server knows who handed the
                        // approval on.
                        confirmExamine(5, examine.czUserId, XSTApp.instance.getCurrentUserId());
                    }
                    break;
                case R.id.cancle_examine:
                    showCancelDialog();
                    break;
                // Withdraw and accept carry no target user; sendCarbonTo wraps the empty id in a
                // one-element list.
                case R.id.cancle_carbon:
                    sendCarbonTo(CarbonAction.cancleCarbon, "撤回", "", "");
                    break;
                case R.id.accept_carbon:
                    sendCarbonTo(CarbonAction.acceptCarbon, "收到", "", "");
                    break;
                // Both carbon pickers use the same member picker and differ only in carbonMode,
                // which onNewIntent reads to choose between transfer and supplement.
                case R.id.change_carbon:
                    carbonMode = MODE_CHANGE;
                    ExamineSelectActivity.startWithMembers(ExamineDetailActivity.this, examine.schoolId, null, ExamineDetailActivity.class);
                    break;
                case R.id.add_carbon:
                    carbonMode = MODE_ADD;
                    ExamineSelectActivity.startWithMembers(ExamineDetailActivity.this, examine.schoolId, null, ExamineDetailActivity.class);
                    break;
            }
        }
    };

    /**
     * Loads the current user before handleIntent, because showExamine compares every contact
     * against currentUser.id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_examine_detail);
        setupToolbar();

        // Enables the up arrow; its click reaches onOptionsItemSelected as android.R.id.home and
        // finishes with the result set.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setToolbarTitle("审批");

        contentLayout = (LinearLayout) findViewById(R.id.content_root);
        carbonLayout = (LinearLayout) findViewById(R.id.layout_carbon);
        buttonRoot = findViewById(R.id.examine_button_root);
        // Parses the stored user JSON; if the result is null or has no id, showExamine builds no
        // views.
        currentUser = new Gson().fromJson(XSTApp.instance.getUserInfoJson(), new TypeToken<CurrentInfo>() {
        }.getType());

        // The launch intent is read here, but later intents delivered to this activity go through
        // onNewIntent instead.
        handleIntent(getIntent());
    }


    /**
     * Builds the whole record view from examineJson and examine, so showExamine must have set both
     * first. A JSON error stops the items and attachments where it happens, but the steps and
     * buttons are still built.
     */
    private void populateViews() {
        contentLayout.addView(buildHeaderView());
        contentLayout.addView(buildNumberView());
        // "controls" and "items" are read with optString and parsed again, so they work whether
        // the server nests them as objects or as JSON strings.
        try {
            JSONObject jsonObject = new JSONObject(examineJson);
            String controlsString = jsonObject.optString("controls");
            JSONObject controlsObject = new JSONObject(controlsString);
            JSONArray itemsArray = new JSONArray(controlsObject.optString("items"));
            addItems(itemsArray);
            // The attachment section and its fileLayout are only created when at least one file
            // exists; addFileView depends on fileLayout being set here.
            JSONArray fileArray = new JSONArray(examine.attachFiles);
            if (fileArray.length() > 0) {
                // Inflated with a null parent, so the layout's own root parameters are not applied
                // until it is added to contentLayout.
                fileLayout = (LinearLayout) View.inflate(ExamineDetailActivity.this,R.layout.view_examine_filelayout,null);
                contentLayout.addView(fileLayout);
                for(int i=0;i<fileArray.length();i++){
                    // Each entry goes through optString and is parsed again, which accepts either
                    // an object or its string form.
                    CloudFile cloudFile = new CloudFile(new JSONObject(fileArray.optString(i)));
                    addFileView(cloudFile);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Steps go after the form, so the timeline always appears below the items and attachments.
        showSteps(examine.stepList);
        updateButtons();
    }

    /**
     * Adds a horizontal strip of thumbnails under the key-value row of an image item (type 7).
     */
    private void addImageLayout(String json) {
        View imageLayout = View.inflate(this, R.layout.view_layout_item_imagelayout, null);
        LinearLayout imageList = (LinearLayout) imageLayout.findViewById(R.id.layout_examine_image);
        addImages(json, imageList);
        contentLayout.addView(imageLayout);
    }

    /**
     * Handles three cases. If "cid" finds a contact, that single pick is routed by carbonMode. If
     * "longids" is present, the ids are resolved to a list of users. Otherwise the intent is
     * treated as a fresh open of another record.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // -1 is the default when the picker did not send a single contact id.
        long cid = intent.getLongExtra("cid", -1);
        ArrayList<String> ids = intent.getStringArrayListExtra("longids");
        XSTContact contact = XSTContact.findById(cid);
        // A single pick goes straight to the action, except that a transfer of the approval still
        // shows the opinion dialog in confirmExamine.
        if (contact != null) {
            if (carbonMode == MODE_SUBMIT) {
                confirmExamine(5, contact.userId, XSTApp.instance.getCurrentUserId());
            } else if (carbonMode == MODE_CHANGE) {
                sendCarbonTo(CarbonAction.changeCarbon, "转交", contact.userId, XSTApp.instance.getCurrentUserId());
            } else if (carbonMode == MODE_ADD) {
                // A single supplement pick goes in as toUserId with an empty list;
                // supplementCarbon then draws a placeholder row for that user.
                supplementCarbon(contact.userId, new ArrayList<>());
            }
        } else if (ids != null) {
            // Resolves each picked row id to a user id. Ids that do not parse and rows that are
            // not found are skipped.
            List<String> userIds = new ArrayList<String>();
            for (String id : ids) {
                try {
                    XSTContact tmpContact = XSTContact.findById(Long.parseLong(id));
                    if (tmpContact != null) {
                        // Removes duplicates by user id. For example, ids "3", "3", "x" give one
                        // user id, because the second 3 is a repeat and "x" throws
                        // NumberFormatException and is skipped.
                        if (!userIds.contains(tmpContact.userId)) {
                            userIds.add(tmpContact.userId);
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // Multi-picks are only handled for supplement and carbon transfer; in MODE_SUBMIT the
            // list is ignored.
            if (carbonMode == MODE_ADD) {
                supplementCarbon("", userIds);
            } else if (carbonMode == MODE_CHANGE) {
                // Unlike the single-pick path, a multi-pick transfer asks for optional notes first
                // through confirmCarbon.
                confirmCarbon(CarbonAction.changeCarbon, "转交", userIds, XSTApp.instance.getCurrentUserId());
            }
        } else {
            // Lets another record be opened in this same activity, replacing what is shown.
            handleIntent(intent);
        }
    }

    /**
     * "data" takes precedence over "examineId". viewMode is reset from "type" on every call, so a
     * fetched record without "type" gets -1 and showExamine derives its mode again.
     */
    private void handleIntent(Intent intent) {
        examineJson = intent.getStringExtra("data");
        Timber.i(examineJson);
        viewMode = intent.getIntExtra("type", -1);
        if (TextUtils.isEmpty(examineJson)) {
            examineId = intent.getStringExtra("examineId");
            fetchExamine(examineId);
        } else {
            showExamine(examineJson);
        }
    }

    /**
     * Shows the loading dialog and posts the id. On success, showExamine dismisses the dialog
     * after rebuilding. On failure, the dialog is dismissed here and the error is shown as a
     * toast.
     */
    void fetchExamine(String examId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("examId", examId);
        // The dialog is created once and reused for each reload.
        if (loadingDialog == null) loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        XSTApp.instance.getRequestManager().submitMapA(params, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean result, String errorMessage, JSONObject returnObject, int errorCode) {
                // The record's JSON is read from the response's "data" field.
                if (result) {
                    showExamine(returnObject.optString("data"));
                    Timber.d(returnObject.optString("data"));
                } else {
                    // Prefixing "" keeps a null error message from reaching makeText as null.
                    if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
                    Toast.makeText(ExamineDetailActivity.this, "" + errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Replaces whatever is shown with the given record. An empty string returns at once, leaving
     * the current views (or the empty ones left by reload) in place.
     */
    void showExamine(String json) {
        // Returning here also skips the loading dialog dismissal at the end.
        if (TextUtils.isEmpty(json)) return;
        // Both layouts are cleared and itemIndex is reset, so group numbering restarts at 1 on
        // every rebuild.
        contentLayout.removeAllViews();
        carbonLayout.removeAllViews();
        itemIndex = 0;
        examineJson = json;
        // reload hid the buttons, and they come back once a record is being shown.
        buttonRoot.setVisibility(View.VISIBLE);
        try {
            JSONObject jsonObject = new JSONObject(json);
            examine = new Examine(jsonObject);
            examineId = examine.id;
            // When the sender is not a local contact, a placeholder with a fixed display name is
            // made. Later code that reads fromContact.name and userId then still works.
            fromContact = XSTContact.findContact(examine.fromUserId);
            if (fromContact == null) {
                fromContact = new XSTContact();
                fromContact.userId = examine.fromUserId;
                fromContact.name = "陌生人";
            }
            // May stay null; every use of toContact checks for null first.
            toContact = XSTContact.findContact(examine.toUserId);
            // Without a current user id, no views are built and the loading dialog stays as it is.
            if (currentUser == null || TextUtils.isEmpty(currentUser.id)) return;
            // Example: the current user is the approver (toUserId) and the state is "5", which
            // gives 0; the same user with state "2" gives 3; the sender always gets 1.
            if (viewMode == -1) {
                if (currentUser.id.equals(fromContact.userId)) {
                    viewMode = 1;
                } else {
                    if (toContact != null && currentUser.id.equals(toContact.userId) && (Integer.parseInt(examine.state) == 1
                            || Integer.parseInt(examine.state) == 5)) {
                        viewMode = 0;
                    } else {
                        viewMode = 3;
                    }
                }
            }
            // The toolbar title switches from the generic label to the record's own title.
            setToolbarTitle(examine.title);
        } catch (JSONException e) {
            Timber.d(e.toString());
            e.printStackTrace();
        }
        // Runs after the try block, so the views are built whenever parsing reached this point
        // without returning early.
        populateViews();
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
    }

    /**
     * Parses the step JSON, sorts the steps by inTime ascending, and adds a divider, the initiator
     * row and one row per step. It then rebuilds the carbon rows and their buttons from
     * chaoSongList.
     */
    void showSteps(String json) {
        List<ExamineStep> stepList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonStep = new JSONObject(jsonArray.optString(i));
                stepList.add(new ExamineStep(jsonStep));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A raw Comparator is used, so each argument is cast to ExamineStep inside compare.
        Collections.sort(stepList, new Comparator() {
            @Override
            public int compare(Object o, Object o2) {
                ExamineStep e1 = (ExamineStep) o;
                ExamineStep e2 = (ExamineStep) o2;
                return compareSteps(e1, e2);
            }

            public int compareSteps(ExamineStep e1, ExamineStep e2) {
                long time1 = parseTimeMillis(e1.inTime);
                long time2 = parseTimeMillis(e2.inTime);
                // Compares directly instead of subtracting, so large millisecond gaps cannot
                // overflow the int result. Equal times return 0 and keep their order, because
                // Collections.sort is stable.
                return time1 > time2 ? 1 : ((time1 < time2) ? -1 : 0);
            }
        });
        // The initiator row always comes first, so step index 0 is the first sorted step after it.
        addDivider(contentLayout);
        addInitiatorStep();
        // The index and total are passed so addStepView can label the last row differently from
        // earlier ones.
        for (int i = 0; i < stepList.size(); i++) {
            addStepView(stepList.get(i), i, stepList.size());
        }
        // A parse error here skips all carbon rows and leaves the carbon buttons as they were.
        try {
            JSONArray array = new JSONArray(examine.chaoSongList);
            // The list is reused across reloads and cleared, so it matches the rows drawn in
            // carbonLayout.
            if (carbonList == null) {
                carbonList = new ArrayList<>();
            } else {
                carbonList.clear();
            }
            for (int i = 0; i < array.length(); i++) {
                ExamineDetailCarbon carbon = new ExamineDetailCarbon(array.optString(i));
                addCarbonView(carbon);
                carbonList.add(carbon);
            }
            // The last element is parsed a second time into its own object for lastCarbon.
            if (array.length() > 0) {
                lastCarbon = new ExamineDetailCarbon(array.optString(array.length() - 1));
            }
            // With a length of 0, updateCarbonButtons never reads the carbon argument, so a stale
            // or null lastCarbon is not used there.
            updateCarbonButtons(lastCarbon, array.length());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Back goes through finish, so RESULT_OK is still set when an action succeeded.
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
     * Every exit path (back key, up arrow, direct calls) passes through here, so the result is
     * attached in one place. Without a change, no result is set, so the caller gets the default
     * canceled result.
     */
    @Override
    public void finish() {
        // The intent is empty; the caller only learns that something changed and must reload for
        // details.
        if (resultChanged) {
            setResult(Activity.RESULT_OK, new Intent());
        }
        super.finish();
    }

    /**
     * Set by submitExamine before the request and written to the header only when the request
     * succeeds.
     */
    String stateLabel = "";

    /**
     * Adds one timeline row for a step. The name shows the step user (or "me" for the current
     * user) and the photo comes from the contact. The icon and label come from the step state,
     * except in the sender's view, where only the last row reflects the overall record state.
     */
    void addStepView(ExamineStep step, int index, int total) {
        String stateString = "";
        XSTContact contact = XSTContact.findContact(step.userId);
        View v = View.inflate(this, R.layout.view_layout_item_step, null);
        ImageView stateImage = (ImageView) v.findViewById(R.id.iv_examine_state);
        ImageView examinerPhoto = (ImageView) v.findViewById(R.id.examiner_image);
        TextView stateText = (TextView) v.findViewById(R.id.examine_content);
        TextView timeText = (TextView) v.findViewById(R.id.examine_time);
        TextView nameText = (TextView) v.findViewById(R.id.examine_name);
        TextView notesText = (TextView) v.findViewById(R.id.examine_note);
        v.findViewById(R.id.divider_line).setVisibility(View.GONE);

        // In the sender's view of a single-step record, the row shows the approver from the record
        // instead of the step's user.
        if (viewMode == 1 && total == 1) contact = XSTContact.findContact(examine.toUserId);
        // currentUser is not null-checked here; showExamine only builds views when it has an id.
        if (contact != null) {
            if (contact.userId.equals(currentUser.id)) {
                nameText.setText("我");
            } else {
                nameText.setText(contact.name);
            }

        } else {
            nameText.setText("未知用户");
        }

        // Notes are shown only when present, so rows without notes collapse that line.
        if (!TextUtils.isEmpty(step.notes)) {
            notesText.setTextColor(0xffbdbdbd);
            notesText.setVisibility(View.VISIBLE);
            notesText.setText(step.notes);
        } else {
            notesText.setVisibility(View.GONE);
        }
        nameText.setTextSize(14);

        v.findViewById(R.id.examine_state).setVisibility(View.GONE);

        // The default avatar is used when there is no contact or no image URL; otherwise Picasso
        // loads the URL.
        if (contact == null || CommonUtils.isBlank(contact.imageUrl)) {
            examinerPhoto.setImageDrawable(getResources().getDrawable(R.drawable.ic_avater2));
        } else {
            Picasso.with(this).load(contact.imageUrl).into(examinerPhoto);
        }

        // Outside the sender view, each row is labeled by its own step state. A state outside 1 to
        // 6 leaves the label empty and the icon as laid out.
        if (viewMode != 1) {
            switch (Integer.parseInt(step.state)) {
                case 2:
                    stateString = "审批完成(同意)";
                    stateImage.setImageDrawable(getResources().getDrawable(R.drawable.start_examine));
                    break;
                case 1:
                    stateString = "审批中";
                    stateImage.setImageDrawable(getResources().getDrawable(R.drawable.examining));
                    // An in-progress step has no finish time yet, so the time is hidden and the
                    // edit marker is shown instead.
                    timeText.setVisibility(View.GONE);
                    v.findViewById(R.id.edit_examine).setVisibility(View.VISIBLE);
                    break;
                case 5:
                    stateString = "已转交";
                    stateImage.setImageDrawable(getResources().getDrawable(R.drawable.submit_examine));
                    break;
                case 4:
                    stateString = "审批完成(拒绝)";
                    stateImage.setImageDrawable(getResources().getDrawable(R.drawable.start_examine));
                    break;
                // State 3 means a withdraw only on the last row, where the sender's name and photo
                // are shown. On any earlier row it is shown as a transfer.
                case 3:
                    // Example: with total 3, only index 2 takes this branch; indexes 0 and 1 show
                    // the transfer label.
                    if (index == total - 1) {
                        stateString = "已撤回";
                        stateImage.setImageDrawable(getResources().getDrawable(R.drawable.start_examine));
                        if (fromContact != null) {
                            nameText.setText(fromContact.name);
                            if (CommonUtils.isBlank(fromContact.imageUrl)) {
                                Picasso.with(this).load(R.drawable.defphoto).into(examinerPhoto);
                            } else {
                                Picasso.with(this).load(fromContact.imageUrl).into(examinerPhoto);
                            }
                        } else {
                            nameText.setText("未知姓名");
                        }
                    } else {
                        stateString = "已转交";
                        stateImage.setImageDrawable(getResources().getDrawable(R.drawable.submit_examine));

                    }
                    timeText.setVisibility(View.GONE);
                    break;
                // State 6 explicitly shows the time and hides the edit marker, which otherwise
                // follows the layout default.
                case 6:
                    timeText.setVisibility(View.VISIBLE);
                    v.findViewById(R.id.edit_examine).setVisibility(View.GONE);
                    stateImage.setImageDrawable(getResources().getDrawable(R.drawable.submit_examine));
                    stateString = "已转交";
                    break;
            }
        } else {
            // In the sender view, all rows before the last show the transfer label. The last row
            // starts as in progress and is then overridden by the record state.
            if (index == total - 1) {
                timeText.setVisibility(View.GONE);
                stateImage.setImageDrawable(getResources().getDrawable(R.drawable.examining));
                v.findViewById(R.id.edit_examine).setVisibility(View.VISIBLE);
                stateString = "审批中";

                // Record states 2, 4 and 3 replace the in-progress default. For 3, the current
                // user's own name and photo are shown, since in this view the sender is the
                // current user.
                switch (Integer.parseInt(examine.state)) {
                    case 2:
                        stateString = "审批完成(同意)";
                        stateImage.setImageDrawable(getResources().getDrawable(R.drawable.start_examine));
                        v.findViewById(R.id.edit_examine).setVisibility(View.GONE);
                        timeText.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        stateString = "审批完成(拒绝)";
                        stateImage.setImageDrawable(getResources().getDrawable(R.drawable.start_examine));
                        v.findViewById(R.id.edit_examine).setVisibility(View.GONE);
                        timeText.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        stateString = "我已撤回";
                        stateImage.setImageDrawable(getResources().getDrawable(R.drawable.start_examine));
                        v.findViewById(R.id.edit_examine).setVisibility(View.GONE);
                        if (CommonUtils.isBlank(currentUser.image)) {
                            Picasso.with(this).load(R.drawable.defphoto).into(examinerPhoto);
                        } else {
                            Picasso.with(this).load(currentUser.image).into(examinerPhoto);
                        }
                        nameText.setText("我");
                        break;
                }
            } else {
                // Earlier rows in the sender view are always shown as transfers, whatever their
                // own step state.
                stateString = "已转交";
                stateImage.setImageDrawable(getResources().getDrawable(R.drawable.submit_examine));
            }
        }

        // The label style is applied after the branches so every state gets the same size and
        // color.
        stateText.setText(stateString);
        stateText.setTextSize(14);
        stateText.setTextColor(getResources().getColor(R.color.titlebar));
        // formatTime shortens the timestamp; short or empty values pass through unchanged.
        timeText.setText(formatTime(step.postTime));
        contentLayout.addView(v);
    }

    /**
     * Decides which approval buttons are visible. The sender can withdraw unless the state is 2, 3
     * or 4. The approver can agree, reject or transfer while the state is 1, 5 or 6. Everyone else
     * sees neither group.
     */
    private void updateButtons() {
        // Button views are looked up once and cached, because updateButtons runs again on every
        // reload.
        if (agreeButton == null) {
            agreeButton = findViewById(R.id.agree_examine);
        }
        if (rejectButton == null) {
            rejectButton = findViewById(R.id.reject_examine);
        }

        if (submitButton == null) {
            submitButton = findViewById(R.id.submit_examine);
        }
        if (cancelButton == null) {
            cancelButton = findViewById(R.id.cancle_examine);
        }
        // The state is parsed once and shared by both checks below.
        int state = Integer.parseInt(examine.state);

        // For states 2, 3 and 4 all four buttons are hidden; the approver block below can still
        // show three of them again.
        if (currentUser.id.equals(fromContact.userId)) {
            switch (state) {
                case 2:
                case 3:
                case 4:
                    agreeButton.setVisibility(View.GONE);
                    rejectButton.setVisibility(View.GONE);
                    submitButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                    break;
                default:
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setOnClickListener(buttonListener);
                    break;
            }
        } else {
            cancelButton.setVisibility(View.GONE);
        }

        // This check runs after the sender check, so for agree, reject and transfer the approver
        // rule decides visibility. Example: a sender who is also the approver in state 1 sees all
        // four buttons.
        if (toContact != null && currentUser.id.equals(toContact.userId)
                && (state == 1 || state == 5 || state == 6)) {
            findViewById(R.id.layout_examinetome_btn).setVisibility(View.VISIBLE);
            agreeButton.setVisibility(View.VISIBLE);
            rejectButton.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.VISIBLE);
            agreeButton.setOnClickListener(buttonListener);
            rejectButton.setOnClickListener(buttonListener);
            submitButton.setOnClickListener(buttonListener);
        } else {
            findViewById(R.id.layout_examinetome_btn).setVisibility(View.GONE);
            agreeButton.setVisibility(View.GONE);
            rejectButton.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog is built once. Its positive click reads examine.id when clicked, so after a
     * reload it withdraws the record currently shown.
     */
    void showCancelDialog() {
        // Reusing the dialog avoids stacking a new dialog on every tap.
        if (cancelDialog == null) {
            AlertDialog.Builder builder = CommonUtils.createConfirmBuilder(this, "撤销", null, new CommonUtils.DialogCallback() {
                @Override
                public void onPositiveClick(DialogInterface dialog, int which) {
                    // Only the positive button acts; the negative callback does nothing beyond the
                    // dialog closing itself.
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
     * Draws the first timeline row for the sender, with the record's creation time and a fixed
     * start label; it does not depend on the steps.
     */
    private void addInitiatorStep() {
        View v = View.inflate(this, R.layout.view_layout_item_step, null);
        ImageView state = (ImageView) v.findViewById(R.id.iv_examine_state);
        ImageView examinerPhoto = (ImageView) v.findViewById(R.id.examiner_image);
        TextView stateText = (TextView) v.findViewById(R.id.examine_content);
        TextView nameText = (TextView) v.findViewById(R.id.examine_name);
        TextView timeText = (TextView) v.findViewById(R.id.examine_time);
        v.findViewById(R.id.divider_line).setVisibility(View.GONE);
        v.findViewById(R.id.examine_state).setVisibility(View.GONE);

        // Falls back to the default photo resource when there is no sender contact or no image
        // URL.
        if (fromContact != null && !CommonUtils.isBlank(fromContact.imageUrl)) {
            Picasso.with(this).load(fromContact.imageUrl).into(examinerPhoto);
        } else {
            Picasso.with(this).load(R.drawable.defphoto).into(examinerPhoto);
        }
        Picasso.with(this).load(R.drawable.start_examine).into(state);
        if (fromContact != null) {
            if (fromContact.userId.equals(currentUser.id)) {
                nameText.setText("我");
            } else {
                nameText.setText(fromContact.name);
            }
        } else {
            nameText.setText("未知姓名");
        }
        nameText.setTextSize(14);
        stateText.setText("发起审批");
        stateText.setTextSize(14);
        stateText.setTextColor(getResources().getColor(R.color.titlebar));
        // Uses the record's inTime, the same time shown in the header.
        timeText.setText(formatTime(examine.inTime));
        contentLayout.addView(v);
    }

    /**
     * Adds one carbon-copy row to carbonLayout. The contact is looked up first among teacher-group
     * contacts and then among all contacts, and the row shows the notes, an icon and label by
     * carbon state, and the post time.
     */
    void addCarbonView(ExamineDetailCarbon carbon) {
        String stateString = "";
        View v = View.inflate(this, R.layout.view_layout_item_step, null);
        ImageView stateImage = (ImageView) v.findViewById(R.id.iv_examine_state);
        ImageView examinerPhoto = (ImageView) v.findViewById(R.id.examiner_image);
        TextView stateText = (TextView) v.findViewById(R.id.examine_content);
        TextView nameText = (TextView) v.findViewById(R.id.examine_name);
        TextView timeText = (TextView) v.findViewById(R.id.examine_time);
        TextView carbonState = (TextView) v.findViewById(R.id.txt_carbon_state);
        TextView notesText = (TextView) v.findViewById(R.id.examine_note);
        notesText.setText(carbon.notes);
        notesText.setVisibility(View.VISIBLE);
        v.findViewById(R.id.examine_state).setVisibility(View.GONE);
        v.findViewById(R.id.divider_line).setVisibility(View.GONE);
        stateText.setTextSize(14);
        // The teacher-group lookup comes first, so that entry wins when the same user id has
        // several local contacts.
        XSTContact contact = XSTContact.findContact(carbon.userId, XSTContact.Type_TeacherGroup);
        if (contact == null) {
            contact = XSTContact.findContact(carbon.userId);
        }
        if (contact == null) {
            Picasso.with(this).load(R.drawable.defphoto).into(examinerPhoto);
            nameText.setText("未知姓名");
        } else {
            if (TextUtils.isEmpty(contact.imageUrl)) {
                Picasso.with(this).load(R.drawable.defphoto).into(examinerPhoto);
            } else {
                Picasso.with(this).load(contact.imageUrl).into(examinerPhoto);
            }
            nameText.setText(contact.name);
        }
        // A state outside 0 to 6 leaves the label empty.
        switch (Integer.parseInt(carbon.state)) {
            case 2:
                stateImage.setImageResource(R.drawable.start_examine);
                stateString = "抄送同意";
                break;
            case 3:
                stateImage.setImageResource(R.drawable.start_examine);
                stateString = "已撤销";
                break;
            case 4:
                stateImage.setImageResource(R.drawable.start_examine);
                stateString = "抄送拒绝";
                break;
            case 1:
                stateString = "抄送中";
                stateImage.setImageResource(R.drawable.examining);
                timeText.setVisibility(View.GONE);
                v.findViewById(R.id.edit_examine).setVisibility(View.VISIBLE);
                break;
            case 5:
                stateImage.setImageResource(R.drawable.submit_examine);
                stateString = "转交";
                break;
            case 6:
                stateImage.setImageResource(R.drawable.submit_examine);
                stateString = "已转交";
                break;
            // State 0 is a carbon not yet active; its label depends on the record. It waits while
            // the record state is 1, 5 or 6, and shows as ended otherwise. The row's vertical line
            // is hidden.
            case 0:
                int examState = Integer.parseInt(examine.state);
                stateImage.setImageResource(R.drawable.examining);
                // Example: record state 2 with carbon state 0 gives the ended label but keeps the
                // in-progress icon, because only states 3 and 4 switch the icon below.
                stateString = examState == 1 || examState == 5 || examState == 6 ? "等待抄送" : "抄送结束";
                timeText.setVisibility(View.GONE);
                v.findViewById(R.id.vertical_line).setVisibility(View.GONE);
                // For record states 3 and 4, the icon changes to the finished icon and the label
                // is set to ended again.
                if (examState == 3 || examState == 4) {
                    stateImage.setImageResource(R.drawable.start_examine);
                    stateString = "抄送结束";
                }
                break;
        }
        stateText.setText(stateString);
        // A blank post time shows as empty text instead of passing through formatTime.
        if (TextUtils.isEmpty(carbon.postTime)) {
            timeText.setText("");
        } else {
            timeText.setText(formatTime(carbon.postTime));
        }
        carbonLayout.addView(v);
    }

    /**
     * Turns a JSON array of form controls into rows on contentLayout. Groups and composites call
     * back into this method through addItemsFromJson, so nesting is handled by recursion.
     */
    void addItems(JSONArray items) {
        // An empty array adds nothing, not even a divider.
        if (items.length() <= 0) return;
        List<ExamineItem> itemList = new ArrayList<>();
        // All items are parsed before any row is added; optJSONObject gives null for entries that
        // are not objects, and that null is passed to ExamineItem as is.
        for (int i = 0; i < items.length(); i++) {
            itemList.add(new ExamineItem(items.optJSONObject(i)));
        }
        for (int i = 0; i < itemList.size(); i++) {
            addItem(itemList.get(i));
        }
    }

    /**
     * Builds the top summary row with the sender's name, the creation time and a state label. It
     * also stores the label view in stateText so action callbacks can update it.
     */
    View buildHeaderView() {
        View view = View.inflate(this, R.layout.item_examine, null);
        TextView timeView = (TextView) view.findViewById(R.id.examine_time);
        TextView nameView = (TextView) view.findViewById(R.id.examine_name);
        view.findViewById(R.id.divider_line).setVisibility(View.VISIBLE);
        // Reassigned on every rebuild, so stateText always points at the header currently shown.
        stateText = (TextView) view.findViewById(R.id.examine_content);
        if (fromContact != null) {
            nameView.setText(fromContact.name);
        } else {
            nameView.setText("未知姓名");
        }
        nameView.setTextSize(16);
        timeView.setText(formatTime(examine.inTime));

        String state = "";
        // State 6 and any unlisted state give an empty header label.
        switch (Integer.parseInt(examine.state)) {
            case 2:
                state = "审批完成(同意)";
                break;
            case 1:
                // The sender sees a neutral waiting label, while every other viewMode sees a label
                // addressed to the current user.
                state = viewMode == 1 ? "等待审批" : "等待我审批";
                break;
            case 4:
                state = "审批完成(拒绝)";
                break;
            case 3:
                state = "已撤回";
                break;
            case 5:
                state = "已转交";
                break;
        }
        stateText.setText(state);
        stateText.setTextSize(14);
        stateText.setTextColor(0xffbdbdbd);
        ((TextView) view.findViewById(R.id.examine_state)).setVisibility(View.GONE);
        ImageView examinerPhoto = (ImageView) view.findViewById(R.id.examiner_image);

        // The photo is only loaded when a URL exists; otherwise the layout's own image stays.
        if (fromContact != null && !CommonUtils.isBlank(fromContact.imageUrl)) {
            Picasso.with(this).load(fromContact.imageUrl).into(examinerPhoto);
        }
        return view;
    }

    /**
     * Shows the record number as a key-value row, using the same layout as the form items.
     */
    View buildNumberView() {
        View view = View.inflate(this, R.layout.view_layout_item_keyvalue, null);
        TextView titleText = (TextView) view.findViewById(R.id.item_key);
        TextView valueText = (TextView) view.findViewById(R.id.item_value);
        titleText.setText("审批编号:");
        valueText.setText(examine.examNo);
        return view;
    }

    /**
     * Dispatches one form control by its numeric type. Types 0 to 4 and 6 become key-value rows.
     * Type 8 becomes a numbered group title followed by its children. Type 5 expands its children
     * when it has any, and otherwise shows as one row. Type 7 adds a row plus an image strip.
     * Other types add nothing.
     */
    void addItem(ExamineItem examineItem) {
        int type = Integer.parseInt(examineItem.type);
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
                addKeyValueView(examineItem, type);
                break;
            // The counter goes up before the title is drawn, so the first group is numbered 1 and
            // nested groups continue the same count.
            case 8:
                itemIndex++;
                addTitleItem(examineItem);
                break;
            // A type 5 item with a non-empty items array is shown only as its children, with no
            // row for itself.
            case 5:
                try {
                    JSONArray controls = new JSONArray(examineItem.items);
                    if (controls.length() > 0) {
                        addItemsFromJson(examineItem.items);
                    } else {
                        addKeyValueView(examineItem, type);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            // The image item's options hold the image list that addImageLayout turns into
            // thumbnails.
            case 7:
                addKeyValueView(examineItem, type);
                addImageLayout(examineItem.options);
                break;

        }
    }

    /**
     * Each array entry is parsed again into an option. A parse error stops at that entry, keeping
     * the images already added.
     */
    void addImages(String imagesJson, LinearLayout layout) {
        try {
            JSONArray jsonArray = new JSONArray(imagesJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonImage = new JSONObject(jsonArray.optString(i));
                addImage(new ItemOption(jsonImage), layout);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds one tappable thumbnail to the strip, with a 5-pixel spacer before every image except
     * the first.
     */
    void addImage(final ItemOption option, LinearLayout rootLayout) {
        // Options without a value add nothing, not even a spacer.
        if (CommonUtils.isBlank(option.value)) return;
        ImageView imageView = new ImageView(this);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The viewer gets the image value and an empty Point.
                ImageViewActivity.start(ExamineDetailActivity.this, option.value, new Point());
            }
        });
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Thumbnails are resized to 320 by 360 before display.
        Picasso.with(this).load(option.value).resize(320, 360).into(imageView);
        // Checking the child count means only images after the first get a spacer; the spacers
        // count as children too.
        if (rootLayout.getChildCount() > 0) {
            View spaceView = new View(this);
            spaceView.setLayoutParams(new ViewGroup.LayoutParams(5, ViewGroup.LayoutParams.WRAP_CONTENT));
            rootLayout.addView(spaceView);
        }
        rootLayout.addView(imageView);
    }

    /**
     * Adds a divider and a "title:" row whose value depends on the type. Type 2 keeps item.value
     * in a highlight color. Type 3 shows the first option. Type 4 shows all options, one per line.
     * Other types show item.value.
     */
    void addKeyValueView(ExamineItem item, int itemType) {
        View kvs = View.inflate(this, R.layout.view_layout_item_keyvalue, null);
        TextView keyText = (TextView) kvs.findViewById(R.id.item_key);
        TextView textView = (TextView) kvs.findViewById(R.id.item_value);

        // A unit is added in parentheses; for example, title "Days" with unit "d" gives
        // "Days(d):".
        if (TextUtils.isEmpty(item.unit)) {
            keyText.setText(item.title + ":");
        } else {
            keyText.setText(item.title + "(" + item.unit + "):");
        }
        textView.setText(item.value);
        // Type 2 only changes the color; the value text is item.value.
        if (itemType == 2) {
            textView.setTextColor(getResources().getColor(R.color.titlebar));
        } else {
            // Type 3 uses the first option's value, or its text when the value is empty, and
            // replaces item.value.
            if (itemType == 3) {
                try {
                    JSONArray array = new JSONArray(item.options);
                    JSONObject option = new JSONObject(array.optString(0));
                    String value = option.optString("value");
                    String text = option.optString("text");
                    if (TextUtils.isEmpty(value)) {
                        textView.setText(text);
                    } else {
                        textView.setText(value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (itemType == 4) {
                // Type 4 joins every option's text and value with newlines. Example: values "x"
                // and "y" give "x\ny". The value string is shown when it is not empty; otherwise
                // the text string is shown.
                try {
                    JSONArray array = new JSONArray(item.options);
                    String value = "";
                    String text = "";
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject option = new JSONObject(array.optString(i));
                        text += option.optString("text");
                        value += option.optString("value");
                        if (i < array.length() - 1) {
                            text += "\n";
                            value += "\n";
                        }
                    }
                    if (TextUtils.isEmpty(value)) {
                        textView.setText(text);
                    } else {
                        textView.setText(value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The divider goes before the row, so each item row is separated from whatever came above
        // it.
        addDivider(contentLayout);
        contentLayout.addView(kvs);
    }

    /**
     * Adds a divider, a title row numbered with the current itemIndex, and then the group's
     * children through addItemsFromJson.
     */
    void addTitleItem(ExamineItem item) {
        addDivider(contentLayout);
        View view = View.inflate(this, R.layout.view_layout_item_title, null);
        TextView idText = (TextView) view.findViewById(R.id.tv_number);
        TextView titleText = (TextView) view.findViewById(R.id.tv_content);
        // Concatenating with "" turns the int into text, so setText does not treat it as a
        // resource id.
        idText.setText("" + itemIndex);
        titleText.setText(item.title);
        contentLayout.addView(view);
        // Children are added after the title, so they appear under it; nested titles increase
        // itemIndex further.
        addItemsFromJson(item.items);
    }

    /**
     * Parses a JSON string into an array and passes it to addItems; a parse error adds nothing.
     */
    void addItemsFromJson(String jsonString) {
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            addItems(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a thin separator band to the given parent.
     */
    void addDivider(ViewGroup root) {
        View view = new View(this);
        // The band is 5 pixels high and wraps its width.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 5));
        view.setBackgroundColor(getResources().getColor(R.color.common_bg4));
        root.addView(view);
    }

    /**
     * The default note that confirmExamine uses when the user leaves the opinion empty.
     */
    String opinionDefault;

    /**
     * Notice texts are set before each request and read in its callback, and sendCarbon and
     * supplementCarbon reassign them too.
     */
    String notifyTitle, notifyContent, notifyContentApp, notifySubject;

    /**
     * Shows an opinion dialog titled with the action and the sender's name. On confirm, it submits
     * the chosen state with the typed note, or with the default word when nothing was typed.
     */
    private void confirmExamine(final int state, final String czUserId, final String oldUser) {
        String title = "";
        if (fromContact != null) {
            title = fromContact.name + " 的审批";
        }
        // Only 2, 4 and 5 set a default and a prefix. Any other state keeps the previous
        // opinionDefault and a bare title.
        if (state == 2) {
            opinionDefault = "同意";
            title = "确定同意 " + title;
        } else if (state == 4) {
            opinionDefault = "拒绝";
            title = "确定拒绝 " + title;
        } else if (state == 5) {
            opinionDefault = "转交";
            title = "确定转交" + title;
        }
        // opinionDefault is also passed as the second argument to createConfirmDialog.
        TipDialog.Builder builder = CommonUtils.createConfirmDialog(this, opinionDefault, null, new CommonUtils.DialogCallback() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                // Reads the input from opinionDialog, which builder.show() assigns below, before
                // any click can happen.
                String notes = TextUtils.isEmpty(opinionDialog.getInput()) ? opinionDefault : opinionDialog.getInput();
                submitExamine(examine.id, notes, state + "", czUserId, oldUser);
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setTitle(title).setHint("说点儿什么");
        opinionDialog = builder.show();
    }

    /**
     * Posts an approval decision or transfer and prepares notice texts for it. On success it
     * tracks the action, stamps the target contact, notifies the sender or the new approver,
     * notifies carbon users after an agree, and reloads.
     */
    private void submitExamine(String id, String notes, final String state, final String czUserId, final String oldUser) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("examID", id);
        params.put("notes", notes);
        params.put("state", state);
        params.put("userId", czUserId);
        params.put("oldUserId", oldUser);

        // Rejects a transfer to oneself before any request is sent. Agree and reject pass an empty
        // target, so they pass unless the current id is empty.
        if (currentUser.id.equals(czUserId)) {
            Toast.makeText(ExamineDetailActivity.this, "不能将审批转交给自己", Toast.LENGTH_SHORT).show();
            return;
        }
        // Agree and reject use the post-detail endpoint; states 1 and 5 use the change endpoint.
        String api = ApiUrls.postExamineDetailUrl;
        // The state comes from an int, so the blank branch below is only reached when a blank
        // string is passed in.
        if (!CommonUtils.isBlank(state)) {
            if (Integer.parseInt(state) == 2) {
                stateLabel = "审批完成(同意)";
                notifyTitle = "已同意" + fromContact.name + "的审批";
                notifyContent = "";
                notifyContent = "您的" + examine.title + "审批已经结束，" + currentUser.name + "同意该审批。";
                notifyContentApp = "您的" + examine.title + "审批已经结束，" + currentUser.name + "同意该审批。";
                notifySubject = String.format("%s同意您的%s审批", currentUser.name, examine.title);
            } else if (Integer.parseInt(state) == 4) {
                stateLabel = "审批完成(拒绝)";
                notifyTitle = "已经拒绝" + fromContact.name + "的审批";
                notifyContent = "您的" + examine.title + "审批已经结束，" + currentUser.name + "拒绝该审批。";
                notifyContentApp = "您的" + examine.title + "审批已经结束，" + currentUser.name + "拒绝该审批。";
                notifySubject = String.format("%s拒绝您的%s审批", currentUser.name, examine.title);
            } else if (Integer.parseInt(state) == 1) {
                // States 1 and 5 set the same transfer texts, using the new approver's local name
                // when one is found.
                api = ApiUrls.changeExamineDetailUrl;
                stateLabel = "已转交";
                XSTContact userContact = XSTContact.findContact(czUserId);
                notifyTitle = "您的审批已转交给" + (userContact == null ? "" : userContact.name);
                notifyContent = "您收到" + fromContact.name + "发起的" + examine.title + "审批,请及时查看处理";
                notifyContentApp = "您收到" + fromContact.name + "发起的" + examine.title + "审批,请及时登录学事通APP查看处理";
                notifySubject = String.format("%s的%s审批", fromContact.name, examine.title);
            } else if (Integer.parseInt(state) == 5) {
                api = ApiUrls.changeExamineDetailUrl;
                stateLabel = "已转交";
                XSTContact userContact = XSTContact.findContact(czUserId);
                notifyTitle = "您的审批已转交给" + (userContact == null ? "" : userContact.name);
                notifyContent = "您收到" + fromContact.name + "发起的" + examine.title + "审批,请及时查看处理";
                notifyContentApp = "您收到" + fromContact.name + "发起的" + examine.title + "审批,请及时登录学事通APP查看处理";
                notifySubject = String.format("%s的%s审批", fromContact.name, examine.title);
            }
        } else {
            api = ApiUrls.changeExamineDetailUrl;
            XSTContact contact = XSTContact.findContact(czUserId);
            notifyTitle = new StringBuilder().append("您的审批已转交给").append(contact == null ? "" : contact.name).toString();
            notifyContent = examine.title;
        }
        // Sent as a POST through the request manager with the form parameters built above.
        XSTApp.instance.getRequestManager().sendRequest("POST", api, params, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean result, String errorMessage, JSONObject returnObject, int errorCode) {
                if (result) {
                    // Tracking happens only after the server accepts the action.
                    reportAction(state);
                    // The new approver's lastExamine time is stamped when a local contact exists;
                    // for agree and reject the empty id usually finds none.
                    XSTContact contact = XSTContact.findContact(czUserId);
                    if (contact != null) {
                        contact.lastExamine = System.currentTimeMillis();
                        contact.save();
                    }
                    resultChanged = true;
                    // sendToInitiator sends to the sender when the target is blank (agree or
                    // reject) and to the new approver for a transfer.
                    sendToInitiator(czUserId, notifyTitle, notifyContent, notifyContentApp, notifySubject);
                    // The header updates right away, even though reload clears it soon after.
                    stateText.setText(stateLabel);
                    // After an agree, every user in carbonList is notified, but only when the last
                    // carbon entry has a user id. Example: carbon users A and B, with B last and
                    // non-empty, notify both A and B.
                    if (Integer.parseInt(state) == 2 && lastCarbon != null && !TextUtils.isEmpty(lastCarbon.userId)) {
                        XSTContact.findContact(lastCarbon.userId);
                        notifyContent = String.format("您收到%s抄送的%s审批，请及时查看处理。", XSTApp.instance.getName(), examine.title);
                        notifyContentApp = String.format("您收到%s抄送的%s审批，请及时登陆学事通app查看处理。", XSTApp.instance.getName(), examine.title);
                        notifySubject = String.format("%s抄送的%s审批", XSTApp.instance.getName(), examine.title);
                        List<String> userIds = new ArrayList<>();
                        for (ExamineDetailCarbon carbon : carbonList) {
                            userIds.add(carbon.userId);
                        }
                        sendMessage(userIds, "", notifyContent, notifyContentApp, notifySubject);
                    }
                    // reload fetches the record again, so the steps, carbons and buttons reflect
                    // the server's new state.
                    reload();
                } else {
                    Toast.makeText(ExamineDetailActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }


    /**
     * Maps a state or action code to a tracker event for the record's model id. Codes 2, 3, 4, 5,
     * 7, 8 and 9 are tracked; any other number, or a non-numeric string, does nothing.
     */
    private void reportAction(String state) {
        try {
            switch (Integer.parseInt(state)) {
                case 2:
                    ActionTracker.getInstance().track(ActionTracker.ActionType.待我审批_同意, examine.modelId);
                    break;
                case 4:
                    ActionTracker.getInstance().track(ActionTracker.ActionType.待我审批_拒绝, examine.modelId);
                    break;
                case 3:
                    ActionTracker.getInstance().track(ActionTracker.ActionType.我发起的_撤销, examine.modelId);
                    break;
                case 5:
                    ActionTracker.getInstance().track(ActionTracker.ActionType.待我审批_转交, examine.modelId);
                    break;
                case 7:
                    ActionTracker.getInstance().track(ActionTracker.ActionType.我发起的_补抄, examine.modelId);
                    break;
                case 8:
                    ActionTracker.getInstance().track(ActionTracker.ActionType.抄送给我_完成, examine.modelId);
                    break;
                case 9:
                    ActionTracker.getInstance().track(ActionTracker.ActionType.抄送给我_转交, examine.modelId);
                    break;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides which carbon buttons show. With no carbons, the sender may add one while the state
     * is 1, 2, 5 or 6. If the last carbon is in state 0, everything is hidden. If the current user
     * has a carbon in state 1, accept and transfer are shown. Otherwise all are hidden.
     */
    void updateCarbonButtons(ExamineDetailCarbon carbon, int length) {
        // Set when any entry for the current user has state 1, whatever its place in the list.
        boolean waitExamine = false;
        for (ExamineDetailCarbon e : carbonList) {
            int s = 0;
            try {
                s = Integer.parseInt(e.state);
            } catch (NumberFormatException e1) {
                e1.printStackTrace();
            }
            // A state that does not parse counts as 0, so it never sets waitExamine.
            if (currentUser.id.equals(e.userId) && s == 1) {
                waitExamine = true;
                break;
            }
        }
        // The checks are ordered: an empty list first, then the last carbon's state 0, which wins
        // over a waiting entry earlier in the list.
        if (length == 0) {
            int examineState = Integer.parseInt(examine.state);
            if (currentUser.id.equals(examine.fromUserId) && (examineState == 2
                    || examineState == 1
                    || examineState == 5
                    || examineState == 6)) {
                findViewById(R.id.carbon_button_root).setVisibility(View.GONE);
                findViewById(R.id.carbon_action_part).setVisibility(View.GONE);
                findViewById(R.id.add_carbon).setVisibility(View.VISIBLE);
                findViewById(R.id.add_carbon).setOnClickListener(buttonListener);
            } else {
                findViewById(R.id.add_carbon).setVisibility(View.GONE);
                findViewById(R.id.carbon_action_part).setVisibility(View.GONE);
            }

        } else if (Integer.parseInt(carbon.state) == 0) {
            // A last carbon in state 0 hides every carbon control, even for a user with a pending
            // entry elsewhere.
            findViewById(R.id.carbon_button_root).setVisibility(View.GONE);
            findViewById(R.id.carbon_action_part).setVisibility(View.GONE);
            findViewById(R.id.add_carbon).setVisibility(View.GONE);
        } else if (waitExamine) {
            // Example: entries A in state 2 and B in state 1, with current user B and last state
            // 1, show accept and transfer but not withdraw.
            View accept = findViewById(R.id.accept_carbon);
            View change = findViewById(R.id.change_carbon);
            View cancel = findViewById(R.id.cancle_carbon);
            findViewById(R.id.add_carbon).setVisibility(View.GONE);
            findViewById(R.id.carbon_action_part).setVisibility(View.VISIBLE);
            accept.setVisibility(View.VISIBLE);
            change.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.GONE);
            accept.setOnClickListener(buttonListener);
            change.setOnClickListener(buttonListener);
        } else {
            // In the fallback all carbon controls are hidden; carbon_button_root keeps whatever
            // visibility it already had.
            View accept = findViewById(R.id.accept_carbon);
            View change = findViewById(R.id.change_carbon);
            View cancel = findViewById(R.id.cancle_carbon);
            findViewById(R.id.add_carbon).setVisibility(View.GONE);
            findViewById(R.id.carbon_action_part).setVisibility(View.GONE);
            accept.setVisibility(View.GONE);
            change.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one attachment row to fileLayout, which populateViews must have created first. The row
     * is also kept in fileViews so download events can redraw it.
     */
    void addFileView(CloudFile file){
        // The cloud file's JSON is turned into an XSTFile through findAndCreateByJson, so the row
        // works with the file record that downloads use.
        XSTFile f = XSTFile.findAndCreateByJson(file.getJSONObject());
        FileItemView fileItemView = new FileItemView(this);
        fileItemView.setup(f);
        fileItemView.setMode(FileItemView.DisplayMode.Detail);
        fileItemView.setListener(this);
        // Rows are only ever added to the list; showExamine and reload clear the layouts but not
        // fileViews.
        fileViews.add(fileItemView);
        fileLayout.addView(fileItemView);
    }

    /**
     * Builds the endpoint, parameters and notice texts for a carbon action and sends them raw. On
     * success it tracks the action and stamps lastChaosong for each listed user. A transfer
     * notifies the new recipients; accept and withdraw notify the sender. Then it reloads.
     */
    void sendCarbon(final CarbonAction action, final String notes, final List<String> czUserIds, String oldUser) {
        String apiUrl = "";
        HashMap<String, Object> params = new HashMap<>();
        switch (action) {

            // Accept posts state "2" with the notes; czUserIds is not sent.
            case acceptCarbon:
                params.put("examID", examine.id);
                params.put("state", "2");
                params.put("notes", notes);
                apiUrl = ApiUrls.postExamineChaoSongUrl;
                notifyTitle = "已收到抄送";
                notifyContent = String.format("您的%s %s已经抄送完成", examine.title, XSTApp.instance.getName());
                notifyContentApp = String.format("您的%s %s已经抄送完成", examine.title, XSTApp.instance.getName());
                notifySubject = String.format("您的%s抄送完成", examine.title);
                break;
            // Withdraw sends only the record id, using the "examId" key instead of "examID".
            case cancleCarbon:
                apiUrl = ApiUrls.removeChaoSongUrl;
                params.put("examId", examine.id);
                notifyContent = String.format("您的%s已经抄送撤销", examine.title);
                notifyContentApp = String.format("您的%s已经抄送撤销", examine.title);
                notifyTitle = "已撤回这条抄送";
                notifySubject = String.format("您的%s抄送撤销", examine.title);
                break;
            // Transfer sends the whole recipient list, state "0" and the handing-over user.
            case changeCarbon:
                apiUrl = ApiUrls.changeExamineChaoSongUrl;
                params.put("examID", examine.id);
                params.put("toUserIds", czUserIds);
                params.put("notes", notes);
                params.put("state", "0");
                params.put("oldUserId", oldUser);
                XSTContact.findContact(oldUser);
                notifyContent = String.format("您收到%s抄送的%s审批，请及时查看处理。", XSTApp.instance.getName(), examine.title);
                notifyContentApp = String.format("您收到%s抄送的%s审批，请及时登陆学事通app查看处理。", XSTApp.instance.getName(), examine.title);
                notifyTitle = "抄送已转交";
                notifySubject = String.format("%s抄送的%s审批", XSTApp.instance.getName(), examine.title);
                break;
        }

        // A raw request is used here, unlike the form-style request in submitExamine.
        XSTApp.instance.getRequestManager().sendRawRequest(params, apiUrl, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean result, String errorMessage, JSONObject returnObject, int errorCode) {
                Timber.e("result:%s", returnObject);
                if (result) {
                    // The enum's number becomes the tracked code: 8 for accept, 9 for transfer,
                    // and 10 for withdraw, which reportAction does not match.
                    reportAction(action.code + "");
                    // For accept and withdraw, the list holds one empty id, which normally finds
                    // no contact and is skipped.
                    for (String czUserId : czUserIds) {
                        XSTContact contact = XSTContact.findContact(czUserId);
                        if (contact == null) continue;
                        contact.lastChaosong = System.currentTimeMillis();
                        contact.save();
                    }
                    resultChanged = true;
                    // Comparing ordinals is the same as comparing the enum constants directly.
                    if (action.ordinal() == CarbonAction.changeCarbon.ordinal()) {
                        sendMessage(czUserIds, notifyTitle, notifyContent, notifyContentApp, notifySubject);
                    } else {
                        sendToInitiator(fromContact.userId, notifyTitle, notifyContent, notifyContentApp, notifySubject);
                    }
                    // Reloading rebuilds the carbon rows and their buttons from the server's data.
                    reload();
                } else {
                    Toast.makeText(ExamineDetailActivity.this, "" + errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Wraps one user id in a list for sendCarbon; accept and withdraw pass an empty id here.
     */
    void sendCarbonTo(CarbonAction action, String notes, String czuserId, String oldUser) {
        List<String> list = new ArrayList<>();
        list.add(czuserId);
        sendCarbon(action, notes, list, oldUser);
    }

    /**
     * Shows an optional-notes dialog before a multi-user carbon transfer. An empty input falls
     * back to the title word as the note.
     */
    void confirmCarbon(final CarbonAction action, final String title, final List<String> userIds, final String oldUserId) {
        promptDialog = CommonUtils.createConfirmDialog(this, title, null, new CommonUtils.DialogCallback() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                // promptDialog is assigned by the show() call below before any click can happen.
                String notes = TextUtils.isEmpty(promptDialog.getInput()) ? title : promptDialog.getInput();
                sendCarbon(action, notes, userIds, oldUserId);
                dialog.dismiss();
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setTitle("提示").setHint("请输入(非必填)").show();
    }

    /**
     * Notifies a single user: the given one, or the record's sender when the id is blank.
     */
    private void sendToInitiator(String czUserId, String title, String content, String contentApp, String subject) {
        // Example: agree passes "" and reaches fromUserId; a transfer passes the new approver's id
        // and reaches them instead.
        String userId = CommonUtils.isBlank(czUserId) ? examine.fromUserId : czUserId;
        List<String> userIds = new ArrayList<>();
        userIds.add(userId);
        sendMessage(userIds, title, content, contentApp, subject);
    }


    /**
     * Sends a notice about this record to the given users, with separate text for the two channels
     * and a subject. A success toast shows notifyTitle only when it is non-empty.
     */
    private void sendMessage(List<String> userIds, final String notifyTitle, String content, String contentApp, String subject) {
        ArrayList<XSTContact> userIdList = new ArrayList<>();
        for (String id : userIds) {
            // Each id's local contact is added as found, so an id without a local row adds null to
            // the list.
            userIdList.add(XSTContact.findContact(id));
        }
        XSTApp.instance.getRequestManager().sendExamineNotice(userIdList, content, contentApp, examine.id, new ApiClient.ResponseCallback<XSTMessage>() {
            @Override
            public void onResult(boolean result, String errorMessage, XSTMessage returnObject, int errorCode) {
                if (result) {
                    // Callers pass "" to suppress the success toast, as the carbon notices do.
                    if (!TextUtils.isEmpty(notifyTitle)) {
                        Toast.makeText(ExamineDetailActivity.this, notifyTitle, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ExamineDetailActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }, subject);
    }

    /**
     * Adds carbon recipients after the fact: an optional single toUserId and a list that is always
     * sent, possibly empty. On success it draws a placeholder row for the single user, notifies
     * everyone when the record state is 2, and reloads.
     */
    void supplementCarbon(final String toUserId, final List<String> toUserIds) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("examId", examine.id);
        // toUserId is only sent when present, while toUserIds is always included.
        if (!TextUtils.isEmpty(toUserId)) {
            params.put("toUserId", toUserId);
        }
        // The list is sent even when empty, which is the case for a single-pick supplement.
        params.put("toUserIds", toUserIds);
        XSTApp.instance.getRequestManager().submitMapB(params, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean result, String errorMessage, JSONObject returnObject, int errorCode) {
                if (result) {
                    reportAction("7");
                    resultChanged = true;
                    // The placeholder row is drawn for the single toUserId even when only the list
                    // was used. Its state is 1 when the record state is 2 and 0 otherwise, which
                    // matches how addCarbonView labels pending rows.
                    ExamineDetailCarbon carbon = new ExamineDetailCarbon();
                    carbon.userId = toUserId;
                    // Parsed again here rather than cached, so the current examine state is used.
                    if (Integer.parseInt(examine.state) == 2) {
                        carbon.state = "1";
                    } else {
                        carbon.state = "0";
                    }
                    addCarbonView(carbon);
                    carbonLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.carbon_button_root).setVisibility(View.GONE);
                    Toast.makeText(ExamineDetailActivity.this, "已补发抄送信息", Toast.LENGTH_SHORT).show();
                    // Notices go out only when the record state is 2; other states just add the
                    // recipients.
                    if (Integer.parseInt(examine.state) == 2) {
                        XSTContact.findContact(toUserId);
                        notifyContent = String.format("您收到%s抄送的%s审批，请及时查看处理。", XSTApp.instance.getName(), examine.title);
                        notifyContentApp = String.format("您收到%s抄送的%s审批，请及时登陆学事通app查看处理。", XSTApp.instance.getName(), examine.title);
                        notifySubject = String.format("%s抄送的%s审批", XSTApp.instance.getName(), examine.title);
                        // Merges the single id into the list without duplicates. Example: "c" with
                        // [a, b] gives [a, b, c]; "" with [a, b] gives [a, b].
                        List<String> noticeIds = new ArrayList<>(toUserIds);
                        if (!TextUtils.isEmpty(toUserId) && !noticeIds.contains(toUserId)) {
                            noticeIds.add(toUserId);
                        }
                        sendMessage(noticeIds, "", notifyContent, notifyContentApp, notifySubject);
                        findViewById(R.id.carbon_button_root).setVisibility(View.GONE);
                    }
                    // The reload replaces the placeholder row with the server's carbon list.
                    reload();
                } else {
                    Toast.makeText(ExamineDetailActivity.this, "" + errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Posts a withdraw for the record id. On success it tracks code 3, marks the result changed,
     * updates the header label, confirms with a toast and reloads.
     */
    private void withdrawExamine(String id) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("examId", id);
        XSTApp.instance.getRequestManager().sendRequest("POST", ApiUrls.removeExamineUrl, params, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean result, String errorMessage, JSONObject returnObject, int errorCode) {
                if (result) {
                    reportAction("3");
                    resultChanged = true;
                    stateText.setText("已撤回");
                    Toast.makeText(ExamineDetailActivity.this, "已成功撤回这一条审批", Toast.LENGTH_SHORT).show();
                    reload();
                } else {
                    Toast.makeText(ExamineDetailActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Row action clicks are accepted but do nothing here.
     */
    @Override
    public void onActionClick(FileItemView view) {

    }

    /**
     * Opens a file that is already downloaded and starts a download otherwise. Progress reaches
     * the rows through the global listener registered in onResume.
     */
    @Override
    public void onFileClick(FileItemView view) {
        // Only this download state opens the file; every other state, including a failed download,
        // triggers a new download.
        if (view.file.state == XSTFile.STATE_DLSUCCESSL) {
            XSTApp.instance.getNotifier().openFile(view.file, this);
        } else {
            // No per-file listener is passed; the activity's global registration drives the row
            // updates.
            FileDownloader.getInstance().download(view.file, null);
        }
    }

    /**
     * Every row is refreshed, not only the row for f, so each row redraws itself from its own file
     * state.
     */
    @Override
    public void onProgress(XSTFile f, long current, long total) {
        refreshFileViews();
    }

    /**
     * Completion, success or failure, redraws all rows so the final state is shown.
     */
    @Override
    public void onComplete(boolean success, @NonNull XSTFile f, @Nullable Exception exception) {
        refreshFileViews();
    }

    /**
     * Holds every attachment row added by addFileView, so download events can refresh them all.
     */
    List<FileItemView> fileViews = new ArrayList<>();

    /**
     * Asks each tracked row to redraw from its file's current state.
     */
    private void refreshFileViews() {
        for (final FileItemView v : fileViews) {
            v.refresh();
        }
    }

    /**
     * Rows refresh first, so downloads that finished while the activity was paused show correctly.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Registered on resume and removed on pause, so download callbacks only arrive while the
        // activity is in the foreground.
        refreshFileViews();
        FileDownloader.getInstance().addGlobalListener(this);
    }

    /**
     * Unregistering here keeps the global downloader from calling back into a paused activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        FileDownloader.getInstance().removeGlobalListener(this);
    }


    // Shortens a full timestamp to its month-day and hour-minute parts.
    String formatTime(String timeInfo) {
        // Empty or null input is returned unchanged.
        if (TextUtils.isEmpty(timeInfo)) return timeInfo;
        // Strings under 17 characters are returned as they are, so the substrings below cannot go
        // past the end.
        if (timeInfo.length() < 17) return timeInfo;
        // For the shape "yyyy-MM-dd HH:mm:ss", characters 5 to 9 give "MM-dd" and 11 to 15 give
        // "HH:mm", joined by two spaces.
        return timeInfo.substring(5, 10) + "  " + timeInfo.substring(11, 16);
    }

    /**
     * Converts a step time to milliseconds for sorting, through CommonUtils.parseDate and a
     * Calendar.
     */
    long parseTimeMillis(String timeString) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(CommonUtils.parseDate(timeString));
        return calendar.getTimeInMillis();
    }

    /**
     * Clears the screen and fetches the record again by examineId. Buttons stay hidden until
     * showExamine shows them with the new data.
     */
    void reload() {
        buttonRoot.setVisibility(View.GONE);
        carbonLayout.removeAllViews();
        contentLayout.removeAllViews();
        // examineId was set by showExamine from the loaded record, so it stays valid even when the
        // record first came in through "data".
        fetchExamine(examineId);
    }
}
