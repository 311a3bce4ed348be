/*
 * Shows the messages of one session (notices, homework, scores, approvals, attendance, system,
 * forms or collaboration reminders, chosen by the session type) as a RecyclerView list, with a
 * filter for all, sent or received messages and a menu for starting a new item in a school.
 * reloadMessages reads the session's messages from the local store and sortMessages puts unread
 * received ones first; NoticeAdapter then binds each row according to the session type.
 * MessageViewHolder sends taps and context-menu choices back to openMessage, deleteMessage,
 * showCommentDialog and copyMessageText. While resumed, the activity listens to the app store for
 * added and updated messages and patches the list in place. The shared messages and session fields
 * are replaced on reload, and session must be loaded before any holder is built because holder
 * constructors read it.
 */
package net.torvonia.app.xstapp.messagelist;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.activity.ImageViewActivity;
import net.torvonia.app.xstapp.activity.WapActivity;
import net.torvonia.app.xstapp.activity.examine.ExamineDetailActivity;
import net.torvonia.app.xstapp.activity.examine.ExamineTomeActivity;
import net.torvonia.app.xstapp.activity.homework.newversion.EditHomeworkActivity;
import net.torvonia.app.xstapp.activity.homework.newversion.HomeworkDetailActivity;
import net.torvonia.app.xstapp.manager.ActionTracker;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.manager.InteractiveAppManager;
import net.torvonia.app.xstapp.manager.MessageManager;
import net.torvonia.app.xstapp.interactive.examine.ExamineMainActivity;
import net.torvonia.app.xstapp.interactive.leave.LeaveExamineDetailActivity;
import net.torvonia.app.xstapp.interactive.leave.LeaveExamineTomeActivity;
import net.torvonia.app.xstapp.interactive.scoreinput.ScoreListActivity;
import net.torvonia.app.xstapp.interactive.scoreinput.ScoreSettingActivity;
import net.torvonia.app.xstapp.model.AppInfo;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.model.XSTMessageSession;
import net.torvonia.app.xstapp.ui.FileItemView;
import net.torvonia.app.xstapp.utils.CommonUtils;
import net.torvonia.app.xstapp.utils.ContactNavigator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class NoticeListActivity extends CenterTitleActivity implements MessageManager.MessageUpdateListener, MessageManager.MessageAddListener {

    /**
     * Opens the list for a session id with no filter extra, so onCreate falls back to filter 1
     * (all messages).
     */
    public static void openSession(Activity context, long sessionId) {
        Intent intent = new Intent(context, NoticeListActivity.class);
        intent.putExtra("xstsession", sessionId);
        context.startActivity(intent);
    }

    /**
     * Same as openSession but also passes a filter value: 2 shows only sent messages, 3 only
     * received ones, and any other value shows all.
     */
    public static void openSessionWithFilter(Activity context, long sessionId, int filter) {
        Intent intent = new Intent(context, NoticeListActivity.class);
        intent.putExtra("xstsession", sessionId);
        intent.putExtra("filter", filter);
        context.startActivity(intent);
    }

    /**
     * One row of the list. The message field is reassigned by bindMessage each time the recycled
     * holder is bound, so the click and menu handlers always act on the message currently shown.
     */
    class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        public XSTMessage message;
        public final TextView titleView;
        public final TextView contentView;

        public final TextView dateView;
        public final TextView unreadView;
        public final TextView commentView;
        public final TextView rightLabelView;
        public final TextView subjectNameView;
        public final TextView smsCountView;
        public final ImageView avatarView;
        public final ImageView faceView;
        public final View bottomView;
        public final View appLayout;
        public final View tagView;
        public final View smsIcon;
        public final TextView appNameView;
        public final TextView appTitleView;
        public final LinearLayout fileLayout;

        public MessageViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView)itemView.findViewById(R.id.title);
            contentView = (TextView) itemView.findViewById(R.id.textView);
            dateView = (TextView)itemView.findViewById(R.id.date);
            unreadView = (TextView)itemView.findViewById(R.id.unread);
            commentView = (TextView)itemView.findViewById(R.id.comment);
            rightLabelView = (TextView)itemView.findViewById(R.id.rightlabel);
            subjectNameView = (TextView)itemView.findViewById(R.id.subjectname);
            smsCountView = (TextView)itemView.findViewById(R.id.smscounttext);
            avatarView = (ImageView) itemView.findViewById(R.id.imageView);
            faceView = (ImageView)itemView.findViewById(R.id.face);
            bottomView = itemView.findViewById(R.id.bottom);
            appLayout = itemView.findViewById(R.id.msg_applayout);
            tagView = itemView.findViewById(R.id.msg_tag);
            smsIcon = itemView.findViewById(R.id.smsicon);
            appNameView = (TextView)itemView.findViewById(R.id.msg_appname);
            appTitleView = (TextView)itemView.findViewById(R.id.msg_apptitle);
            fileLayout = (LinearLayout) itemView.findViewById(R.id.filelayout);

            // The row, the image, the app strip and the sender face share this one listener;
            // onClick tells them apart by comparing the view it receives.
            itemView.setOnClickListener(this);
            avatarView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
            appLayout.setOnClickListener(this);
            faceView.setOnClickListener(this);

            Resources res = itemView.getResources();
            // The text size is the detail dimension in pixels times the app-wide scale, so a scale
            // of 1.5 on a 40 px dimension gives 60 px text.
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, XSTApp.instance.getTextSizeScale() * res.getDimensionPixelSize(R.dimen.textsize_detail));
            // Only score and homework rows make the bottom statistics strip clickable; for other
            // types a tap there falls through to the whole row.
            if(session.sessionType == XSTMessageSession.TYPE_SCORE || session.sessionType == XSTMessageSession.TYPE_HOMEWORK){
                bottomView.setOnClickListener(this);
            }

            // Reads the outer session field, so holders can only be created after onCreate has
            // loaded the session.
            if(session.sessionType == XSTMessageSession.TYPE_ATTEND || session.sessionType == XSTMessageSession.TYPE_SYSTEM){
                itemView.findViewById(R.id.detail).setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // Dispatches by the tapped view: image opens the full image, app strip opens the
            // citizen card only for messageType 1, face opens the sender's contact page,
            // statistics strip opens MessageDetailActivity, and anything else goes to openMessage.
            if(v == avatarView){
                openImage(message);
            }
            else if(v == appLayout){
                if(message.messageType == 1){
                    CommonUtils.openCitizenCard(NoticeListActivity.this);
                }
            }
            else if(v == faceView){
                String uid = message.fromUser;
                // Uses the cached contact lookup; when the sender is not a known contact the tap
                // does nothing.
                XSTContact contact = getContact(uid);
                if(contact != null) {
                    ContactNavigator.openContactDetail(NoticeListActivity.this, contact, session);
                }
            }
            else if(v == bottomView){
                MessageDetailActivity.start(NoticeListActivity.this, message.uuid, message.isReceive);
            }
            else{
                openMessage(message);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Copy is offered for every session type except attendance.
            if(message.sessionType != XSTMessageSession.TYPE_ATTEND)
                menu.add(0, R.id.msgmenu_copy, 0, "复制").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        copyMessageText(message);
                        return true;
                    }
                });

            // A comment can be left only on a received message that has no comment yet, and never
            // in form, attendance, system, approval, leave-approval, score or homework sessions.
            if(message.isReceive && CommonUtils.isBlank(message.commentText) && message.sessionType != XSTMessageSession.TYPE_FORM && message.sessionType != XSTMessageSession.TYPE_ATTEND && message.sessionType != XSTMessageSession.TYPE_SYSTEM &&
                    message.sessionType != XSTMessageSession.TYPE_EXAMINE && message.sessionType != XSTMessageSession.TYPE_LEAVEEXAMINE && message.sessionType != XSTMessageSession.TYPE_SCORE && message.sessionType != XSTMessageSession.TYPE_HOMEWORK){
                menu.add(0, R.id.msgmenu_comment, 0, "留言").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        showCommentDialog(message);
                        return true;
                    }
                });
            }

            // Delete is offered only once the message is flagged read (isSendReadNotification), so
            // unread messages cannot be removed from this menu.
            if(message.isSendReadNotification == true)
                menu.add(0, R.id.msgmenu_delete, 0, "删除").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The position is read when the item is chosen, so it reflects inserts or
                        // removals made since the menu opened.
                        int pos = getAdapterPosition();
                        deleteMessage(MessageViewHolder.this.message, pos);
                        return true;
                    }
                });
        }
    }

    /**
     * The layout manager is kept so scrollToLatest can ask which rows are visible.
     */
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private NoticeAdapter adapter;
    /**
     * Replaced wholesale by reloadMessages and sortMessages; the adapter reads this field on every
     * call, so a new list shows up after the next notify.
     */
    private List<XSTMessage> messages;
    private XSTMessageSession session;
    /**
     * Cache for plain contact lookups by user id, filled by getContact.
     */
    private Map<String, XSTContact> contactCache;
    private long sessionId;

    private int filterType = 0;
    /**
     * Stays null until onCreateOptionsMenu builds it; maps school id to school name for the start
     * submenu.
     */
    ArrayMap<Integer, String> schoolNames;
    private TextView filterName;
    private ImageView filterImage;
    private View filterPanel;
    private View emptyLayout;
    /**
     * Separate cache for contacts found among the teacher-group types, filled by
     * findContactByType.
     */
    private Map<String, XSTContact> typedContactCache = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_list);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        contactCache = new HashMap<>();

        recyclerView = (RecyclerView)findViewById(R.id.list);
        emptyLayout = findViewById(R.id.emptyLayout);

        filterPanel= findViewById(R.id.filtercontent);
        filterName= (TextView)findViewById(R.id.filtername);
        filterImage= (ImageView)findViewById(R.id.filterimage);

        // A missing or unknown session id closes the activity at once, before any list or filter
        // setup runs.
        sessionId = getIntent().getLongExtra("xstsession", 0);
        session = XSTMessageSession.findById(sessionId);
        if(session == null){
            finish();
            return;
        }
        // Marks the session as opened with feedback enabled and saves it before the list is built.
        session.enableFeedBack = true;
        session.save();

        // The filter bar is shown only for homework, notice and score sessions; other session
        // types always list all messages.
        if(!(session.sessionType == XSTMessageSession.TYPE_HOMEWORK || session.sessionType == XSTMessageSession.TYPE_NOTICE || session.sessionType == XSTMessageSession.TYPE_SCORE)){
            findViewById(R.id.filter).setVisibility(View.GONE);
        }

        setToolbarTitle(session.fromTitle);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        messages = new ArrayList<>();
        adapter = new NoticeAdapter();
        recyclerView.setAdapter(adapter);
        // A zero change duration lets notifyItemChanged from onMessageUpdated redraw a row without
        // a crossfade.
        recyclerView.getItemAnimator().setChangeDuration(0);

        ((ImageView)findViewById(R.id.arrow)).setImageDrawable(CommonUtils.tintDrawable(getResources(), R.drawable.ic_arrow_gray_bottom, R.color.colorAccent));
        findViewById(R.id.filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFilterPanel();
            }
        });

        // Both option views read their filter value from the tag that setupFilterOption stores;
        // applyFilter below sets those tags before the user can tap them.
        findViewById(R.id.filter_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFilterPanel();
                applyFilter((int)view.getTag());
            }
        });

        findViewById(R.id.filter_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFilterPanel();
                applyFilter((int) view.getTag());
            }
        });

        filterPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFilterPanel();
            }
        });

        // Without a filter extra the list starts on 1, which applyFilter treats as all messages.
        int filter = getIntent().getIntExtra("filter", 1);
        // applyFilter also triggers the first reloadMessages, so the list is filled here as well
        // as again in onResume.
        applyFilter(filter);

        // Reports a view action for the session type; leave-approval sessions fall through with no
        // report.
        switch (session.sessionType){
            case XSTMessageSession.TYPE_ATTEND:
                ActionTracker.report(ActionTracker.ActionType.查看考勤);
                break;
            case XSTMessageSession.TYPE_NOTICE:
                ActionTracker.report(ActionTracker.ActionType.查看群发通知);
                break;
            case XSTMessageSession.TYPE_COORDINATION:
                ActionTracker.report(ActionTracker.ActionType.查看协作提醒);
                break;
            case XSTMessageSession.TYPE_SYSTEM:
                ActionTracker.report(ActionTracker.ActionType.查看系统消息);
                break;
            case XSTMessageSession.TYPE_SCORE:
                ActionTracker.report(ActionTracker.ActionType.查看成绩通知);
                break;
            case XSTMessageSession.TYPE_HOMEWORK:
                ActionTracker.report(ActionTracker.ActionType.查看作业);
                break;
            case XSTMessageSession.TYPE_FORM:
                ActionTracker.report(ActionTracker.ActionType.查看表单);
                break;
            case XSTMessageSession.TYPE_EXAMINE:
                ActionTracker.report(ActionTracker.ActionType.查看审批);
                break;

        }
    }

    /**
     * Loads the session's messages for the current filter, drops stale collaboration reminders,
     * sorts unread first and redraws the whole list.
     */
    private void reloadMessages(){
        if(filterType == 2){
            messages = XSTMessage.findByXSTSessionId(sessionId, false, false);
        }
        else if(filterType == 3){
            messages = XSTMessage.findByXSTSessionId(sessionId, true, false);
        }
        else{
            // Only the all-messages case updates the empty layout; with filters 2 or 3 its
            // visibility stays as it was left.
            messages = XSTMessage.findByXSTSessionId(sessionId, false);
            if(messages == null || messages.size() == 0){
                emptyLayout.setVisibility(View.VISIBLE);
            }
            else{
                emptyLayout.setVisibility(View.GONE);
            }
        }

        // 协作提醒处理特殊
        if(session.sessionType == XSTMessageSession.TYPE_COORDINATION){
            // Removals go into a copy while the loop walks the original list, which avoids a
            // ConcurrentModificationException.
            List<XSTMessage> relist = new ArrayList<>(messages);
            for (XSTMessage message : messages){
                // Only reminder-style entries (RemainType_MSG or RemainType_NOTI) point at another
                // message through the link id; other entries are kept as they are.
                if(message.receiveType == XSTMessage.RemainType_MSG || message.receiveType == XSTMessage.RemainType_NOTI){
                    XSTMessage original = XSTMessage.findByUUID(message.getLinkMsgid());
                    // A reminder whose linked message no longer exists is deleted from the store
                    // as well as from the list.
                    if(original == null){
                        message.delete();
                        relist.remove(message);
                        continue;
                    }

                    // The reminder takes over the read state of the message it points to, and once
                    // that message is read the reminder is deleted, so only reminders for unread
                    // items stay.
                    message.isSendReadNotification = original.isSendReadNotification;
                    if(message.isSendReadNotification){
                        message.delete();
                        relist.remove(message);
                    }
                }
            }
            messages = relist;
        }

        // Sorting runs for every session type after filtering, so the unread-first order also
        // holds for collaboration lists.
        sortMessages();
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows or hides the filter options panel with a 250 ms fade and swaps the header arrow
     * between up and down.
     */
    private void toggleFilterPanel(){
        if(filterPanel.getVisibility() == View.GONE){
            filterPanel.setVisibility(View.VISIBLE);

            ((ImageView)findViewById(R.id.arrow)).setImageDrawable(CommonUtils.tintDrawable(getResources(), R.drawable.ic_arrow_gray_top, R.color.colorAccent));
            ValueAnimator animator = ObjectAnimator.ofFloat(filterPanel, "alpha", 0, 1);
            animator.setDuration(250);
            animator.start();
        }
        else{
            ((ImageView)findViewById(R.id.arrow)).setImageDrawable(CommonUtils.tintDrawable(getResources(), R.drawable.ic_arrow_gray_bottom, R.color.colorAccent));
            ValueAnimator animator = ObjectAnimator.ofFloat(filterPanel, "alpha", 1, 0);
            animator.setDuration(250);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The panel is set to GONE only when the fade-out ends; hiding it at once
                    // would cut the fade short.
                    filterPanel.setVisibility(View.GONE);
                }
            });
            animator.start();
        }
    }

    /**
     * Stores the filter, shows its label and icon in the header, fills the two option views with
     * the other two filters and reloads. For example f = 2 leaves options 1 (all) and 3
     * (received).
     */
    private void applyFilter(int f){
        filterType = f;
        switch (f){
            case 2:
                filterName.setText("我发送的");
                filterImage.setImageDrawable(CommonUtils.tintDrawable(getResources(), R.drawable.filter_send, R.color.colorAccent));
                setupFilterOption((ViewGroup) findViewById(R.id.filter_1), 1);
                setupFilterOption((ViewGroup) findViewById(R.id.filter_2), 3);
                break;
            case 3:
                filterName.setText("我收到的");
                filterImage.setImageDrawable(CommonUtils.tintDrawable(getResources(), R.drawable.filter_receive, R.color.colorAccent));
                setupFilterOption((ViewGroup) findViewById(R.id.filter_1), 1);
                setupFilterOption((ViewGroup) findViewById(R.id.filter_2), 2);
                break;
            default:
                filterName.setText("全部");
                filterImage.setImageDrawable(CommonUtils.tintDrawable(getResources(), R.drawable.filter_all, R.color.colorAccent));
                setupFilterOption((ViewGroup) findViewById(R.id.filter_1), 3);
                setupFilterOption((ViewGroup) findViewById(R.id.filter_2), 2);
                break;
        }

        reloadMessages();
    }

    /**
     * Writes the filter value into the option view's tag and sets its icon and label; the view
     * must have the icon as child 0 and the label as child 1.
     */
    private void setupFilterOption(ViewGroup root, int f){
        root.setTag(f);
        switch (f){
            case 2:
                ((ImageView)root.getChildAt(0)).setImageResource(R.drawable.filter_send);
                ((TextView)root.getChildAt(1)).setText("我发送的");
                break;
            case 3:
                ((ImageView)root.getChildAt(0)).setImageResource(R.drawable.filter_receive);
                ((TextView)root.getChildAt(1)).setText("我收到的");
                break;
            default:
                ((ImageView)root.getChildAt(0)).setImageResource(R.drawable.filter_all);
                ((TextView)root.getChildAt(1)).setText("全部");
                break;
        }
    }

    /**
     * Splits messages into received-and-unread versus everything else and joins the two groups,
     * keeping each group's original order. For example received unread A, sent B, received unread
     * C become A, C, B.
     */
    private void sortMessages(){
        List<XSTMessage> unread = new ArrayList<>();
        List<XSTMessage> read = new ArrayList<>();
        for (XSTMessage m : messages){
            // Sent messages never count as unread here, whatever their read flag.
            if(m.isSendReadNotification == false && m.isReceive)
                unread.add(m);
            else
                read.add(m);
        }

        messages = new ArrayList<>();
        messages.addAll(unread);
        messages.addAll(read);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Looks up a contact by user id with a cache; only hits are cached, so a missing contact is
     * searched again on each call.
     */
    private XSTContact getContact(String uid){
        XSTContact contact = contactCache.get(uid);
        if(contact == null) {
            contact = XSTContact.findContact(uid);
            if(contact != null)
                contactCache.put(uid, contact);
        }

        return contact;
    }

    /**
     * Looks up the sender among TeacherGroup contacts first and, if absent, among
     * AllMyTeacherGroup contacts, caching only a found contact.
     */
    private XSTContact findContactByType(String uid){
        XSTContact contact = typedContactCache.get(uid);
        if(contact == null) {
            contact = XSTContact.findContact(uid, XSTContact.Type_TeacherGroup);
            if(contact == null)
                contact = XSTContact.findContact(uid, XSTContact.Type_AllMyTeacherGroup);

            if(contact != null)
                typedContactCache.put(uid, contact);
        }

        return contact;
    }

    /**
     * Store callback for a changed message. It ignores other sessions, finds the row by uuid,
     * swaps in the new object and redraws just that row; an unknown uuid changes nothing.
     */
    @Override
    public void onMessageUpdated(XSTMessage msg) {
        if(msg.xstSessionId != session.getId())
            return;

        for(int i=0;i<messages.size();i++){
            if(msg.uuid.equals(messages.get(i).uuid)){
                messages.set(i, msg);
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Jumps to the top, where new messages are inserted, but only when the last visible row index
     * is above 2.
     */
    private void scrollToLatest(){
        Log.d("kamilog", "po:" + layoutManager.findFirstVisibleItemPosition());
        if(layoutManager.findLastVisibleItemPosition() > 2) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Store callback for a new message. It is dropped unless it belongs to this session with the
     * same receive type and passes the filter (filter 2 drops received, filter 3 drops sent).
     */
    @Override
    public void onMessageAdded(XSTMessage msg) {
        if(msg.xstSessionId != session.getId() || msg.receiveType != session.receiveType)
            return;
        if((filterType == 2 && msg.isReceive) || (filterType == 3 && !msg.isReceive))
            return;


        // Inserted at index 0 without re-sorting, so a new message appears at the top even among
        // unread rows.
        messages.add(0, msg);
        adapter.notifyItemInserted(0);
        scrollToLatest();
    }

    /**
     * Registering here and removing in onPause means store callbacks only reach a resumed
     * activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        XSTApp.instance.getStore().messageUpdateListeners.add(this);
        XSTApp.instance.getStore().messageAddListeners.add(this);

        // The session is read again so changes saved elsewhere while paused appear; if it was
        // deleted the activity closes.
        session = XSTMessageSession.findById(sessionId);
        if(session == null){
            finish();
            return;
        }

        reloadMessages();
        // Clears any system notification for this session, whose id is narrowed from long to int
        // to form the notification id.
        XSTApp.instance.getStore().cancelNotification((int)(long)session.getId());
    }

    @Override
    protected void onPause() {
        super.onPause();
        XSTApp.instance.getStore().messageUpdateListeners.remove(this);
        XSTApp.instance.getStore().messageAddListeners.remove(this);
    }

    /**
     * On closing, counts the still-unread messages and saves that number as the session's
     * new-message count. The null check matters because onCreate can finish before a session is
     * loaded.
     */
    @Override
    public void finish() {
        super.finish();

        int unread = XSTMessage.unreadMessageCount(sessionId);
        if(session != null) {
            session.newmsgCount = unread;
            session.save();
        }
    }

    /**
     * Adapter over the messages field with a single view type; all binding logic lives in
     * bindMessage.
     */
    class NoticeAdapter extends RecyclerView.Adapter{

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindMessage((MessageViewHolder)holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        public MessageViewHolder inflateViewHolder(ViewGroup parent, int viewType){
            // Inflated with no parent, so the row layout's own root layout params are not applied
            // by the inflater.
            View view = LayoutInflater.from(NoticeListActivity.this).inflate(R.layout.item_notice, null, false);
            MessageViewHolder holder = new MessageViewHolder(view);
            return holder;
        }

        /**
         * Fills a recycled holder for the message at pos. Every optional part is reset or set on
         * each bind so a reused row never shows parts of the previous message.
         */
        public void bindMessage(MessageViewHolder holder, int pos){
            XSTMessage msg = messages.get(pos);
            holder.message = msg;

            holder.dateView.setText(CommonUtils.formatMonthDayTime(msg.date));
            holder.bottomView.setVisibility(View.GONE);
            holder.appLayout.setVisibility(View.GONE);
            holder.smsIcon.setVisibility(View.GONE);

            // 考勤，系统消息自动设置为已读
            if(msg.isSendReadNotification == false && (msg.sessionType == XSTMessageSession.TYPE_ATTEND || msg.sessionType == XSTMessageSession.TYPE_SYSTEM)){
                msg.isSendReadNotification = true;
                msg.save();
            }

            if(session.sessionType == XSTMessageSession.TYPE_SYSTEM){
                holder.titleView.setText(session.fromTitle);
                holder.faceView.setImageResource(R.drawable.noti_system);
            }
            else if (session.sessionType == XSTMessageSession.TYPE_EXAMINE) {
                try {
                    // The title comes from notifyTitle in exValue, with the session title as
                    // fallback. If parsing fails, the session title is used.
                    JSONObject obj = new JSONObject(msg.exValue);
                    // An empty or missing notifyTitle falls back to the session title, just as a
                    // parse failure does in the catch below.
                    String notifyTitle = obj.optString("notifyTitle", "");
                    if (TextUtils.isEmpty(notifyTitle)) {
                        notifyTitle = session.fromTitle;
                    }

                    holder.titleView.setText(notifyTitle);
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.titleView.setText(session.fromTitle);
                }

                holder.faceView.setImageResource(R.drawable.shenpi);
            }
            else if (session.sessionType == XSTMessageSession.TYPE_LEAVEEXAMINE) {
                try {
                    // Same title rule as approvals: notifyTitle from the exValue JSON, or the
                    // session title when it is empty or the JSON cannot be parsed.
                    JSONObject obj = new JSONObject(msg.exValue);
                    String notifyTitle = obj.optString("notifyTitle", "");
                    if (TextUtils.isEmpty(notifyTitle)) {
                        notifyTitle = session.fromTitle;
                    }

                    holder.titleView.setText(notifyTitle);
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.titleView.setText(session.fromTitle);
                }

                holder.faceView.setImageResource(R.drawable.shenpi);
            }
            else if(session.sessionType == XSTMessageSession.TYPE_ATTEND){
                holder.titleView.setText(session.fromTitle);
                holder.faceView.setImageResource(R.drawable.kaoqing);
            }
            else if(session.sessionType == XSTMessageSession.TYPE_COORDINATION){
                holder.titleView.setText(session.fromTitle);
                holder.faceView.setImageResource(R.drawable.xiezuo);
            }
            else if(session.sessionType == XSTMessageSession.TYPE_FORM){
                // Shows the default photo first so a recycled row does not keep the previous
                // sender's face while the lookup runs.
                Picasso.with(NoticeListActivity.this).load(R.drawable.defphoto).into(holder.faceView);

                XSTContact contact = findContactByType(msg.fromUser);
                if(contact != null){
                    holder.titleView.setText(contact.getFullName());
                    if(!CommonUtils.isBlank(contact.imageUrl))
                        Picasso.with(NoticeListActivity.this).load(contact.imageUrl).placeholder(R.drawable.defphoto).into(holder.faceView);
                }
                else{
                    holder.titleView.setText("");
                }

                // The content and tag set here are set again by the common code after the type
                // branches.
                holder.contentView.setText(msg.messageText);
                holder.contentView.setVisibility(View.VISIBLE);

                holder.tagView.setVisibility(View.INVISIBLE);
                if(msg.isReceive && msg.isSendReadNotification == false) {
                    holder.tagView.setVisibility(View.VISIBLE);
                }
            }
            else if(session.sessionType == XSTMessageSession.TYPE_NOTICE
                    || session.sessionType == XSTMessageSession.TYPE_SCORE
                    || session.sessionType == XSTMessageSession.TYPE_HOMEWORK){

                // Notice, score and homework rows show the sender looked up among teacher-group
                // contacts, or an empty title when none is found.
                Picasso.with(NoticeListActivity.this).load(R.drawable.defphoto).into(holder.faceView);

                XSTContact contact = findContactByType(msg.fromUser);
                if(contact != null){
                    holder.titleView.setText(contact.getFullName());
                    if(!CommonUtils.isBlank(contact.imageUrl))
                        Picasso.with(NoticeListActivity.this).load(contact.imageUrl).placeholder(R.drawable.defphoto).into(holder.faceView);
                }
                else{
                    holder.titleView.setText("");
                }

                if(msg.isReceive == false){
                    holder.bottomView.setVisibility(View.VISIBLE);

                    // Clamped at zero, so receiverCount 30 with readCount 32 shows 0 rather than
                    // -2.
                    int unread = msg.receiverCount - msg.readCount;
                    if(unread < 0)
                        unread = 0;
                    holder.unreadView.setText(unread + "人");
                    // Score and homework rows show how many have read it; other types show how
                    // many left a comment.
                    if(msg.sessionType == XSTMessageSession.TYPE_SCORE || msg.sessionType == XSTMessageSession.TYPE_HOMEWORK){
                        holder.rightLabelView.setText("APP已读");
                        holder.commentView.setText(msg.readCount  + "人");
                    }
                    else{
                        holder.rightLabelView.setText("APP留言");
                        holder.commentView.setText(msg.commentCount + "人");
                    }

                    // A type other than -1 means the message also went out by SMS; the SMS count
                    // shown is the full receiver count.
                    int type = msg.getSMSType();
                    if(type != -1){
                        holder.smsIcon.setVisibility(View.VISIBLE);
                        holder.smsCountView.setText(Html.fromHtml("短信<font color=\"#ff9b34\">" + msg.receiverCount + "人</font>"));
                    }
                }

                Timber.e( "messageType:%d", msg.messageType);
                // The app strip appears only for messageType 1 and only when the interactive app
                // manager knows that app.
                if(msg.messageType == 1){
                    AppInfo info = InteractiveAppManager.getInstance().getAppInfo(msg.messageType);
                    if(info != null){
                        holder.appLayout.setVisibility(View.VISIBLE);
                        holder.appNameView.setText(info.appName);
                        holder.appTitleView.setText(info.appTitle);
                    }
                }

                // Cleared first because the holder is reused and file views would otherwise pile
                // up across binds.
                holder.fileLayout.removeAllViews();
                if(!TextUtils.isEmpty(msg.cloudFile)){
                    try{
                        // cloudFile holds a JSON array of strings, one per file view; on a parse
                        // error the files added so far stay and the rest are skipped.
                        JSONArray array = new JSONArray(msg.cloudFile);
                        for(int i=0;i<array.length();i++) {
                            FileItemView view = new FileItemView(NoticeListActivity.this);
                            view.setup(array.getString(i));
                            view.setMode(FileItemView.DisplayMode.Display);
                            holder.fileLayout.addView(view);
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            // Blank text hides the content view, so rows with only an image take no space for
            // text.
            if(!CommonUtils.isBlank(msg.messageText)){
                holder.contentView.setText(msg.messageText);
                holder.contentView.setVisibility(View.VISIBLE);
            }
            else{
                holder.contentView.setVisibility(View.GONE);
            }

            if(!CommonUtils.isBlank(msg.fileUrl)){
                holder.avatarView.setVisibility(View.VISIBLE);
                // The image view is sized to the dimensions CommonUtils computes from the stored
                // width and height, and Picasso resizes the bitmap to the same size.
                Point size = CommonUtils.calcImageSize(msg.imageWidth, msg.imageHeight);
                holder.avatarView.getLayoutParams().width = size.x;
                holder.avatarView.getLayoutParams().height = size.y;
                Picasso.with(NoticeListActivity.this).load(msg.fileUrl).resize(size.x, size.y).into(holder.avatarView);
            }
            else{
                holder.avatarView.setVisibility(View.GONE);
            }

            // The unread tag shows only on received messages not yet flagged read.
            holder.tagView.setVisibility(View.INVISIBLE);
            if(msg.isReceive && msg.isSendReadNotification == false) {
                holder.tagView.setVisibility(View.VISIBLE);
            }

            // Homework rows show the subject stored under subjectname in the message's extra
            // values.
            if(msg.sessionType == XSTMessageSession.TYPE_HOMEWORK){
                holder.subjectNameView.setVisibility(View.VISIBLE);
                holder.subjectNameView.setText(msg.getString("subjectname"));
            }
            else{
                holder.subjectNameView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }

    /**
     * Opens whatever a tapped message points to, chosen by session type, and marks the message
     * read where the type allows.
     */
    public void openMessage(XSTMessage msg){

        // 考勤打开没有效果
        if(session.sessionType == XSTMessageSession.TYPE_ATTEND || session.sessionType == XSTMessageSession.TYPE_SYSTEM)
            return;

        // Forms open in the web view, with the form id taken from fileUrl; the read flag is set
        // only locally, with no read receipt sent.
        if(session.sessionType == XSTMessageSession.TYPE_FORM){
            // 打开网页

            Intent intent = new Intent(this, WapActivity.class);
            intent.putExtra("url", String.format("http://score.school-portal.example/CloudForms/FormIndex.aspx?Formid=%s&gettoken", msg.fileUrl));
            startActivity(intent);

            msg.isSendReadNotification = true;
            msg.save();
            return;
        }

        // The read flag is saved before parsing so a bad exValue still leaves the message marked
        // read.
        if (session.sessionType == XSTMessageSession.TYPE_EXAMINE) {
            msg.isSendReadNotification = true;
            msg.save();

            try {
                JSONObject obj = new JSONObject(msg.exValue);
                String approvalId = obj.optString("approvalId", "");
                // Without an approvalId the user lands on the approval list; with one, on that
                // approval's detail page.
                if (TextUtils.isEmpty(approvalId)) {
                    startActivity(new Intent(this, ExamineTomeActivity.class));
                } else {
                    ExamineDetailActivity.start(this, approvalId);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // 跳转到我的审批列表
                startActivity(new Intent(this, ExamineTomeActivity.class));
            }
            return;
        }

        // Leave approvals follow the same steps as approvals but open the leave screens.
        if (session.sessionType == XSTMessageSession.TYPE_LEAVEEXAMINE) {
            msg.isSendReadNotification = true;
            msg.save();

            try {
                JSONObject obj = new JSONObject(msg.exValue);
                String approvalId = obj.optString("approvalId", "");
                Log.e("---approvalId", "" + approvalId);
                if (TextUtils.isEmpty(approvalId)) {
                    startActivity(new Intent(this, LeaveExamineTomeActivity.class));
                } else {
                    LeaveExamineDetailActivity.start(this, approvalId);
                }
            } catch (Exception e) {
                e.printStackTrace();
                startActivity(new Intent(this, LeaveExamineTomeActivity.class));
            }
            return;
        }

        if(session.sessionType == XSTMessageSession.TYPE_COORDINATION){
            // 协作提醒打开最原始的消息，如果最原始的消息被删了，应该打开作业详细页面
            XSTMessage original = XSTMessage.findByUUID(msg.getLinkMsgid());
            // The reminder is marked read only when its linked message still exists; notice-type
            // originals open their detail page and others open their session's chat at that
            // message.
            if(original != null) {
                msg.isSendReadNotification = true;
                msg.save();

                if(original.sessionType == XSTMessageSession.TYPE_NOTICE)
                    MessageDetailActivity.start(NoticeListActivity.this, original.uuid, true);
                else
                    MessageListActivity.launchWithUuid(NoticeListActivity.this, original.xstSessionId, original.uuid);
            }
            else{
                try {
                    JSONObject object = new JSONObject(msg.exValue);
                    String workid = object.optString("workId");
                    String classid = object.optString("classId");

                    // type 3 matches the value the homework branch below passes for a received
                    // homework.
                    Intent intent = new Intent(this, HomeworkDetailActivity.class);
                    intent.putExtra("workId", workid);
                    intent.putExtra("classid", classid);
                    intent.putExtra("type", 3);
                    startActivity(intent);

                    // After opening the homework, the reminder is deleted from the store and the
                    // list, since nothing is left for it to point to.
                    msg.delete();
                    messages.remove(msg);
                    adapter.notifyDataSetChanged();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

            return;
        }

             if(session.sessionType == XSTMessageSession.TYPE_SCORE){
                 if(!msg.isReceive) {
                     // 发送方打开成绩
                     Intent start = new Intent(this, ScoreListActivity.class);
                     // The sender sees the result list for the test id stored under testsession.
                     start.putExtra("testid", msg.getLong("testsession"));
                     startActivity(start);
                 }
                 else{
                     // 接收方打开成绩 显示在对话框
                     try {

                         Gson gson = new Gson();
                         // The student id is looked up for the message's class id from the current
                         // user's info JSON.
                         CurrentInfo currentInfo = gson.fromJson(XSTApp.instance.getUserInfoJson(),new TypeToken<CurrentInfo>(){}.getType());

                         msg.getLong("subjectid");
                         int classid = (int)msg.getLong("classid");
                         int testid = (int)msg.getLong("scoreid");
                         int subid = (int)msg.getLong("subjectid");
                         int stuid = currentInfo.getStudentId(classid);
                         // Returns before any request or read marking when no student or test id
                         // is found, so the message stays unread.
                         if(stuid <= 0 || testid <= 0)
                             return;

                         final Dialog dlg = CommonUtils.showLoading(this);
                         XSTApp.instance.getRequestManager().fetchStudentScore("" + testid, "" + stuid, "" + subid, new ApiClient.ToastCallback<JSONObject>(this){
                             @Override
                             public void onSuccess(JSONObject obj) {
                                JSONArray array = obj.optJSONArray("data");
                                 String text = "";
                                 // Builds one line per returned record as name, subject, title and
                                 // score; a record with flag 0 shows the absence text instead of a
                                 // score, and a missing score reads 0.
                                 for (int i=0;i<array.length();i++) {
                                    JSONObject info = array.optJSONObject(i);
                                     String title = info.optString("title");
                                     String studentName = info.optString("student_name");
                                     String score = info.optDouble("socre", 0) + "分";
                                     if(info.optInt("flag", 1) == 0)
                                         score = "缺考";

                                     text += String.format("%s %s %s %s\r\n", studentName, info.optString("subject_name"), title, score);
                                }

                                 CommonUtils.showAlert(NoticeListActivity.this, text);
                             }

                             @Override
                             public void onStart() {
                                 dlg.dismiss();
                             }
                         });

                         // The message is marked read at once and the list redrawn, without
                         // waiting for the score request.
                         if(msg.isReceive == true && msg.isSendReadNotification == false){
                             msg.isSendReadNotification = true;
                             msg.save();
                             adapter.notifyDataSetChanged();

                             XSTApp.instance.getStore().sendReadReceipt(msg.uuid, msg.fromUser, new MessageManager.ResultCallback<Void>() {
                                 @Override
                                 public void onResult2(boolean success, String message, Void result) {
                                     // The read flag ends up as the receipt result, so a failed
                                     // receipt puts the message back to unread and it will be sent
                                     // again on the next open.
                                     msg.isSendReadNotification = success;
                                     msg.save();
                                 }
                             });
                         }
                    }
                     catch (Exception e){
                         e.printStackTrace();
                     }
                }

                return;
             }

             if(session.sessionType == XSTMessageSession.TYPE_HOMEWORK){
                 String subjectName = msg.getString("subjectname");
                 String classid = msg.getString("classid");
                 String workid = msg.getString("workid");
                 // The stored date is in seconds and the detail screen wants milliseconds, so
                 // 1500000000 becomes 1500000000000; it is passed as a string.
                 long timestamp = msg.getLong("date") * 1000;
                 Intent i = new Intent(this, HomeworkDetailActivity.class);
                 i.putExtra("workId", workid);
                 i.putExtra("timestamp", timestamp + "");
                 i.putExtra("classid", classid);
                 i.putExtra("subjectname", subjectName);

                 // 发送方打开作业
                 if(!msg.isReceive) {
                     // type 4 opens the homework as its sender, type 3 as a receiver.
                     i.putExtra("type", 4);
                     startActivity(i);
                 }
                 else{
                    // 接收方打开作业
                     i.putExtra("type", 3);
                     startActivity(i);

                     // Only an unread received homework is marked read and gets a receipt; as with
                     // scores, the flag is reset to the receipt result.
                     if(msg.isSendReadNotification == false && msg.isReceive == true && msg.isSendReadNotification == false) {
                         msg.isSendReadNotification = true;
                         msg.save();

                         XSTApp.instance.getStore().sendReadReceipt(msg.uuid, msg.fromUser, new MessageManager.ResultCallback<Void>() {
                             @Override
                             public void onResult2(boolean success, String message, Void result) {
                                 msg.isSendReadNotification = success;
                                 msg.save();
                             }
                         });
                     }
                 }

             }
             else{
                 // Any session type not handled above opens the generic detail page.
                 MessageDetailActivity.start(this, msg.uuid, msg.isReceive);
             }
    }

    /**
     * Messages without an image URL do nothing when the image is tapped.
     */
    public void openImage(XSTMessage msg){
        if(CommonUtils.isBlank(msg.fileUrl))
            return;

        ImageViewActivity.start(NoticeListActivity.this, msg.uuid);
    }

    /**
     * Removes the message from the list, then deletes it through deleteAndResetSession with the
     * current session, then animates the row away at the given position.
     */
    public void deleteMessage(XSTMessage m, int position){
        messages.remove(m);
        m.deleteAndResetSession(session);
        adapter.notifyItemRemoved(position);
    }

    /**
     * Asks for a comment on a received message that has none yet; other messages return without
     * showing the dialog.
     */
    public void showCommentDialog(final XSTMessage m){
        if(!CommonUtils.isBlank(m.commentText))
            return;

        if(m.isReceive == false)
            return;

        AlertDialog.Builder builder = CommonUtils.createAlertBuilder(NoticeListActivity.this);
        builder.setTitle("留言");

        View inputRoot = LayoutInflater.from(NoticeListActivity.this).inflate(R.layout.dialog_input, null, false);
        final EditText input = (EditText)inputRoot.findViewById(R.id.input);

        builder.setView(inputRoot);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The callback clears the stored comment and shows a toast on failure, and in
                // every case redraws the row through onMessageUpdated.
                XSTApp.instance.getStore().sendComment(m.uuid, m.fromUser, input.getText().toString(), new MessageManager.ResultCallback<Void>() {
                    @Override
                    public void onResult2(boolean success, String message, Void result) {
                        if(success == false){
                            Toast.makeText(NoticeListActivity.this, "留言失败", Toast.LENGTH_SHORT).show();
                            m.commentText = "";
                            m.save();
                        }
                        onMessageUpdated(m);
                    }
                });

                // The comment is stored on the message right away, so the row can show it before
                // the send result arrives.
                m.commentText = input.getText().toString();
                m.save();

                dialog.dismiss();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * A blank message leaves the clipboard unchanged.
     */
    public void copyMessageText(XSTMessage msg){
        ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        if(CommonUtils.isBlank(msg.messageText) == false){
            cm.setPrimaryClip(ClipData.newPlainText(null, msg.messageText));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The start menu appears only for user types 1 and 2 and only in notice, homework,
        // approval and score sessions.
        if((XSTApp.instance.getUserType() == 1 || XSTApp.instance.getUserType() == 2) &&
                (session.sessionType == XSTMessageSession.TYPE_NOTICE || session.sessionType == XSTMessageSession.TYPE_HOMEWORK
                        || session.sessionType == XSTMessageSession.TYPE_EXAMINE || session.sessionType == XSTMessageSession.TYPE_SCORE)){
            // A fresh map is built on every menu build, including the rebuild that loadSchoolMenu
            // asks for after a fetch.
            schoolNames = new ArrayMap<>();
            XSTApp.instance.getAuthenMessage();

            // 通知 作业
            SubMenu subMenu = menu.addSubMenu(Menu.NONE, R.id.notice_start, Menu.NONE, "发起");
            // Fills schoolNames from the cached binding JSON, or starts a fetch that later
            // rebuilds the menu.
            loadSchoolMenu();
            // With more than one school, each school becomes a submenu item whose item id is the
            // school id; with one or none the submenu stays empty and a tap on it goes straight to
            // onOptionsItemSelected.
            if (schoolNames != null && schoolNames.size() > 1) {
                for (int schoolId : schoolNames.keySet()) {
                    subMenu.add(Menu.NONE, schoolId, Menu.NONE, schoolNames.get(schoolId));
                }
            }

            subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    /**
     * Keeps only confirmed entries (isconfirm not 0) whose usertype is 0, mapping school_id to
     * school_name.
     */
    void loadSchoolMenu() {

        String authenMsg = XSTApp.instance.getAuthenMessage();
        if (TextUtils.isEmpty(authenMsg)) {
            // 重新获取
            XSTApp.instance.getRequestManager().fetchMobileBinding(XSTApp.instance.getAuthenMobile(), new MessageManager.ResultCallback<JSONObject>() {
                @Override
                public void onResult2(boolean success, String message, JSONObject result) {
                    if(success == true){
                        JSONArray array = result.optJSONArray("data");
                        for (int i=0;i<array.length();i++){
                            JSONObject item = array.optJSONObject(i);
                            if (item.optInt("isconfirm", 0) != 0 && item.optInt("usertype") == 0)
                                schoolNames.put(item.optInt("school_id"), item.optString("school_name"));
                        }

                        invalidateOptionsMenu();
                    }
                }
            });
        } else {
            try {
                // The cached binding is a JSON array of the same entries the fetch returns under
                // data.
                JSONArray array = new JSONArray(authenMsg);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item.optInt("isconfirm", 0) != 0 && item.optInt("usertype") == 0)
                        schoolNames.put(item.optInt("school_id"), item.optString("school_name"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }

        // These menu ids set the filter and reload directly, leaving the filter header labels
        // unchanged, unlike applyFilter.
        if(item.getItemId() == R.id.action_all){
            filterType = 1;
            reloadMessages();
        }
        else if(item.getItemId() == R.id.action_mysend){
            filterType = 2;
            reloadMessages();
        }
        else if(item.getItemId() == R.id.action_myrec){
            filterType = 3;
            reloadMessages();
        }
        else if (item.getItemId() == R.id.notice_start) {
            // With several schools the submenu handles the choice, so a tap on the parent item
            // does nothing here.
            if (schoolNames != null && schoolNames.size() != 1) {

            } else {
                // 一个学校直接进入
                Intent intent = new Intent();
                if (session.sessionType == XSTMessageSession.TYPE_NOTICE) {
                    intent.setClass(NoticeListActivity.this, NotificationActivity.class);
                } else if (session.sessionType == XSTMessageSession.TYPE_HOMEWORK) {
                    intent.setClass(NoticeListActivity.this, EditHomeworkActivity.class);
                } else if (session.sessionType == XSTMessageSession.TYPE_EXAMINE) {
                    intent.setClass(NoticeListActivity.this, ExamineMainActivity.class);
                    intent.putExtra("title", "移动办公");
                } else if (session.sessionType == XSTMessageSession.TYPE_SCORE) {
                    // 成绩
                    intent.setClass(NoticeListActivity.this, ScoreSettingActivity.class);
                    intent.putExtra("schoolname", XSTApp.instance.getSchoolName());

                }
                intent.putExtra("schoolid", XSTApp.instance.account);
                startActivity(intent);
            }
        }
        else{
            // Any other item id is matched against the school ids added to the submenu, and the
            // compose screen opens for that school with its id as a string.
            for (int schoolId : schoolNames.keySet()) {
                if (schoolId == item.getItemId()) {
                    Intent intent = new Intent();
                    if (session.sessionType == XSTMessageSession.TYPE_NOTICE) {
                        intent.setClass(NoticeListActivity.this, NotificationActivity.class);
                    } else if (session.sessionType == XSTMessageSession.TYPE_HOMEWORK) {
                        intent.setClass(NoticeListActivity.this, EditHomeworkActivity.class);
                    } else if (session.sessionType == XSTMessageSession.TYPE_EXAMINE) {
                        intent.setClass(NoticeListActivity.this, ExamineMainActivity.class);
                        intent.putExtra("title", "移动办公");
                    } else if (session.sessionType == XSTMessageSession.TYPE_SCORE) {
                        // 成绩
                        intent.setClass(NoticeListActivity.this, ScoreSettingActivity.class);
                        intent.putExtra("schoolname", schoolNames.get(schoolId));
                    }
                    intent.putExtra("schoolid", schoolId + "");
                    startActivity(intent);
                }
            }
        }


        // Returns false even after handling an item, home excepted.
        return false;
    }
}
