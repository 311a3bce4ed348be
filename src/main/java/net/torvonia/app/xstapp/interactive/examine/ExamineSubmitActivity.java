/*
 * Builds an approval form from a JSON template passed in the "data" extra, collects the form's
 * values, one receiver, optional copy (cc) contacts, images and cloud-disk attachments, and posts
 * them as one JSON payload. Form controls are EXView instances kept in examineViews, and each one
 * must pass isValid before buildSubmitJson flattens their values. Contact choices come back two
 * ways: through onActivityResult with request codes 1028 and 1029, or through onNewIntent, where
 * ccMode says whether the result fills the receiver or the cc list. Images flow from gallery or
 * camera through CompressActivity to uploadNext, which uploads them one at a time into the
 * EXViewPhoto that last asked for photos. After a successful submit, the receiver and cc contacts
 * get fresh timestamps and the receiver is sent a notice.
 */
package net.torvonia.app.xstapp.interactive.examine;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import net.torvonia.app.xstapp.activity.ContactSelectActivity;
import net.torvonia.app.xstapp.activity.ExamineSelectActivity;
import net.torvonia.app.xstapp.activity.MasterTeacherSelectActivity;
import net.torvonia.app.xstapp.activity.clouddisk.CloudDiskActivity;
import net.torvonia.app.xstapp.interactive.examine.view.EXView;
import net.torvonia.app.xstapp.interactive.examine.view.EXViewPhoto;
import net.torvonia.app.xstapp.interactive.examine.view.PhotoSelectPopup;
import net.torvonia.app.xstapp.manager.ActionTracker;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTFile;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.ui.FileItemView;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class ExamineSubmitActivity extends CenterTitleActivity implements View.OnClickListener, EXView.OnActionListener, PhotoSelectPopup.PhotoSelectListener, FileItemView.FileItemListener {


    /**
     * Holds one FileItemView per attachment, in the same order as fileItems.
     */
    private LinearLayout fileLayout;
    private PhotoSelectPopup popupHelper;
    /**
     * Content URI made by takePhoto for the camera to write into; onActivityResult reads it back
     * for request code 1026.
     */
    private Uri photoUri;
    /**
     * receiver is the one required approver; ccContact is the contact last passed to addCcContact,
     * and while it is set, the cc-select button removes it instead of opening a picker.
     */
    private XSTContact receiver, ccContact;
    private RecyclerView contactRecycler;
    private ContactAdapter contactAdapter;
    private LinearLayout contentLayout;
    /**
     * EXViewPhoto that last asked for photos in onAction; uploaded image ids are added to it.
     */
    private EXViewPhoto photoView;
    private List<EXView> examineViews = new ArrayList<>();
    private JSONObject examineData;
    /**
     * Backing list of the cc RecyclerView; the adapter shows one extra trailing "add" cell after
     * these.
     */
    private List<XSTContact> ccContacts = new ArrayList<>();
    private List<FileItemView> fileItems=new ArrayList<>();
    /**
     * Set just before a contact picker opens; onNewIntent reads it to decide whether the result
     * fills the cc list (true) or the receiver (false).
     */
    private boolean ccMode=false;
    /**
     * Guids of the chosen cloud-disk files; created on the first cloud-disk result and passed back
     * to CloudDiskActivity when it is reopened.
     */
    ArrayList<String> attachGuids;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_examine_submit);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setupToolbar();
        setToolbarTitle("审批");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.submit).setOnClickListener(this);
        findViewById(R.id.select).setOnClickListener(this);
        findViewById(R.id.ccselect).setOnClickListener(this);
        findViewById(R.id.addfile).setOnClickListener(this);

        findViewById(R.id.contactDelete).setOnClickListener(this);
        findViewById(R.id.contacface).setOnClickListener(this);
        popupHelper = new PhotoSelectPopup(this);
        popupHelper.setListener(this);
        fileLayout= (LinearLayout) findViewById(R.id.filelayout);
        contentLayout = (LinearLayout) findViewById(R.id.content);
        contactRecycler= (RecyclerView) findViewById(R.id.recyclerView);
        contactAdapter=new ContactAdapter();
        contactRecycler.setAdapter(contactAdapter);

        // Any failure here, such as a missing "data" extra, bad JSON or a template without
        // controls.items, is caught and the activity finishes.
        try {
            String dataContent = getIntent().getStringExtra("data");
            examineData = new JSONObject(dataContent);

            // A template-fixed approver is shown with its delete button hidden; if no local
            // contact matches, a placeholder with only the id and a generic name is used.
            String preReceiverGuid=examineData.optString("ckUserId");
            if (!TextUtils.isEmpty(preReceiverGuid)){
                XSTContact preRecever=XSTContact.findContact(preReceiverGuid);
                if (preRecever==null){
                    preRecever=new XSTContact();
                    preRecever.userId=preReceiverGuid;
                    preRecever.name="审批人";
                }
                setReceiver(preRecever,true);
            }

            setToolbarTitle(examineData.optString("title"));
            ActionTracker.getInstance().track(ActionTracker.ActionType.移动办公, examineData.optString("id"));
            JSONObject controls = examineData.optJSONObject("controls");
            JSONArray items = controls.optJSONArray("items");

            // Each template item becomes one view; items that EXView.create cannot build are
            // skipped, so they are neither validated nor submitted.
            for (int i = 0; i < items.length(); i++) {
                JSONObject itemJson = items.getJSONObject(i);
                EXView.ViewOptions options = new EXView.ViewOptions(itemJson);
                EXView view = EXView.create(this, options);
                if (view == null) {
                    Timber.d("create error");
                } else {
                    view.setActionListener(this);
                    examineViews.add(view);
                    contentLayout.addView(view);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

        // The label is HTML so the required-field star can be drawn in red.
        String contactHint= "审批人/执行人"+"<font color=\"#aa2222\">*</font>";
        TextView contactLabelHint= (TextView) findViewById(R.id.contactlabel);
        contactLabelHint.setText(Html.fromHtml(contactHint));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Results that come in as a new intent are routed by ccMode. A "longids" list is parsed
        // entry by entry: ids that are not numbers are logged and skipped, as are ids with no
        // local contact and repeats of a userId already taken. For example, ["12", "12", "x"]
        // yields at most one contact.
        if(ccMode){
            ArrayList<String> selectIds=intent.getStringArrayListExtra("longids");
            if (selectIds==null){ // ContactSelectActivity mode 4 answers with one "cid"
                XSTContact contact = XSTContact.findById(intent.getLongExtra("cid", -1L));
                if (contact != null)
                    addCcContact(contact);
                return;
            }
            List<XSTContact> contacts=new ArrayList<>();
            Set<String>adds=new HashSet<>();
            for (String idStr:selectIds){
                try {
                    XSTContact contactTemp=XSTContact.findById(Long.parseLong(idStr));
                    if (contactTemp==null){
                        continue;
                    }
                    if (adds.contains(contactTemp.userId)){
                        continue;
                    }
                    adds.add(contactTemp.userId);
                    contacts.add(contactTemp);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            addCcContacts(contacts);
        }else{
            XSTContact contact = XSTContact.findById(intent.getLongExtra("cid", -1L));
            if (contact != null)
                setReceiver(contact);
        }
    }

    private void setReceiver(XSTContact contact) {
        setReceiver(contact,false);
    }

    /**
     * With disable true the delete button is hidden, so the receiver cannot be cleared from this
     * screen; the avatar falls back to the default photo when the contact has no image URL.
     */
    private void setReceiver(XSTContact contact,boolean disable) {
        receiver = contact;
        ImageView contactFace= (ImageView) findViewById(R.id.contacface);
        if (disable){
            findViewById(R.id.contactDelete).setVisibility(View.GONE);
        }else{
            findViewById(R.id.contactDelete).setVisibility(View.VISIBLE);
        }
        TextView contactTitle= (TextView) findViewById(R.id.contacttitle);
        contactTitle.setText(contact.name);
        if(CommonUtils.isBlank(contact.imageUrl))
            contactFace.setImageResource(R.drawable.defphoto);
        else
            Picasso.with(this).load(contact.imageUrl).placeholder(R.drawable.defphoto).into(contactFace);
    }


    /**
     * Adds only contacts whose userId is not already in ccContacts. Because they pass through a
     * HashSet, the order in which the new ones are appended is not fixed. The list then scrolls to
     * the last cell, which is the trailing "add" cell.
     */
    private void addCcContacts(List<XSTContact>contacts){
        Set<XSTContact> sets=new HashSet<>();
        if(ccContacts.size()>0){
            for(XSTContact outer:contacts){
                boolean contain=false;
                for (XSTContact inner:ccContacts){
                    if (outer.userId.equals(inner.userId)){
                        contain=true;
                        break;
                    }
                }
                if (!contain){
                    sets.add(outer);
                }
            }
        }else{
            sets.addAll(contacts);
        }
        ccContacts.addAll(sets);
        contactAdapter.notifyDataSetChanged();
        contactRecycler.scrollToPosition(contactAdapter.getItemCount()-1);
    }
    /**
     * ccContact is recorded even when a contact with the same userId is already listed, in which
     * case nothing is added to the list.
     */
    private void addCcContact(XSTContact contact){
        ccContact=contact;
        for (XSTContact in:ccContacts){
            if(in.userId.equals(contact.userId))
                return;
        }
        ccContacts.add(contact);
        contactAdapter.notifyDataSetChanged();
        contactRecycler.scrollToPosition(contactAdapter.getItemCount()-1);
    }
    @Override
    public void onAction(EXView exView, int type) {
        Timber.d("%s   %d", exView.options.title, type);
        if (exView instanceof EXViewPhoto && type == 1) {
            int maxCount = 9;
            if (((EXViewPhoto) exView).getSelectImageCount() >= maxCount) {
                Toast.makeText(this, "图片已到达上限", Toast.LENGTH_SHORT).show();
                return;
            }
            photoView = (EXViewPhoto) exView;
            popupHelper.show2(findViewById(R.id.main));
            popupHelper.maxCount = (maxCount - photoView.getSelectImageCount());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // CompressActivity answers with result code 2016 and a "path" extra; a missing path is
        // reported by toast rather than uploaded.
        if (requestCode==1027&& resultCode==2016){
            String imagePath = data.getStringExtra("path");
            try {
                if (imagePath == null) {
                    throw new Exception("file not found");
                }
                List<String> paths=new ArrayList<>();
                paths.add(imagePath);
                uploadNext(paths);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "文件未找到", Toast.LENGTH_SHORT).show();
            }
        }

        // Gallery (1025) and camera (1026) images both go through CompressActivity first. The
        // gallery image comes from the result's data URI, and the camera image from photoUri.
        if (resultCode == RESULT_OK && (requestCode == 1025 || requestCode == 1026)) {
            Uri uri = requestCode == 1025 ? data.getData() : photoUri;
            Intent intent=new Intent(this,CompressActivity.class);
            intent.setData(uri);
            startActivityForResult(intent,1027);

        }

        // Each cloud-disk result replaces the previous selection entirely: old item views are
        // removed, and both fileItems and attachGuids are rebuilt from the returned array.
        if (requestCode == 2 && resultCode == CloudDiskActivity.RESULT_SELECT) {
            String clouddiskFileJson = data.getStringExtra("select_clouddisk_file");
            try {
                JSONArray clouddiskFileJsonArray = new JSONArray(clouddiskFileJson);
                for (FileItemView oldItemView:fileItems){
                    fileLayout.removeView(oldItemView);
                }
                fileItems.clear();

                if (attachGuids==null){
                    attachGuids=new ArrayList<String>();
                }
                attachGuids.clear();
                //add new
                for (int i = 0; i < clouddiskFileJsonArray.length(); i++) {
                    FileItemView itemView=new FileItemView(this);
                    JSONObject fileJson = clouddiskFileJsonArray.getJSONObject(i);
                    attachGuids.add(fileJson.optString("guid"));
                    XSTFile diskFile = XSTFile.findAndCreateByJson(fileJson);
                    itemView.setup(diskFile);
                    itemView.setMode(FileItemView.DisplayMode.Edit);
                    itemView.setListener(this);
                    fileItems.add(itemView);
                    fileLayout.addView(itemView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // 1028 and 1029 are the receiver and cc picks made through MasterTeacherSelectActivity; a
        // userid that has no contact in the teacher groups only shows a toast.
        if (resultCode == RESULT_OK && requestCode== 1028){
            String receiverId=data.getStringExtra("userid");
            XSTContact exreceiver=XSTContact.findContact(receiverId,XSTContact.Type_AllMyTeacherGroup);
            if (exreceiver!=null){
                setReceiver(exreceiver);
            }else{
                Toast.makeText(this,"未找到此联系人",Toast.LENGTH_SHORT).show();
            }
        }
        if (resultCode == RESULT_OK && requestCode== 1029){
            String receiverId=data.getStringExtra("userid");
            XSTContact exreceiver=XSTContact.findContact(receiverId,XSTContact.Type_AllMyTeacherGroup);
            if (exreceiver!=null){
                addCcContact(exreceiver);
            }else{
                Toast.makeText(this,"未找到此联系人",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Package-private so PopupMenuItemListener can start the same gallery pick.
     */
    final void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 1025);
    }

    /**
     * Inserts an empty MediaStore image row to get a URI the camera writes into, then keeps it in
     * photoUri for the result.
     */
    final void takePhoto() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "image");
        photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = CommonUtils.createCameraIntent(photoUri);
        startActivityForResult(intent, 1026);
    }


    @Override
    public void onPhotosSelected(List<String> paths) {
        uploadNext(paths);
    }


    /**
     * Uploads the head of the list and starts the next upload only from the callback, so uploads
     * run one after another, each with its own loading dialog. The list is consumed as it goes, so
     * it must be mutable. A successful response's first id in "data" is added to photoView; a
     * failed upload is dropped and the next one still starts.
     */
    private void uploadNext(final List<String> paths) {
        if (paths.size() > 0) {
            final String path = paths.get(0);
            final Dialog dialog = CommonUtils.showLoading(this);
            XSTApp.instance.getRequestManager().uploadImage(path, new ApiClient.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(boolean success, String errorMessage, JSONObject json, int code) {
                    paths.remove(path);
                    uploadNext(paths);
                    dialog.dismiss();
                    if (success) {
                        JSONArray ids = json.optJSONArray("data");
                        if (ids.length() > 0) {
                            photoView.addPhoto(ids.optString(0));
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.submit){
            submitExamine();
        }else if(v.getId()==R.id.contactDelete){
            receiver=null;
            v.setVisibility(View.GONE);
            ImageView contactFace= (ImageView) findViewById(R.id.contacface);
            TextView contactTitle= (TextView) findViewById(R.id.contacttitle);
            contactTitle.setText("");
            contactFace.setImageResource(R.drawable.ic_add);
        }else if(v.getId()==R.id.contacface)
        {
            if (receiver==null){
                ccMode=false;
                // interactive_type 911 picks from MasterTeacherSelectActivity with request code
                // 1028. Other types use ExamineSelectActivity and pass this class along, and that
                // result comes in through onNewIntent.
                if(this.getIntent().getIntExtra("interactive_type", 0) == 911){
                    MasterTeacherSelectActivity.start(this, getIntent().getStringExtra("schoolid"), 1028);
                }else {
                    ExamineSelectActivity.startWithSchool(this, getIntent().getStringExtra("schoolid"), this.getClass());
                }
            }
        }else if(v.getId()==R.id.ccselect)
        {
            if (ccContact==null){
                ccMode=true;
                if(this.getIntent().getIntExtra("interactive_type", 0) == 911){
                    MasterTeacherSelectActivity.start(this, getIntent().getStringExtra("schoolid"), 1029);
                }else {
                    Intent intent = new Intent(this, ContactSelectActivity.class);
                    intent.putExtra("type", XSTContact.Type_TeacherGroup);
                    intent.putExtra("mode", 4);
                    intent.putExtra("activityclass",ExamineSubmitActivity.class);
                    startActivity(intent);
                }
            }else{
                // The contact leaves the cc list, which redraws its cells, so it is not submitted.
                ccContacts.remove(ccContact);
                ccContact=null;
                ImageView cccontactFace= (ImageView) findViewById(R.id.cccontacface);
                TextView cccontactTitle= (TextView) findViewById(R.id.cccontacttitle);
                cccontactTitle.setText("");
                cccontactFace.setImageResource(R.drawable.ic_add);
                contactAdapter.notifyDataSetChanged();
            }
        }
        else if(v.getId()==R.id.addfile)
        {
            // attachGuids is passed so the cloud-disk picker receives the current selection; its
            // answer comes back with request code 2.
            CloudDiskActivity.start(this,XSTApp.instance.account,attachGuids,2);
        }
    }


    /**
     * Every view is checked, not just up to the first invalid one, and then the receiver is
     * checked. Only then is the payload built and sent behind a loading dialog.
     */
    private void submitExamine() {
        boolean allValid = true;
        for (EXView view : examineViews) {
            if (!view.isValid()) {
                allValid = false;
            }
        }
        if (allValid == false) {
            Toast.makeText(this, "内容未填写完整", Toast.LENGTH_SHORT).show();
            return;
        }
        if(receiver == null){
            Toast.makeText(this, "请选择接收人", Toast.LENGTH_SHORT).show();
            return;
        }
        final Dialog dialog = CommonUtils.showLoading(this);
        String payload = buildSubmitJson();
        XSTApp.instance.getRequestManager().submitRawPayload(payload, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, String errorMessage, JSONObject responseData, int code) {
                dialog.dismiss();
                if (success) {
                    String id = examineData.optString("id");
                    ActionTracker.getInstance().track(ActionTracker.ActionType.移动办公_提交, id);
                    Toast.makeText(ExamineSubmitActivity.this, "审批提交成功", Toast.LENGTH_SHORT).show();
                    List<XSTContact> contacts = new ArrayList<>();
                    contacts.add(receiver);
                    // result data : int flowId
                    updateLastUsed();
                    sendNotice(contacts, "" + responseData.optInt("data", 0));
                    finish();
                } else {
                    Toast.makeText(ExamineSubmitActivity.this, String.format("%s", errorMessage), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Stamps the receiver's lastExamine and every cc contact's lastChaosong with the current time
     * and saves each contact.
     */
    private void updateLastUsed() {
        receiver.lastExamine=System.currentTimeMillis();
        receiver.save();
        for (XSTContact cc:ccContacts){
            cc.lastChaosong=System.currentTimeMillis();
            cc.save();
        }
    }

    /**
     * Builds three strings from the app user's name and the form title: the in-app content, a
     * longer push payload and a title. A failed notice only shows a toast; the submit has already
     * succeeded.
     */
    private void sendNotice(List<XSTContact> contacts, String flowId) {
        String content = String.format("您收到%s发起的%s审批，请及时查看处理。", XSTApp.instance.getName(), examineData.optString("title"));
        String payload = String.format("您收到%s发起的%s审批，请及时登录学事通APP查看处理。", XSTApp.instance.getName(), examineData.optString("title"));
        String title = String.format("%s的%s审批", XSTApp.instance.getName(), examineData.optString("title"));
        XSTApp.instance.getRequestManager().sendExamineNotice(contacts, content, payload, flowId, new ApiClient.ResponseCallback<XSTMessage>() {
            @Override
            public void onResult(boolean success, String errorMessage, XSTMessage message, int code) {
                if (!success) {
                    Toast.makeText(ExamineSubmitActivity.this, "审批通知发送失败", Toast.LENGTH_SHORT).show();
                }
            }
        }, title);
    }

    /**
     * Payload shape: modelId (the template id, read as an int), toUserId, optional
     * chaoSong.toUserIds, optional attachFiles (file ids), and controls.items. A view's getValue
     * may give several objects, and they are flattened in view order. Any exception, such as a
     * non-numeric template id, is logged and null is returned.
     */
    public String buildSubmitJson() {
        try {
            JSONObject rootPayload = new JSONObject();
            rootPayload.put("modelId", examineData.getInt("id"));
            rootPayload.put("toUserId", receiver.userId);

            if(ccContacts.size()>0){
                JSONArray ccArray=new JSONArray();
                for (XSTContact contact:ccContacts){
                    ccArray.put(contact.userId);
                }
                JSONObject ccJson=new JSONObject();
                ccJson.put("toUserIds",ccArray);
                rootPayload.put("chaoSong",ccJson);
            }
            if (fileItems.size()>0){
                JSONArray fileIdArray=new JSONArray();
                for (FileItemView fi:fileItems){
                    fileIdArray.put(fi.file.fileId);
                }
                rootPayload.put("attachFiles",fileIdArray);
            }

            JSONArray items = new JSONArray();
            for (EXView view : examineViews) {
                List<JSONObject> value = view.getValue();
                for (JSONObject j : value)
                    items.put(j);
            }

            JSONObject controls = new JSONObject();
            controls.put("items", items);
            rootPayload.put("controls", controls);
            return rootPayload.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Going back counts as a cancel, tracked only when the template has an id.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        String menuId = examineData.optString("id");
        if (!TextUtils.isEmpty(menuId)) {
            ActionTracker.getInstance().track(ActionTracker.ActionType.移动办公_取消, menuId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up button is tracked as a cancel as well, then the activity finishes before
        // the event is passed on to super.
        if (item.getItemId() == android.R.id.home) {
            String menuId = examineData.optString("id");
            if (!TextUtils.isEmpty(menuId)) {
                ActionTracker.getInstance().track(ActionTracker.ActionType.移动办公_取消, menuId);
            }
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPickFromGallery() {
        pickImage();
    }

    @Override
    public void onTakePhoto() {
        takePhoto();
    }

    /**
     * Removes the attachment's view and list entry, and removes its fileId from attachGuids.
     */
    @Override
    public void onActionClick(FileItemView itemView) {
        fileLayout.removeView(itemView);
        fileItems.remove(itemView);
        attachGuids.remove(itemView.file.fileId);
    }

    @Override
    public void onFileClick(FileItemView itemView) {

    }

    class ContactHolder extends RecyclerView.ViewHolder{
        TextView contactTitle;
        ImageView contactFace,contactDelete;
        ContactHolder(View itemView){
            super(itemView);
            contactTitle= (TextView) itemView.findViewById(R.id.cccontacttitle);
            contactFace= (ImageView) itemView.findViewById(R.id.cccontacface);
            contactDelete= (ImageView) itemView.findViewById(R.id.ccContactDelete);
        }
    }
    /**
     * Lays the cc contacts out in a horizontal list. Each cell's clickable view carries its
     * position as a tag, so a single onClick serves both deleting a contact and adding one.
     */
    private class ContactAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ContactHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            LinearLayoutManager manager = new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(manager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
        }


        public ContactHolder inflateHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cc_contact_adapter, parent, false);
            ContactHolder holder=new ContactHolder(view);
            return holder;
        }

        /**
         * Contact cells bind the delete button and clear the face's listener; the trailing cell
         * does the reverse and shows the add icon. A pending image load is cancelled first, so a
         * recycled holder does not receive a stale avatar.
         */
        public void bindHolder(ContactHolder holder, int position) {
            if(position < ccContacts.size()){
                holder.contactDelete.setTag(position);
                holder.contactDelete.setOnClickListener(this);
                holder.contactFace.setOnClickListener(null);
                holder.contactDelete.setVisibility(View.VISIBLE);
                XSTContact contact = ccContacts.get(position);
                holder.contactTitle.setText(contact.name);
                Picasso.with(getApplication()).cancelRequest(holder.contactFace);
                if (CommonUtils.isBlank(contact.imageUrl))
                    holder.contactFace.setImageResource(R.drawable.defphoto);
                else
                    Picasso.with(getApplication()).load(contact.imageUrl).placeholder(R.drawable.defphoto).into(holder.contactFace);
            }else{
                holder.contactFace.setTag(position);
                holder.contactFace.setOnClickListener(this);
                holder.contactDelete.setOnClickListener(null);
                holder.contactFace.setImageResource(R.drawable.ic_add);
                holder.contactTitle.setText(null);
                holder.contactDelete.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // One more than the contacts, for the add cell: with 2 contacts there are 3 cells, and
            // position 2 adds.
            return ccContacts.size()+1;
        }

        @Override
        public void onClick(View v) {
            // A tag below the list size deletes by index; otherwise a picker is opened in cc mode.
            // The non-911 path passes the current cc userIds to ExamineSelectActivity, and the
            // choice returns through onNewIntent.
            int pos=(int)v.getTag();
            if(pos<ccContacts.size()){
                //delete
                ccContacts.remove(pos);
                notifyDataSetChanged();
            }else{
                //add cc contact
                ccMode=true;
                if (ExamineSubmitActivity.this.getIntent().getIntExtra("interactive_type", 0) == 911) {
                    MasterTeacherSelectActivity.start(ExamineSubmitActivity.this, ExamineSubmitActivity.this.getIntent().getStringExtra("schoolid"), 1029);
                }else{
                    ArrayList<String>longids=new ArrayList<>();
                    for (XSTContact contact:ccContacts){
                        longids.add(contact.userId);
                    }
                    ExamineSelectActivity.startWithMembers(ExamineSubmitActivity.this,ExamineSubmitActivity.this.getIntent().getStringExtra("schoolid"),longids,ExamineSubmitActivity.class);
                }
            }
        }
    }
}
