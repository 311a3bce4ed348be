/*
 * Runs the chat screen for one locally stored conversation, found by the database id passed in the
 * launch intent. onCreate reads an opening window of messages from the local store into the shared
 * messages list, and the inner MessageAdapter renders that list in a RecyclerView. Outgoing
 * messages are handed to the app's message store and then appended, while incoming adds and
 * updates from the store and the RxBus are merged into the same list. Store and online-status
 * listeners are attached in onResume and detached in onPause. skipNextResume keeps the first
 * onResume from reloading what onCreate just loaded. Audio playback, the proximity sensor, the
 * unread banner and a floating group-file card also share the list.
 */
package net.torvonia.app.xstapp.messagelist;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.media.player.AudioPlayer;
import com.netease.nimlib.sdk.media.player.OnPlayListener;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.constant.TeamMemberType;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.activity.ContactSelectMainActivity;
import net.torvonia.app.xstapp.activity.ImageViewActivity;
import net.torvonia.app.xstapp.activity.MyMessageActivity;
import net.torvonia.app.xstapp.activity.WaittingCallActivity;
import net.torvonia.app.xstapp.activity.WatchVideoActivity;
import net.torvonia.app.xstapp.activity.clouddisk.CloudDiskActivity;
import net.torvonia.app.xstapp.activity.photoalbum.model.PhotoItem;
import net.torvonia.app.xstapp.activity.rts.activity.RTSActivity;
import net.torvonia.app.xstapp.avchat.AudioCallActivity;
import net.torvonia.app.xstapp.manager.ActionTracker;
import net.torvonia.app.xstapp.manager.FileDownloader;
import net.torvonia.app.xstapp.manager.FileHelper;
import net.torvonia.app.xstapp.manager.MessageManager;
import net.torvonia.app.xstapp.manager.XSTMessageBuilder;
import net.torvonia.app.xstapp.messagelist.imageedit.ImageEditActivity;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTFile;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.model.XSTMessageSession;
import net.torvonia.app.xstapp.ui.LoadingDialog;
import net.torvonia.app.xstapp.utils.CommonUtils;
import net.torvonia.app.xstapp.utils.ContactNavigator;
import net.torvonia.app.xstapp.utils.NameResolver;
import net.torvonia.app.xstapp.utils.RxBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;
import timber.log.Timber;

/**
 * Serves as the listener for sensor, audio player, emoji, message store and tool bar callbacks, so
 * every event arrives on this one object and mutates the same messages list that the adapter
 * reads.
 */
