/*
 * Lets the user pick the conversation or contact group that a message should be forwarded or
 * shared to. Callers use the static launchers, which pack text, a local file path, a cloud file
 * id, an audio length and a type into intent extras. onCreate reads these back, fills gaps from
 * content shared by other apps, and lists recent sessions under a header with two group buttons.
 * Choosing a session hands every value to MessageListActivity and closes this screen. The header
 * buttons pass the same values, plus mode, member list, target class and school id, to
 * ContactSelectActivity.
 */
package net.torvonia.app.xstapp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.manager.FileHelper;
import net.torvonia.app.xstapp.messagelist.MessageListActivity;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTFile;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.model.XSTMessageSession;
import net.torvonia.app.xstapp.ui.LoadingDialog;
import net.torvonia.app.xstapp.utils.CommonUtils;

public class ContactSelectMainActivity extends CenterTitleActivity implements View.OnClickListener{
    /**
     * Sessions shown in the list; the adapter indexes this list by position, and it stays empty
     * unless mode is 1.
     */
    private List<XSTMessageSession> sessions;
    /**
     * Selection mode from the "mode" extra, defaulting to 1; only 1 loads sessions, and only 3
     * reads a member list to pass on.
     */
    private int mode = 1;
    private String text = "";
    private String filePath = "";
    private String cloudFile = "";
    /**
     * Message type handed to the next screen; -1 means no type was known.
     */
    private int msgType = -1;
    private long audioLength = 0;
    /**
     * Read from the "xstmsgid" extra, -1 when absent, and forwarded unchanged by both the session
     * click and the header buttons.
     */
    private long xstMsgId;

    /**
     * Routes a message to the matching launcher by type. XSTMessage.TYPE_AUDIO is dropped silently
     * without a local file path, and XSTMessage.TYPE_FILE is dropped when no file record is found; every
     * other type is sent as text.
     */
    public static void sendMessage(Activity activity , XSTMessage message){
        if (message.messageType== XSTMessage.TYPE_AUDIO){
            if (!CommonUtils.isBlank(message.filePath)){
                launchWithAudio(activity,message.messageText,message.filePath,message.audioLength,message.messageType);
            }
        }else if (message.messageType== XSTMessage.TYPE_IMAGE){
            if (!CommonUtils.isBlank(message.filePath)){
                // An image already on disk goes through the same launcher as audio, which carries
                // the path, length and type together.
                launchWithAudio(activity, message.messageText, message.filePath, message.audioLength, message.messageType);
            }else{
                // the file is not local yet: download it first, then forward
                final Dialog loadingDialog = new LoadingDialog(activity);
                loadingDialog.show();
                // The dialog stays up until the download callback runs; on failure it is only
                // dismissed and nothing is launched. The launch uses the message handed to the
                // callback, not the one passed in.
                XSTApp.instance.getNotifier().downloadToCache(message, new FileHelper.MessageCallback() {
                    @Override
                    public void onDownloaded(boolean success, XSTMessage message) {
                        loadingDialog.dismiss();
                        if (success){
                            launchWithAudio(activity, message.messageText, message.filePath, message.audioLength, message.messageType);
                        }
                    }
                });
            }
        } else if (message.messageType== XSTMessage.TYPE_FILE){
            // A file message is forwarded by its cloud record; when no stored XSTFile matches the
            // cloud id, nothing happens.
            XSTFile file = XSTFile.findFile(message.cloudFile);
            if (file!=null){
                launchWithFile(activity,file);
            }
        }else{
            launchWithText(activity, message.messageText,message.messageType);
        }
    }

    /**
     * Only text and type are set, so onCreate reads filepath and cloudfile as null and then tries
     * content shared by other apps.
     */
    public static void launchWithText(Activity activity, String text, int msgType){
        Intent intent = new Intent(activity,ContactSelectMainActivity.class);
        intent.putExtra("text",text);
        intent.putExtra("msgtype",msgType);
        activity.startActivity(intent);
    }

    /**
     * Only the file id travels, with the type fixed at XSTMessage.TYPE_FILE; no text is sent.
     */
    public static void launchWithFile(Activity activity, XSTFile file){
        Intent intent = new Intent(activity,ContactSelectMainActivity.class);
        intent.putExtra("cloudfile",file.fileId);
        intent.putExtra("msgtype", XSTMessage.TYPE_FILE);
        activity.startActivity(intent);
    }

    /**
     * Serves both audio and local images. The receiving onCreate first treats the non-empty path
     * as an image, and the msgtype extra then replaces that guess.
     */
    public static void launchWithAudio(Activity activity, String text, String filePath, long audioLength, int msgType){
        Intent intent = new Intent(activity,ContactSelectMainActivity.class);
        intent.putExtra("text",text);
        intent.putExtra("filepath",filePath);
        intent.putExtra("audiolength",audioLength);
        intent.putExtra("msgtype", msgType);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_select_main);
        // The type is first guessed from the payload: a path means image and text means text. Text
        // wins when both exist because it is checked second.
        filePath = getIntent().getStringExtra("filepath");
        if (!TextUtils.isEmpty(filePath)) msgType = XSTMessage.TYPE_IMAGE;

