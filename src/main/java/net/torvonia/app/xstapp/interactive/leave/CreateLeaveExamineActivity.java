/*
 * Builds and submits a leave request for a student: the user picks a student, a leave time, a
 * reason, an approver and an optional photo, and then sends it to the server. The `source` extra
 * chooses the flow. Teachers (1) get their class from the cached user info and pick a student from
 * it. Parents (3) get their own child preselected. Picker screens report back either through
 * onActivityResult or through onNewIntent, and those callbacks fill the shared fields that
 * submit() later checks. Submitting is a chain: upload the photo if there is one, then post the
 * request, then send a notice to the approver, and only when that succeeds does the activity
 * finish.
 */
package net.torvonia.app.xstapp.interactive.leave;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.activity.ChildSelectActivity;
import net.torvonia.app.xstapp.activity.LeaveClassSelectActivity;
import net.torvonia.app.xstapp.activity.StudentSelectActivity;
import net.torvonia.app.xstapp.manager.ActionTracker;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.CurrentInfo_StudentClassInfo;
import net.torvonia.app.xstapp.model.CurrentInfo_TeachClassInfo;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.ui.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Handles its own view clicks in onClick. Submitting and choosing a time come in through the
 * public onSubmitClick and selectTime methods, which take a View.
 */
public class CreateLeaveExamineActivity extends CenterTitleActivity implements View.OnClickListener
{
    private TextView classNameText, studentNameText, timeText, voiceReasonText;
    private EditText leaveReasonInput;
    private ImageView studentImage, studentHeadImage, contactFaceImage, contactDeleteView, pictureImage;
    private View classLayout, addImageView, pictureLayout, pictureDeleteView;
    /**
     * Holds a captured photo that has not been uploaded yet. While it is non-null, submit()
     * uploads the photo before it posts the request.
     */
    private Uri photoUri;
    /**
     * uploadedPhotoUrl stays null when no photo was taken, and null is then passed to applyLeave
     * as the image.
     */
    String studentId, uploadedPhotoUrl;
    private String classId;
    /**
     * Request codes for startActivityForResult. onActivityResult uses them to tell which picker
     * returned.
     */
    private final int childSelectRequest = 4;
    private final int classSelectRequest = 5;
    private final int captureRequest = 6;
    /**
     * Keeps -1 until updateSmsType finds a matching class or student entry. A failed lookup leaves
     * the previous value in place.
     */
    private int smsType = -1;

    /**
     * The chosen approver. It must be non-null to submit, and it is the only receiver of the
     * notice.
     */
    private XSTContact approver;
    // 1: teacher picks class and student, 3: parent picks own child
    private int source;
    /**
     * Parsed lazily from the app's stored user-info JSON by whichever of the two load methods runs
     * first.
     */
    private CurrentInfo currentInfo;
    LoadingDialog loadingDialog;
    LeaveTimeDialog timeDialog;
    /**
     * Set only by the time dialog's confirm button. submit() refuses to run while it is null.
     */
    private Date leaveTime;
    /**
     * Passes the role as the "source" extra, which onCreate reads back.
     */
    public static void start(Context context, int source)
    {
        Intent intent = new Intent(context, CreateLeaveExamineActivity.class);
        intent.putExtra("source", source);
        context.startActivity(intent);
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_create_leave_examine);
        setupToolbar();
        setToolbarTitle("发起");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // A missing extra gives 0. That hides the class row and skips both load methods, so
        // nothing is preselected.
        source = intent.getIntExtra("source", 0);