public class MessageListActivity
        extends CenterTitleActivity
        implements SensorEventListener,
        OnPlayListener,
        EmojiconGridFragment.OnEmojiconClickedListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener,
        MessageManager.MessageUpdateListener,
        MessageManager.MessageAddListener,
        MessageManager.ResultCallback<XSTMessage>,
        MessageManager.SessionUpdateListener,
        MessageManager.SessionRemoveListener,
        ToolBarView.ToolBarCallback,
        MessageViewHolder.MessageActionListener
        {

    RecyclerView recyclerView;
    /**
     * Shared by the adapter, the unread banner and every callback; the code treats the last
     * element as the newest, since incremental loads start from its date and history is inserted
     * at index 0.
     */
    List<XSTMessage> messages = new ArrayList<XSTMessage>();
    MessageAdapter adapter;
    public ToolBarView toolBar;
    private XSTMessageSession session;
    private long sessionDbId;
    private LinearLayoutManager layoutManager;
    private LinearLayout unreadTagLayout;
    private FrameLayout bottomLayout;
    private StatusCode userStatus;
    private View progressBar;
    private TextView progressText;
    private TextView unreadTagText;
    /**
     * Uuid of the newest message at the last resume; onResume compares it with the current last
     * row to decide whether a newly received message should be scrolled into view.
     */
    private String lastUuid = "";
    /**
     * Set at the end of onCreate so the first onResume skips reloadMessages, which would otherwise
     * load rows that onCreate has just loaded.
     */
    private boolean skipNextResume = false;
    /**
     * True only after a received, not yet acknowledged voice message starts playing; onCompletion
     * then continues with the next such message.
     */
    private boolean autoPlayPending = false;
    /**
     * Stays false until group members have been refreshed (or at once for other session kinds);
     * every send path returns early while it is false, so nothing is sent or appended before then.
     */
    private boolean sessionReady = false;

    /**
     * Opens the conversation at its default position; the same as launchWithUuid with no uuid to
     * highlight.
     */
    public static void launch(Activity context, long sessionId) {
        launchWithUuid(context, sessionId, null);
    }

    /**
     * The extras "xstsession" and optional "selectuuid" written here are the ones onCreate reads
     * back; a null uuid leaves the extra out, so selectUuid stays null.
     */
    public static void launchWithUuid(Activity context,
                                      long sessionId,
                                      @Nullable String uuid){
        Intent intent = new Intent(context, MessageListActivity.class);
        intent.putExtra("xstsession", sessionId);
        if (null != uuid){
            intent.putExtra("selectuuid", uuid);
        }
        context.startActivity(intent);
    }

    /**
     * Last position reported by onPlaying; onPrepared seeks to it when it is not zero, and
     * onAudioClick resets it to 0 for each new message.
     */
    private long playPosition = 0;
    /**
     * Switched by onSensorChanged between STREAM_VOICE_CALL when something is near the sensor and
     * STREAM_MUSIC otherwise; each new playback in onAudioClick starts on the current value.
     */
    private int audioStreamType = AudioManager.STREAM_MUSIC;  //听筒和扬声器开关状态
    /**
     * Proximity wake lock held only while a voice message plays, acquired in onPrepared and
     * released in onCompletion, onInterrupt and onError.
     */
    private PowerManager.WakeLock wakeLock;
    private FileFloatHolder fileFloatHolder;
    private MessageListState presenter;
    private Sensor proximitySensor;
    /**
     * Memo for findContactCached keyed by account id; only found contacts are stored, so a missing
     * id is looked up again each time.
     */
    private Map<String, XSTContact> contactCache;

    /**
     * Registered in onResume and unregistered in onPause; it records the status in userStatus
     * before calling onUserStatusChanged, which depends on that field for its delayed check.
     */
    private Observer<StatusCode> onlineStatusObserver = new Observer<StatusCode>() {
        @Override
        public void onEvent(StatusCode status) {
            storeStatus(status);
        }

        public void storeStatus(StatusCode status) {
            userStatus = status;
            onUserStatusChanged(status);
        }
    };
    private SensorManager sensorManager;
    private Uri photoUri;
    private AudioPlayer audioPlayer;
    private SwipeRefreshLayout refreshLayout;
    private NameResolver nickResolver = new NameResolver();
    private LinearLayout mainLayout;
    /**
     * Uuid of the first message not yet displayed when the screen opened, or empty; the banner
     * jump and the adapter's new-message tag both key on it.
     */
    private String firstUnreadUuid = "";
    /**
     * Set only by tapping the unread banner; until then the adapter never shows the new-message
     * tag on the first unread row.
     */
    private boolean jumpToUnread = false;
    private int initialMsgCount = 0;
    private String selfAvatarUrl;
    /**
     * Set once a history query returns nothing, after which pull-to-refresh only stops the
     * spinner.
     */
    private boolean noMoreHistory = false;
    /**
     * Uuid from the launch intent; the adapter gives that received row a highlighted background
     * and onCreate scrolls to it.
     */
    private String selectUuid;
    private XSTMessage playingMessage;
    private Subscription busSubscription;
    /**
     * Earliest date among the selected message and the first unread message, or 0 when neither is
     * found; loadMessages(true) loads from this date so both rows are present.
     */
    private long firstMsgDate = 0;

    /**
     * Offline states show the status banner only if they still hold 6 seconds later, read from
     * userStatus at that time; any other status hides it at once. Example: NET_BROKEN followed by
     * LOGINED two seconds later hides the banner, and the delayed check then sees LOGINED and
     * leaves it hidden.
     */
    private void onUserStatusChanged(StatusCode code) {
        if (code == StatusCode.UNLOGIN || code == StatusCode.NET_BROKEN) {
            findViewById(R.id.statusinfo).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (userStatus == StatusCode.UNLOGIN || userStatus == StatusCode.NET_BROKEN) {
                        findViewById(R.id.statusinfo).setVisibility(View.VISIBLE);
                    }
                }
            }, 6000);
        } else {
            findViewById(R.id.statusinfo).setVisibility(View.GONE);
        }
        Timber.d("%s", code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new MessageListState(this);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // PROXIMITY_SCREEN_OFF_WAKE_LOCK makes the screen turn off while the phone is held to the
        // ear during playback.
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Audio wake lock");
        // Not reference counted, so a single release cancels any number of acquires; onPrepared
        // may acquire more than once when playback restarts on a new stream.
        wakeLock.setReferenceCounted(false);
        audioPlayer = new AudioPlayer(this);
        audioPlayer.setOnPlayListener(this);
        // A missing extra gives 0, which findById is expected to miss, so the activity finishes
        // below.
        sessionDbId = getIntent().getLongExtra("xstsession", 0);
        selectUuid = getIntent().getStringExtra("selectuuid");
        session = XSTMessageSession.findById(sessionDbId);
        // finish() is overridden to save the session, and it checks for a null session first
        // because this path leaves toolBar and the views unset.
        if (session == null) {
            finish();
            return;
        }

        XSTMessage lastNewMessage = XSTMessage.findFirstUndisplayMessage(session.getId());
        if (lastNewMessage != null) {
            firstUnreadUuid = lastNewMessage.uuid;
        }
        initialMsgCount = session.msgcount;

        // An empty image field becomes null because Picasso rejects an empty path but accepts
        // null, showing the placeholder instead.
        String userInfoJson = XSTApp.instance.getUserInfoJson();
        try {
            JSONObject jsonObject = new JSONObject(userInfoJson);
            selfAvatarUrl = jsonObject.optString("image");
            if (selfAvatarUrl.equals("")) {
                selfAvatarUrl = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        setContentView(R.layout.activity_message_list);

        contactCache = new HashMap<String, XSTContact>();
        setupToolbar();
        setToolbarTitle(session.fromTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //获取屏幕的宽和高
        Point p = new Point();
        getWindow().getWindowManager().getDefaultDisplay().getSize(p);
        // Stored for restoreToolBarHeight and the photo-path result, which size the tool bar's
        // photo list from the screen height.
        screenHeight = p.y;

        recyclerView = (RecyclerView) findViewById(R.id.list);
        // A zero change duration makes notifyItemChanged redraw a row without a cross-fade, which
        // matters for the frequent single-row refreshes such as play state and receipt retries.
        recyclerView.getItemAnimator().setChangeDuration(0);
        mainLayout = (LinearLayout) findViewById(R.id.main);
        fileFloatHolder = new FileFloatHolder(findViewById(R.id.filefloatlayout));
        progressBar = findViewById(R.id.progressBar);
        progressText = (TextView) findViewById(R.id.progressText);
        unreadTagLayout = (LinearLayout) findViewById(R.id.urtag_layout);
        // Tapping the unread banner enables the new-message tag and scrolls to the first unread
        // row.
        unreadTagLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToUnread = true;
                jumpToFirstUnread();
            }
        });
        progressBar.setVisibility(View.GONE);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MessageAdapter();
        recyclerView.setAdapter(adapter);
        bottomLayout = (FrameLayout) findViewById(R.id.bottom);
        unreadTagText = (TextView) findViewById(R.id.unreadtagtext);

        toolBar = new ToolBarView(this);
        toolBar.setup(getSupportFragmentManager());
        // The activity is the tool bar's data source, giving it getSession and sendMessage, and
        // the ToolBarCallback methods below receive its button actions.
        toolBar.setDataSource(this);
        toolBar.setPhtoSendListener(new ToolBarView.PhotoSendListener() {
            @Override
            public void onPhotosSelected(ArrayList<String> photos) {
                // Each picked photo becomes its own image message; a photo that cannot be built,
                // or any photo while the session is not ready, is skipped without notice.
                for (String photo : photos) {
                    XSTMessage message = XSTMessageBuilder.buildImageMessage(session, photo);
                    if (message == null || !sessionReady) {
                        continue;
                    }
                    XSTApp.instance.getStore().sendMessage(message, MessageListActivity.this);
                    appendMessage(message);
                }
            }
        });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        bottomLayout.addView(toolBar, params);
        skipNextResume = true;

        // Picks the earlier of the two anchor dates. Example: selected message at 5000 and first
        // unread at 3000 give firstMsgDate 3000; with no selected message the unread date is used
        // alone.
        if (!TextUtils.isEmpty(selectUuid)) {
            XSTMessage selectMessage = XSTMessage.findByUUID(selectUuid, true);
            if (selectMessage != null) {
                firstMsgDate = selectMessage.date;
            }
        }
        if (!TextUtils.isEmpty(firstUnreadUuid)) {
            XSTMessage unreadMessage = XSTMessage.findByUUID(firstUnreadUuid, true);
            if (unreadMessage != null) {
                if (firstMsgDate == 0 || unreadMessage.date < firstMsgDate) {
                    firstMsgDate = unreadMessage.date;
                }
            }
        }
        // Must run after firstMsgDate is set, since loadMessages(true) uses it to choose the
        // range.
        loadMessages(true);
        toolBar.setToolLayout(false);


        mainLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v,
                                       int left,
                                       int top,
                                       int right,
                                       int bottom,
                                       int oldLeft,
                                       int oldTop,
                                       int oldRight,
                                       int oldBottom) {
                // A drop of more than 100 pixels in the main layout's bottom edge is treated as
                // the keyboard opening. Example: bottom 1800 becoming 1100 shrinks by 700, so the
                // list jumps to the newest row and the tool panel collapses.
                if (oldBottom - bottom > 100) {
                    recyclerView.scrollToPosition(messages.size() - 1);
                    toolBar.setToolLayout(false);
                }
            }
        });


        // Scrolls to the newest row first, then to the selected message if it was loaded; the
        // second call wins.
        recyclerView.scrollToPosition(messages.size() - 1);
        if (selectUuid != null) {
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).uuid.equals(selectUuid)) {
                    recyclerView.scrollToPosition(i);
                    break;
                }
            }
        }

        // load details if current session is group or team
        if (session.sessionType == XSTMessageSession.TYPE_GROUP ||
                session.sessionType == XSTMessageSession.TYPE_CLASS) {
            // Sending stays blocked until this succeeds; on failure sessionReady stays false and
            // only a toast appears, so this screen cannot send and the intent's pending message is
            // never sent.
            XSTApp.instance.getStore().refreshGroupMembers(session, new MessageManager.ResultCallback<Void>() {
                @Override
                public void onResult2(boolean success, String msg, Void result) {
                    if (!success) {
                        Toast.makeText(getApplicationContext(), "群信息获取失败", Toast.LENGTH_SHORT).show();
                    } else {
                        sessionReady = true;

                        loadTeamNicks();
                        handleIncomingIntent();
                    }
                    Log.d("kamilog", session.membersInfo);
                }
            });

            // Group info is refreshed without acting on the result.
            XSTApp.instance.getStore().updateGroupInfo(session, new MessageManager.ResultCallback<Integer>() {
                @Override
                public void onResult2(boolean success, String msg, Integer result) {
                }
            });

            // Clears the session's mention flag and persists it, since opening the group counts as
            // having seen the mention.
            session.setAtState(false);
            session.save();
        }
        else {
            // One-to-one and other sessions need no member data, so they are ready at once.
            sessionReady = true;
            handleIncomingIntent();
        }

        if (session.sessionType == XSTMessageSession.TYPE_SINGLE) {
            // Copies the contact's avatar into session.images, which the adapter uses for received
            // messages in one-to-one chats.
            XSTContact contact = findContactCached(session.sessionId);
            if (contact != null) {
                if (contact.imageUrl != null) {
                    session.images = contact.imageUrl;
                    session.save();
                }
            }
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Idle is the point where visible positions are final, so the unread banner is
                // recomputed then; starting a drag closes the keyboard and tool panel.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    updateUnreadBanner();
                }
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    toolBar.hideKeyboardAndTools();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int deltaX, int deltaY) {
                super.onScrolled(recyclerView, deltaX, deltaY);

            }
        });


        unreadTagLayout.setVisibility(View.GONE);
        // Restores the draft that finish() saved into the session.
        toolBar.setText(session.getDraft());
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                MessageListActivity.this.onRefreshRequested();
            }
        });
        // Removal events delete each listed message, matched by database id, from the list; a
        // LongEvent carrying this session's id reloads the list from scratch.
        busSubscription = RxBus.getInstance().subscribe(RxBus.BusEvent.class, new rx.functions.Action1<RxBus.BusEvent>() {
            @Override
            public void call(RxBus.BusEvent busEvent) {
                Timber.d("XSTMessageEvent call");
                if (busEvent instanceof RxBus.MessageListEvent) {
                    List<XSTMessage> removes = ((RxBus.MessageListEvent) busEvent).messages;
                    for (XSTMessage m1 : removes) {
                        for (int i = 0; i < MessageListActivity.this.messages.size(); i++) {
                            XSTMessage m2 = MessageListActivity.this.messages.get(i);
                            if (m2.getId().equals(m1.getId())) {
                                MessageListActivity.this.messages.remove(i);
                                break;
                            }
                        }
                    }
                    MessageListActivity.this.adapter.notifyDataSetChanged();
                }
                if (busEvent instanceof RxBus.LongEvent) {
                    if (((RxBus.LongEvent) busEvent).value == session.getId()) {
                        MessageListActivity.this.loadMessages(true);
                    }
                }
            }
        });

        // On entry, the latest unread group-file message is shown on the floating card for 2
        // seconds and then hidden.
        XSTMessage lastYunpanMessage = XSTMessage.findLastUnreadYunpanFileMessage(sessionDbId);
        if (lastYunpanMessage != null) {
            showFileFloat(lastYunpanMessage);
            fileFloatHolder.view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fileFloatHolder.hide();
                }
            }, 2000);
        }
        ActionTracker.report(ActionTracker.ActionType.查看聊天消息);
    }

    /**
     * Team nickname by account, filled by loadTeamNicks; resolveSenderInfo prefers it over any
     * other name.
     */
    private Map<String, String> teamNickMap = new HashMap<String, String>();

    /**
     * Runs only after group members were refreshed successfully; on failure the map stays empty
     * and names fall back to contacts or user info. Success redraws every row so the new nicknames
     * appear.
     */
    void loadTeamNicks() {
        NIMClient.getService(TeamService.class)
                .queryMemberList(session.sessionId)
                .setCallback(new RequestCallback<List<TeamMember>>() {
                    @Override
                    public void onSuccess(List<TeamMember> param) {
                        for (TeamMember member: param) {
                            teamNickMap.put(member.getAccount(), member.getTeamNick());
                        }
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailed(int code) {}

                    @Override
                    public void onException(Throwable exception) {}
                });

    }

    /**
     * Sends a message given in the launch intent once the session is ready; "msgtype" -1 or absent
     * means nothing to send. Audio, image, cloud file and local file types read their paths from
     * extras, and any other type is built as text and then takes that type number. No sessionReady
     * check is needed because both callers run only when it is true.
     */
    private void handleIncomingIntent() {
        int messageType = getIntent().getIntExtra("msgtype", -1);
        if (messageType != -1) {
            if (messageType == XSTMessage.TYPE_AUDIO) {
                XSTMessage message = XSTMessageBuilder.buildAudioMessage(
                        session, getIntent().getStringExtra("filepath"), getIntent().getLongExtra("audiolength",0));
                message.messageText = getIntent().getStringExtra("text");
                XSTApp.instance.getStore().sendMessage(message, this);
                appendMessage(message);
            } else if (messageType == XSTMessage.TYPE_IMAGE) {
                XSTMessage message = XSTMessageBuilder.buildImageMessage(
                        session, getIntent().getStringExtra("filepath"));
                XSTApp.instance.getStore().sendMessage(message, this);
                appendMessage(message);
            } else if (messageType == XSTMessage.TYPE_FILE) {
                XSTFile file = XSTFile.findFile(getIntent().getStringExtra("cloudfile"));
                // A cloud file id that has no local record sends nothing.
                if (file != null) {
                    XSTMessage message = XSTMessageBuilder.buildCustomFileMessage(
                            session, file);
                    XSTApp.instance.getStore().sendMessage(message, this);
                    appendMessage(message);
                }
            } else if (messageType == XSTMessage.TYPE_LOCAL_FILE) {
                String filePath = getIntent().getStringExtra("filepath");
                XSTMessage message = XSTMessageBuilder.buildFileMessageFromPath(session, filePath);
                XSTApp.instance.getStore().sendMessage(message, this);
                appendMessage(message);
            }
            else {
                XSTMessage message = XSTMessageBuilder.buildTextMessage(
                        session, getIntent().getStringExtra("text"));
                message.messageType = messageType;
                XSTApp.instance.getStore().sendMessage(message, this);
                appendMessage(message);
            }
        }
        long messageId = getIntent().getLongExtra("xstmsgid", -1);
        if (messageId != -1) {
            XSTMessage message = XSTMessage.findById(messageId);
            if (message != null) {
                int type = message.messageType;
            }
        }
        // Keeps the keyboard closed when the screen opens from an intent.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The second argument true registers the observer; onPause passes false to remove it.
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(
                onlineStatusObserver, true);
        // The session is re-read on every resume; a missing record or a sessionId of "-1" is
        // treated as a deleted group and the screen closes.
        this.session = XSTMessageSession.findById(sessionDbId);
        if (session == null || "-1".equals(session.sessionId)) {
            Toast.makeText(this, "群组已被删除", Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else {
            // Tells the SDK which conversation is open, groups as Team and one-to-one as P2P;
            // other session types set nothing, and onPause clears it.
            if (session.sessionType == XSTMessageSession.TYPE_GROUP) {
                NIMClient.getService(MsgService.class)
                        .setChattingAccount(session.sessionId, SessionTypeEnum.Team);
            }
            if (session.sessionType == XSTMessageSession.TYPE_SINGLE) {
                NIMClient.getService(MsgService.class)
                        .setChattingAccount(session.sessionId, SessionTypeEnum.P2P);
            }

            // These four registrations are removed in onPause, so store callbacks only reach the
            // screen while it is in the foreground.
            XSTApp.instance.getStore().messageAddListeners.add(this);
            XSTApp.instance.getStore().messageUpdateListeners.add(this);
            XSTApp.instance.getStore().sessionRemoveListeners.add(this);
            XSTApp.instance.getStore().sessionUpdateListeners.add(this);

            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_UI);
            setToolbarTitle(session.fromTitle);
            if (skipNextResume) {
                skipNextResume = false;
            } else {
                // After the first resume, only messages newer than the current last row are
                // appended.
                reloadMessages();
            }
        }
        // Posted so it runs after the list has laid out and visible positions are valid.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                updateUnreadBanner();
            }
        });
        scrollToBottomIfNear();
        if (this.messages.size() > 0) {
            // Scrolls only when the newest row changed since the last resume and was received.
            // Example: lastUuid A, newest row now B from another user, so the list moves to B; a
            // message the user sent is not scrolled to here.
            if (lastUuid.equals(this.messages.get(this.messages.size() - 1).uuid) == false &&
                    this.messages.get(this.messages.size() - 1).isReceive) {
                recyclerView.scrollToPosition(this.messages.size() - 1);
            }
            String uuid = this.messages.get(this.messages.size() - 1).uuid;

            lastUuid = uuid;
        }
        refreshInputAccess();
    }

    /**
     * The bottom input bar is hidden when the group is silenced and the user does not own it. The
     * member query can then only make it visible again, and it does so when the current account is
     * listed as a manager; a failed query leaves the first decision in place.
     */
    private void refreshInputAccess() {
        if (session.isSilenced && session.isMyGroup == false) {
            bottomLayout.setVisibility(View.GONE);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
        }
        // 普通成员需要刷新管理员信息
        NIMClient.getService(TeamService.class)
                .queryMemberList(session.sessionId)
                .setCallback(new RequestCallback<List<TeamMember>>() {
                    @Override
                    public void onSuccess(List<TeamMember> param) {
                        updateBottomVisibility(param);
                    }

                    public void updateBottomVisibility(List<TeamMember> param) {
                        for (TeamMember member : param) {
                            if (member.getType() == TeamMemberType.Manager &&
                                    XSTApp.instance.currentAccount.equals(member.getAccount())) {
                                bottomLayout.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                    }

                    @Override
                    public void onFailed(int code) {
                    }

                    @Override
                    public void onException(Throwable exception) {
                    }
                });
    }

    /**
     * Closes the screen when the store removes this session, for example a group deletion seen
     * while the screen is open.
     */
    @Override
    public void onSessionRemoved(XSTMessageSession sessionRemoved) {
        if (sessionRemoved.getId() == sessionDbId) {
            Toast.makeText(this, "群组已被删除", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onSessionUpdated(XSTMessageSession sessionUpdated) {
        Timber.d("onSessionChange:%s %s", sessionUpdated.hashCode(), session.hashCode());
        // Any update to this session rebinds every row and re-checks whether the user may type.
        if (sessionUpdated.getId().equals(session.getId())) {
            adapter.notifyDataSetChanged();
            refreshInputAccess();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(
                onlineStatusObserver, false);
        // Stopping playback here ends audio when the screen leaves the foreground; the player's
        // own callbacks then clear the playing row.
        audioPlayer.stop();
        NIMClient.getService(MsgService.class)
                .setChattingAccount(MsgService.MSG_CHATTING_ACCOUNT_NONE, SessionTypeEnum.None);
        XSTApp.instance.getStore().messageAddListeners.remove(this);
        XSTApp.instance.getStore().messageUpdateListeners.remove(this);
        XSTApp.instance.getStore().sessionRemoveListeners.remove(this);
        XSTApp.instance.getStore().sessionUpdateListeners.remove(this);
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void finish() {
        // The session is saved after super.finish(); the unread count is recomputed from messages
        // still undisplayed, and the tool bar text becomes the session draft.
        super.finish();
        if (session == null) {
            return;
        }
        int unreadCount = XSTMessage.undisplayMessageCount(sessionDbId);
        Timber.d("unreadcount:%d", unreadCount);
        session.msgcount = unreadCount;
        String draft = toolBar.getText();
        session.setDraft(draft);
        session.save();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The bus subscription from onCreate is ended here so bus events no longer reach a
        // destroyed activity.
        if (busSubscription != null && !busSubscription.isUnsubscribed()) {
            busSubscription.unsubscribe();
        }
    }

    private int screenHeight;

    private void restoreToolBarHeight(){
        toolBar.resetPhotoList(screenHeight);
    }

    /**
     * Inserting an empty MediaStore row yields a content Uri for the camera to write into;
     * photoUri is kept because result 1026 carries no data and uses this Uri instead.
     */
    private void takePhotoWithUri(){
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "image");
        photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent intent =  CommonUtils.createCameraIntent(photoUri);

        startActivityForResult(intent, 1026);
    }

    @Override
    public void onResult2(boolean result, String message, XSTMessage messageData) {
        if (!result) {
            int index = this.messages.indexOf(messageData);
            if (index >= 0) {
                adapter.notifyItemChanged(index);
                Toast.makeText(this,
                        message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("kamilog", "onActivityResult:" +requestCode +"  rescode:" + resultCode);

        // Request 1025 returns a picked image in data and 1026 the camera shot in photoUri; both
        // go to ImageEditActivity before sending.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1025 || requestCode == 1026) {
                ImageEditActivity.start(this, requestCode == 1025 ? data.getData() : photoUri);
            }
        }
        // Result code 2016 with request 1028 hands a photo path to the tool bar, which sizes its
        // photo list from screenHeight.
        if (requestCode == 1028 &&
                resultCode == 2016) {
            String viewPath = data.getStringExtra("path");
            toolBar.setPhotoPath(viewPath, this.screenHeight);
        }
        // The album returns a JSON array of photo items; each compressed image is saved again
        // through the notifier with the 1024 argument and sent as an image. An empty saved path or
        // an unready session skips that item, and a JSON error stops the remaining items.
        if (requestCode == 1029 && resultCode == RESULT_OK) {
            String select_photo = data.getStringExtra("_select_photo");
            try {
                JSONArray array = new JSONArray(select_photo);
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject jsonObject = new JSONObject(array.optString(i));
                    PhotoItem item = new PhotoItem(jsonObject);
                    File file = new File(item.compressPath);
                    Uri imageUri = Uri.fromFile(file);
                    Point wh = new Point(item.compressWidth, item.compressHeight);
                    String path = XSTApp.instance.getNotifier().saveImage(imageUri,
                            1024, file.getName(), false, wh);
                    if (!TextUtils.isEmpty(path)) {
                        XSTMessage message = XSTMessageBuilder.buildImageMessage(session, path);
                        if (message == null || !sessionReady) {
                            continue;
                        }
                        XSTApp.instance.getStore().sendMessage(message, this);
                        appendMessage(message);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Request 2 is shared by the cloud disk picker and the mention picker further down; only
        // the result code, RESULT_SELECT here and RESULT_OK there, tells them apart.
        if (requestCode == 2 && resultCode == CloudDiskActivity.RESULT_SELECT) {
            String select_clouddisk_file = data.getStringExtra("select_clouddisk_file");
            try {
                JSONArray array = new JSONArray(select_clouddisk_file);
                for (int i = 0; i < array.length(); ++i) {
                    XSTFile file = XSTFile.findAndCreateByJson(array.getJSONObject(i));
                    XSTMessage message = XSTMessageBuilder.buildCustomFileMessage(session, file);
                    if (!sessionReady) {
                        continue;
                    }
                    XSTApp.instance.getStore().sendMessage(message, this);
                    appendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (requestCode == 1027 &&
                resultCode == 2016) {
            String libPath = data.getStringExtra("path");

            try {
                // A missing path is turned into an exception so the same catch shows the
                // file-not-found toast.
                if (libPath == null) {
                    throw new Exception("file not found");
                }
                XSTMessage message = XSTMessageBuilder.buildImageMessage(session, libPath);

                if (message == null || !sessionReady) {
                    return;
                }
                XSTApp.instance.getStore().sendMessage(message, this);
                appendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "文件未找到", Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == 5 && resultCode == RESULT_OK) {
            String filePath = data.getStringExtra("image");
            try {
                if (filePath == null) {
                    throw new Exception("file not found");
                }
                XSTMessage message = XSTMessageBuilder.buildImageMessage(session, filePath);

                if (message == null || !sessionReady) {
                    return;
                }

                XSTApp.instance.getStore().sendMessage(message, this);
                appendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "文件未找到", Toast.LENGTH_SHORT).show();
            }
        }
        if (resultCode == RESULT_OK && requestCode == 233) {
            String text = data.getStringExtra("text");
            // The appid extra becomes the message type of a text message.
            int appid = data.getIntExtra("appid", 0);

            XSTMessage message = XSTMessageBuilder.buildTextMessage(session, text.toString());
            message.messageType = appid;
            if (message == null || !sessionReady) {
                return;
            }

            XSTApp.instance.getStore().sendMessage(message, this);
            appendMessage(message);
        }

        // Image plus caption: the caption goes into messageText of an image message.
        if (resultCode == RESULT_OK && requestCode == 234) {
            //图文消息
            String text = data.getStringExtra("text");
            String image = data.getStringExtra("path");
            XSTMessage message = XSTMessageBuilder.buildImageMessage(session, image);
            if (message == null || !sessionReady) {
                return;
            }
            message.messageText = text;

            XSTApp.instance.getStore().sendMessage(message, this);
            appendMessage(message);
        }
        // A picked member is inserted into the input as a mention rather than sent.
        if (resultCode == RESULT_OK && requestCode == 2) {
            //@消息
            toolBar.addMention(data.getStringExtra("uid"), data.getStringExtra("name"));
        }

        if (resultCode == RESULT_OK && requestCode == 1030) {
            String videoPath = data.getStringExtra("filepath");
            long duration = data.getLongExtra("duration", 0);
            int w = data.getIntExtra("w", 0);
            int h = data.getIntExtra("h", 0);
            XSTMessage message = XSTMessageBuilder.buildVideoMessage(
                    session, videoPath, duration, w, h);
            if (message == null || !sessionReady) {
                return;
            }
            XSTApp.instance.getStore().sendMessage(message, this);
            appendMessage(message);
        }
        else if (requestCode == 1031 && resultCode == RESULT_OK) {
            // Before JELLY_BEAN the file picker returns paths in a string list extra; from
            // JELLY_BEAN on each picked file is read from ClipData. Example: two files picked give
            // two file messages.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                ArrayList<String> paths = data.getStringArrayListExtra("nononsense.intent.PATHS");
                if (paths == null){
                    return;
                }
                for (String path : paths) {
                    sendFileByPath(path);
                }
            }
            else {
                ClipData clipData = data.getClipData();
                for (int n = 0; n < clipData.getItemCount(); n++) {
                    String path = clipData.getItemAt(n).getUri().getPath();
                    sendFileByPath(path);
                }

            }
        }
    }

    /**
     * Used by the local file picker result; files that cannot be built, or any file while the
     * session is not ready, are dropped silently.
     */
    private void sendFileByPath(String path) {
        XSTMessage message = XSTMessageBuilder.buildFileMessageFromPath(session, path);
        if (message == null || !sessionReady) {
            return;
        }
        XSTApp.instance.getStore().sendMessage(message, this);
        appendMessage(message);
    }

    /**
     * With isNew the list is rebuilt: with no anchor date the first window of 20 is loaded,
     * otherwise every message from just below firstMsgDate onward. If that anchored range holds
     * fewer than 20, the plain window of 20 is used instead. Example: an unread message among the
     * last 5 gives 5 rows, so 20 are loaded. Without isNew only messages after the current last
     * row's date are appended. Query results come in the reverse of display order, hence the
     * reverse before adding.
     */
    private void loadMessages(boolean isNew) {
        Timber.d("refresh");
        List<XSTMessage> temp;
        long startTime = 0;
        if (isNew) {
            messages.clear();
            if (firstMsgDate == 0) {
                temp = XSTMessage.findByXSTSessionIdAfter(sessionDbId, 0, 20);
            } else {
                // The range starts one below firstMsgDate so the lower bound does not drop the
                // message carrying that date.
                temp = XSTMessage.findByXSTSessionIdAfter(sessionDbId, firstMsgDate - 1, Integer.MAX_VALUE);
                if (temp.size() < 20) {
                    temp = XSTMessage.findByXSTSessionIdAfter(sessionDbId, 0, 20);
                }
            }
        }
        else {
            //取出最后一条消息的时间戳，加载新消息
            if (messages.size() > 0) {
                XSTMessage lastMessage = messages.get(messages.size()-1);
                startTime = lastMessage.date;
            }
            temp = XSTMessage.findByXSTSessionIdAfter(sessionDbId, startTime, Integer.MAX_VALUE);
        }

        Timber.d("refresh:%d", temp.size());
        Collections.reverse(temp);
        messages.addAll(temp);

        // 刷新lastuuid，避免滚动消息
        if (messages.size() > 0 && isNew) {
            lastUuid = messages.get(messages.size() - 1).uuid;
        }
        adapter.notifyDataSetChanged();
    }


    private void reloadMessages() {
        this.loadMessages(false);
    }

    /**
     * Pull-to-refresh handler: the spinner is stopped at once. Nothing is loaded while fewer than
     * 20 rows are shown or after an empty result. Otherwise up to 20 messages older than row 0 are
     * inserted one by one at index 0.
     */
    private void loadHistory(boolean isNew) {
        refreshLayout.setRefreshing(false);
        if (messages.size() < 20 || noMoreHistory) {
            return;
        }
        List<XSTMessage> temp = XSTMessage.findByXSTSessionIdBefor(
                this.sessionDbId, messages.get(0).date, 20);
        if (temp.size() > 0) {
            for (XSTMessage i : temp) {
                messages.add(0, i);
            }
        } else {
            noMoreHistory = true;
        }
        Timber.d("load next %d", temp.size());
        if (isNew) {
            adapter.notifyDataSetChanged();
            // Keeps the row that was first before the insert in view. Example: 20 older messages
            // pushed it to index 20, which is shown 50 pixels from the top.
            layoutManager.scrollToPositionWithOffset(temp.size(), 50);
        }
    }

    private void onRefreshRequested() {
        loadHistory(true);
    }

    private XSTContact findContactCached(String userId) {
        XSTContact contact = contactCache.get(userId);
        if (contact == null) {
            contact = XSTContact.findContact(userId);
            if (contact != null) {
                contactCache.put(userId, contact);
            }
        }
        return contact;
    }

    /**
     * Returns name at index 0 and avatar URL at index 1 for a sender. The team nickname wins, then
     * the name from a local contact or the SDK user info, then the anonymous string. The avatar is
     * never null: it is an empty string when none is known, which callers treat as "use the
     * default picture".
     */
    private String[] resolveSenderInfo(String accid) {
        XSTContact contact = findContactCached(accid);
        String[] result = new String[2];

        result[0] = teamNickMap.get(accid);

        if (contact != null) {
            if(TextUtils.isEmpty(result[0])) {
                result[0] = nickResolver.resolveName(accid);
            }
            result[1] = TextUtils.isEmpty(contact.imageUrl) ? "" : contact.imageUrl;
        } else {
            NimUserInfo userInfo = NIMClient.getService(UserService.class).getUserInfo(accid);
            if (userInfo != null) {
                if (TextUtils.isEmpty(result[0])) {
                    result[0] = userInfo.getName();
                }
                result[1] = TextUtils.isEmpty(userInfo.getAvatar()) ? "" : userInfo.getAvatar();
            } else {
                if (TextUtils.isEmpty(result[0])) {
                    result[0] = MessageListActivity.this.getResources().getString(R.string.anonymous);
                }
                result[1] = "";
            }
        }
        return result;
    }

    /**
     * Follows new rows only when the user is already near the end. Example: 30 rows with row 28
     * the last visible gives 2, so it scrolls; row 20 gives 10, so the position is kept.
     */
    private void scrollToBottomIfNear() {
        Timber.d("findLastVisibleItemPosition:%d",
                layoutManager.findLastVisibleItemPosition());
        if (messages.size() - layoutManager.findLastVisibleItemPosition() < 3) {
            recyclerView.scrollToPosition(messages.size() - 1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Going back goes through finish(), so the draft and unread count are saved.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_member){
            startActivity(GroupMembersActivity.createIntent(this, session.getId()));
            return true;
        } else if (item.getItemId() == R.id.action_file){
            toggleGroupFiles(true);
            return true;
        } else if (item.getItemId() == R.id.action_call) {
            // Calling needs a local contact for the session's account; without one the item does
            // nothing, and the call starts only after the confirm dialog's positive button.
            final XSTContact contact = XSTContact.findContact(session.sessionId);
            if (contact != null) {

                CommonUtils.
                        createConfirmDialog(this,
                        "拨打", "取消", new CommonUtils.DialogCallback() {
                            @Override
                            public void onPositiveClick(DialogInterface dialog, int which) {
                                WaittingCallActivity.start(MessageListActivity.this,
                                        contact.phone, contact.getId());
                            }

                            @Override
                            public void onNegativeClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setTitle("确认")
                        .setMessage("你确定要拨打" + contact.phone + "吗？")
                        .show();

            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * With the card hidden, shows the latest group-file message, or a toast when there is none and
     * appear is true; with the card visible or still fading out, hides it.
     */
    private void toggleGroupFiles(boolean appear) {
        if (fileFloatHolder.view.getVisibility() == View.GONE) {
            XSTMessage lastYunpanMessage = XSTMessage.findLastYunpanFileMessage(this.sessionDbId);
            if (lastYunpanMessage != null) {
                showFileFloat(lastYunpanMessage);
            } else {
                if (appear) {
                    Toast.makeText(this, "暂无群文件", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            fileFloatHolder.hide();
        }
    }

    private void showFileFloat(XSTMessage lastYunpanMessage) {
        fileFloatHolder.bind(lastYunpanMessage);
        fileFloatHolder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (session.sessionType != XSTMessageSession.TYPE_SINGLE) {
            getMenuInflater().inflate(R.menu.menu_member, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_call, menu);
            Drawable drawable = menu.findItem(R.id.action_call).getIcon();

            if (drawable != null) {

                // mutate() gives this menu icon its own drawable state, so the colour filter does
                // not tint other views that share the same drawable resource.
                drawable.mutate();
                drawable.setColorFilter(
                        getResources().getColor(R.color.colorAccent),
                        PorterDuff.Mode.SRC_ATOP);
            }
        }
        return true;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A proximity reading below 4 counts as near. While audio plays, crossing between near and
        // far restarts it on the other stream; when the player reports onPrepared, it seeks to the
        // last playPosition. The stream is also stored when idle so the next playback starts on
        // it.
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            Timber.d("%s:%s", "value", event.values[0]);
            if (event.values[0] < 4) {
                Timber.d("near");
                if(audioPlayer.isPlaying()) {
                    if (audioStreamType != AudioManager.STREAM_VOICE_CALL) {
                        audioStreamType = AudioManager.STREAM_VOICE_CALL;
                        audioPlayer.start(audioStreamType);
                    }
                }
                audioStreamType = AudioManager.STREAM_VOICE_CALL;
            } else {
                Timber.d("far");
                if(audioPlayer.isPlaying()) {
                    if (audioStreamType != AudioManager.STREAM_MUSIC) {
                        audioStreamType = AudioManager.STREAM_MUSIC;
                        audioPlayer.start(audioStreamType);
                    }
                }
                audioStreamType = AudioManager.STREAM_MUSIC;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        toolBar.insertEmoji(emojicon);
    }

    @Override
    public void onEmojiconBackspaceClicked(View view) {
        toolBar.deleteEmoji(view);
    }

    @Override
    public XSTMessageSession getSession() {
        return session;
    }

    /**
     * Called by the tool bar for typed messages. Nothing happens before the session is ready; a
     * non-empty userIds list is sent with the care list, and the message is appended right after
     * the send call without waiting for its result.
     */
    @Override
    public void sendMessage(XSTMessage message, @Nullable List<String> userIds) {
        if (!sessionReady) {
            return;
        }
        if (userIds == null || userIds.size() == 0) {
            XSTApp.instance.getStore().sendMessage(message, this);
        } else {
            XSTApp.instance.getStore().sendMessageWithCareList(message, userIds, this);
        }
        appendMessage(message);
    }

    public void appendMessage(XSTMessage message) {
        messages.add(message);
        // A new outgoing message is always scrolled into view. XSTMessage.TYPE_FILE messages
        // also become the content of the group-file card.
        adapter.notifyItemInserted(messages.size() - 1);
        recyclerView.scrollToPosition(messages.size() - 1);
        if (message.messageType == XSTMessage.TYPE_FILE) {
            fileFloatHolder.bind(message);
        }
    }

    /**
     * Before the photo picker opens, the tool bar's photo list is reset to the stored screen
     * height.
     */
    @Override
    public void onPhotoPickStart() {
        restoreToolBarHeight();
    }

    @Override
    public void onTakePhoto() {
        takePhotoWithUri();
    }

    @Override
    public void onSelectFile() {
        // Cloud disk picks come back as request 2 with CloudDiskActivity.RESULT_SELECT.
        CloudDiskActivity.start(this, null, null, 2);
    }

    @Override
    public void onImageText() {
        // Returns as request 234, an image message with a caption.
        startActivityForResult(new Intent(this, SendImageAndTextActivity.class), 234);
    }

    @Override
    public void onVideo() {
        Timber.d("onVideoClicked");
        // Returns as request 1030 with the path, duration and size of the recorded video.
        VideoActivity.start(this, 1030);
    }

    @Override
    public void onAudioChat() {
        AudioCallActivity.startOutgoingCall(this,
                session.sessionId, session.fromTitle, session.images, session.getId());
    }

    @Override
    public void onRts() {
        // The whiteboard is started only for one-to-one sessions; other kinds get a toast.
        if (session.sessionType == XSTMessageSession.TYPE_SINGLE){
            RTSActivity.start(this, session.sessionId, 1);
        }
        else {
            Toast.makeText(this, "当前只支持对单人发起白板", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onErrorClick(final XSTMessage message) {
        // SEND_STATE_SEND is set on the same object before it is resent, then its row is redrawn.
        message.sendState = XSTMessage.SEND_STATE_SEND;
        // The resend uses the same callback as a first send, so another failure reaches onResult2
        // and redraws the row again.
        XSTApp.instance.getStore().sendMessage(message, this);
        int index = messages.indexOf(message);
        if (index >= 0) {
            adapter.notifyItemChanged(index);
        }
    }


    @Override
    public void onForward(XSTMessage message) {
        // Audio and images are forwarded through the same launcher, told apart by messageType. An
        // image with no local file is first downloaded to the cache behind a loading dialog, and a
        // failed download just closes the dialog. A cloud file is forwarded only when its record
        // exists; every other type is forwarded as text.
        if (message.messageType == XSTMessage.TYPE_AUDIO) {

            if(!CommonUtils.isBlank(message.filePath)) {
                ContactSelectMainActivity.launchWithAudio(this,
                        message.messageText,
                        message.filePath,
                        message.audioLength, message.messageType);
            }
        } else if (message.messageType == XSTMessage.TYPE_IMAGE) {
            if(!CommonUtils.isBlank(message.filePath)) {
                ContactSelectMainActivity.launchWithAudio(this,
                        message.messageText,
                        message.filePath,
                        message.audioLength, message.messageType);
            }
            else {
                final LoadingDialog dialog = new LoadingDialog(this);
                dialog.show();
                XSTApp.instance.getNotifier().downloadToCache(message,
                        new FileHelper.MessageCallback() {
                            @Override
                            public void onDownloaded(boolean result, XSTMessage result2) {
                                dialog.dismiss();
                                if(result) {
                                    ContactSelectMainActivity.launchWithAudio(
                                            MessageListActivity.this,
                                            result2.messageText,
                                            result2.filePath,
                                            result2.audioLength,
                                            result2.messageType);
                                }
                            }
                        });
            }

        } else if (message.messageType == XSTMessage.TYPE_FILE) {
            XSTFile cloudfile = XSTFile.findFile(message.cloudFile);

            if (cloudfile != null) {
                ContactSelectMainActivity.launchWithFile(this, cloudfile);
            }
        }
        else {
            ContactSelectMainActivity.launchWithText(this,
                    message.messageText, message.messageType);
        }
    }

    @Override
    public void onRevoke(final XSTMessage message) {
        List<String> uuids = new ArrayList<>();
        uuids.add(message.uuid);
        // The SDK message is looked up synchronously by uuid, and the revoke proceeds only when
        // exactly one match is found.
        List<IMMessage> temp = NIMClient.getService(MsgService.class).queryMessageListByUuidBlock(uuids);
        if (temp.size() == 1) {
            NIMClient.getService(MsgService.class)
                    .revokeMessage(temp.get(0))
                    .setCallback(new RequestCallback<Void>() {
                        @Override
                        public void onSuccess(Void param) {
                            onRevokeSuccess(param);
                        }

                        @Override
                        public void onFailed(int code) {
                            Toast.makeText(MessageListActivity.this, "撤回失败", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onException(Throwable exception) {

                        }

                        public void onRevokeSuccess(Void aVoid) {
                            // The message becomes an XSTMessage.TYPE_SYSTEM row. Its view type
                            // changes, so the whole list is rebound rather than one item.
                            message.messageType = XSTMessage.TYPE_SYSTEM;
                            message.messageText = getResources().getString(R.string.revokemessage_text);
                            // 最后一条消息需要刷新session
                            if (message.uuid.equals(session.lastMessageUUID)) {
                                // A revoked last message also changes the session's preview text,
                                // which other screens learn of through notifySessionUpdated.
                                session.messageText = message.messageText;
                                session.save();
                                XSTApp.instance.getStore().notifySessionUpdated(session);
                            }
                            message.save();
                            adapter.notifyDataSetChanged();
                        }
                    });
        }
    }

    @Override
    public void onFileClick(XSTMessage message) {
        // A download starts when the file has never been fetched, or it failed and is not being
        // fetched now, and the rows redraw to show progress. An already downloaded file is opened
        // instead.
        XSTFile file = XSTFile.findFile(message.cloudFile);
        if (file == null) {
            return;
        }
        if (file.state == XSTFile.STATE_GENERAL ||
                (file.state == XSTFile.STATE_DLFAIL &&
                        !FileDownloader.getInstance().isDownloading(file))) {
            FileDownloader.getInstance().download(file, null);
            adapter.notifyDataSetChanged();
        }
        if(file.state == XSTFile.STATE_DLSUCCESSL) {
            XSTApp.instance.getNotifier().openFile(file, this);
        }
    }

    @Override
    public void onRecordTick(long elapsedTime, int leftSeconds) {
        // The hint is updated only during the first 10 000 ms of recording; later ticks leave it
        // unchanged.
        if(elapsedTime < 10*1000) {
            progressText.setText("还可以说" + (elapsedTime / 1000) + "秒");
        }
    }

    @Override
    public void onFaceClick(XSTMessage message) {
        // A received message's avatar opens the sender's contact page when a local contact exists;
        // the user's own avatar opens the profile screen.
        if (message.isReceive) {
            XSTContact contact = findContactCached(message.fromUser);
            if (contact != null) {
                ContactNavigator.openContactDetail(this, contact, session);
            }
        } else {
            startActivityForResult(new Intent(this, MyMessageActivity.class), 1);
        }
    }

    @Override
    public void onItemLongPress(XSTMessage message) {
        // Mentions come only from received messages outside one-to-one sessions.
        if (!message.isReceive || (session.sessionType == XSTMessageSession.TYPE_SINGLE)) {
            return;
        }
        toolBar.insertMention(message.fromUser, nickResolver.resolveName(message.fromUser), true);
    }

    @Override
    public void onRecordBegin() {
        // progressBar is the recording overlay, and its image must hold an AnimationDrawable for
        // the cast below.
        progressBar.setVisibility(View.VISIBLE);
        progressText.setText("上滑取消");
        ImageView imageView = (ImageView) progressBar.findViewById(R.id.recanime);
        AnimationDrawable background = (AnimationDrawable) (imageView.getDrawable());
        background.start();
    }

    @Override
    public void onRecordEnd(){
        progressBar.setVisibility(View.GONE);
        ImageView imageView = (ImageView) progressBar.findViewById(R.id.recanime);
        AnimationDrawable background = (AnimationDrawable) (imageView.getDrawable());
        background.stop();
    }

    @Override
    public void onLocalFile() {
        // Opens the file picker with multiple selection; the paths return as request 1031.
        Intent i = new Intent(this, FilePickerActivity.class);
        i.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
        i.putExtra("nononsense.intent.MODE", 0);

        startActivityForResult(i, 1031);
    }

    @Override
    public void onMessageAdded(XSTMessage message) {
        // Only messages for this session are taken. The row is appended, the list follows only
        // when already near the end, and lastUuid moves to the new message so the next onResume
        // does not scroll again. A file message also refreshes the floating card.
        if (message.xstSessionId == session.getId()) {
            this.messages.add(message);
            adapter.notifyItemInserted(messages.size() - 1);
            scrollToBottomIfNear();
            updateUnreadBanner();
            lastUuid = message.uuid;
            session.save();
            if (message.messageType == XSTMessage.TYPE_FILE) {
                fileFloatHolder.bind(message);
            }
        }
    }

    @Override
    public void onMessageUpdated(XSTMessage message) {
        // The stored row with the same uuid is replaced by the new object and redrawn; only the
        // first match is changed.
        if (message.xstSessionId == session.getId()) {
            for(int i = 0; i < messages.size(); i++) {
                if(message.uuid.equals(messages.get(i).uuid)) {
                    messages.set(i, message);
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }


    @Override
    public void onAudioClick(final XSTMessage message) {
        // Tapping the playing message stops it; the identity check means only the exact object
        // that started playback counts.
        if (playingMessage == message) {
            audioPlayer.stop();
            return;
        }
        audioPlayer.stop();
        autoPlayPending = false;
        int index = messages.indexOf(message);
        if (index >= 0) {
            // Messages without a local file path are ignored.
            if(message.filePath != null && message.filePath.length() > 0) {
                audioPlayer.setDataSource(message.filePath);
                playingMessage = message;
                audioPlayer.start(audioStreamType);
                playPosition = 0;

                // A received voice message that has no receipt yet is marked at once, before the
                // server answers, so rebinding does not send again, and autoplay of later messages
                // is enabled. The callback then stores the real outcome.
                if (!message.isReceive || (message.isSendReadNotification)) {

                } else {
                    message.isSendReadNotification = true;
                    updateUnreadBanner();
                    autoPlayPending = true;
                    XSTApp.instance.getStore().sendReadReceipt(message.uuid, message.fromUser, new MessageManager.ResultCallback<Void>() {
                        @Override
                        public void onResult2(boolean result, String message0, Void result2) {
                            if (result) {
                                message.isSendReadNotification = true;
                            }
                            else {
                                message.isSendReadNotification = false;
                            }
                            message.save();
                        }
                    });
                }
                adapter.notifyItemChanged(index);
            }
        }
    }

    @Override
    public void onImageClick(final XSTMessage message) {
        // Images open in the viewer by uuid. Videos send a first receipt the same way as voice
        // messages, then open the player only if the SDK finds a message with that uuid.
        if (message.messageType == XSTMessage.TYPE_IMAGE) {
            ImageViewActivity.start(MessageListActivity.this, message.uuid);
        }
        if (message.messageType == XSTMessage.TYPE_VIDEO) {
            if (!message.isReceive || (message.isSendReadNotification)) {

            } else {
                message.isSendReadNotification = true;
                updateUnreadBanner();
                XSTApp.instance.getStore()
                        .sendReadReceipt(message.uuid, message.fromUser,
                                new MessageManager.ResultCallback<Void>() {
                                    @Override
                                    public void onResult2(boolean result, String message0, Void result2) {
                                        if (result) {
                                            message.isSendReadNotification = true;
                                        }
                                        else {
                                            message.isSendReadNotification = false;
                                        }
                                        message.save();
                                    }
                                });
            }
            adapter.notifyItemChanged(messages.indexOf(message));
            List<String> uuids = new ArrayList<>();
            uuids.add(message.uuid);
            List<IMMessage> found = NIMClient.getService(MsgService.class).queryMessageListByUuidBlock(uuids);
            IMMessage imMessage = found.isEmpty() ? null : found.get(0);
            if (imMessage != null) {
                WatchVideoActivity.start(MessageListActivity.this, imMessage);
            }
        }
    }

    @Override
    public void onAppClick(final XSTMessage message) {
        // Only messageType 1 is handled, by opening CommonUtils.openCitizenCard, with the same
        // one-time receipt as voice messages.
        if (message.messageType == 1) {
            CommonUtils.openCitizenCard(this);
            if (!message.isReceive || (message.isSendReadNotification)) {

            } else {
                message.isSendReadNotification = true;
                updateUnreadBanner();
                XSTApp.instance.getStore().sendReadReceipt(message.uuid, message.fromUser,
                        new MessageManager.ResultCallback<Void>() {
                            @Override
                            public void onResult2(boolean result, String message0, Void result2) {
                                if (result) {
                                    message.isSendReadNotification = true;
                                }
                                else {
                                    message.isSendReadNotification = false;
                                }
                                message.save();
                            }
                        });
            }
        }
    }

    @Override
    public void onCopy(XSTMessage message) {
        ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Blank text leaves the clipboard untouched.
        if(!CommonUtils.isBlank(message.messageText)) {
            cb.setPrimaryClip(ClipData.newPlainText(null, message.messageText));
        }
    }

    @Override
    public void onCommentRequested(final XSTMessage message) {
        // A received message takes at most one comment, and the dialog never opens for the user's
        // own messages.
        if (!CommonUtils.isBlank(message.commentText)) {
            return;
        }
        if (!message.isReceive) {
            return;
        }
        AlertDialog.Builder builder = CommonUtils.createAlertBuilder(this);
        builder.setTitle("留言");
        View customView = LayoutInflater.from(this).inflate(R.layout.dialog_input, null, false);
        final EditText input = (EditText) customView.findViewById(R.id.input);
        builder.setView(customView);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The comment is stored locally right after the send call, so the row shows it
                // before the server answers; a failure clears it again, and onMessageUpdated
                // redraws the row either way.
                XSTApp.instance.getStore().sendComment(
                        message.uuid, message.fromUser, input.getText().toString(),
                        new MessageManager.ResultCallback<Void>() {
                            @Override
                            public void onResult2(boolean result, String msg, Void result2) {
                                if (result) {
                                    Toast.makeText(MessageListActivity.this, "留言成功", Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    Toast.makeText(MessageListActivity.this, "留言失败", Toast.LENGTH_SHORT).show();
                                    message.commentText = "";
                                    message.save();
                                }
                                onMessageUpdated(message);
                            }
                        });

                message.commentText = input.getText().toString();
                message.save();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        Dialog dialog =  builder.create();
        // SOFT_INPUT_STATE_VISIBLE opens the keyboard together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    @Override
    public void onDeleteRequested(XSTMessage message, int position) {
        messages.remove(message);
        message.deleteAndResetSession(session);
        adapter.notifyItemRemoved(position);
    }

    @Override
    public void onShareText(XSTMessage message) {
        XSTApp.instance.getNotifier().shareText(this, message.messageText);
    }

    @Override
    public void onShareImage(XSTMessage message) {
        XSTApp.instance.getNotifier().openMessage(this, message);
    }

    @Override
    public void onDownloadImage(XSTMessage message) {
        if (message.messageType == XSTMessage.TYPE_IMAGE) {
            // Inside this callback, message is the callback's String, the saved location, and not
            // the XSTMessage parameter it shadows.
            XSTApp.instance.getNotifier().downloadMessageFile(message, new FileHelper.FileCallback() {
                @Override
                public void onFinished(boolean result, String message, Exception exception) {
                    if (result) {
                        Toast.makeText(MessageListActivity.this, "已下载到" + message, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MessageListActivity.this, "下载失败:" + exception.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else if (message.messageType == XSTMessage.TYPE_LOCAL_FILE) {
            // Local file messages are downloaded through their file record, and the rows are
            // redrawn to show progress.
            XSTFile file = XSTFile.findFile(message.cloudFile);
            if (file == null) {
                Toast.makeText(this, "未找到文件信息", Toast.LENGTH_SHORT).show();
                return;
            }
            FileDownloader.getInstance().download(file, null);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(XSTMessage message) {
        // The detail page is skipped for received files and received voice messages, and for any
        // message with enableFeedBack false.
        if(message.isReceive) {
            if(message.messageType == XSTMessage.TYPE_FILE) {
                return;
            }
        }
        if(!message.enableFeedBack) {
            return;
        }
        if(message.isReceive) {
            if(message.messageType == XSTMessage.TYPE_AUDIO) {
                return;
            }
        }
        MessageDetailActivity.start(this, message.uuid, message.isReceive);
    }

    //Audio play events

    @Override
    public void onPrepared() {
        Timber.d("audio onPrepared");
        // The proximity wake lock is taken only while audio plays; any exception from it is
        // ignored.
        try {
            wakeLock.acquire();
        }catch (Exception e){}

        // Setup playback location on prepared
        if (playPosition != 0) {
            audioPlayer.seekTo((int) playPosition);
        }
    }

    @Override
    public void onCompletion() {
        Timber.d("audio onCompletion");
        try {
            wakeLock.release();
        }catch (Exception e){}
        // The finished row is redrawn as not playing before any autoplay.
        int index =  messages.indexOf(playingMessage);
        playingMessage = null;
        if (index >= 0) {
            adapter.notifyItemChanged(index);
        }
        // 自动连续播放
        if (autoPlayPending && index >= 0) {
            // Autoplay scans forward from the finished row for the first received voice message
            // with no receipt yet; the finished row is normally passed over because onAudioClick
            // marked it. Example: voice rows at 5, 7 and 9, where 5 just ended and 7 was heard
            // earlier, so 9 plays next.
            for (int j=index; j < messages.size(); ++j) {
                XSTMessage message = messages.get(j);
                if (message.isSendReadNotification) {
                    continue;
                }
                if (message.messageType != XSTMessage.TYPE_AUDIO ||
                        !message.isReceive) {
                    continue;
                }
                onAudioClick(message);
                break;
            }
        }
    }

    @Override
    public void onInterrupt() {
        Timber.d("audio onInterrupt");
        try {
            wakeLock.release();
        }catch (Exception e){}
        // Same cleanup as onCompletion but with no autoplay, so an interrupted message does not
        // start the next one.
        final int index = messages.indexOf(playingMessage);
        playingMessage = null;
        if (index >= 0) {
            adapter.notifyItemChanged(index);
        }
    }

    @Override
    public void onError(String error) {
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        Timber.d("audio onError");
        try {
            wakeLock.release();
        }catch (Exception e){}
        // The error is shown as a toast, then the playing row is cleared as on interrupt.
        final int index = messages.indexOf(playingMessage);
        playingMessage = null;
        if (index >= 0) {
            adapter.notifyItemChanged(index);
        }
    }

    @Override
    public void onPlaying(long curPosition) {
        Timber.d("audio onPlaying:%d", curPosition);
        playPosition = curPosition;
    }

    /**
     * Renders the activity's messages list; getItemViewType chooses system, incoming or outgoing
     * rows, and binding also sends read receipts and marks rows read.
     */
    class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Failed automatic read-receipt attempts per message id; binding stops trying after 3
         * failures, and a success removes the entry.
         */
        private Map<Long, Integer> sendRetryCount = new HashMap<Long, Integer>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // System rows get no action listener, so they cannot be clicked or long-pressed.
            if (viewType == SystemViewHolder.viewType) {
                return SystemViewHolder.create(parent);
            }
            MessageViewHolder messageViewHolder = MessageViewHolder.create(parent, viewType);
            messageViewHolder.setListener(MessageListActivity.this);
            return messageViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final XSTMessage message = messages.get(position);

            // XSTMessage.TYPE_SYSTEM rows are built by SystemViewHolder (see getItemViewType) and only
            // show their text.
            if (message.messageType == XSTMessage.TYPE_SYSTEM) {
                ((SystemViewHolder)holder).textView.setText(message.messageText);
                return;
            }

            final MessageViewHolder vh = (MessageViewHolder) holder;
            vh.session = session;
            // playing
            if (playingMessage != null && message.uuid.equals(playingMessage.uuid)) {
                vh.setPlaying(true);
            } else {
                vh.setPlaying(false);
            }
            // set avatar for sent messages
            if (!message.isReceive) {
                Picasso.with(MessageListActivity.this).
                        load(selfAvatarUrl).
                        placeholder(R.drawable.defphoto).
                        into(vh.faceImage);
            }
            // In one-to-one chats received messages use the session avatar; an empty string
            // becomes null for Picasso. If the sender is the current account, the user's own
            // avatar replaces it.
            if (message.isReceive && session.sessionType == XSTMessageSession.TYPE_SINGLE) {
                String url = session.images;
                if ("".equals(url)) {
                    url = null;
                }
                Picasso.with(MessageListActivity.this).
                        load(url).
                        placeholder(R.drawable.defphoto).
                        into(vh.faceImage);

                if (XSTApp.instance.currentAccount.equals(message.fromUser)) {
                    Picasso.with(MessageListActivity.this).
                            load(selfAvatarUrl).
                            placeholder(R.drawable.defphoto).
                            into(vh.faceImage);
                }
                vh.fromText.setVisibility(View.GONE);
            }
            // 接收方显示
            if (message.isReceive && session.sessionType != XSTMessageSession.TYPE_SINGLE) {
                // Group rows show the resolved name and avatar; an empty avatar URL loads the
                // default picture directly.
                String[] senderInfo = resolveSenderInfo(message.fromUser);
                vh.fromText.setText(senderInfo[0]);
                if (TextUtils.isEmpty(senderInfo[1])) {
                    Picasso.with(MessageListActivity.this).load(R.drawable.defphoto).into(vh.faceImage);
                } else {
                    Picasso.with(MessageListActivity.this).load(senderInfo[1]).placeholder(R.drawable.defphoto).into(vh.faceImage);
                }
            }

            // Binding
            vh.bind(message);

            // 发送阅读回执
            if (message.isReceive) {
                if (message.isSendReadNotification != true) {
                    // Text, image and file messages are acknowledged just by being shown. The flag
                    // is set before the request so rebinding does not resend while it is pending.
                    // A failure clears the flag, counts the attempt and rebinds the row, which
                    // tries again. Example: three failures bring the count to 3, after which
                    // binding no longer sends.
                    if (message.messageType == XSTMessage.TYPE_TEXT ||
                            message.messageType == XSTMessage.TYPE_IMAGE ||
                            message.messageType == XSTMessage.TYPE_FILE ||
                            message.messageType ==  XSTMessage.TYPE_LOCAL_FILE) {
                        if (!sendRetryCount.containsKey(message.getId())) {
                            sendRetryCount.put(message.getId(), 0);
                        }
                        if (sendRetryCount.get(message.getId()) < 3) {
                            message.isSendReadNotification = true;
                            updateUnreadBanner();
                            Timber.d("SendReadNotification");
                            XSTApp.instance.getStore().sendReadReceipt(message.uuid, message.fromUser,
                                    new MessageManager.ResultCallback<Void>() {
                                        @Override
                                        public void onResult2(boolean result, String message0, Void result2) {
                                            Timber.d("SendReadNotificationRES:" + result);
                                            if (result) {
                                                sendRetryCount.remove(message.getId());
                                                message.isSendReadNotification = true;
                                            } else {
                                                int retryCount = sendRetryCount.get(message.getId());
                                                sendRetryCount.put(message.getId(), retryCount+1);
                                                message.isSendReadNotification = false;
                                            }
                                            message.save();
                                            adapter.notifyItemChanged(position);
                                        }
                                    });
                        }
                    }
                }
            }

            // Date
            vh.dateLayout.setVisibility(View.VISIBLE);
            // The date header is hidden when the previous row is under 60 000 ms older. Example:
            // 10:00:00 and 10:00:45 differ by 45 000 ms, so the second row shows no date.
            if (position > 0) {
                XSTMessage lastMessage = messages.get(position - 1);
                if (message.date - lastMessage.date < 60 * 1000) {
                    vh.dateLayout.setVisibility(View.GONE);
                }
            }
            // Events
            if (message.isReceive && message.isRead == false) {
                message.isRead = true;
                message.save();
            }
            if (message.isReceive) {
                if (selectUuid != null && selectUuid.equals(message.uuid)) {
                    vh.contentLayout.setBackgroundResource(R.drawable.msg_in_select);
                } else {
                    vh.contentLayout.setBackgroundResource(R.drawable.msg_in);
                }
                // Each bind of the first unread row clears the session's unread counters and
                // recomputes the banner; the tag itself appears only after a banner tap.
                if (message.uuid.equals(firstUnreadUuid)) {
                    if (jumpToUnread) {
                        ((IncomingViewHolder) vh).newTag.setVisibility(View.VISIBLE);
                    }
                    session.firstNewmsguuid = "";
                    session.msgcount = 0;
                    session.save();
                    updateUnreadBanner();
                }
                else {
                    ((IncomingViewHolder) vh).newTag.setVisibility(View.GONE);
                }
            }

            // A file that is still downloading gets a listener that redraws this row on progress
            // and every row on completion.
            if (message.messageType == XSTMessage.TYPE_FILE ||
                    message.messageType == XSTMessage.TYPE_LOCAL_FILE) {
                XSTFile cloudfile = XSTFile.findFile(message.cloudFile);
                if (cloudfile != null && cloudfile.state == XSTFile.STATE_DOWNLOADING) {
                    FileDownloader.getInstance().attachListener(cloudfile, new FileDownloader.DownloadListener() {
                        @Override
                        public void onProgress(XSTFile file, long received, long total) {
                            adapter.notifyItemChanged(position);
                        }

                        @Override
                        public void onComplete(boolean result, @NonNull XSTFile file, @Nullable Exception error) {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        @Override
        public int getItemViewType(int position) {
            XSTMessage message = messages.get(position);
            if(message.messageType == XSTMessage.TYPE_SYSTEM) {
                return SystemViewHolder.viewType;
            }
            if (message.isReceive) {
                return IncomingViewHolder.viewType;
            } else {
                return OutgoingViewHolder.viewType;
            }
        }
    }

    /**
     * Counts every received unread message in the list, and shows the banner only when at least
     * one lies outside the visible range. Example: visible rows 30 to 45 with unread rows at 10
     * and 12 show "2" in the banner text. Visible unread rows still count toward the number, and
     * an unlaid-out list leaves the banner unchanged.
     */
    private void updateUnreadBanner() {
        int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();
        int lastVisiblePos = layoutManager.findLastVisibleItemPosition();
        if (firstVisiblePos == -1 || lastVisiblePos == -1) {
            return;
        }
        int inScreenNewCount = 0;
        int newCount = 0;
        for (int i=0; i < messages.size(); ++i) {
            XSTMessage message = messages.get(i);
            if (!message.isReceive) {
                continue;
            }
            // check new
            if (!message.isRead) {
                ++newCount;
                if (i < firstVisiblePos ||
                        i > lastVisiblePos) {
                    inScreenNewCount = 1;
                }
            }
        }
        if (inScreenNewCount == 0) {
            unreadTagLayout.setVisibility(View.GONE);
        }
        else {
            unreadTagLayout.setVisibility(View.VISIBLE);
            unreadTagText.setText(newCount+"条新消息");
        }
    }

    /**
     * Scrolls to the first unread row if it is loaded and clears the session's unread counters.
     * Every loaded message is then marked read and saved, so the final banner update hides it.
     */
    private void jumpToFirstUnread() {
        int index = -1;
        for (int i = 0; i < messages.size(); i++) {
            XSTMessage message = messages.get(i);
            if (message.uuid.equals(firstUnreadUuid)) {
                index = i;
                session.firstNewmsguuid = "";
                session.msgcount = 0;
                session.save();
                break;
            }
        }
        if (index != -1) {
            recyclerView.scrollToPosition(index);
        }
        for (XSTMessage message : messages) {
            if (!message.isRead) {
                message.isRead = true;
                message.save();
            }
        }
        updateUnreadBanner();
    }

    /**
     * Floating card at the top that shows one file message; tapping it opens the group files page
     * and hides the card.
     */
    class FileFloatHolder implements View.OnClickListener {
        public final View view;
        public final ImageView icon;
        public final TextView nameText;
        public final TextView infoText;

        public FileFloatHolder(View viewRoot) {
            this.view = viewRoot;
            this.icon = (ImageView)viewRoot.findViewById(R.id.fficonview);
            this.nameText = (TextView)viewRoot.findViewById(R.id.ffnametext);
            this.infoText = (TextView)viewRoot.findViewById(R.id.ffinfotext);
            this.view.setOnClickListener(this);
        }

        /**
         * The message must have a file record, since its fields are read without a check. A
         * non-empty fileType is parsed as an integer type code for the icon, otherwise the icon
         * comes from the file name. The byline uses the resolved sender name, or the "myself"
         * string for the user's own messages.
         */
        public void bind(XSTMessage message) {
            XSTFile file = XSTFile.findFile(message.cloudFile);
            this.nameText.setText(file.displayName);
            if(!TextUtils.isEmpty(file.fileType)) {
                this.icon.setImageResource(FileHelper.getTypeIconRes(Integer.parseInt(file.fileType)));
            }
            else {
                this.icon.setImageResource(FileHelper.getFileIconRes(file.fileName));
            }
            String name;
            if (message.isReceive) {
                String[] userInfo = resolveSenderInfo(message.fromUser);
                name = userInfo[0];
            } else {
                name = MessageListActivity.this.getResources().getString(R.string.myself);
            }
            String dtext = CommonUtils.formatRelativeDateTime(message.date);
            this.infoText.setText(String.format("%s 发表于 %s", name, dtext));
        }

        @Override
        public void onClick(View v) {
            GroupYunpanFilesActivity.start(MessageListActivity.this,
                    MessageListActivity.this.sessionDbId);
            hide();
        }

        public void show() {
            // Alpha is zeroed before the view becomes visible so the card does not flash at full
            // opacity before the fade-in starts.
            view.setAlpha(0);
            view.setVisibility(View.VISIBLE);

            YoYo.with(Techniques.FadeInDown)
                    .duration(300L)
                    .withListener(new android.animation.Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(android.animation.Animator animator) {
                            view.setAlpha(0);
                        }

                        @Override
                        public void onAnimationEnd(android.animation.Animator animator) {
                        }

                        @Override
                        public void onAnimationCancel(android.animation.Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(android.animation.Animator animator) {
                        }
                    }).playOn(view);
        }

        public void hide() {
            YoYo.with(Techniques.FadeOutUp)
                    .duration(300L)
                    .withListener(new android.animation.Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(android.animation.Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(android.animation.Animator animator) {
                            // The view becomes GONE only when the fade ends, so toggleGroupFiles
                            // still sees it as visible during the animation and hides rather than
                            // re-shows it.
                            view.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(android.animation.Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(android.animation.Animator animator) {
                        }
                    })
                    .playOn(view);
        }
    }

    /**
     * Lets the view holders and tool bar, which receive this object as a listener, reach the
     * hosting Activity.
     */
    @Override
    public Activity getActivity() {
        return this;
    }
}