        text = getIntent().getStringExtra("text");
        if (!TextUtils.isEmpty(text)) msgType = XSTMessage.TYPE_TEXT;

        cloudFile = getIntent().getStringExtra("cloudfile");
        // The explicit msgtype extra, or -1 if it is missing, replaces whatever was guessed above;
        // only the shared-content fallbacks below can change it again.
        msgType = getIntent().getIntExtra("msgtype",-1);

        xstMsgId = getIntent().getLongExtra("xstmsgid",-1);

        audioLength = getIntent().getLongExtra("audiolength",0);
        // fall back to content shared from other apps
        if (TextUtils.isEmpty(text)){
            // Shared text is looked up only when the intent carried none. Without a login token,
            // any non-empty shared text, image or file shows a not-logged-in toast and calls
            // finish.
            text = CommonUtils.getSharedText(this);
            if (!TextUtils.isEmpty(text)) msgType = XSTMessage.TYPE_TEXT;

            if (TextUtils.isEmpty(XSTApp.instance.getToken())){
                if (!TextUtils.isEmpty(text)) {
                    Toast.makeText(this, "学事通未登录!", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
        if (TextUtils.isEmpty(filePath)){
            List<String> filePaths = CommonUtils.getSharedImagePaths(this);
            // Only the first shared image is used; when two images are shared, the second is
            // ignored.
            if (filePaths!=null && filePaths.size()>0){
                filePath = filePaths.get(0);
                if (!TextUtils.isEmpty(filePath)) msgType = XSTMessage.TYPE_IMAGE;
                if (TextUtils.isEmpty(XSTApp.instance.getToken())){
                    if (!TextUtils.isEmpty(filePath)) {
                        Toast.makeText(this, "学事通未登录!", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            }
        }
        // Other shared files are tried only if no image was found, and they take XSTMessage.TYPE_LOCAL_FILE
        // instead of XSTMessage.TYPE_IMAGE.
        if (TextUtils.isEmpty(filePath)){
            List<String> filePaths = CommonUtils.getSharedFilePaths(this);
            if (filePaths!=null && filePaths.size()>0){
                filePath = filePaths.get(0);
                if (!TextUtils.isEmpty(filePath)) msgType = XSTMessage.TYPE_LOCAL_FILE;
                if (TextUtils.isEmpty(XSTApp.instance.getToken())){
                    if (!TextUtils.isEmpty(filePath)) {
                        Toast.makeText(this, "学事通未登录!", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            }
        }
        setupToolbar();
        setToolbarTitle("选择联系人");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // In mode 3 the incoming member list is kept so the header buttons can pass it on; in
        // other modes memberList stays null and null is forwarded.
        mode = getIntent().getIntExtra("mode",1);
        if (mode==3) {
            memberList = getIntent().getStringArrayListExtra("memberlist");
        }
        // Modes other than 1 get an empty list, so only the header row appears.
        if (mode==1) {
            sessions = XSTMessageSession.findGroupAndClassAndSingle();
        }else {
            sessions = new ArrayList<XSTMessageSession>();
        }
        listView = (ListView) findViewById(R.id.list);
        View header = LayoutInflater.from(this).inflate(R.layout.header_csm,null);
        // The header occupies position 0, so list positions run one ahead of session indices; the
        // click handler therefore works from item ids, not positions.
        listView.addHeaderView(header);
        listView.setAdapter(new ContactListAdapter());
        header.findViewById(R.id.csm_parents).setOnClickListener(this);
        header.findViewById(R.id.csm_teacher).setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the header row has no session id
                if (id<1) return;
                // Every payload field is forwarded so MessageListActivity can send it into the
                // chosen session. This screen then finishes, so Back does not return to it.
                Intent intent =new Intent(ContactSelectMainActivity.this, MessageListActivity.class);
                intent.putExtra("xstsession",id);
                intent.putExtra("text",text);
                intent.putExtra("filepath",filePath);
                intent.putExtra("msgtype",msgType);
                intent.putExtra("audiolength",audioLength);
                intent.putExtra("cloudfile",cloudFile);
                intent.putExtra("xstmsgid",xstMsgId);

                startActivity(intent);
                finish();
            }
        });
    }
    private ListView listView;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without forwarding anything.
        if (item.getItemId()==android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Null unless mode is 3; both header buttons forward it as it stands.
     */
    private ArrayList<String> memberList;
    @Override
    public void onClick(View v) {
        // Both buttons open ContactSelectActivity with the same payload and differ only in contact
        // type and group title. Unlike a session click, this activity stays open underneath.
        if (v.getId()==R.id.csm_parents){
            Intent intent = new Intent(this,ContactSelectActivity.class);
            intent.putExtra("type",XSTContact.Type_ClassGroup);
            intent.putExtra("mode",mode);
            intent.putExtra("text",text);
            intent.putExtra("filepath",filePath);
            intent.putExtra("cloudfile",cloudFile);
            intent.putExtra("audiolength",audioLength);
            intent.putExtra("msgtype",msgType);
            intent.putExtra("group_name","班级");
            intent.putStringArrayListExtra("memberlist",memberList);
            // Target class and school id are copied from this activity's own intent and arrive as
            // null when the caller did not set them.
            intent.putExtra("activityclass",getIntent().getSerializableExtra("activityclass"));
            intent.putExtra("schoolid",getIntent().getStringExtra("schoolid"));
            intent.putExtra("xstmsgid",xstMsgId);

            startActivity(intent);
        }else if (v.getId()==R.id.csm_teacher){
            Intent intent = new Intent(this, ContactSelectActivity.class);
            intent.putExtra("type",XSTContact.Type_TeacherGroup);
            intent.putExtra("mode",mode);
            intent.putExtra("text",text);
            intent.putExtra("filepath",filePath);
            intent.putExtra("group_name","组织架构");
            intent.putExtra("cloudfile",cloudFile);
            intent.putExtra("audiolength",audioLength);
            intent.putExtra("msgtype",msgType);
            intent.putExtra("activityclass",getIntent().getSerializableExtra("activityclass"));
            intent.putStringArrayListExtra("memberlist",memberList);
            intent.putExtra("xstmsgid",xstMsgId);

            intent.putExtra("schoolid",getIntent().getStringExtra("schoolid"));
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("kamilog", "onDestroy");
    }

    /**
     * Adapts sessions to rows. getItemId returns the session's id, which the click handler
     * forwards as "xstsession".
     */
    class ContactListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return sessions.size();
        }

        @Override
        public Object getItem(int position) {
            return sessions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return sessions.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so each branch below sets the visibility and image of every view
            // it touches, overwriting the previous row's state.
            if (convertView ==null){
                convertView= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_csm_session,null,false);
            }
            XSTMessageSession session = sessions.get(position);
            View top = convertView.findViewById(R.id.top);
            // The top block is shown only on the first session row.
            if (position==0){
                top.setVisibility(View.VISIBLE);
            }else {
                top.setVisibility(View.GONE);
            }
            // Single chats show one avatar, falling back to the default photo when the session has
            // no image URL; other sessions show a four-image grid instead.
            if (session.sessionType==XSTMessageSession.TYPE_SINGLE){
                ((TextView)convertView.findViewById(R.id.textView)).setText(session.fromTitle);
                convertView.findViewById(R.id.imagelayout).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.imagegroup).setVisibility(View.GONE);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
                if (session.sessionType==XSTMessageSession.TYPE_SINGLE&&!CommonUtils.isBlank(session.images)) {
                    Picasso.with(ContactSelectMainActivity.this).load(session.images).resizeDimen(R.dimen.groupfacesize,R.dimen.groupfacesize).into(imageView);
                }else {
                    Picasso.with(ContactSelectMainActivity.this).load(R.drawable.defphoto).into(imageView);
                }
            }else {
                ((TextView)convertView.findViewById(R.id.textView)).setText(session.fromTitle+" ("+session.receiverCount+"人)");
                // The group label has already been set with the receiver count appended; here the
                // single avatar is hidden and the grid is shown.
                convertView.findViewById(R.id.imagelayout).setVisibility(View.GONE);
                convertView.findViewById(R.id.imagegroup).setVisibility(View.VISIBLE);
                ImageView[] imageViews = new ImageView[]{
                        (ImageView) convertView.findViewById(R.id.image_1),
                        (ImageView) convertView.findViewById(R.id.image_2),
                        (ImageView) convertView.findViewById(R.id.image_3),
                        (ImageView) convertView.findViewById(R.id.image_4)
                };
                List<String> images = session.optImages();
                // Each of the four slots loads the matching image if there is one. Otherwise any
                // pending load is cancelled before the default is set, so a recycled view's late
                // download cannot overwrite it. For example, with two images slots 0 and 1 load
                // and slots 2 and 3 show the default.
                for (int i=0;i<imageViews.length;i++){
                    if (i<images.size()){
                        Picasso.with(ContactSelectMainActivity.this).load(images.get(i)).placeholder(R.drawable.defphoto).into(imageViews[i]);
                    }else {
                        Picasso.with(ContactSelectMainActivity.this).cancelRequest(imageViews[i]);
                        imageViews[i].setImageResource(R.drawable.defphoto);
                    }
                }
            }
            return convertView;
        }
    }
}
