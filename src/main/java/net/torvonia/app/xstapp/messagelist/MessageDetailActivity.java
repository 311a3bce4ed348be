package net.torvonia.app.xstapp.messagelist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.activity.ContactInfoActivity;
import net.torvonia.app.xstapp.activity.ImageViewActivity;
import net.torvonia.app.xstapp.manager.ActionTracker;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.manager.FileDownloader;
import net.torvonia.app.xstapp.manager.InteractiveAppManager;
import net.torvonia.app.xstapp.manager.MessageManager;
import net.torvonia.app.xstapp.model.AppInfo;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTFile;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.model.XSTMessageFeedback;
import net.torvonia.app.xstapp.model.XSTMessageSession;
import net.torvonia.app.xstapp.ui.FileItemView;
import net.torvonia.app.xstapp.utils.CommonUtils;
import net.torvonia.app.xstapp.utils.ContactNavigator;
import net.torvonia.app.xstapp.utils.LinkPatterns;
import net.torvonia.app.xstapp.utils.NameResolver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailActivity extends CenterTitleActivity
        implements View.OnClickListener, FileDownloader.DownloadListener, FileItemView.FileItemListener {
    private String avatarUrl = null;
    private ListView listView;
    private View headerView;
    private View unreadLayout;
    private View commentLayout;
    private FeedbackAdapter adapter;
    private List<FeedbackItem> readFeedbacks;
    private List<FeedbackItem> unreadFeedbacks;
    private List<FeedbackItem> currentFeedbacks;
    private View bottomLayout;
    private XSTMessage message;
    private XSTMessageSession session;
    private MessageViewHolder detailHolder;
    private Map<String, XSTContact> contactCache;
    private NameResolver nameResolver = new NameResolver();
    private List<FileItemView> fileItemViews = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String msgUUID = getIntent().getStringExtra("uuid");
        final boolean isReceive = getIntent().getBooleanExtra("isreceive", false);
        message = XSTMessage.findByUUID(msgUUID, isReceive);
        contactCache = new HashMap<>();

        // The activity closes before setContentView when the message or its session is gone. Every
        // other member method assumes both are non-null.
        if (message == null) {
            finish();
            return;
        }
        session = XSTMessageSession.findById(message.xstSessionId);
        if (session == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_message_detail);
        setupToolbar();
        setToolbarTitle("详情");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // image url
        String userInfoJson = XSTApp.instance.getUserInfoJson();
        try {
            JSONObject jsonObject = new JSONObject(userInfoJson);
            avatarUrl = jsonObject.optString("image");
            // optString returns "" for a missing key. The empty string is turned into null so
            // later loads fall back to the default photo.
            if (avatarUrl.equals("")) avatarUrl = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.readFeedbacks = new ArrayList<>();
        this.unreadFeedbacks = new ArrayList<>();

        listView = (ListView) findViewById(R.id.listView);
        unreadLayout = findViewById(R.id.unreadlayout);
        commentLayout = findViewById(R.id.commentlayout);
        bottomLayout = findViewById(R.id.bottom);

        // These replace the lists created a few lines above. They must exist before loadFeedbacks
        // fills them and before the counts below are read.
        readFeedbacks = new ArrayList<>();
        unreadFeedbacks = new ArrayList<>();
        // currentFeedbacks is an alias of one of the two lists. The tab handlers compare by
        // reference, so both lists must stay the same instances for the whole life of the
        // activity.
        currentFeedbacks = unreadFeedbacks;

        headerView = LayoutInflater.from(this).inflate(R.layout.header_messagedetail, null);

        detailHolder = new MessageViewHolder(headerView.findViewById(R.id.detail_layout));
        detailHolder.imageView.setOnClickListener(this);
        detailHolder.bind(message);
        detailHolder.appLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (message.messageType == 1) {
                    CommonUtils.openCitizenCard(MessageDetailActivity.this);
                    // Same one-shot guard as in onStart. The flag is raised before the request and
                    // is lowered again only if the request fails.
                    if (message.isReceive && !message.isSendReadNotification) {
                        message.isSendReadNotification = true;
                        XSTApp.instance.getStore().sendReadReceipt(message.uuid, message.fromUser, new MessageManager.ResultCallback<Void>() {
                            @Override
                            public void onResult2(boolean success, String errMsg, Void result) {
                                if (success) {
                                    message.isSendReadNotification = true;
                                } else {
                                    message.isSendReadNotification = false;
                                }
                                message.save();
                            }
                        });
                    }

                }
            }
        });

        if (message.isReceive) {
            headerView.findViewById(R.id.tab).setVisibility(View.GONE);
            unreadLayout.setVisibility(View.GONE);

            // A receiver who has already left a comment gets no input bar.
            if (!CommonUtils.isBlank(message.commentText)) {
                bottomLayout.setVisibility(View.GONE);
            }

            // With feedback disabled, a receiver sees neither the input bar nor the comment area.
            if (!session.enableFeedBack) {// can't feedback
                bottomLayout.setVisibility(View.GONE);
                commentLayout.setVisibility(View.GONE);
            }
        } else {
            commentLayout.setVisibility(View.GONE);
            loadFeedbacks();

            if (!session.enableFeedBack) {
                headerView.findViewById(R.id.tab).setVisibility(View.GONE);
            }
        }

        // sessionType 8 never shows the bottom bar, whichever branch ran above.
        if (message.sessionType == XSTMessageSession.TYPE_SCORE) {
            bottomLayout.setVisibility(View.GONE);
        }

        // The header is added before setAdapter. On older ListView versions, adding a header after
        // an adapter is set throws.
        listView.addHeaderView(headerView);

        adapter = new FeedbackAdapter();
        listView.setAdapter(adapter);

        headerView.findViewById(R.id.unreadlayout).setOnClickListener(this);
        headerView.findViewById(R.id.readlayout).setOnClickListener(this);

        bottomLayout.findViewById(R.id.not1).setOnClickListener(this);
        bottomLayout.findViewById(R.id.not2).setOnClickListener(this);
        findViewById(R.id.submit_comment).setOnClickListener(this);

        TextView unreadComponnets = (TextView) headerView.findViewById(R.id.unreadcount);
        TextView readComponents = (TextView) headerView.findViewById(R.id.readcount);

        // The counts are set once, after loadFeedbacks has run. For a received message
        // loadFeedbacks is skipped, so both counts show 0.
        unreadComponnets.setText(unreadFeedbacks.size() + "");
        readComponents.setText(readFeedbacks.size() + "");

        if (message.messageType == XSTMessage.TYPE_AUDIO) {
            headerView.findViewById(R.id.detail_layout).setVisibility(View.GONE);
        }

        // Session types 1, 2 and 3 hide the SMS reminder button and its divider; only the app
        // reminder stays.
        if (message.sessionType == XSTMessageSession.TYPE_CLASS
                || message.sessionType == XSTMessageSession.TYPE_GROUP
                || message.sessionType == XSTMessageSession.TYPE_SINGLE) {
            findViewById(R.id.not2).setVisibility(View.GONE);
            findViewById(R.id.div).setVisibility(View.GONE);
        }
    }

    /**
     * Only successful lookups are cached, so an unknown userId is queried again each time.
     */
    private XSTContact findContact(String userId) {
        if (userId == null) return null;

        XSTContact contact = contactCache.get(userId);
        if (contact == null) {
            contact = XSTContact.findContact(userId);
            if (contact != null) {
                contactCache.put(userId, contact);
            }
        }
        return contact;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Only sessionType 5 sends the receipt on start. The flag is set and saved before the
        // request, so a repeated onStart while the request is in flight does not send it twice. If
        // the request fails, the flag goes back to false and the next start retries.
        if (message.isReceive && !message.isSendReadNotification && message.sessionType == XSTMessageSession.TYPE_NOTICE) {
            message.isSendReadNotification = true;
            message.save();
            XSTApp.instance.getStore().sendReadReceipt(message.uuid, message.fromUser, new MessageManager.ResultCallback<Void>() {
                @Override
                public void onResult2(boolean success, String errMsg, Void result) {
                    if (success) {
                        message.isSendReadNotification = true;
                    } else {
                        message.isSendReadNotification = false;
                    }
                    message.save();
                }
            });
        }
    }

    private void loadFeedbacks() {
        List<String> unregisterAccount = message.getUnregisterAccount();
        Set<String> unregisterAccountSet = new HashSet<>(unregisterAccount);
        // For sessionType 3 the only receiver is the session's own id. Otherwise the message's
        // receiver list is used.
        List<String> receivers = session.sessionType == XSTMessageSession.TYPE_SINGLE ? new ArrayList<String>() : message.optReceiver();
        if (session.sessionType == XSTMessageSession.TYPE_SINGLE) {
            receivers.add(session.sessionId);
        }

        for (String fid : receivers) {
            // Your own account is skipped except in sessionType 8, where it is listed like any
            // other receiver.
            if (XSTApp.instance.currentAccount.equals(fid)
                    && session.sessionType != XSTMessageSession.TYPE_SCORE) continue;// ignore self

            // receiveType 3 looks up the contact with the second argument set to 1; every other
            // type uses 0.
            XSTContact contact = XSTContact.findContact(fid,
                    message.receiveType == XSTMessageSession.RECEIVE_TYPE_PARENTS ? XSTContact.Type_ClassGroup : XSTContact.Type_TeacherGroup);

            FeedbackItem item = new FeedbackItem();
            item.date = message.date;
            // A read record's date replaces the message date, and the item goes to readFeedbacks.
            XSTMessageFeedback feedback = XSTMessageFeedback.findByUUIDAndUser(message.uuid, fid, XSTMessageFeedback.TYPE_READ);
            // An account in the unregistered set stays in the unread list, but the adapter shows
            // "未激活" instead of a blank date.
            if (unregisterAccountSet.contains(fid)) {// 未激活用户
                item.isActivated = false;
            }
            if (feedback != null) {
                item.date = feedback.date;
                item.hasFeedback = true;
                readFeedbacks.add(item);
            } else {
                unreadFeedbacks.add(item);
            }

            // A comment record's date overrides the one set above, whether or not a read record
            // exists.
            XSTMessageFeedback feedback1 = XSTMessageFeedback.findByUUIDAndUser(message.uuid, fid, XSTMessageFeedback.TYPE_COMMENT);
            if (feedback1 != null) {
                item.date = feedback1.date;
                item.comment = feedback1.comment;
            }
            if (contact != null) {
                item.avatarUrl = contact.imageUrl;
                item.nameIndex = contact.nameIndex;
                item.customerId = contact.customerId;
                item.userId = contact.userId;
            }

            // The display name always comes from the resolver, even when no contact was found. In
            // that case avatar, nameIndex, customerId and userId keep their defaults.
            String name = nameResolver.resolveName(fid);
            item.displayName = name;
        }

        Collections.sort(unreadFeedbacks, new Comparator() {

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByName((FeedbackItem)lhs, (FeedbackItem)rhs);
            }

            int compareByName(FeedbackItem item1, FeedbackItem item2) {
                // Any item with a null nameIndex compares equal to everything. Only items whose
                // contact supplied a null nameIndex are affected, because the field defaults to
                // "".
                if (item1.nameIndex == null || item2.nameIndex == null) return 0;

                return item1.nameIndex.compareTo(item2.nameIndex);
            }
        });

        Collections.sort(readFeedbacks, new Comparator() {

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByDate((FeedbackItem)lhs, (FeedbackItem)rhs);
            }

            int compareByDate(final FeedbackItem item1, final FeedbackItem item2)
            {
                // Orders newest first. Equal dates never return 0, so items with the same date
                // have no defined order.
                return item1.date - item2.date > 0 ? -1 : 1;
            }
        });

        // This second sort relies on Collections.sort being stable. Items with a non-blank comment
        // move ahead of those without, and each group keeps the newest-first date order from the
        // sort above.
        Collections.sort(readFeedbacks, new Comparator() {

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByComment((FeedbackItem)lhs, (FeedbackItem)rhs);
            }

            int compareByComment(final FeedbackItem item1, final FeedbackItem item2)
            {
                final boolean hasComment1 = !CommonUtils.isBlank(item1.comment);
                final boolean hasComment2 = !CommonUtils.isBlank(item2.comment);

                if (hasComment1 == hasComment2) {
                    return 0;
                }

                return hasComment1 ? -1 : 1;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.unreadlayout) {
            if (currentFeedbacks != unreadFeedbacks) {
                currentFeedbacks = unreadFeedbacks;
                adapter.notifyDataSetChanged();

                headerView.findViewById(R.id.bottomline1).setVisibility(View.VISIBLE);
                headerView.findViewById(R.id.bottomline2).setVisibility(View.GONE);

                bottomLayout.setVisibility(View.VISIBLE);
            }

        } else if (v.getId() == R.id.readlayout) {
            if (currentFeedbacks != readFeedbacks) {
                currentFeedbacks = readFeedbacks;
                adapter.notifyDataSetChanged();

                headerView.findViewById(R.id.bottomline1).setVisibility(View.GONE);
                headerView.findViewById(R.id.bottomline2).setVisibility(View.VISIBLE);

                // The bottom bar, with its reminder buttons and input, is shown only on the unread
                // tab.
                bottomLayout.setVisibility(View.GONE);
            }

        } else if (v.getId() == R.id.not1) {

            ActionTracker.report(ActionTracker.ActionType.应用提醒);
            if (unreadFeedbacks.size() < 1) {
                Toast.makeText(this, "无需提醒", Toast.LENGTH_SHORT).show();
                return;
            }

            // The throttle is per message. The time is stored only after a successful send, so
            // failed attempts do not start the 2000 ms window.
            final long lastNotify = message.getLastUnreadNotiTime();
            if (System.currentTimeMillis() - lastNotify < 2000) {
                Toast.makeText(this, "提醒过于频繁", Toast.LENGTH_SHORT).show();
                return;
            }

            // send notify to people
            List<String> receivers = new ArrayList<>();
            for (FeedbackItem item : unreadFeedbacks) {
                // The receivers are userIds, which come only from a found contact. Items without a
                // contact add null here.
                receivers.add(item.userId);
            }
            String str = message.sessionType == XSTMessageSession.TYPE_NOTICE ? XSTApp.instance.getName() + "老师给你发了一条通知,请及时查看,以免错过重要通知." : XSTApp.instance.getName() + "老师给你发了一条消息,请及时查看,以免错过重要消息.";
            int mode = XSTMessage.RemainType_MSG;

            if (session.sessionType == XSTMessageSession.TYPE_HOMEWORK) mode = XSTMessage.RemainType_WORK;
            else if (session.sessionType == XSTMessageSession.TYPE_NOTICE) mode = XSTMessage.RemainType_NOTI;

            String text = ApiClient.buildRemainMessage(message.uuid, str, mode);
            final Dialog dialog = CommonUtils.showLoading(this);

            CurrentInfo currentInfo = new Gson().fromJson(XSTApp.instance.getUserInfoJson(),
                    new TypeToken<CurrentInfo>() {
                    }.getType());
            XSTApp.instance.getRequestManager().sendMessageToAccids(receivers, text, "", new ApiClient.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(boolean success, String errMsg, JSONObject response, int statusCode) {
                    dialog.dismiss();
                    if (success) {
                        message.setLastUnreadNotiTime(System.currentTimeMillis());
                        message.save();
                        Toast.makeText(MessageDetailActivity.this, "提醒成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MessageDetailActivity.this, "失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }, currentInfo.getUserSchoolId());

        } else if (v.getId() == R.id.not2) {
            ActionTracker.report(ActionTracker.ActionType.短信提醒);
            if (unreadFeedbacks.size() < 1) {
                Toast.makeText(this, "无需提醒", Toast.LENGTH_SHORT).show();
                return;
            }

            // Unlike the per-message app reminder, the SMS interval is stored app-wide. It is 30 ×
            // 60 × 1000 = 1,800,000 ms and is recorded only on success.
            final long lastNotify = XSTApp.instance.getLastSms();
            if (System.currentTimeMillis() - lastNotify < 30 * 60 * 1000) {
                Toast.makeText(this, "提醒间隔不能小于30分钟", Toast.LENGTH_SHORT).show();
                return;
            }

            final List<String> students = new ArrayList<>();
            // Both lists always start with "0", so the list that does not get the unread customer
            // ids still holds one entry.
            students.add("0");
            final List<String> parents = new ArrayList<>();
            parents.add("0");
            // For receiveType 3 (the message went to parents, as in loadFeedbacks) the unread
            // customerIds are sent as parents; otherwise they are sent as students.
            if (message.receiveType == XSTMessageSession.RECEIVE_TYPE_PARENTS) {
                for (FeedbackItem item : unreadFeedbacks) {
                    parents.add(item.customerId);
                }
            } else {
                for (FeedbackItem item : unreadFeedbacks) {
                    students.add(item.customerId);
                }
            }
            Log.d("kamilog", "unreadNotify");
            final Dialog dialog = CommonUtils.showLoading(this);
            XSTApp.instance.getRequestManager().sendSmsNotice(students, parents, new ApiClient.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(boolean success, String errMsg, JSONObject response, int statusCode) {
                    dialog.dismiss();
                    if (success) {
                        XSTApp.instance.setLastSms(System.currentTimeMillis());
                        Toast.makeText(MessageDetailActivity.this, "提醒成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MessageDetailActivity.this, "失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } else if (v.getId() == R.id.submit_comment) {
            final EditText text = (EditText) findViewById(R.id.editText);
            if (text.getText().length() > 0) {
                final Dialog dialog = CommonUtils.showLoading(this);
                XSTApp.instance.getStore().sendComment(message.uuid, message.fromUser, text.getText().toString(), new MessageManager.ResultCallback<Void>() {
                    @Override
                    public void onResult2(boolean success, String errMsg, Void result) {
                        dialog.dismiss();
                        if (success) {
                            // The comment is stored locally only after the server accepts it. bind
                            // then redraws the header so the "留言:" line appears.
                            message.commentText = text.getText().toString();
                            message.save();
                            detailHolder.bind(message);
                            bottomLayout.setVisibility(View.GONE);
                            Toast.makeText(MessageDetailActivity.this, "留言成功", Toast.LENGTH_SHORT).show();
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(text.getWindowToken(), 0); //强制隐藏键盘
                        } else {
                            Toast.makeText(MessageDetailActivity.this, "留言失败", Toast.LENGTH_SHORT).show();
                            // On failure the local comment is cleared, so the header and the
                            // hidden-bar check at startup treat the message as uncommented.
                            message.commentText = "";
                            message.save();
                        }
                    }
                });
            }

        } else if (v.getId() == R.id.item_face) {
            String userId = (String)v.getTag();
            XSTContact contact = findContact(userId);
            if (contact != null) {
                ContactNavigator.openContactDetail(this, contact, session);
            }
        } else if (v == detailHolder.imageView) {
            if (!CommonUtils.isBlank(message.fileUrl)) {
                ImageViewActivity.start(this, message.fileUrl,
                        new android.graphics.Point(message.imageWidth, message.imageHeight));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_msgdetail, menu);
        Drawable deleteDrawable = menu.findItem(R.id.action_show).getIcon();
        if (deleteDrawable != null) {
            // mutate() gives this icon its own drawable state. Without it, the colour filter would
            // also tint every other drawable that shares the same resource state.
            deleteDrawable.mutate();
            deleteDrawable.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_delete) {
            // No early return here, so after the delete and finish the item still falls through to
            // the superclass handler.
            message.deleteAndResetSession(session);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A blank uuid shows a toast and opens nothing.
     */
    public static void start(Activity activity, String uuid, boolean isReceive) {
        if (CommonUtils.isBlank(uuid)) {
            Toast.makeText(activity, "未找到详情", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(activity, MessageDetailActivity.class);
        intent.putExtra("uuid", uuid);
        intent.putExtra("isreceive", isReceive);
        activity.startActivity(intent);
    }

    @Override
    public void onFileClick(FileItemView v) {
        // State 2 only attaches this screen as a listener to an existing transfer. Any other state
        // starts a new download with no per-call listener.
        if (v.file.state == XSTFile.STATE_DLSUCCESSL) {
            FileDownloader.getInstance().attachListener(v.file, this);
        } else {
            FileDownloader.getInstance().download(v.file, null);
        }
    }

    @Override
    public void onActionClick(FileItemView itemView) {

    }

    @Override
    public void onProgress(XSTFile file, long now, long total) {
        refreshFileItems();
    }

    @Override
    public void onComplete(boolean success, @NonNull XSTFile file, @Nullable Exception exception) {
        refreshFileItems();
    }

    private void refreshFileItems() {
        for (FileItemView itemView : fileItemViews) {
            itemView.refresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshFileItems();
        // The listener is registered only while resumed. The refresh before registering picks up
        // progress that happened while paused.
        FileDownloader.getInstance().addGlobalListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FileDownloader.getInstance().removeGlobalListener(this);
    }

    class FeedbackItem {
        public long date;
        public String avatarUrl;
        public String nameIndex = "";
        public String displayName = "";
        public String userId;
        public String customerId;
        public String comment = "";
        public boolean hasFeedback = false;
        public boolean isActivated = true;
    }

    class FeedbackAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // When feedback is disabled the list shows no rows at all, only the header.
            return session.enableFeedBack ? currentFeedbacks.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_messagedetail, null, false);
                // The click listener is set only when a row is inflated. Recycled rows keep it,
                // and the tag set below tells onClick which user the row belongs to.
                convertView.findViewById(R.id.item_face).setOnClickListener(MessageDetailActivity.this);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.item_face);
            TextView dateView = (TextView) convertView.findViewById(R.id.date);
            TextView nameView = (TextView) convertView.findViewById(R.id.title);
            TextView commentView = (TextView) convertView.findViewById(R.id.text);

            FeedbackItem holder = currentFeedbacks.get(position);

            nameView.setText(holder.displayName);
            if (holder.hasFeedback) {
                dateView.setText(CommonUtils.formatRelativeDateTime(holder.date));
            } else if (holder.isActivated) {
                dateView.setText("");
            } else {
                dateView.setText("未激活");
            }

            commentView.setText(holder.comment);

            if (CommonUtils.isBlank(holder.avatarUrl)) {
                Picasso.with(MessageDetailActivity.this).cancelRequest(imageView);
                imageView.setImageResource(R.drawable.defphoto);
            } else {
                Picasso.with(MessageDetailActivity.this).load(holder.avatarUrl).placeholder(R.drawable.defphoto).into(imageView);
            }
            // onClick reads this tag as a userId. A null userId makes findContact return null, so
            // the tap does nothing.
            imageView.setTag(holder.userId);

            return convertView;
        }
    }

    class MessageViewHolder {
        public final TextView titleView;
        public final TextView messageView;
        public final TextView dateView;
        public final TextView commentView;
        public final ImageView imageView;
        public final ImageView faceView;
        public final View appLayout;
        public final TextView appNameView;
        public final TextView appTitleView;
        public final LinearLayout fileLayout;

        public MessageViewHolder(View view) {
            titleView = (TextView)view.findViewById(R.id.title);
            messageView = (TextView)view.findViewById(R.id.textView);
            dateView = (TextView)view.findViewById(R.id.date);
            commentView = (TextView)view.findViewById(R.id.commentText);
            imageView = (ImageView)view.findViewById(R.id.imageView);
            faceView = (ImageView)view.findViewById(R.id.face);
            appLayout = view.findViewById(R.id.msg_applayout);
            appNameView = (TextView)view.findViewById(R.id.msg_appname);
            appTitleView = (TextView)view.findViewById(R.id.msg_apptitle);
            fileLayout = (LinearLayout)view.findViewById(R.id.filelayout);

            // The detail text size is the dimension in pixels times the app's scale. For example,
            // 42 px × 1.2 gives 50.4 px.
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, XSTApp.instance.getTextSizeScale() * view.getResources()
                    .getDimensionPixelSize(R.dimen.textsize_detail));
        }

        public void bind(final XSTMessage message) {
            dateView.setText(CommonUtils.formatMonthDayTime(message.date));

            appLayout.setVisibility(View.GONE);
            // Session types 4 and 6 use the session title and a fixed icon. They skip the sender
            // avatar and the app card entirely.
            if (session.sessionType == XSTMessageSession.TYPE_ATTEND) {
                titleView.setText(session.fromTitle);
                faceView.setImageResource(R.drawable.kaoqing);
            } else if (session.sessionType == XSTMessageSession.TYPE_COORDINATION) {
                titleView.setText(session.fromTitle);
                faceView.setImageResource(R.drawable.xiezuo);
            } else {
                // The default photo is loaded first, so a contact without an image URL still shows
                // a placeholder.
                Picasso.with(MessageDetailActivity.this).load(R.drawable.defphoto).into(faceView);
                // 教师不是接收方, 显示为自己
                if (message.isReceive) {
                    final XSTContact contact = findContact(message.fromUser);
                    if (contact != null) {
                        if (!CommonUtils.isBlank(contact.imageUrl)) {
                            Picasso.with(MessageDetailActivity.this).load(contact.imageUrl).placeholder(R.drawable.defphoto).into(faceView);
                        }

                        faceView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ContactInfoActivity.startWithMode(MessageDetailActivity.this, contact, 1);
                            }
                        });
                    }
                    titleView.setText(MessageDetailActivity.this.nameResolver.resolveName(message.fromUser));
                } else {
                    titleView.setText(XSTApp.instance.getName() + " 老师");
                    Picasso.with(MessageDetailActivity.this).load(avatarUrl).placeholder(R.drawable.defphoto).into(faceView);
                }

                // The app card is shown only for messageType 1, and only when the manager knows an
                // AppInfo for that type.
                if (message.messageType == 1) {
                    AppInfo appInfo = InteractiveAppManager.getInstance().getAppInfo(message.messageType);
                    if (appInfo != null) {
                        appLayout.setVisibility(View.VISIBLE);
                        appNameView.setText(appInfo.appName);
                        appTitleView.setText(appInfo.appTitle);
                    }
                }
            }

            if (!CommonUtils.isBlank(message.messageText)) {
                messageView.setText(message.messageText);
                messageView.setVisibility(View.VISIBLE);
            } else {
                messageView.setVisibility(View.GONE);
            }

            if (!CommonUtils.isBlank(message.commentText)) {
                commentView.setText("留言:" + message.commentText);
                commentView.setVisibility(View.VISIBLE);
            } else {
                commentView.setVisibility(View.GONE);
            }

            if (!CommonUtils.isBlank(message.fileUrl)) {
                imageView.setVisibility(View.VISIBLE);
                Point sz = CommonUtils.calcImageSize(message.imageWidth, message.imageHeight);
                // The view is sized to the computed size before loading, so the layout reserves
                // the image area and the loader resizes to the same size.
                imageView.getLayoutParams().width = sz.x;
                imageView.getLayoutParams().height = sz.y;
                Picasso.with(MessageDetailActivity.this).load(message.fileUrl)
                        .resize(sz.x, sz.y)
                        .into(imageView);
            } else {
                imageView.setVisibility(View.GONE);
            }

            Pattern phone = LinkPatterns.PHONE_PATTERN;
            // Phone-number matches in the text become links with the app's own scheme prefix.
            Linkify.addLinks(messageView, phone, "net.torvonia.app.xstapp://");

            try {
                // cloudFile holds either one id of a file known locally or a JSON array of file
                // ids. Each file view is also kept in fileItemViews so download callbacks can
                // refresh it.
                if (!TextUtils.isEmpty(message.cloudFile)) {
                    XSTFile file = XSTFile.findFile(message.cloudFile);

                    if (file != null) {
                        FileItemView v = new FileItemView(fileLayout.getContext());
                        v.setup(file);
                        v.setMode(FileItemView.DisplayMode.Detail);
                        v.setListener(MessageDetailActivity.this);
                        fileLayout.addView(v);
                        fileItemViews.add(v);
                    } else {
                        // A JSON error here is swallowed by the catch below. Views added before
                        // the failing entry stay in place.
                        JSONArray array = new JSONArray(message.cloudFile);

                        for (int i = 0; i < array.length(); ++i) {
                            String fileId = array.getString(i);
                            FileItemView v = new FileItemView(fileLayout.getContext());
                            v.setup(fileId);
                            v.setMode(FileItemView.DisplayMode.Detail);
                            v.setListener(MessageDetailActivity.this);
                            fileLayout.addView(v);
                            fileItemViews.add(v);
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    }
}
