/*
 * Previews a saved homework draft and publishes it. onCreate reads two intent extras:
 * "json_hwdata" fills the preview, the class id list and the image path list, and "homework" is
 * the request body that gets published. Tapping the send notice text uploads the local images one
 * at a time, appends each returned URL to fileItems, then POSTs the homework. On success it sends
 * notices class by class and stores one local XSTHomework per class. homeworkId must be set from
 * the publish response before either of those steps runs, because both of them use it.
 */
package net.torvonia.app.xstapp.activity.homework.newversion;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.manager.ActionTracker;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.manager.FileHelper;
import net.torvonia.app.xstapp.messagelist.NoticeListActivity;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTHomework;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.model.XSTMessageSession;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HassavedHomeworkActivity extends CenterTitleActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private LinearLayout imageLayout;
    private LinearLayout cloudFileLayout;
    private TextView dateText, subjectText, classText, contentText;
    private TextView sendNoticeText;
    private CheckBox smsSelfCheckBox,sendSmsCheckBox;
    /**
     * homeworkId comes from the publish response and is -1 when the response has no "data" field.
     * screenHeight sizes the image previews in addImage.
     */
    private int homeworkId,screenHeight;
    /**
     * These defaults match the checkboxes: onCreate checks sendsms and leaves smsself unchecked.
     */
    private boolean smsSelfChecked=false,sendSmsChecked =true;
    String subjectName, content, hwDataJson,homeworkJson;
    Dialog progressDialog;
    long date;
    /**
     * Filled by loadHomework and emptied one entry at a time by sendNotices, which uses it as its
     * work queue.
     */
    ArrayList<String> classIds=new ArrayList<>();
    ArrayList<String> imagePaths=new ArrayList<>();
    /**
     * Index of the next path for uploadImages to upload. Nothing resets it, so once every path has
     * been uploaded, a later call submits straight away.
     */
    int uploadIndex =0;
    /**
     * Attachment entries that go out as "fileItems" in the publish body and are stored with each
     * saved homework.
     */
    JSONArray fileItems=new JSONArray();
    /**
     * Counts the image entries that addFileItem appended, so getNoticeContent can tell them apart
     * from other files in fileItems.
     */
    int uploadedImageCount=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hassaved_homework);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle("作业预览");
        screenHeight=getWindow().getWindowManager().getDefaultDisplay().getHeight();

        dateText = (TextView) findViewById(R.id.txt_hw_date);
        subjectText = (TextView) findViewById(R.id.txt_hw_subject);
        classText = (TextView) findViewById(R.id.txt_hw_class);
        contentText = (TextView) findViewById(R.id.txt_hw_content);
        sendNoticeText = (TextView) findViewById(R.id.hw_send_notice);
        imageLayout = (LinearLayout) findViewById(R.id.hw_imglayout);
        cloudFileLayout = (LinearLayout) findViewById(R.id.hw_cflayout);
        smsSelfCheckBox = (CheckBox) findViewById(R.id.smsself);
        sendSmsCheckBox = (CheckBox) findViewById(R.id.sendsms);
        // The checked state is set before the listeners are attached, so onCheckedChanged does not
        // fire for it and sendSmsChecked keeps its matching default of true.
        sendSmsCheckBox.setChecked(true);

        sendSmsCheckBox.setOnCheckedChangeListener(this);
        smsSelfCheckBox.setOnCheckedChangeListener(this);
        sendNoticeText.setOnClickListener(this);

        homeworkJson=getIntent().getStringExtra("homework");
        hwDataJson = getIntent().getStringExtra("json_hwdata");
        loadHomework(hwDataJson);
    }

    /**
     * Fills the views, classIds, imagePaths and the cloud file rows from the preview JSON. A
     * JSONException stops parsing where it happens: sections already shown stay, and later ones
     * stay blank.
     */
    void loadHomework(String hwDataJson) {
        try {
            JSONObject object=new JSONObject(hwDataJson);
            date=object.optLong("hw_date");
            dateText.setText(formatDate(date));
            subjectName=object.optString("hw_subject_name");
            subjectText.setText(subjectName);

            String classNames="";
            // hw_class is read as a string and parsed again, so it works whether it is stored as a
            // nested array or as that array's JSON text. Each element is handled the same way. A
            // missing key gives "", which throws and ends loading.
            JSONArray classObjects= new JSONArray(object.optString("hw_class"));
            for (int i = 0; i < classObjects.length(); i++) {
                JSONObject item = new JSONObject(classObjects.optString(i));
                classIds.add(item.optString("class_id"));
                // The first name is added without a separator, and later names get two spaces
                // before them, so "A" and "B" become "A  B".
                if (TextUtils.isEmpty(classNames)) {
                    classNames += item.optString("class_name");
                } else {
                    classNames += "  " + item.optString("class_name");
                }
            }
            classText.setText(classNames);
            content=object.optString("hw_content");
            contentText.setText(content);

            // Images are parsed before cloud files, so a bad hw_image value also leaves the cloud
            // file list empty.
            JSONArray imageItems=new JSONArray(object.optString("hw_image"));
            for (int i = 0; i <imageItems.length(); i++) {
                JSONObject item=new JSONObject(imageItems.optString(i));
                addImage(item);
            }
            JSONArray cloudItems=new JSONArray(object.optString("hw_cloudfile"));
            for (int i = 0; i < cloudItems.length(); i++) {
                JSONObject item=new JSONObject(cloudItems.optString(i));
                addCloudFile(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Uploads the selected images one at a time, then submits the homework.
    private void uploadImages(final List<String> filePaths) {
        // Recursion ends when the index passes the end of the list, and a null list ends it too.
        // With no images, the homework is submitted at once.
        if(filePaths ==null||filePaths.size()<= uploadIndex){
            submitHomework();
            return;
        }
        final String filePath = filePaths.get(uploadIndex);
        final Dialog dialog = CommonUtils.showLoading(this);
        // The index moves forward before the request, so the recursive call in the callback picks
        // up the next path.
        uploadIndex++;
        XSTApp.instance.getRequestManager().uploadImage(filePath, new ApiClient.ResponseCallback<JSONObject>() {

            @Override
            public void onResult(boolean success, String message, JSONObject data, int statusCode) {
                if (success) {
                    JSONArray fileUrl = data.optJSONArray("data");
                    if (fileUrl.length() > 0) {
                         // The entry is named after the local file when it still exists, and gets
                         // a fixed image name otherwise. Only the first URL in the response is
                         // used.
                         File file = new File(filePath);
                        String name;
                        if (file.exists()) {
                            name = file.getName();
                        } else {
                            name = "学事通_作业图片.jpg";
                        }
                        addFileItem(fileUrl.optString(0), name);
                    }
                }
                // This recursion runs whether or not the upload succeeded, so a failed image is
                // skipped and gets no entry. The next loading dialog is shown before this one is
                // dismissed.
                uploadImages(filePaths);
                dialog.dismiss();
            }
        });
    }

    /**
     * Appends one entry with fileType 1 and zeroed counters. uploadedImageCount only goes up if
     * every put succeeded.
     */
    private void addFileItem(String fileUrl, String name) {
        try {
            JSONObject object=new JSONObject();
            object.put("fileType",1);
            object.put("fileName",name);
            object.put("fileUrl", fileUrl);
            object.put("readTimes", 0);
            object.put("wordNum",0);
            object.put("fileContent","");
            fileItems.put(object);
            uploadedImageCount++;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one row per cloud file entry, showing its name and an icon chosen by its fileType,
     * which defaults to 0. These files are not uploaded again; they only reach fileItems through
     * the saved homework's own list.
     */
    void addCloudFile(JSONObject object){
        View view=View.inflate(this,R.layout.item_privatecloud,null);
        ImageView icon= (ImageView) view.findViewById(R.id.ic_file);
        TextView name= (TextView) view.findViewById(R.id.tv_file_name);
        String fileName=object.optString("fileName");
        XSTApp.instance.getNotifier();
        int type=object.optInt("fileType",0);
        icon.setImageResource(FileHelper.getTypeIconRes(type));
        name.setText(fileName);
        cloudFileLayout.addView(view);
    }

    /**
     * Entries without a compressPath are neither shown nor queued for upload. The same path list
     * later drives uploadImages and the [图片] tag.
     */
    void addImage(JSONObject object) {
        String uri=object.optString("compressPath");
        if(TextUtils.isEmpty(uri)){
            return;
        }
        if(imagePaths==null)
            imagePaths=new ArrayList<>();
        imagePaths.add(uri);

        View imageView = View.inflate(this, R.layout.item_imageselect, null);
        final ImageView image = (ImageView) imageView.findViewById(R.id.imageView);
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = 10;
        layoutParams.topMargin = 5;
        layoutParams.bottomMargin = 5;
        image.setLayoutParams(layoutParams);
        imageView.findViewById(R.id.del).setVisibility(View.GONE);
        // The preview height is a quarter of the screen, and the width keeps the aspect ratio.
        // Example: screen 1920 gives height 480, and a 1000x800 image gives ratio 0.6 and width
        // 600. A missing height counts as 1, which avoids dividing by zero.
        int defaultHeight= screenHeight/4;
        float ratio=defaultHeight*1.0f/object.optInt("height",1);
        int width= (int) (object.optInt("width",0)*ratio);
        // The "file:" prefix turns the stored path into a file URI for Picasso.
        Picasso.with(this).load("file:" +uri).resize(width,defaultHeight).into(image);
        imageLayout.addView(imageView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the preview without publishing anything.
        if(keyCode== KeyEvent.KEYCODE_BACK){
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    String formatDate(long timestamp) {
        // Shows only month and day, in the China locale. The value is read as epoch milliseconds.
        SimpleDateFormat format = new SimpleDateFormat("MM月dd日", Locale.CHINA);
        return format.format(new Date(timestamp));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hw_send_notice:
                // This rebuilds the list from the saved homework only when the list is empty.
                if (fileItems == null || fileItems.length() == 0){
                    try {
                        // The saved list lets attachments already on the homework be kept, and
                        // newly uploaded images are appended after them.
                        JSONObject object = new JSONObject(homeworkJson);
                        String items = object.optString("fileItems");
                        if (TextUtils.isEmpty(items)) {
                            fileItems = new JSONArray();
                        } else {
                            fileItems = new JSONArray(items);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                uploadImages(imagePaths);
                break;
        }
    }
    /**
     * Copies the saved homework body and replaces its fileItems with the collected list. A
     * JSONException here means nothing is posted and no dialog is shown.
     */
    private void submitHomework() {
        try {
            JSONObject object=new JSONObject(homeworkJson);
            object.put("fileItems",fileItems);
            // This dialog stays up while the notices are sent. It is dismissed here on failure,
            // and in sendNotices otherwise.
            progressDialog = CommonUtils.showLoading(this);
            XSTApp.instance.getRequestManager().sendJsonRequest("POST", ApiUrls.publishHomeworkUrl,
                    object.toString(), new ApiClient.ResponseCallback<JSONObject>() {
                        @Override
                        public void onResult(boolean success, String message, JSONObject data, int statusCode) {
                            if (success) {
                                ActionTracker.getInstance().track(ActionTracker.ActionType.发布作业);
                                homeworkId = data.optInt("data", -1);
                                sendNotices(classIds, getHomeworkText(), getNoticeContent());
                                // sendNotices only starts asynchronous requests, so the local
                                // records are saved while the notices are still in flight. If
                                // every class has no contacts, sendNotices finishes the activity
                                // first, but this call still runs.
                                sendToClasses();
                            } else {
                                progressDialog.dismiss();
                                Toast.makeText(HassavedHomeworkActivity.this, "" + message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds the notice text from the homework text plus tags for the attachment kinds. Example: 3
     * entries, 2 uploaded images and 2 image paths give fileCount 1, so the text ends in " [文件]
     * [图片]". The image tag depends on imagePaths, not on how many uploads succeeded.
     */
    String getNoticeContent() {
        String content="";
        // This runs after the uploads, and successful image uploads are already in fileItems, so
        // they are not counted as files.
        int fileCount=fileItems.length()-uploadedImageCount;
        if(fileCount>0&&imagePaths.size()==0){
            content=" [文件]";
        }else if(fileCount>0&&imagePaths.size()>0){
            content=" [文件] [图片]";
        }else if(fileCount==0&&imagePaths.size()>0){
            content=" [图片]";
        }
        return getHomeworkText() + content;
    }

    String getHomeworkText() {
        // Uses the date exactly as displayed, then the subject, then hw_content from the preview
        // JSON. For example "03月05日" and "数学" give "03月05日数学作业如下:" followed by the content.
        return String.format("%s%s作业如下:\n%s", dateText.getText().toString().trim(), subjectName, content);
    }

    // Sends the notice to the parents of each class in turn, removing a class once handled.
    void sendNotices(final ArrayList<String> classIds, final String homeworkText, final String content){
        if(classIds.size()==0){
            progressDialog.dismiss();
            Toast.makeText(HassavedHomeworkActivity.this, "发送作业通知成功", Toast.LENGTH_SHORT).show();
            XSTMessageSession session = XSTMessageSession.findHomeWorkSession(false);
            if (session != null) {
                NoticeListActivity.openSession(HassavedHomeworkActivity.this, session.getId().longValue());
            }
            setResult(1025);
            finish();
            return;
        }
        final String classId=classIds.get(0);

        // Contacts are looked up as a class group. A class with no contacts is removed and skipped
        // without a request.
        List<XSTContact> contacts = XSTContact.findContacts(classId, XSTContact.Type_ClassGroup);
        final List<XSTContact> users = new ArrayList<>();
        for (XSTContact contact : contacts) {
            users.add(contact);
        }
        if (users.size() == 0) {
            classIds.remove(classId);
            sendNotices(classIds, homeworkText, content);
            return;
        }
        // classId must be a decimal integer string for parseInt. content is the tagged notice text
        // from getNoticeContent.
        XSTApp.instance.getRequestManager()
                .sendHomeworkNotice(users, subjectName, homeworkText,Integer.parseInt(classId),
                        homeworkId, date,sendSmsChecked,smsSelfChecked, new ApiClient.ResponseCallback<XSTMessage>() {
                            @Override
                            public void onResult(boolean success, String message, XSTMessage data,int id) {
                                // The dialog closes after the first class answers, so later
                                // classes go on without it. A failed class is dropped all the
                                // same, and a toast shows its message.
                                progressDialog.dismiss();
                                classIds.remove(classId);
                                // Cleared after the first class that has contacts, so the self SMS
                                // option applies to that one request only.
                                smsSelfChecked=false;
                                sendNotices(classIds,homeworkText,content);
                                if (!success) {
                                    Toast.makeText(HassavedHomeworkActivity.this, ""+message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, content);
    }

    /**
     * Reads the classes again from the preview JSON, not from classIds, because sendNotices is
     * emptying that list at the same time.
     */
    void sendToClasses() {
        try {
            JSONObject object = new JSONObject(hwDataJson);
            // hw_class is reparsed as in loadHomework, so it may be an array or its JSON text.
            JSONArray classJSONArray=new JSONArray(object.optString("hw_class"));
            for (int i = 0; i <classJSONArray.length(); i++) {
                JSONObject item = new JSONObject(classJSONArray.optString(i));
                String classId=item.optString("class_id");
                String className=item.optString("class_name");
                saveHomework(classId,className);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Content and subjectId come from the publish body, and the subject name from its
     * "hw_subject_name" key. These locals shadow the fields of the same names. If parsing fails,
     * they stay empty strings and the record is still saved.
     */
    void saveHomework(String classId,String className){
        String subjectId="";
        String content="";
        String subjectName="";
        try {
            JSONObject object=new JSONObject(homeworkJson);
            content=object.optString("content");
            subjectId=object.optString("subjectId");
            subjectName=object.optString("hw_subject_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // findAndCreateHomework is keyed by the published work id and the class id. The
        // transaction wraps that lookup and the save.
        com.activeandroid.ActiveAndroid.beginTransaction();
        XSTHomework homework=XSTHomework.findAndCreateHomework(""+homeworkId,classId);
        homework.subjectName = subjectName;
        homework.subjectId = subjectId;
        homework.content = content;
        homework.className = className;
        homework.classId = classId;
        homework.teacherName = XSTApp.instance.getName();
        homework.workId = ""+homeworkId;
        homework.fileItems = fileItems.toString();
        homework.save();
        com.activeandroid.ActiveAndroid.setTransactionSuccessful();
        com.activeandroid.ActiveAndroid.endTransaction();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Keeps the two flags in step with the checkboxes; sendNotices reads them for each
        // request.
        switch (buttonView.getId()) {
            case R.id.sendsms:
                sendSmsChecked=isChecked;
                break;
            case R.id.smsself:
                smsSelfChecked=isChecked;
                break;
        }
    }
}