        initViews();
    }

    private void initViews()
    {
        classNameText = (TextView) findViewById(R.id.className);

        pictureLayout = findViewById(R.id.pictureLayout);
        pictureDeleteView = findViewById(R.id.pictureDelete);
        studentHeadImage = (ImageView) findViewById(R.id.studentHeadImg);
        pictureImage = (ImageView) findViewById(R.id.picture);
        studentImage = (ImageView) findViewById(R.id.studentImg);
        voiceReasonText = (TextView) findViewById(R.id.voiceReason);

        studentNameText = (TextView) findViewById(R.id.studentName);
        leaveReasonInput = (EditText) findViewById(R.id.leaveReason);
        addImageView = findViewById(R.id.addImg);

        classLayout = findViewById(R.id.classLayout);
        contactFaceImage = (ImageView) findViewById(R.id.contactFace);
        contactDeleteView = (ImageView) findViewById(R.id.contactDelete);
        timeText = (TextView) findViewById(R.id.time);

        // Only teachers can switch classes, so the class row is shown only for source 1.
        if (source != 1)
            classLayout.setVisibility(View.GONE);

        bindListeners();

        if (source == 3)
            loadStudentClass();

        if (source == 1)
            loadTeachClass();
    }

    /**
     * Picks the first teaching class that has a non-empty name and whose schoolId, as a string,
     * equals the current account. If no class matches, the screen closes. An absent or empty class
     * list returns early, without closing.
     */
    private void loadTeachClass()
    {
        if (currentInfo == null)
        {
            Gson gson = new Gson();
            String userInfoJson = XSTApp.instance.getUserInfoJson();
            Type type = new TypeToken<CurrentInfo>()
            {
            }.getType();
            currentInfo = gson.fromJson(userInfoJson, type);
        }

        if (currentInfo.teachClass == null || currentInfo.teachClass.size() == 0)
            return;

        for (int i = 0; i < currentInfo.teachClass.size(); i++)
        {
            CurrentInfo_TeachClassInfo classInfo = currentInfo.teachClass.get(i);
            if (TextUtils.isEmpty(classInfo.className)) continue;

            // For example, an account of "1024" matches a schoolId of 1024, because the number is
            // turned into a string before equals.
            if (XSTApp.instance.account.equals(String.valueOf(classInfo.schoolId)))
            {

                classNameText.setText(classInfo.className);
                classId = classInfo.classId + "";
                break;
            }
        }

        // classId still being empty means the loop found no match, so the user is told and the
        // activity finishes.
        if (TextUtils.isEmpty(classId))
        {
            Toast.makeText(this, "未找到当前学校下班级信息", Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    /**
     * Does the parent-side lookup. The first child entry in the current school with a class name
     * fills the student id, name, class id and avatar.
     */
    private void loadStudentClass()
    {
        if (currentInfo == null)
        {
            Gson gson = new Gson();
            String userInfoJson = XSTApp.instance.getUserInfoJson();
            Type type = new TypeToken<CurrentInfo>()
            {
            }.getType();
            currentInfo = gson.fromJson(userInfoJson, type);
        }

        if (currentInfo.studentClass == null || currentInfo.studentClass.size() == 0)
            return;

        for (int i = 0; i < currentInfo.studentClass.size(); i++)
        {
            CurrentInfo_StudentClassInfo classInfo = currentInfo.studentClass.get(i);
            if (XSTApp.instance.account.equals(String.valueOf(classInfo.schoolId)) && !TextUtils.isEmpty(classInfo.className))
            {
                studentNameText.setText(classInfo.studentName);
                studentId = classInfo.studentId + "";
                classId = classInfo.classId + "";

                // When the photo is empty, the default avatar is shown instead of an empty image
                // view.
                if (!TextUtils.isEmpty(classInfo.photo))
                    Picasso.with(this).load(classInfo.photo).fit().into(studentImage);
                else
                    studentImage.setImageResource(R.drawable.ic_avater2);
                break;
            }
        }

        // With no matching child the form cannot be filled, so the activity finishes after a
        // toast.
        if (TextUtils.isEmpty(studentId))
        {
            Toast.makeText(this, "未找到当前学校下孩子信息", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Routes every tappable view to onClick, which tells them apart by identity.
     */
    private void bindListeners()
    {
        pictureDeleteView.setOnClickListener(this);
        voiceReasonText.setOnClickListener(this);
        addImageView.setOnClickListener(this);
        contactFaceImage.setOnClickListener(this);
        contactDeleteView.setOnClickListener(this);

        studentHeadImage.setOnClickListener(this);
        studentNameText.setOnClickListener(this);
        classLayout.setOnClickListener(this);
    }

    /**
     * The selection screen started with this class comes back here with a JSON payload. Type 1
     * carries a student and type 0 an approver contact. A payload without JSON falls back to a
     * numeric contact id in "cid".
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        String content = intent.getStringExtra("key_jsonData");
        if (!TextUtils.isEmpty(content))
        {
            try
            {
                JSONObject classContact = new JSONObject(content);
                Timber.d("classContact:%s", classContact);

                int type = classContact.optInt("key_type", -1);
                Timber.d("type:%s", type);
                if (type == 1)
                {
                    studentId = classContact.optString("key_id");
                    studentNameText.setText(classContact.optString("key_name"));
                    String faceUrl = classContact.optString("key_photo");
                    // key_face is loaded into studentHeadImage and key_photo into studentImage.
                    // Each image is loaded only when its URL is non-empty.
                    String photo = classContact.optString("key_face");

                    if (!TextUtils.isEmpty(photo))
                        Picasso.with(this).load(photo).fit().into(studentHeadImage);

                    if (!TextUtils.isEmpty(faceUrl))
                        Picasso.with(this).load(faceUrl).fit().into(studentImage);

                }
                else if (type == 0)
                {
                    // The contact is looked up locally by the id from the payload. A null result
                    // leaves the approver view unchanged.
                    approver = XSTContact.findContact(classContact.optString("key_id", ""));
                    Timber.d("mXSTContact == null:%s", approver == null);
                    if (approver != null) showApproverContact();
                }

                // Runs after both payload types, so smsType tracks the current class or student.
                updateSmsType();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // A missing "cid" gives -1, which is passed to findById as is.
            approver = XSTContact.findById(intent.getLongExtra("cid", -1));
            if (approver != null)
                showApproverContact();
        }
    }

    /**
     * Teachers match on classId and parents match on studentId, and the first match's numType
     * becomes smsType. It is used only as the last argument of sendLeaveExamineNotice.
     */
    private void updateSmsType()
    {
        if (source == 1)
        {
            if (currentInfo.teachClass != null)
            {
                for (CurrentInfo_TeachClassInfo info : currentInfo.teachClass)
                {
                    if (classId.equals(String.valueOf(info.classId)))
                    {
                        smsType = info.numType;
                        break;
                    }
                }
            }
        }
        else if (source == 3)
        {
            if (currentInfo.studentClass != null)
            {
                for (CurrentInfo_StudentClassInfo info : currentInfo.studentClass)
                {
                    if (studentId.equals(String.valueOf(info.studentId)))
                    {
                        smsType = info.numType;
                        break;
                    }
                }
            }
        }

        Timber.e("smsType:%s", smsType);
    }

    /**
     * Shows the approver's avatar, or the default one when the URL is empty, and reveals the
     * delete button so the choice can be cleared.
     */
    private void showApproverContact()
    {
        if (!TextUtils.isEmpty(approver.imageUrl)) Picasso.with(this).load(approver.imageUrl).fit().centerCrop().into(contactFaceImage);
        else contactFaceImage.setImageResource(R.drawable.ic_avater2);

        contactDeleteView.setVisibility(View.VISIBLE);
    }

    /**
     * The View argument is ignored. Every tap goes through the same validation in submit().
     */
    public void onSubmitClick(View view)
    {
        submit();
    }

    /**
     * Second half of a two-pass submit. After upload, photoUri is cleared, so the re-entered
     * submit() revalidates and then posts with uploadedPhotoUrl. If the upload fails or returns an
     * empty data array, the loading dialog is dismissed and nothing further happens.
     */
    void uploadPhotoThenSubmit()
    {

        String path = XSTApp.instance.getNotifier().saveImage(photoUri, 512, null, false, null);
        XSTApp.instance.getRequestManager().uploadImage(path,
                new ApiClient.ToastCallback<JSONObject>(this)
                {

                    @Override
                    public void onSuccess(JSONObject json)
                    {
                        // The uploaded image's URL is taken from the first element of the "data"
                        // array.
                        JSONArray data = json.optJSONArray("data");
                        if (data.length() > 0)
                        {
                            uploadedPhotoUrl = data.optString(0);
                            // Clearing photoUri before calling submit() again keeps the second
                            // pass from uploading the photo again.
                            photoUri = null;
                            submit();
                        }
                        else if (loadingDialog != null && loadingDialog.isShowing())
                        {
                            loadingDialog.dismiss();
                        }
                    }

                    @Override
                    public void showError(String error)
                    {
                        super.showError(error);
                        if (loadingDialog != null && loadingDialog.isShowing())
                        {
                            loadingDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Checks, in order, the student, the leave time, a non-empty reason and the approver, and
     * stops at the first missing one with a toast. A reason made only of spaces has non-zero
     * length, so it passes.
     */
    private void submit()
    {
        if (TextUtils.isEmpty(studentId))
        {
            Toast.makeText(this, "请选择学生", Toast.LENGTH_SHORT).show();
            return;
        }
        if (leaveTime == null)
        {
            Toast.makeText(this, "请选择离校时间", Toast.LENGTH_SHORT).show();
            return;
        }
        String leaveReason = leaveReasonInput.getText().toString();
        if (TextUtils.isEmpty(leaveReason))
        {
            Toast.makeText(this, "请输入离校原因", Toast.LENGTH_SHORT).show();
            return;
        }
        if (approver == null)
        {
            Toast.makeText(this, "请选择审批人", Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog is created only once. Later submits reuse the existing instance and show it
        // again.
        if (loadingDialog == null)
        {
            loadingDialog = new LoadingDialog(this);
        }
        // The dialog stays up across the photo upload, the request and the notice. Each error path
        // and the notice's onStart dismiss it.
        loadingDialog.show();

        // The photo upload calls submit() again on success, so the request is posted on the second
        // pass.
        if (photoUri != null)
        {
            uploadPhotoThenSubmit();
            return;
        }

        // Gives a local date and time with a literal T separator and seconds, but no time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CHINA);

        // `source` is sent along so the server gets the submitting role, 1 or 3.
        XSTApp.instance.getRequestManager().applyLeave(approver.userId, studentId,
                leaveReason, uploadedPhotoUrl, source, simpleDateFormat.format(leaveTime),
                new ApiClient.ToastCallback<JSONObject>(this)
                {

                    // Only delegates to the base class.
                    @Override
                    public void onResult(boolean success, String toast, JSONObject json, int statusCode)
                    {
                        super.onResult(success, toast, json, statusCode);
                    }

                    // The response's "data" string is passed to the notice as the request id. The
                    // loading dialog stays open until the notice request starts.
                    @Override
                    public void onSuccess(JSONObject json)
                    {
                        ActionTracker.getInstance().track(ActionTracker.ActionType.学生请假_提交完成);
                        Toast.makeText(CreateLeaveExamineActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                        String smsContent = String.format("%s发起的请假申请", XSTApp.instance.getName());
                        sendNotice(json.optString("data"), smsContent);
                    }

                    @Override
                    public void showError(String error)
                    {
                        super.showError(error);
                        if (loadingDialog != null && loadingDialog.isShowing())
                        {
                            loadingDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Dispatches by view identity. The student views open a different picker for each role, and
     * the class row is reachable only where it is visible.
     */
    @Override
    public void onClick(View v)
    {
        if (v == addImageView)
        {
            openCamera();
        }
        else if (v == contactDeleteView)
        {
            approver = null;
            contactFaceImage.setImageResource(R.drawable.ic_add);
            contactDeleteView.setVisibility(View.GONE);
        }
        else if (v == contactFaceImage)
        {
            // Tapping the avatar after an approver is chosen does nothing. The approver has to be
            // cleared with the delete button first.
            if (approver == null)
            {
                // Mode 0 with this class makes the picker return an approver through onNewIntent.
                StudentSelectActivity.start(this, classId, "选择联系人", 0, this.getClass());
            }
        }
        else if (v == studentHeadImage || v == studentNameText)
        {
            if (source == 3)
            {
                ChildSelectActivity.start(CreateLeaveExamineActivity.this, childSelectRequest, studentId);
            }
            else if (source == 1)
            {
                // Mode 1 lists the students of the current classId, and the pick comes back
                // through onNewIntent.
                StudentSelectActivity.start(this, classId, "选择学生", 1, CreateLeaveExamineActivity.class);
            }
        }
        else if (v == classLayout)
        {
            LeaveClassSelectActivity.start(CreateLeaveExamineActivity.this, classSelectRequest, classId);
        }
        else if (v == pictureDeleteView)
        {
            photoUri = null;
            pictureImage.setImageBitmap(null);
            pictureLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The camera writes into a fresh MediaStore row titled with the package name. photoUri is set
     * before the camera opens, and onActivityResult clears it if capture is cancelled.
     */
    private void openCamera()
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String photoPath = getPackageName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, photoPath);
        photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoUri);

        startActivityForResult(intent, captureRequest);
    }

    /**
     * Handles the parent's child picker, the teacher's class picker and the camera. Any non-OK
     * camera result is treated as a cancel and cleans up.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == childSelectRequest)
        {

            studentId = data.getStringExtra("id");
            String name = data.getStringExtra("name");
            String image = data.getStringExtra("image");
            studentNameText.setText(name);
            updateSmsType();

            if (TextUtils.isEmpty(image))
                studentImage.setImageResource(R.drawable.ic_avater2);
            else
                Picasso.with(this).load(image).fit().into(studentImage);
        }
        else if (resultCode == RESULT_OK && requestCode == classSelectRequest)
        {
            String classId = data.getStringExtra("classId");
            if (classId == null) return;
            // Choosing the same class again keeps the current approver. A different class clears
            // the approver through the delete button's handler, because the approver was chosen
            // from the old class's list.
            if (classId.equals(this.classId)) return;
            this.classId = classId;

            String name = data.getStringExtra("className");
            classNameText.setText(name);
            this.onClick(contactDeleteView);

            updateSmsType();
        }
        else if (requestCode == captureRequest && RESULT_OK == resultCode)
        {
            // The camera has already written to the URI that openCamera stored, so photoUri can be
            // shown directly.
            pictureLayout.setVisibility(View.VISIBLE);
            Picasso.with(this).load(photoUri).fit().centerCrop().into(pictureImage);
        }
        else if (requestCode == captureRequest)
        {
            // A cancelled capture deletes the empty MediaStore row that openCamera inserted.
            if (photoUri != null)
                getContentResolver().delete(photoUri, null, null);
            photoUri = null;
            pictureImage.setImageBitmap(null);
            pictureLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sends two texts, an in-app notice and an app-directed message, to the single approver, plus
     * the SMS content and smsType. The callback uses the application instance as its context, and
     * the screen finishes only when the notice succeeds.
     */
    private void sendNotice(String requestId, String smsContent)
    {
        String noticeContent = String.format("您收到%s发起的请假申请,请及时查看处理", XSTApp.instance.getName());
        String appContent = String.format("您收到%s发起的请假申请,请及时登录学事通APP查看处理", XSTApp.instance.getName());

        List<XSTContact> receivers = new ArrayList<XSTContact>();
        receivers.add(approver);
        XSTApp.instance.getRequestManager().sendLeaveExamineNotice(receivers, noticeContent,
                appContent, requestId, new ApiClient.ToastCallback<XSTMessage>(XSTApp.instance)
                {
                    @Override
                    public void onStart()
                    {
                        super.onStart();
                        // The dialog is dismissed as soon as the notice request starts, not when
                        // it finishes.
                        if (loadingDialog != null && loadingDialog.isShowing())
                        {
                            loadingDialog.dismiss();
                        }
                    }

                    @Override
                    public void onSuccess(XSTMessage json)
                    {
                        finish();
                    }
                }, smsContent, smsType);
    }

    /**
     * The toolbar's up arrow closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A new dialog is built on each call, so its default time is recomputed from the current clock
     * every time.
     */
    public void selectTime(View view)
    {
        timeDialog = new LeaveTimeDialog(this);
        timeDialog.builder.show();
    }

    /**
     * Shows a date picker and a time picker in one alert dialog. Confirming writes leaveTime and
     * the displayed text. Cancelling leaves both unchanged.
     */
    private class LeaveTimeDialog
    {
        private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        public DatePicker datePicker;
        public TimePicker timePicker;
        public AlertDialog.Builder builder;

        public LeaveTimeDialog(Context context)
        {
            builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_datepicker, null);
            datePicker = (DatePicker) view.findViewById(R.id.datePicker);
            timePicker = (TimePicker) view.findViewById(R.id.timePicker);

            // The default is the current time plus five minutes, and it rolls over the date when
            // needed. For example, 23:57 becomes 00:02 on the next day.
            Calendar start = Calendar.getInstance();
            start.add(Calendar.MINUTE, 5);
            datePicker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
            // On API level 24 and up it uses setHour and setMinute, and below that the older
            // setters.
            if (Build.VERSION.SDK_INT > 23)
            {
                timePicker.setHour(start.get(Calendar.HOUR_OF_DAY));
                timePicker.setMinute(start.get(Calendar.MINUTE));
            }
            else
            {
                timePicker.setCurrentHour(start.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(start.get(Calendar.MINUTE));
            }

            builder.setView(view);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The calendar starts from now, so the seconds and milliseconds keep their
                    // current values. The seconds then show up in the "ss" field of the submit
                    // format.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, datePicker.getYear());
                    calendar.set(Calendar.MONTH, datePicker.getMonth());
                    calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                    // The older getters are read on every API level.
                    calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                    calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());

                    leaveTime = calendar.getTime();
                    // The display format drops the seconds that are sent on submit.
                    timeText.setText(dateFormat.format(leaveTime));
                    dialog.dismiss();
                }
            });
        }
    }
}
