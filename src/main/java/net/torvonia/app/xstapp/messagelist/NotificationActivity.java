/*
 * Builds and sends a notification from the current user to contacts whose ids arrive in intent
 * extras. The message can hold text, one compressed image, cloud disk files, a city card flag and
 * a per-user signature, plus optional SMS delivery. loadIntentParams builds the recipient payload
 * in sendJson, and the SMS checkboxes rebuild its toReces part. The send action goes through
 * sendNotification, which uploads the image first if there is one, and then sendWithAttachments.
 * That method posts the message body and a short summary, and on success saves a local XSTMessage
 * in the notice session and opens that session. Image selection is a chain of activity results:
 * picker (1025) or camera (1026), then CompressActivity (1027), then the preview.
 */
package net.torvonia.app.xstapp.messagelist;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.activity.CompressActivity;
import net.torvonia.app.xstapp.activity.ContactSelectMainActivity;
import net.torvonia.app.xstapp.activity.ImageViewActivity;
import net.torvonia.app.xstapp.activity.clouddisk.CloudDiskActivity;
import net.torvonia.app.xstapp.manager.ActionTracker;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.manager.InteractiveAppManager;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTContactGroup;
import net.torvonia.app.xstapp.model.XSTFile;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.model.XSTMessageSession;
import net.torvonia.app.xstapp.ui.FileItemView;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends CenterTitleActivity implements View.OnClickListener, FileItemView.FileItemListener {
  /**
   * Request code of the image source (1025 picker, 1026 camera), kept while compression runs so
   * its result knows which icon to highlight.
   */
  int pendingSource;
  private View imageLayout;
  private ImageView previewImage;
  /**
   * Path of the compressed image; null or blank means no image, and sendNotification then skips
   * the upload.
   */
  private String imagePath = null;
  /**
   * Switched to the parents type when the contacts are class groups; copied onto the saved
   * message.
   */
  private int receiveType = XSTMessageSession.RECEIVE_TYPE_TEACHER;
  /**
   * MediaStore entry created before launching the camera; on the camera result this URI, not the
   * result intent's data, is passed to compression.
   */
  private Uri cameraImageUri;
  private EditText contentEdit;
  /**
   * Icons currently highlighted; at send time only whether cityCardIcon is present is read, and it
   * decides the city card flag.
   */
  private Set<ImageView> selectedIcons;
  /**
   * Recipient payload built by loadIntentParams, with toReces replaced by updateSmsNumbers; null
   * after a build failure, which makes sendNotification alert and stop.
   */
  private JSONObject sendJson;
  /**
   * Recipient ids from the intent with the current account removed; null means no ids extra
   * arrived.
   */
  private List<String> contactIds;
  private TextView contactText;
  private ImageView picIcon, takePhotoIcon, cityCardIcon;
  private TextView textCount;
  /**
   * -1 means no SMS; otherwise the last non -1 SMS type found among the recipients' groups.
   */
  private int smsType = -1;
  private CheckBox sendSmsBox;
  private CheckBox smsSelfBox;
  private int contactType;
  /**
   * Chosen cloud disk files, each also added as a view in fileLayout; their rawJson is sent as
   * fileInfos and their ids are saved on the local message.
   */
  private List<FileItemView> fileItems = new ArrayList<>();
  /**
   * Width and height reported by compression and sent as imageWidth and imageHeight; zero until an
   * image has been compressed.
   */
  private Point imageSize;
  private LinearLayout fileLayout;
  private String signature;
  /**
   * Preference key that includes the user id, so each user on the device keeps a separate
   * signature.
   */
  private String signatureKey;
  private TextView signText;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_notification);
    setupToolbar();
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    String title = getIntent().getStringExtra("title");
    if (TextUtils.isEmpty(title)) {
      setToolbarTitle("群发通知");
    } else {
      setToolbarTitle(title);
    }

    signatureKey = "signatureKey_" + XSTApp.instance.getCurrentUserId();
    signature = XSTApp.instance.getPrefs().getString(signatureKey, "");
    signText = (TextView) findViewById(R.id.signtext);
    // An empty stored signature falls back to the default, so the label is never blank at start.
    if (TextUtils.isEmpty(signature)){
      signature = defaultSignature();
    }
    signText.setText(signature);
    selectedIcons = new HashSet<>();
    imageSize = new Point();
    findViewById(R.id.btb_image).setOnClickListener(this);
    findViewById(R.id.btb_takephoto).setOnClickListener(this);
    findViewById(R.id.btb_file).setOnClickListener(this);

    findViewById(R.id.btb_card).setOnClickListener(this);
    findViewById(R.id.contact_layout).setOnClickListener(this);
    findViewById(R.id.delete).setOnClickListener(this);
    findViewById(R.id.sign).setOnClickListener(this);
    previewImage = (ImageView)findViewById(R.id.imageView);
    contentEdit = (EditText) findViewById(R.id.msginfoContent);
    textCount = (TextView) findViewById(R.id.textcount);
    previewImage.setOnClickListener(this);
    picIcon = (ImageView)findViewById(R.id.iv_pic);
    takePhotoIcon = (ImageView)findViewById(R.id.iv_take);
    cityCardIcon = (ImageView)findViewById(R.id.iv_card);
    fileLayout = (LinearLayout) findViewById(R.id.filelayout);
    contactText = (TextView)findViewById(R.id.contact_text);
    sendSmsBox = (CheckBox) findViewById(R.id.sendsms);
    smsSelfBox = (CheckBox) findViewById(R.id.smsself);

    imageLayout = findViewById(R.id.imagelayout);
    // The image area stays hidden until a compressed image comes back in onActivityResult.
    imageLayout.setVisibility(View.INVISIBLE);
    // Must run after contactText is bound, because loadIntentParams writes the contact title into
    // it.
    loadIntentParams(getIntent());
    InteractiveAppManager.getInstance().fetchAppList();
    // The city card button is hidden when InteractiveAppManager has no info for app 1.
    if (InteractiveAppManager.getInstance().getAppInfo(1) == null){
      findViewById(R.id.btb_card).setVisibility(View.GONE);
    }

    InteractiveAppManager.getInstance().getAppInfo(2);
    // Either checkbox change rebuilds toReces from the current state of both boxes.
    sendSmsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateSmsNumbers(isChecked, smsSelfBox.isChecked());
      }
    });

    smsSelfBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateSmsNumbers(sendSmsBox.isChecked(), isChecked);
      }
    });


    contentEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // The counter shows the current length against a fixed 300, for example "12/300"; this
        // code does not enforce the limit.
        textCount.setText(String.format("%d/%d", s.length(), 300));
      }
    });

    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }

  /**
   * The user's name followed by a fixed teacher suffix; also passed to the signature editor as its
   * default.
   */
  private String defaultSignature(){
    return XSTApp.instance.getName() + " 老师";
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_send, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      goBack();
      return true;
    } else if (item.getItemId() == R.id.action_send) {
      // Only a missing ids extra is caught here; an empty list passes this check.
      if (contactIds == null) {
        CommonUtils.showAlert(this, getString(R.string.please_select_contact));
      } else {
        boolean selectCityCard = selectedIcons.contains(cityCardIcon);
        final String content = contentEdit.getText().toString();
         // Sending needs at least one of: the city card, an image, or non-blank text. Attached
         // files alone are not enough.
         if (selectCityCard || !CommonUtils.isBlank(imagePath) || !CommonUtils.isBlank(content)) {
            sendNotification(content, imagePath, selectCityCard);
          } else{
            CommonUtils.showAlert(this, getString(R.string.notification_is_notNull));

        }

      }
      return true;
    }
    return false;
  }

  private void sendNotification(final String text, final String filePath, final boolean selectedCityCard) {
    // sendJson is null when building the recipient payload threw.
    if (sendJson == null){
      CommonUtils.showAlert(this, getString(R.string.send_failed));
      return;
    }
    // The image is uploaded first and only the first path in the response's data array is sent. An
    // empty array or a failed upload dismisses the dialog and shows a toast.
    if (!CommonUtils.isBlank(filePath)) {
      final Dialog dialog = CommonUtils.showLoading(this);
      XSTApp.instance.getRequestManager().uploadImage(filePath, new ApiClient.ResponseCallback<JSONObject>() {
        @Override
        public void onResult(boolean succeeded, String errorMsg, JSONObject response, int statusCode) {
          if (succeeded) {
            JSONArray paths = response.optJSONArray("data");
            if (paths != null && paths.length() > 0) {
              String path = paths.optString(0);
              sendWithAttachments(dialog, text, path, selectedCityCard);
            } else {
              dialog.dismiss();
              Toast.makeText(NotificationActivity.this, R.string.fail_to_upload_picture, Toast.LENGTH_SHORT).show();
            }
          } else {
            dialog.dismiss();
            Toast.makeText(NotificationActivity.this, R.string.fail_to_upload_picture, Toast.LENGTH_SHORT).show();
          }
        }
      });
    } else {
      // The dialog created here is dismissed in sendWithAttachments' callback.
      final Dialog dialog = CommonUtils.showLoading(this);
      sendWithAttachments(dialog, text, "", selectedCityCard);
    }
  }

  private void sendWithAttachments(final Dialog dialog, String text, final String path,
                                   final boolean selectedCityCard) {
    // Account plus current milliseconds, for example account "a1" at 123456 gives "a1_123456"; the
    // same id is sent in both JSON bodies and saved as the local uuid.
    final String msgId = XSTApp.instance.currentAccount + "_" + System.currentTimeMillis();
    // shortMsg is the summary passed as the last argument of the send call. Tags are appended in
    // the order image, file, card: text "Hi" with an image and the card gives "Hi[图片][市民卡]".
    String shortMsg = text;
    if (!TextUtils.isEmpty(path)) {
      shortMsg += "[图片]";
    }
    if (fileItems.size() > 0){
      shortMsg += "[文件]";
    }
    if (selectedCityCard) {
      shortMsg += "[市民卡]";
    }

    // For valid user types the signature is appended to both the full content and the summary.
    // With signature "S", the content becomes "Hi －－ S". The summary also gets the app hint before
    // the signature when app info 2 exists.
    if (XSTApp.instance.isValidUserType()){
      String shortTmpl = " －－ " + signature;
      text += shortTmpl;
      if (InteractiveAppManager.getInstance().getAppInfo(2) == null){
        shortMsg += shortTmpl;
      } else{
        shortMsg += " [详情查看学事通APP]" + shortTmpl;
      }
    }

    final JSONObject jobj = new JSONObject();
    JSONObject msgJson = new JSONObject();
    try{
      jobj.put("type", "attach");
      jobj.put("content", text);
      jobj.put("files", path);
      jobj.put("msgId", msgId);
      jobj.put("imageHeight", imageSize.y);
      jobj.put("imageWidth", imageSize.x);
      jobj.put("isSelectedCityCard", selectedCityCard);
      // 1 when more than one recipient id remains after the sender was removed.
      jobj.put("isGroup", contactIds.size() > 1? 1 : 0);


      // The inner catch means one bad rawJson drops the whole fileInfos array while the rest of
      // the message is still sent.
      if (fileItems.size() > 0){
        try{
          JSONArray infoarray = new JSONArray();
          for (FileItemView f : fileItems){
            infoarray.put(new JSONObject(f.file.rawJson));
          }
          jobj.put("fileInfos", infoarray);
        } catch (Exception e){
          e.printStackTrace();
        }
      }

      msgJson.put("type", "attach");
      msgJson.put("msgId", msgId);
    } catch (JSONException e){
      e.printStackTrace();
      return;
    }

    timber.log.Timber.d("jsonbody noti:%s", sendJson.toString());

    timber.log.Timber.w("NOTI INFO:%s", jobj.toString());
    // Posts the recipients (sendJson), the full body (jobj), a fixed title, the minimal msgJson
    // and the summary.
    XSTApp.instance.getRequestManager().sendMessageWithObject(sendJson, jobj.toString(), "新通知", msgJson.toString(), new ApiClient.ResponseCallback<JSONObject>() {
      @Override
      public void onResult(boolean succeeded, String errorMsg, JSONObject response, int statusCode) {
        // Dismissed on both success and failure.
        dialog.dismiss();
        if (succeeded) {
          XSTMessage tmpMessage = new XSTMessage();
          // A successful send is recorded locally in the notice session so it shows up in the
          // notice list.
          final  XSTMessageSession messageSession = XSTMessageSession.findNoticeSession(true);
          tmpMessage.fromUser = XSTApp.instance.currentAccount;
          tmpMessage.messageText = jobj.optString("content", "");
          tmpMessage.isReceive = true;
          tmpMessage.sessionType = messageSession.sessionType;
          // messageType 1 marks a message that carries the city card.
          if (jobj.optBoolean("isSelectedCityCard", false)){
            tmpMessage.messageType = 1;
          }
          long now = System.currentTimeMillis();
          tmpMessage.date = now;
          tmpMessage.fileUrl = jobj.optString("files", "");

          // cloudFile stores the file ids as a JSON array string, for example ["f1","f2"].
          if (fileItems.size() > 0){
            try{
              JSONArray fileids = new JSONArray();
              for (FileItemView f : fileItems){
                fileids.put(f.file.fileId);
              }
              tmpMessage.cloudFile = fileids.toString();
            } catch (Exception e){
              e.printStackTrace();
            }
          }

          tmpMessage.uuid = jobj.optString("msgId", "");
          tmpMessage.imageWidth = jobj.optInt("imageWidth", 1);
          tmpMessage.imageHeight = jobj.optInt("imageHeight", 1);


          // The session is saved before the message because its id becomes the message's
          // xstSessionId.
          messageSession.date = now;
          messageSession.messageText = tmpMessage.messageText;
          messageSession.save();
          tmpMessage.xstSessionId = messageSession.getId();
          // This false value is the one saved; the earlier true is overwritten before save.
          tmpMessage.isReceive = false;
          tmpMessage.receiveType = receiveType;
          tmpMessage.isSendReadNotification = true;
          // The SMS type is recorded only if the send-SMS box is checked, otherwise -1.
          if (sendSmsBox.isChecked()){
            tmpMessage.setSMSType(smsType);
          } else{
            tmpMessage.setSMSType(-1);
          }
          tmpMessage.setupMemberInfo(contactIds);
          try{
            // keep the accounts the server reports as unregistered
            JSONObject dataObj = new JSONObject(response.optString("data"));
            // data and unregister are read with optString and parsed again; any parse failure
            // skips the unregistered list but the message is still saved.
            JSONArray unregis = new JSONArray(dataObj.optString("unregister"));
            List<String> unregiss = new ArrayList<>();
            for (int i = 0;i<unregis.length();i++){
              unregiss.add(unregis.getString(i));
            }
            tmpMessage.setUnregisterAccount(unregiss);
          } catch (Exception e){
            e.printStackTrace();
          }
          tmpMessage.save();
          ActionTracker.getInstance().track(ActionTracker.ActionType.发送通知);
          // This screen closes before the saved notice session opens.
          finish();
          NoticeListActivity.openSession(NotificationActivity.this, messageSession.getId());
        } else {
          Toast.makeText(NotificationActivity.this, String.format("%s(%s)",
                  getString(R.string.send_failed), errorMsg), Toast.LENGTH_SHORT).show();
        }
      }
    }, shortMsg);
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.btb_image){
      openImagePicker();
    } else if (view.getId() == R.id.btb_takephoto){
      openCamera();
    } else if (view.getId() == R.id.btb_card){
      // Each tap toggles the card's set membership and swaps its icon, which is what the send
      // action reads.
      if (selectedIcons.contains(cityCardIcon)){
        selectedIcons.remove(cityCardIcon);
        cityCardIcon.setImageResource(R.drawable.noti_city);
      } else{
        selectedIcons.add(cityCardIcon);
        cityCardIcon.setImageResource(R.drawable.noti_city_);
      }
    } else if (view.getId() == R.id.imageView){
      // The preview opens the full image only when one is attached.
      if (!CommonUtils.isBlank(imagePath)){
        Intent intent = new Intent(this, ImageViewActivity.class);
        intent.putExtra("path", imagePath);
        startActivity(intent);
      }
    } else if (view.getId() == R.id.contact_layout){
      openContactSelect();
    }  else if (view.getId() == R.id.delete){
      // Removes the image by clearing the path and both source icons and hiding the preview area.
      imagePath = null;
      imageLayout.setVisibility(View.INVISIBLE);
      picIcon.setImageResource(R.drawable.noti_pic);
      takePhotoIcon.setImageResource(R.drawable.noti_take);
    } else if (view.getId() == R.id.sign){
      Intent intent = new Intent(this,MySignatureActivity.class);
      intent.putExtra("data",signature);
      intent.putExtra("def",defaultSignature());
      // Request 0x404 is handled in onActivityResult, where a returned signature replaces the
      // current one.
      startActivityForResult(intent, 0x404);
    } else if (view.getId() == R.id.btb_file) {
      // The ids already attached are passed to the cloud disk picker; its result (request 2)
      // replaces the whole file list.
      ArrayList<String> ids = new ArrayList<>();
      for (FileItemView g : fileItems){
        ids.add(g.file.fileId);
      }
      CloudDiskActivity.start(this,getIntent().getStringExtra("schoolid"),ids, 2);
    }
  }

  private void openContactSelect(){
    // No result is requested; loadIntentParams in onNewIntent reads ids and title from any later
    // intent delivered to this activity.
    Intent intent = new Intent(this, ContactSelectMainActivity.class);
    intent.putExtra("mode", 2);
    intent.putExtra("schoolid", getIntent().getStringExtra("schoolid"));

    startActivity(intent);
  }

  private void openImagePicker(){
    Intent intent = new Intent(Intent.ACTION_PICK,
            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    startActivityForResult(intent, 1025);
  }

  private void openCamera(){
    ContentValues values = new ContentValues();
    values.put(MediaStore.Images.Media.TITLE, "image");
    // Creates an empty MediaStore entry so the camera has a target URI; the URI is kept in a field
    // because the result intent's data is not used for the camera.
    cameraImageUri = getContentResolver().insert(
            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    Intent intent = CommonUtils.createCameraIntent(cameraImageUri);
    startActivityForResult(intent, 1026);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Compression reports success with 2016 and returns the path and the "w" and "y" extras. A
    // null path is turned into an exception, so a toast is shown and the current image is left
    // unchanged.
    if (requestCode == 1027 && resultCode == 2016){
      String imagePath = data.getStringExtra("path");
      imageSize.x = data.getIntExtra("w",0);
      imageSize.y = data.getIntExtra("y",0);
      try{
        if (imagePath == null){
          throw new Exception("file not found");
        }
        // pendingSource decides which source icon lights up; the other is reset.
        if (pendingSource == 1025){
          takePhotoIcon.setImageResource(R.drawable.noti_take);
          picIcon.setImageResource(R.drawable.noti_pic_);
          selectedIcons.add(picIcon);
          imageLayout.setVisibility(View.VISIBLE);
        } else{
          takePhotoIcon.setImageResource(R.drawable.noti_take_);
          picIcon.setImageResource(R.drawable.noti_pic);
          selectedIcons.add(takePhotoIcon);
          imageLayout.setVisibility(View.VISIBLE);
        }
        loadImage(imagePath);
      } catch (Exception e){
        e.printStackTrace();
        Toast.makeText(this, "文件未找到", Toast.LENGTH_SHORT).show();
      }

    }

    // A picked or captured image goes to compression first: the picker's returned URI or the
    // stored camera URI. Its result comes back as request 1027 above.
    if (resultCode == this.RESULT_OK && (requestCode  == 1025 || requestCode == 1026)){
      pendingSource = requestCode;
      Uri uri = requestCode  == 1025 ? data.getData() : cameraImageUri;
      Intent intent = new Intent(this, CompressActivity.class);
      intent.setData(uri);
      startActivityForResult(intent, 1027);
    }

    // An empty returned signature is shown but not stored, so the default returns on the next
    // launch.
    if (requestCode == 0x404 && resultCode == RESULT_OK){
      signature = data.getStringExtra("data");
      signText.setText(signature);
      if (!TextUtils.isEmpty(signature)){
        XSTApp.instance.getPrefs().edit().putString(signatureKey,signature).commit();
      }
    }
    // The cloud disk result is a JSON array of files. Old views are removed and the list is
    // rebuilt from it, and the file icon shows whether any file remains.
    if (requestCode == 2 && resultCode == CloudDiskActivity.RESULT_SELECT ){
      String ss = data.getStringExtra("select_clouddisk_file");
      try{
        JSONArray arr = new JSONArray(ss);
        //clear files now
        for (FileItemView f : fileItems){
          fileLayout.removeView(f);
        }
        fileItems.clear();
        for (int i = 0;i<arr.length();i++){
          FileItemView item = new FileItemView(this);
          XSTFile g = XSTFile.findAndCreateByJson(arr.optJSONObject(i));
          item.setup(g);
          item.setMode(FileItemView.DisplayMode.Edit);
          item.setListener(this);
          fileItems.add(item);
          fileLayout.addView(item);
        }
        if (fileItems.size() > 0 ){
          ((ImageView)findViewById(R.id.iv_file)).setImageResource(R.drawable.noti_file_);
        } else{
          ((ImageView)findViewById(R.id.iv_file)).setImageResource(R.drawable.noti_file);
        }
      } catch (Exception e){
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    loadIntentParams(intent);
  }

  private void loadIntentParams(Intent data) {
    // Reset for each intent, so SMS only shows when the new recipients support it.
    smsType = -1;
    String contactTitle = data.getStringExtra("title");
    contactIds = data.getStringArrayListExtra("ids");
    if (contactIds != null) {
      // Removes the sender from the recipient list.
      contactIds.remove(XSTApp.instance.currentAccount);
    }
    if (!CommonUtils.isBlank(contactTitle)) {
      contactText.setText(contactTitle);
    }
    contactType = data.getIntExtra("contactType", -1);
    timber.log.Timber.d("contactType:%d", contactType);
    // Only switches to the parents type; a later intent with another type does not switch it back.
    if (contactType == XSTContact.Type_ClassGroup) {
      receiveType = XSTMessageSession.RECEIVE_TYPE_PARENTS;
    }
    timber.log.Timber.d("start_show");

    sendJson = new JSONObject();
    try {
      sendJson.put("fromAccid", XSTApp.instance.currentAccount);
      JSONArray toRecevies = new JSONArray();
      JSONArray toAccids = new JSONArray();
      // Every id goes into toAccids. A detailed toReces entry is added only when both the contact
      // and its group are found locally.
      for (String id : contactIds) {
        XSTContact c = XSTContact.findContact(id, contactType);
        XSTContactGroup cg = null;
        if (c != null){
          cg = XSTContactGroup.findContactGroup(c.groupId, c.schoolId, c.contactType);
        }
        int tmpSMSType = -1;
        if (c != null && cg != null) {
          tmpSMSType = cg.getSMSType();
          JSONObject object = new JSONObject();
          object.put("class_id", cg.groupId);
          object.put("toAccid", id);
          // "1" marks a class group contact, "0" any other contact.
          object.put("type", c.contactType == XSTContact.Type_ClassGroup ? "1" : "0");
          object.put("receiveId", c.customerId);
          object.put("toPhone", c.phone);
          object.put("numType", cg.getSMSType());
          toRecevies.put(object);
          // smsType ends as the last non -1 group SMS type among the recipients.
          if (tmpSMSType != -1){
            smsType = tmpSMSType;
          }
        }
        toAccids.put(id);

      }
      if (toRecevies.length() > 0) {
        sendJson.put("toReces", toRecevies);
      }
      sendJson.put("toAccids", toAccids);
      sendJson.put("school_Id", XSTApp.instance.account);
    } catch (Exception e) {
      e.printStackTrace();
      sendJson = null;
    }
    timber.log.Timber.d("%s", sendJson);
    // The SMS options appear only when some recipient group has an SMS type.
    if (smsType != -1){ //发送短信
      findViewById(R.id.smslayout).setVisibility(View.VISIBLE);
    } else{
      findViewById(R.id.smslayout).setVisibility(View.GONE);
    }
  }

  /**
   * Rebuilds toReces with only toAccid, toPhone and numType. numType is -1 for every contact when
   * SMS is off. When isSelf is true, the current user is added with their own id, mobile and
   * smsType.
   */
  private void updateSmsNumbers(boolean hasTeacherNums, boolean isSelf){
    try{
      JSONArray toRecevies = new JSONArray();
      for (String id : contactIds) {
        XSTContact c = XSTContact.findContact(id, contactType);
        XSTContactGroup cg = null;
        if (c != null){
          cg = XSTContactGroup.findContactGroup(c.groupId, c.schoolId, c.contactType);
        }
        int tmpSMSType = -1;
        if (c != null && cg != null) {
          tmpSMSType = cg.getSMSType();
          JSONObject object = new JSONObject();
          object.put("toAccid", id);
          object.put("toPhone", c.phone);
          if (hasTeacherNums) {
            object.put("numType", cg.getSMSType());
          } else{
            object.put("numType", -1);
          }
          toRecevies.put(object);
          if (tmpSMSType != -1){
            smsType = tmpSMSType;
          }
        }
      }
      if (isSelf) {
        JSONObject object = new JSONObject();
        JSONObject userinfo = new JSONObject(XSTApp.instance.getUserInfoJson());
        object.put("toAccid", userinfo.getString("id"));
        object.put("toPhone", userinfo.getString("mobile"));
        object.put("numType",smsType);
        toRecevies.put(object);
      }


      // Replaces whatever toReces loadIntentParams or an earlier call built.
      sendJson.put("toReces", toRecevies);
    } catch (Exception e){
      e.printStackTrace();
      sendJson = null;
    }

  }

  private void loadImage(String path){
    // The path is stored even when blank, which clears the image that will be sent.
    imagePath = path;
    if (CommonUtils.isBlank(path)){
      previewImage.setImageDrawable(null);
    } else {
      // Picasso needs the "file:" scheme to load a local path.
      Picasso.with(this).load("file:" + path).into(previewImage);
    }
  }

  @Override
  public void onBackPressed() {
    goBack();
  }

  private void goBack() {
    // Both the back button and the home button ask for confirmation before discarding the draft.
    CommonUtils.createConfirmDialog(this, null, null, new CommonUtils.DialogCallback() {
      @Override
      public void onPositiveClick(DialogInterface dialog, int which) {
        NotificationActivity.this.finish();
        ActionTracker.getInstance().track(ActionTracker.ActionType.发送通知_取消);
      }

      @Override
      public void onNegativeClick(DialogInterface dialog, int which) {

      }
    }).setTitle("确认").setMessage("确定要放弃编辑吗?").show();
  }

  @Override
  public void onActionClick(FileItemView view) {
    // Removes the file view from both the layout and the list so they stay in step; the file icon
    // resets when no files remain.
    fileLayout.removeView(view);
    fileItems.remove(view);
    if (fileItems.size() == 0){
      ((ImageView)findViewById(R.id.iv_file)).setImageResource(R.drawable.noti_file);
    }
  }

  @Override
  public void onFileClick(FileItemView view) {

  }
}
