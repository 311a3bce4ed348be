/*
 * Keeps the app's local chat store in step with the IM SDK. The constructor registers observers
 * for incoming messages, custom notifications, online status, send and attachment status, team
 * changes and revoked messages. Each observer turns SDK events into saved XSTMessage and
 * XSTMessageSession records and then calls the listeners held in the public lists. The outgoing
 * calls (login, sending messages, read receipts, comments, team management) call SDK services and
 * report back through ResultCallback.onResult2. System-style events also raise local
 * notifications, with the local session id serving as the notification id.
 */
package net.torvonia.app.xstapp.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.VideoAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.CustomNotificationConfig;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RevokeMsgNotification;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.TeamServiceObserver;
import com.netease.nimlib.sdk.team.constant.TeamBeInviteModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.constant.VerifyTypeEnum;
import com.netease.nimlib.sdk.team.model.CreateTeamResult;
import com.netease.nimlib.sdk.team.model.DismissAttachment;
import com.netease.nimlib.sdk.team.model.LeaveTeamAttachment;
import com.netease.nimlib.sdk.team.model.MemberChangeAttachment;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.LoginActivity;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTFile;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.model.XSTMessageFeedback;
import net.torvonia.app.xstapp.model.XSTMessageSession;
import net.torvonia.app.xstapp.utils.CommonUtils;
import net.torvonia.app.xstapp.utils.JsonWrapper;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 消息管理器
 */
public class MessageManager {

    /**
     * Single callback shape for every async result here: isOk is true only when the SDK reports
     * code 200, errorMessage is "" or a short text (sometimes the code itself), and object may be
     * null.
     */
    public interface ResultCallback<T> {
        /**
         * Implementations run on whatever thread the SDK or the caller delivers the result on;
         * nothing in this class switches threads before calling it.
         */
        void onResult2(boolean isOk, String errorMessage, T object);
    }

    public interface MessageAddListener {
        void onMessageAdded(XSTMessage message);
    }

    public interface MessageUpdateListener {
        void onMessageUpdated(XSTMessage message);
    }

    public interface SessionRemoveListener {
        void onSessionRemoved(XSTMessageSession session);
    }

    public interface SessionUpdateListener {
        void onSessionUpdated(XSTMessageSession session);
    }

    public interface UnreadCountListener {
        /**
         * sessionId is the local session's database id (session.getId()), not the IM session id,
         * and counts is the recomputed newmsgCount.
         */
        void onUnreadCountChanged(long sessionId, int counts);
    }

    /**
     * Written only by the online-status observer: true on KICKOUT, reset to false by any other
     * status code.
     */
    public boolean isKickedOut = false;

    /**
     * showNotification returns before building anything when this is false, so clearing it
     * silences every local notification raised by this class.
     */
    public boolean notificationsEnabled = true;

    /** 已退出登录（logout 置位，下次登录成功清除） */
    public boolean exiting = false;

    /** 主界面是否在后台（MainActivity 的 onPause/onResume 设置） */
    public boolean inBackground = false;


    /**
     * Plain ArrayLists iterated directly by the notify methods; a listener that adds or removes
     * itself during a callback makes the for-each throw ConcurrentModificationException.
     */
    public List<MessageAddListener> messageAddListeners;

    public List<MessageUpdateListener> messageUpdateListeners;

    public List<SessionRemoveListener> sessionRemoveListeners;

    public List<SessionUpdateListener> sessionUpdateListeners;

    public List<UnreadCountListener> unreadCountListeners;

    /**
     * Construct once: each construction registers a fresh set of SDK observers (the trailing true
     * means register), and this class never unregisters them.
     */
    public MessageManager() {
        messageAddListeners = new ArrayList<>();
        messageUpdateListeners = new ArrayList<>();
        sessionRemoveListeners = new ArrayList<>();
        sessionUpdateListeners = new ArrayList<>();
        unreadCountListeners = new ArrayList<>();

        // Batches of incoming messages go to handleReceivedMessages, which saves each supported
        // message locally before listeners hear about it.
        NIMClient.getService(MsgServiceObserve.class)
                .observeReceiveMessage(new Observer<List<IMMessage>>() {
                    @Override
                    public void onEvent(List<IMMessage> imMessages) {
                        handleReceivedMessages(imMessages);
                    }
                }, true);


        // Custom notifications carry a JSON payload whose "type" field handleCustomNotification
        // dispatches on (read receipts, comments, and the various notice kinds).
        NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(new Observer<CustomNotification>() {
            @Override
            public void onEvent(CustomNotification customNotification) {
                handleCustomNotification(customNotification);
            }
        }, true);

        // Handles forced logout from another device: login flag, token and user JSON are cleared
        // and the store is logged out before the login screen opens, so that screen starts from a
        // logged-out state.
        NIMClient.getService(AuthServiceObserver.class)
                .observeOnlineStatus(new Observer<StatusCode>() {
                    @Override
                    public void onEvent(final StatusCode code) {
                        Timber.i("%s", code);
                        if (code == StatusCode.KICKOUT) {
                            isKickedOut = true;
                            final XSTApp app = XSTApp.instance;
                            app.setLogin(false);
                            app.setToken("");
                            app.setUserInfoJson("");
                            XSTApp.instance.getStore().logout();

                            Intent intent = new Intent(app, LoginActivity.class);
                            // NEW_TASK is required because the activity is started from the
                            // application context; CLEAR_TASK drops the existing back stack so
                            // Back cannot return to logged-in screens.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            app.startActivity(intent);
                            Toast.makeText(app, R.string.login_other_machine, Toast.LENGTH_LONG).show();
                        } else {
                            isKickedOut = false;
                        }
                    }
                }, true);

        // Maps SDK send and transfer status onto the local message with the same UUID; events for
        // messages not in the local store are ignored, which is why sendMessage copies the IM UUID
        // onto the local message before saving.
        NIMClient.getService(MsgServiceObserve.class).observeMsgStatus(new Observer<IMMessage>() {
            @Override
            public void onEvent(IMMessage message) {
                XSTMessage xstMessage = XSTMessage.findByUUID(message.getUuid());
                if (xstMessage != null) {
                    // Saves and notifies only on an actual change to SUCCESS, so repeated success
                    // events do not trigger redundant UI updates.
                    if (message.getStatus() == MsgStatusEnum.success) {
                        if (xstMessage.sendState != XSTMessage.SEND_STATE_SUCCESS) {
                            xstMessage.sendState = XSTMessage.SEND_STATE_SUCCESS;
                            xstMessage.save();
                            notifyMessageUpdated(xstMessage);
                        }
                    }
                    if (message.getStatus() == MsgStatusEnum.fail) {
                        // The same guard makes success final: a message already marked
                        // SEND_STATE_SUCCESS is never moved back to FAIL by a later fail event.
                        if (xstMessage.sendState != XSTMessage.SEND_STATE_SUCCESS) {
                            xstMessage.sendState = XSTMessage.SEND_STATE_FAIL;
                            xstMessage.save();
                            notifyMessageUpdated(xstMessage);
                        }

                    }
                    // Once an image has been transferred, the local thumbnail and file paths are
                    // updated; blank SDK paths leave the existing values in place. The record is
                    // saved and listeners notified each time, even when neither path changed.
                    if (message.getMsgType() == MsgTypeEnum.image && message.getAttachStatus() == AttachStatusEnum.transferred) {
                        ImageAttachment attachment = (ImageAttachment) message.getAttachment();
                        if (!CommonUtils.isBlank(attachment.getThumbPath())) {
                            xstMessage.thumbnail = attachment.getThumbPath();
                        }
                        if (!CommonUtils.isBlank(attachment.getPath())) {
                            xstMessage.filePath = attachment.getPath();
                        }
                        xstMessage.save();
                        notifyMessageUpdated(xstMessage);
                    }
                    // Video attachments follow the same rule as images: only non-blank thumbnail
                    // and file paths overwrite the stored ones.
                    if (message.getMsgType() == MsgTypeEnum.video && message.getAttachStatus() == AttachStatusEnum.transferred) {
                        VideoAttachment attachment = (VideoAttachment) message.getAttachment();
                        if (!CommonUtils.isBlank(attachment.getThumbPath())) {
                            xstMessage.thumbnail = attachment.getThumbPath();
                        }
                        if (!CommonUtils.isBlank(attachment.getPath())) {
                            xstMessage.filePath = attachment.getPath();
                        }
                        xstMessage.save();
                        notifyMessageUpdated(xstMessage);
                    }

                    // Audio takes the attachment path only while the local filePath is still
                    // blank, so the first transferred path is kept and later events for that
                    // message skip this block.
                    if (CommonUtils.isBlank(xstMessage.filePath) && message.getAttachStatus() == AttachStatusEnum.transferred && message.getMsgType() == MsgTypeEnum.audio) {
                        AudioAttachment audioAttachment = (AudioAttachment) message.getAttachment();
                        xstMessage.filePath = audioAttachment.getPath();
                        xstMessage.save();
                        notifyMessageUpdated(xstMessage);
                    }
                }
            }
        }, true);

        //  关注team 被解散了
        NIMClient.getService(TeamServiceObserver.class).observeTeamRemove(new Observer<Team>() {
            @Override
            public void onEvent(Team team) {
                // A dismissed team's local session is kept but its sessionId is set to "-1" and
                // saved. groupId is not touched here, so removal listeners receive the same
                // record.
                XSTMessageSession session = XSTMessageSession.findByGroupId(team.getId());
                if (session != null) {
                    session.sessionId = "-1";
                    session.save();
                    for (SessionRemoveListener listener : sessionRemoveListeners
                            ) {
                        listener.onSessionRemoved(session);
                    }
                }
            }
        }, true);


        // Runs on the member-update event. Only sessions of TYPE_CLASS are changed: the account is
        // appended after a linear scan finds it missing, and the session is saved only in that
        // case.
        Observer<List<TeamMember>> teamMemberAddedObserver = new Observer<List<TeamMember>>() {
            @Override
            public void onEvent(List<TeamMember> members) {
                for (TeamMember member : members
                        ) {
                    XSTMessageSession session = XSTMessageSession.findByGroupId(member.getTid());
                    if (session != null && session.sessionType == XSTMessageSession.TYPE_CLASS) {
                        List<String> users = session.optMember();
                        boolean isContain = false;
                        for (String user : users
                                ) {
                            if (user.equals(member.getAccount())) {
                                isContain = true;
                                break;
                            }
                        }
                        if (!isContain) {
                            users.add(member.getAccount());
                            session.setupMemberInfo(users);
                            session.save();
                        }
                    }
                }
            }
        };
        NIMClient.getService(TeamServiceObserver.class).observeMemberUpdate(teamMemberAddedObserver, true);


        // For TYPE_CLASS sessions, removes the departing account's first occurrence from the
        // stored member list; the session is saved even when the account was not in the list.
        Observer<List<TeamMember>> memberRemoveObserver = new Observer<List<TeamMember>>() {
            @Override
            public void onEvent(List<TeamMember> teamMembers) {
                for (int i = 0; i < teamMembers.size(); i++) {

                    TeamMember member = teamMembers.get(i);
                    XSTMessageSession session = XSTMessageSession.findByGroupId(member.getTid());
                    if (session != null && session.sessionType == XSTMessageSession.TYPE_CLASS) {
                        List<String> users = session.optMember();
                        users.remove(member.getAccount());
                        session.setupMemberInfo(users);
                        session.save();
                    }

                }

            }
        };
        NIMClient.getService(TeamServiceObserver.class).observeMemberRemove(memberRemoveObserver, true);


        // Each updated team overwrites the session title with the team name. Settings parsed from
        // the team extension are applied through SessionSettings.writeToSession, and then session
        // listeners are told.
        Observer<List<Team>> teamUpdatedObserver = new Observer<List<Team>>() {
            @Override
            public void onEvent(List<Team> teams) {
                for (Team team : teams
                        ) {
                    Timber.d("observeTeamUpdate:%s",team.getName());
                    XSTMessageSession session = XSTMessageSession.findByGroupId(team.getId());
                    if (session != null) {
                        session.fromTitle = team.getName();

                        // The extension string is the same JSON that updateTeamExtension writes,
                        // so a settings change made through that call comes back to every member
                        // through this observer.
                        JsonWrapper.SessionSettings settings = new JsonWrapper.SessionSettings(team.getExtension());
                        settings.writeToSession(session);

                        session.save();
                        notifySessionUpdated(session);
                    }

                }
            }
        };
        NIMClient.getService(TeamServiceObserver.class).observeTeamUpdate(teamUpdatedObserver, true);

        Observer<RevokeMsgNotification> msgRevokeObserver = new Observer<RevokeMsgNotification>() {
            @Override
            public void onEvent(RevokeMsgNotification revokeMsgNotification) {
                // Revocations with no message or no UUID are dropped, because the local copy can
                // only be found by UUID.
                if (revokeMsgNotification.getMessage() == null || revokeMsgNotification.getMessage().getUuid() == null) {
                    return;
                }
                Timber.e("observeRevokeMessage  %s", revokeMsgNotification.getMessage().getContent());
                XSTMessage xstMessage = XSTMessage.findByUUID(revokeMsgNotification.getMessage().getUuid());
                if (xstMessage != null) {
                    XSTMessageSession messageSession = XSTMessageSession.findById(xstMessage.xstSessionId);
                    // The revoked message is turned in place into a system line quoting the
                    // sender's nickname, so it stays in the conversation at its original position
                    // instead of being deleted.
                    xstMessage.messageText = String.format("'%s'撤回了一条消息", revokeMsgNotification.getMessage().getFromNick());
                    xstMessage.messageType = XSTMessage.TYPE_SYSTEM;

                    // If no read receipt had been handled for this message, the unread count is
                    // taken first. The message is then marked so it is not handled again, and the
                    // count becomes the session's newmsgCount.
                    if (!xstMessage.isSendReadNotification) {
                        int unread = XSTMessage.unreadMessageCount(xstMessage.xstSessionId);
                        xstMessage.isSendReadNotification = true;
                        xstMessage.save();
                        if (messageSession != null) {
                            messageSession.newmsgCount = unread;
                        }
                    }
                    // An unread revoked message is marked read and saved before
                    // undisplayMessageCount runs, so the recount already sees this message as
                    // read.
                    if (!xstMessage.isRead) {
                        xstMessage.isRead = true;
                        xstMessage.save();
                        if (messageSession != null) {
                            messageSession.msgcount = XSTMessage.undisplayMessageCount(messageSession.getId());
                        }
                    }

                    // The session preview is replaced only when the revoked message is the
                    // session's last message; otherwise the preview still shows a later message.
                    if (messageSession != null && xstMessage.uuid
                            .equals(messageSession.lastMessageUUID)) {
                        messageSession.messageText = xstMessage.messageText;
                    }
                    // Final save covers the rewritten text and type, which the conditional saves
                    // above only include when their branches ran; session listeners are notified
                    // before message listeners.
                    xstMessage.save();
                    if (messageSession != null) {
                        messageSession.save();
                        notifySessionUpdated(messageSession);
                    }
                    notifyMessageUpdated(xstMessage);

                }
            }
        };
        NIMClient.getService(MsgServiceObserve.class).observeRevokeMessage(msgRevokeObserver, true);
    }

    /**
     * Logs into the IM service. All handling of the result sits inside the callback null check, so
     * a null callback also skips storing the credentials and syncing contacts.
     */
    public void login(final String account, final String token, final ResultCallback<Void> callback) {
        LoginInfo info = new LoginInfo(account, token);
        NIMClient.getService(AuthService.class).login(info).setCallback(new RequestCallbackWrapper() {
            @Override
            public void onResult(int code, Object result, Throwable exception) {
                if (callback != null) {
                    // On code 200 the account becomes currentAccount and exiting is cleared.
                    // Account and token are written to the "info" preferences with commit(), which
                    // writes synchronously, and a contact sync is started before the caller is
                    // told.
                    if (code == 200) {
                        com.umeng.analytics.MobclickAgent.onProfileSignIn(account);
                        XSTApp.instance.currentAccount = account;
                        exiting = false;
                        SharedPreferences sharedPreferences = XSTApp.instance.getSharedPreferences("info", Context.MODE_PRIVATE);
                        sharedPreferences.edit().putString("account", account).putString("token", token).commit();

                        XSTApp.instance.getSession().syncContacts(true);
                        callback.onResult2(true, "", null);
                    } else {
                        // Any other code wipes the stored account and token; the error text ends
                        // with the numeric code, for example a 302 result gives the prefix
                        // followed by ":302".
                        SharedPreferences sharedPreferences = XSTApp.instance.getSharedPreferences("info", Context.MODE_PRIVATE);
                        sharedPreferences.edit().putString("account", "").putString("token", "").commit();

                        callback.onResult2(false, "聊天服务登录失败:" + code, null);
                    }
                }
            }
        });
    }

    /**
     * 登出IM
     */
    public void logout() {
        // exiting is set before anything else, and all notifications are cancelled before the SDK
        // logout. The stored credentials are then blanked, the same way a failed login blanks
        // them.
        exiting = true;
        cancelAllNotifications();
        NIMClient.getService(AuthService.class).logout();
        com.umeng.analytics.MobclickAgent.onProfileSignOff();
        XSTApp.instance.currentAccount = "";
        SharedPreferences sharedPreferences = XSTApp.instance.getSharedPreferences("info", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("account", "").putString("token", "").commit();

    }

    /**
     * 发送消息
     *
     * @param message          消息
     * @param resultCallback
     */
    public void sendMessage(XSTMessage message, ResultCallback<XSTMessage> resultCallback) {
        // Plain send: identical to sendMessageWithCareList with no care list, so no "careAry" key
        // is added for group recipients.
        sendMessageWithCareList(message, null, resultCallback);
    }

    /**
     *
     * @param message           消息
     * @param careList          这条消息关注的人
     * @param resultCallback
     */
    public void sendMessageWithCareList(final XSTMessage message, @Nullable List<String> careList, final ResultCallback<XSTMessage> resultCallback) {

        // Shared SDK config for both branches: self-sync on, while server unread counting and
        // roaming are off. The local message is flagged isSendReadNotification so outgoing
        // messages are never treated as awaiting a read receipt.
        final CustomMessageConfig config = new CustomMessageConfig();
        message.isSendReadNotification = true;
        config.enableSelfSync = true;
        config.enableUnreadCount = false;
        config.enableRoaming = false;

        // Only single, group and class session types are handled; any other type falls through
        // both branches, so nothing is saved or sent and the callback is never called.
        if (message.sessionType == XSTMessageSession.TYPE_SINGLE) {
            //单聊
            final IMMessage imMessage = XSTMessageBuilder.toIMMessage(message);
            imMessage.setConfig(config);

            // The IM UUID must be on the local message before it is saved, because the status
            // observer and read receipts look local messages up by that UUID.
            message.uuid = imMessage.getUuid();
            // Finds the local session by (sessionId, sessionType, receiveType), or builds a new
            // one from those three values, so a first message to a contact creates its
            // conversation.
            XSTMessageSession messageSession = XSTMessageSession.findBySessionId(message.sessionId, message.sessionType, message.receiveType);
            if (messageSession == null) {
                messageSession = new XSTMessageSession();
                messageSession.sessionId = message.sessionId;
                messageSession.sessionType = message.sessionType;
                messageSession.receiveType = message.receiveType;
            }
            messageSession.setupWithMessage(message);
            // The session is saved before message.xstSessionId is read, so a newly created session
            // already has its database id here.
            messageSession.save();
            message.xstSessionId = messageSession.getId();

            XSTContact.updateActiveTime(message.sessionId);
            message.save();

            // The message is already saved locally before the network call, so it shows in the UI
            // immediately whatever the outcome.
            NIMClient.getService(MsgService.class).sendMessage(imMessage, true).setCallback(new RequestCallbackWrapper<Void>() {
                @Override
                public void onResult(int code, Void result, Throwable exception) {
                    // Success only records the server time on the message; the switch to
                    // SEND_STATE_SUCCESS comes from the status observer. resultCallback is
                    // dereferenced without a check, so callers must pass one.
                    if (code == 200) {
                        Timber.d("uid:%s sendto %s", imMessage.getFromAccount(), imMessage.getSessionId());
                        message.date = imMessage.getTime();
                        message.save();
                        resultCallback.onResult2(true, "", message);
                    }
                    else {
                        // On failure the state is set to FAIL here directly, and the callback
                        // receives the saved message so the UI can offer a retry.
                        message.date = imMessage.getTime();
                        message.sendState = XSTMessage.SEND_STATE_FAIL;
                        message.save();
                        resultCallback.onResult2(false, "消息发送失败", message);
                    }

                }
            });
        }
        else if (message.sessionType == XSTMessageSession.TYPE_GROUP || message.sessionType == XSTMessageSession.TYPE_CLASS) {
            //群聊
            final IMMessage imMessage = XSTMessageBuilder.toIMMessage(message);
            // The care list goes into a copy of the remote extension under "careAry", with any
            // existing extension keys kept. Receivers read it back through
            // RemoteExtension.getCareList and set isAtMe when their account is listed.
            if (careList != null) {
                //添加关注的人列表
                Map<String, Object> remoteParm = imMessage.getRemoteExtension();
                if (remoteParm != null) {
                    Map<String, Object> map = new HashMap<>(remoteParm);
                    map.put("careAry", careList);
                    imMessage.setRemoteExtension(map);
                } else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("careAry", careList);
                    imMessage.setRemoteExtension(map);
                }
                Timber.d("careAry");
            }
            imMessage.setConfig(config);
            Log.d("XSTMessageManager", "sendto group " + message.sessionId + "   " + message.messageText);
            // As in the single-chat branch, the IM UUID is copied before any save so later status
            // events can match this message.
            message.uuid = imMessage.getUuid();

            XSTMessageSession messageSession = XSTMessageSession.findBySessionId(message.sessionId, message.sessionType, message.receiveType);
            if (messageSession == null) {
                messageSession = new XSTMessageSession();
                messageSession.sessionId = message.sessionId;
                messageSession.sessionType = message.sessionType;
                messageSession.receiveType = message.receiveType;
            }

            //禁言
            if (messageSession.isSilenced && !messageSession.isMyGroup) {
                resultCallback.onResult2(false,"该群已禁言",message);
                return;
            }

            messageSession.setupWithMessage(message);
            // Sending clears the session's @-mention marker, on the view that the user has caught
            // up with the conversation.
            messageSession.setAtState(false);
            messageSession.save();
            message.xstSessionId = messageSession.getId();
            // Feedback (read/comment tracking) on the message follows the session setting at the
            // time of sending.
            message.enableFeedBack = messageSession.enableFeedBack;
            message.save();

            NIMClient.getService(MsgService.class).sendMessage(imMessage, true).setCallback(new RequestCallbackWrapper<Void>() {
                @Override
                public void onResult(int code, Void result, Throwable exception) {
                    if (code == 200) {
                        Timber.d("uid:%s sendto %s", imMessage.getFromAccount(), imMessage.getSessionId());
                        message.date = imMessage.getTime();
                        message.save();
                        resultCallback.onResult2(true, "", message);
                    } else {
                        message.date = imMessage.getTime();
                        message.sendState = XSTMessage.SEND_STATE_FAIL;
                        message.save();
                        resultCallback.onResult2(false, "消息发送失败", message);
                    }

                }
            });
        }

    }

    /**
     * Sends a P2P custom notification whose JSON body {"msgId":…, "type":"read"} the receiving
     * side handles in the "read" branch of handleCustomNotification. The notification produces no
     * push and no unread count.
     */
    public void sendReadReceipt(final String msgId, String sessionId, final ResultCallback<Void> callback) {
        CustomNotification notification = new CustomNotification();
        notification.setSessionId(sessionId);
        notification.setSessionType(SessionTypeEnum.P2P);


        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("msgId", msgId);
            jsonObject.put("type", "read");

            notification.setContent(jsonObject.toString());
        } catch (Exception e) {
            // JSON construction failure reports through the callback and returns without sending;
            // callback is used without a null check here and below.
            callback.onResult2(false, "json 数据构造错误", null);
            return;
        }

        // Not limited to online users, so a receipt for an offline sender is still delivered when
        // they come back.
        notification.setSendToOnlineUserOnly(false);

        CustomNotificationConfig config = new CustomNotificationConfig();
        config.enablePush = false;
        config.enableUnreadCount = false;
        notification.setConfig(config);


        NIMClient.getService(MsgService.class).sendCustomNotification(notification).setCallback(new RequestCallbackWrapper<Void>() {
            @Override
            public void onResult(int code, Void result, Throwable exception) {
                if (code == 200) {
                    // Local cleanup runs on a background thread: coordination notices tied to
                    // msgId are deleted and unread counts recomputed. The caller's callback fires
                    // right away and does not wait for that work.
                    XSTApp.instance.getConfigHelper().postBackground(new Runnable() {
                        @Override
                        public void run() {
                            removeCoordinationMessages(msgId);
                            notifyUnreadCountChanged(msgId);
                        }
                    });

                    callback.onResult2(true, "", null);
                } else {
                    callback.onResult2(false, "失败原因??", null);
                }
            }
        });


    }


    /**
     * Same transport as sendReadReceipt, but the body adds the comment text under type "comment".
     * Nothing local changes on success; the count rises only on the message owner's side.
     */
    public void sendComment(String msgId, String sessionId, final String comment, final ResultCallback<Void> callback) {
        CustomNotification notification = new CustomNotification();
        notification.setSessionId(sessionId);
        notification.setSessionType(SessionTypeEnum.P2P);


        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("msgId", msgId);
            jsonObject.put("type", "comment");
            jsonObject.put("comment", comment);

            notification.setContent(jsonObject.toString());
        } catch (Exception e) {
            callback.onResult2(false, "json 数据构造错误", null);
            return;
        }

        notification.setSendToOnlineUserOnly(false);

        CustomNotificationConfig config = new CustomNotificationConfig();
        config.enablePush = false;
        config.enableUnreadCount = false;
        notification.setConfig(config);

        NIMClient.getService(MsgService.class).sendCustomNotification(notification).setCallback(new RequestCallbackWrapper<Void>() {
            @Override
            public void onResult(int code, Void result, Throwable exception) {
                if (code == 200) {
                    callback.onResult2(true, "", null);
                } else {
                    callback.onResult2(false, "失败原因??", null);
                }
            }
        });


    }


    /**
     * Creates an advanced team from the contacts' userIds with invite mode NoAuth and verify type
     * Private. On success it returns a new XSTMessageSession that is not saved: both sessionId and
     * groupId are the team id, and the session is marked as the user's own.
     */
    public void createGroup(final int sessionType, final String groupName, List<XSTContact> users, final ResultCallback<XSTMessageSession> callback) {
        final TeamTypeEnum type = TeamTypeEnum.Advanced;
        HashMap<TeamFieldEnum, Serializable> fields = new HashMap<>();
        List<String> unames = new ArrayList<>();
        for (XSTContact contact : users
                ) {
            unames.add(contact.userId);
        }
        fields.put(TeamFieldEnum.Name, groupName);
        fields.put(TeamFieldEnum.BeInviteMode, TeamBeInviteModeEnum.NoAuth);
        fields.put(TeamFieldEnum.VerifyType, VerifyTypeEnum.Private);


        NIMClient.getService(TeamService.class).createTeam(fields, type, "", unames).setCallback(new RequestCallbackWrapper<CreateTeamResult>() {
            @Override
            public void onResult(int code, CreateTeamResult result, Throwable exception) {
                if (code == 200) {
                    ActionTracker.getInstance().track(ActionTracker.ActionType.发起群聊_成功);
                    XSTMessageSession session = new XSTMessageSession();
                    session.sessionId = result.getTeam().getId();
                    session.groupId = result.getTeam().getId();
                    session.sessionType = sessionType;
                    session.enableFeedBack = false;
                    session.isMyGroup = true;
                    // The session's date is the local clock at the moment the result arrives, so a
                    // new empty group sorts as the newest conversation until a message arrives.
                    session.date = System.currentTimeMillis();
                    session.messageText = "";
                    session.fromTitle = groupName;
                    callback.onResult2(true, "", session);
                } else {
                    // The error text is fixed and does not include the SDK code.
                    callback.onResult2(false, "失败原因??", null);
                }
            }
        });
    }


    /**
     * Adds members to a team by account id; the returned list of accounts from the SDK is ignored,
     * so the callback carries only success or failure.
     */
    public void addMembers2(List<String> userIds, String groupId, final ResultCallback<Void> resultCallback) {
        NIMClient.getService(TeamService.class).addMembers(groupId, userIds).setCallback(new RequestCallbackWrapper<List<String>>() {
            @Override
            public void onResult(int code, List<String> result, Throwable exception) {
                if (code == 200) {
                    resultCallback.onResult2(true, "", null);
                } else {
                    resultCallback.onResult2(false, "失败", null);
                }
            }
        });
    }

    /**
     * Removes a single account from a team; the local member list is updated separately by the
     * member-remove observer when the SDK reports the change.
     */
    public void removeMember2(String userId, String groupId, final ResultCallback<Void> resultCallback) {
        NIMClient.getService(TeamService.class).removeMember(groupId, userId).setCallback(new RequestCallbackWrapper<Void>() {
            @Override
            public void onResult(int code, Void result, Throwable exception) {
                if (code == 200) {
                    resultCallback.onResult2(true, "", null);
                } else {
                    resultCallback.onResult2(false, "失败", null);
                }
            }
        });
    }

    /**
     * Rejects single sessions without a network call. For groups it rebuilds the stored member
     * list from the server, and builds the avatar list only from locally known contacts with a
     * non-blank image.
     */
    public void refreshGroupMembers(final XSTMessageSession session, final ResultCallback<Void> callback) {
        if (session.sessionType == XSTMessageSession.TYPE_SINGLE) {
            callback.onResult2(false, "not a group", null);
            return;
        }
        NIMClient.getService(TeamService.class).queryMemberList(session.sessionId).setCallback(new RequestCallbackWrapper<List<TeamMember>>() {
            @Override
            public void onResult(int code, List<TeamMember> result, Throwable exception) {
                if (code == 200) {
                    List<String> users = new ArrayList<>();
                    List<String> imgs = new ArrayList<>();
                    // users and imgs are collected in the same loop but can differ in length; for
                    // example 5 members of whom 3 have known avatars give 5 accounts and 3 URLs.
                    for (TeamMember m : result
                            ) {
                        users.add(m.getAccount());
                        XSTContact c = XSTContact.findContact(m.getAccount());
                        if (c != null && !CommonUtils.isBlank(c.imageUrl))
                            imgs.add(c.imageUrl);
                    }
                    session.setupImages(imgs);
                    session.setupMemberInfo(users);
                    session.save();
                    callback.onResult2(true, "", null);
                } else {
                    callback.onResult2(false, "error code " + code, null);
                }
            }
        });
    }

    /**
     * On success the errorMessage slot carries the code as text ("200"), not an empty string as in
     * most other methods.
     */
    public void updateTeamNick(String nick, String groupId, final ResultCallback<Void> callback) {
        NIMClient.getService(TeamService.class).updateMyTeamNick(groupId, nick).setCallback(new RequestCallbackWrapper<Void>() {
            @Override
            public void onResult(int code, Void result, Throwable exception) {
                if (code == 200) {
                    callback.onResult2(true, code + "", null);
                }else {
                    callback.onResult2(false, "error code:" + code, null);
                }
            }
        });
    }

    /**
     * Renames the team on the server; the local title changes only when the team-update observer
     * receives the change.
     */
    public void renameTeam(String groupId, String name, final ResultCallback<Void> callback) {
        NIMClient.getService(TeamService.class).updateTeam(groupId, TeamFieldEnum.Name, name).setCallback(new RequestCallbackWrapper<Void>() {
            @Override
            public void onResult(int code, Void result, Throwable exception) {
                if (code == 200) {
                    callback.onResult2(true, code + "", null);
                } else {
                    callback.onResult2(false, "error code " + code, null);
                }
            }
        });
    }

    /**
     * Writes the raw extension string; other members pick it up through the team-update observer,
     * where SessionSettings parses it.
     */
    public void updateTeamExtension(String groupId, String ext, final ResultCallback<Void> callback) {
        NIMClient.getService(TeamService.class).updateTeam(groupId, TeamFieldEnum.Extension, ext).setCallback(new RequestCallbackWrapper<Void>() {
            @Override
            public void onResult(int code, Void result, Throwable exception) {
                if (code == 200) {
                    callback.onResult2(true, code + "", null);
                } else {
                    callback.onResult2(false, "error code " + code, null);
                }
            }
        });
    }

    /**
     * Pulls the team's name, owner and settings into the local session. isMyGroup is only ever set
     * to true here, never cleared, and the callback payload is the SDK code, or 0 for a single
     * session.
     */
    public void updateGroupInfo(final XSTMessageSession session, final ResultCallback<Integer> callback) {
        if (session.sessionType == XSTMessageSession.TYPE_SINGLE) {
            callback.onResult2(false, "not a group", 0);
            return;
        }
        NIMClient.getService(TeamService.class).searchTeam(session.sessionId).setCallback(new RequestCallbackWrapper<Team>() {
            @Override
            public void onResult(int i, Team team, Throwable throwable) {
                if (i == 200) {
                    session.fromTitle = team.getName();
                    if (XSTApp.instance.currentAccount.equals(team.getCreator())) {
                        session.isMyGroup = true;
                    }

                    // Only the feedback and silenced flags are read from the extension here,
                    // whereas the team-update observer applies the whole parsed settings object.
                    JsonWrapper.SessionSettings settings = new JsonWrapper.SessionSettings(team.getExtension());
                    session.enableFeedBack = settings.isFeedback();
                    session.isSilenced = settings.isSilenced();
                    session.save();
                    callback.onResult2(true, "", i);
                } else {
                    Log.d("XSTMessageManager", "updateGroupInfo error:" + i);
                    callback.onResult2(false, "error code " + i, i);
                }
            }
        });
    }

    /**
     * Dismisses the team on the server; local cleanup happens through the team-remove observer.
     */
    public void dismissTeam2(String groupId, final ResultCallback<Void> resultCallback) {
        NIMClient.getService(TeamService.class).dismissTeam(groupId).setCallback(new RequestCallbackWrapper<Void>() {
            @Override
            public void onResult(int i, Void aVoid, Throwable throwable) {
                if (i == 200) {
                    resultCallback.onResult2(true, "", null);
                } else {
                    resultCallback.onResult2(false, "error code " + i, null);
                }
            }
        });
    }

    /**
     * Leaves the team on the server; the callback reports only success or the error code.
     */
    public void quitTeam2(String groupId, final ResultCallback<Void> resultCallback) {
        NIMClient.getService(TeamService.class).quitTeam(groupId).setCallback(new RequestCallbackWrapper<Void>() {
            @Override
            public void onResult(int i, Void aVoid, Throwable throwable) {
                if (i == 200) {
                    resultCallback.onResult2(true, "", null);
                } else {
                    resultCallback.onResult2(false, "error code " + i, null);
                }
            }
        });
    }


    //============================================================================

    private void handleReceivedMessages(List<IMMessage> messages) {

        // Sorts each received message by type. Ordinary content types and the app's custom
        // attachments are saved through toLocalMessage; team notifications for dismiss, kick and
        // leave become system notices. Other types are ignored.
        for (IMMessage message : messages
                ) {
            if (message.getMsgType() == MsgTypeEnum.image || message.getMsgType() == MsgTypeEnum.text || message
                    .getMsgType() == MsgTypeEnum.audio || message
                    .getMsgType() == MsgTypeEnum.video || message

                    .getMsgType() == MsgTypeEnum.file) {
                XSTMessage xstMessage = toLocalMessage(message);

                if (xstMessage != null) {
                    Timber.i("%s-%s-%s", "save", message.getUuid(), message.getContent());
                    notifyMessageAdded(xstMessage);
                } else {
                    Timber.i("%s-%s-%s", "unsave", message.getUuid(), message.getContent());
                    // A null from toLocalMessage means the session type was neither P2P nor Team;
                    // the message is not stored and the event goes to the analytics error report.
                    com.umeng.analytics.MobclickAgent.reportError(XSTApp.instance, XSTApp.instance.currentAccount + " unsave message:" + (message.getContent() == null ? "" : message.getContent()));
                }
            } else if (message.getMsgType() == MsgTypeEnum.custom) {
                // Custom messages are stored only when the attachment is the app's own
                // CustomAttachment; any other custom attachment is dropped silently.
                if (message.getAttachment() instanceof XSTMessageBuilder.CustomAttachment) {
                    XSTMessage xstMessage = toLocalMessage(message);
                    if (xstMessage != null) {
                        Timber.i("%s-%s-%s", "save", message.getUuid(), message.getContent());
                        notifyMessageAdded(xstMessage);
                    }
                }
            } else if (message.getMsgType() == MsgTypeEnum.notification) {
                Timber.d("notification:%s   from:%s", message.getAttachment().getClass().getName(), message
                        .getFromAccount());
                if (message.getAttachment() instanceof DismissAttachment) {
                    Timber.d("groupdismiss: %s %s", message.getFromAccount(), message.getSessionId());
                    // The notice UUID combines the current account with the team id, so a second
                    // dismiss notification for the same team finds the existing notice and is
                    // ignored.
                    String uuid = XSTApp.instance.currentAccount + "_system_tr" + message.getSessionId();
                    // The user who dismissed the team gets no notice, and a team not found by
                    // queryTeamBlock is skipped.
                    if (XSTMessage.findByUUID(uuid) == null && !message.getFromAccount().equals(XSTApp.instance.currentAccount)) {
                        Team team = NIMClient.getService(TeamService.class).queryTeamBlock(message.getSessionId());
                        if (team == null) {
                            continue;
                        }
                        XSTMessage xstMessage = new XSTMessage();
                        // findSystemNotiSession(true) returns the single system-notice session,
                        // creating it when needed; the notice, session preview and unread count
                        // are updated together.
                        XSTMessageSession session = XSTMessageSession.findSystemNotiSession(true);
                        xstMessage.fromUser = message.getFromAccount();
                        XSTContact contact1 = XSTContact.findContact(xstMessage.fromUser);
                        xstMessage.messageText = String.format("群主%s解散了群\"%s\"群", contact1 == null ? "" : contact1.name, team.getName());
                        xstMessage.isReceive = true;
                        xstMessage.sessionType = session.sessionType;
                        xstMessage.date = System.currentTimeMillis();
                        session.date = xstMessage.date;
                        xstMessage.uuid = uuid;
                        session.messageText = xstMessage.messageText;
                        session.newmsgCount++;
                        session.save();
                        xstMessage.xstSessionId = session.getId();
                        xstMessage.save();

                        // The local notification is raised before listeners are told; it is
                        // suppressed when notificationsEnabled is false, but the notice is still
                        // saved.
                        showNotification(xstMessage.uuid, session.getId(), "您有一条新的系统通知");
                        notifyMessageAdded(xstMessage);
                    }

                } else if (message.getAttachment() instanceof MemberChangeAttachment) {
                    MemberChangeAttachment a = (MemberChangeAttachment) message.getAttachment();
                    // Only kick notifications that list the current account among their targets
                    // produce a notice; kicks of other members are ignored here.
                    if (a.getType() == NotificationType.KickMember) {
                        for (String target : a.getTargets()
                                ) {
                            if (target.equals(XSTApp.instance.currentAccount)) {

                                Team team = NIMClient.getService(TeamService.class).queryTeamBlock(message.getSessionId());

                                XSTMessage xstMessage = new XSTMessage();
                                XSTMessageSession session = XSTMessageSession.findSystemNotiSession(true);
                                xstMessage.fromUser = message.getFromAccount();
                                XSTContact contact1 = XSTContact.findContact(xstMessage.fromUser);
                                xstMessage.messageText = String.format("您被群主%s请离\"%s\"群", contact1 == null ? "" : contact1.name, team == null ? "" : team.getName());
                                xstMessage.isReceive = true;
                                xstMessage.sessionType = session.sessionType;
                                xstMessage.date = System.currentTimeMillis();
                                session.date = xstMessage.date;
                                // The kick notice UUID includes a timestamp, so unlike dismiss
                                // notices a repeated kick event creates another notice.
                                xstMessage.uuid = XSTApp.instance.currentAccount + "_system_kick" + System.currentTimeMillis();
                                session.messageText = xstMessage.messageText;
                                session.newmsgCount++;
                                session.save();
                                xstMessage.xstSessionId = session.getId();
                                xstMessage.save();

                                showNotification(xstMessage.uuid, session.getId(), "您有一条新的系统通知");
                                notifyMessageAdded(xstMessage);
                            }
                        }
                    }
                } else if (message.getAttachment() instanceof LeaveTeamAttachment) {
                    LeaveTeamAttachment a = (LeaveTeamAttachment) message.getAttachment();
                    // Only LeaveTeam events are handled; other attachment types in this class
                    // hierarchy are skipped with continue.
                    if (a.getType() != NotificationType.LeaveTeam) {
                        continue;
                    }

                    XSTMessageSession session = XSTMessageSession.findByGroupId(message.getSessionId());
                    // Only the group's owner (isMyGroup) is told when a member leaves; if the team
                    // cannot be found locally, the stored session title names the group instead.
                    if (session != null && session.isMyGroup) {
                        Team team = NIMClient.getService(TeamService.class).queryTeamBlock(message.getSessionId());
                        XSTMessage xstMessage = new XSTMessage();
                        XSTMessageSession session1 = XSTMessageSession.findSystemNotiSession(true);
                        xstMessage.fromUser = message.getFromAccount();
                        XSTContact contact1 = XSTContact.findContact(xstMessage.fromUser);
                        xstMessage.messageText = String.format("%s离开了\"%s\"群", contact1 == null ? "" : contact1.name, team == null ? session.fromTitle : team.getName());
                        xstMessage.isReceive = true;
                        xstMessage.sessionType = session1.sessionType;
                        xstMessage.date = System.currentTimeMillis();
                        session1.date = xstMessage.date;
                        xstMessage.uuid = XSTApp.instance.currentAccount + "_system_le" + System.currentTimeMillis();
                        session1.messageText = xstMessage.messageText;
                        session1.newmsgCount++;
                        session1.save();
                        xstMessage.xstSessionId = session1.getId();
                        xstMessage.save();
                        showNotification(xstMessage.uuid, session1.getId(), "您有一条新的系统通知");
                        notifyMessageAdded(xstMessage);
                    }
                }
            }
        }
    }




    /**
     * Parses the JSON payload and dispatches on "type". Any exception, including malformed JSON,
     * is caught and printed, so a bad notification is dropped without any state change; an early
     * return ends the whole handler.
     */
    private void handleCustomNotification(CustomNotification notification) {
        Timber.i("XSTMessageManager:%s", notification.getContent());
        try {
            JSONObject content = new JSONObject(notification.getContent());
            String type = content.optString("type");
            String msgId = content.optString("msgId");
            if ("read".equals(type)) {    //已读

                // Read receipts match only messages this user sent (findSendByUUID), since only
                // the sender tracks who has read a message.
                XSTMessage xstMessage = XSTMessage.findSendByUUID(msgId);
                if (xstMessage != null) {

                    XSTMessageFeedback feedback = XSTMessageFeedback.findByUUIDAndUser(msgId, notification.getFromAccount(), XSTMessageFeedback.TYPE_READ);

                    // The feedback record keyed by (message, reader, TYPE_READ) makes readCount
                    // count each reader once, even when the same receipt arrives twice; listeners
                    // are still notified for a duplicate.
                    if (feedback == null) {    //没有处理过
                        xstMessage.readCount++;
                        xstMessage.save();

                        feedback = new XSTMessageFeedback();
                        feedback.type = XSTMessageFeedback.TYPE_READ;
                        feedback.uuid = msgId;
                        feedback.userId = notification.getFromAccount();
                        feedback.date = notification.getTime();
                        feedback.save();
                    }

                    notifyMessageUpdated(xstMessage);
                } else {
                    Log.d("XSTMessageManager", "can't find message " + content.optString("msgId"));
                }
            } else if ("comment".equals(type)) {    //评论
                // Comments match any local message by UUID. Only the first comment from each user
                // increments commentCount and is stored, so a later comment from the same user is
                // not recorded.
                XSTMessage xstMessage = XSTMessage.findByUUID(content.optString("msgId"));
                if (xstMessage != null) {

                    XSTMessageFeedback feedback = XSTMessageFeedback.findByUUIDAndUser(msgId, notification.getFromAccount(), XSTMessageFeedback.TYPE_COMMENT);

                    if (feedback == null) { //没有处理过
                        xstMessage.commentCount++;
                        xstMessage.save();

                        feedback = new XSTMessageFeedback();
                        feedback.type = XSTMessageFeedback.TYPE_COMMENT;
                        feedback.uuid = msgId;
                        feedback.userId = notification.getFromAccount();
                        feedback.date = notification.getTime();
                        feedback.comment = content.optString("comment");

                        feedback.save();
                    }

                    notifyMessageUpdated(xstMessage);
                } else {
                    Log.d("XSTMessageManager", "can't find message " + content.optString("msgId"));
                }
            } else if ("attend".equals(type)) {
                // Attendance notices go to their own session; image width and height default to 1
                // when absent from the payload.
                XSTMessage xstMessage = new XSTMessage();
                XSTMessageSession session = XSTMessageSession.findAttendSession(true);
                xstMessage.fromUser = notification.getFromAccount();
                xstMessage.messageText = content.optString("title", "");
                xstMessage.isReceive = true;
                xstMessage.sessionType = session.sessionType;
                xstMessage.date = notification.getTime();
                xstMessage.fileUrl = content.optString("image", "");
                xstMessage.imageWidth = content.optInt("imagewidth", 1);
                xstMessage.imageHeight = content.optInt("imageheight", 1);
                session.date = notification.getTime();
                // The UUID is the account plus a timestamp, so every attendance notification
                // creates a new message, with no check for duplicates.
                xstMessage.uuid = XSTApp.instance.currentAccount + "_attend_" + System.currentTimeMillis();
                session.messageText = xstMessage.messageText;
                session.newmsgCount++;
                session.save();
                xstMessage.xstSessionId = session.getId();
                xstMessage.save();

                showNotification(xstMessage.uuid, session.getId(), "您有一条新的考勤通知");
                notifyMessageAdded(xstMessage);
            } else if ("form".equals(type)) {
                // Form notices reuse the sender's msgId as UUID (empty string if missing), and the
                // form id is kept in fileUrl for the form screen to open.
                XSTMessage xstMessage = new XSTMessage();
                XSTMessageSession session = XSTMessageSession.findFormSession(true);
                xstMessage.fromUser = notification.getFromAccount();
                xstMessage.messageText = content.optString("content", "");
                xstMessage.fileUrl = content.optString("formid");
                xstMessage.isReceive = true;
                xstMessage.sessionType = session.sessionType;
                xstMessage.date = notification.getTime();
                session.date = notification.getTime();
                xstMessage.uuid = content.optString("msgId", "");
                session.messageText = xstMessage.messageText;
                session.newmsgCount++;
                session.save();
                xstMessage.xstSessionId = session.getId();
                xstMessage.save();

                showNotification(xstMessage.uuid, session.getId(), "您有一条新的表单通知");
                notifyMessageAdded(xstMessage);
            } else if ("examine".equals(type)) {
                XSTMessage xstMessage = new XSTMessage();
                XSTMessageSession session = XSTMessageSession.findExamineSession(true);
                xstMessage.fromUser = notification.getFromAccount();
                xstMessage.messageText = content.optString("content", "");
                xstMessage.fileUrl = content.optString("formid");
                xstMessage.isReceive = true;
                // Examine notices keep the whole JSON payload in exValue, so the detail screen can
                // read fields this code does not copy out.
                xstMessage.exValue = content.toString();
                xstMessage.sessionType = session.sessionType;
                xstMessage.date = notification.getTime();
                session.date = notification.getTime();
                xstMessage.uuid = content.optString("msgId", "");
                session.messageText = xstMessage.messageText;
                session.newmsgCount++;
                session.save();
                xstMessage.xstSessionId = session.getId();
                xstMessage.save();

                showNotification(xstMessage.uuid, session.getId(), "您有一条新的审批通知");
                notifyMessageAdded(xstMessage);
            } else if ("leaveexamine".equals(type)) {
                XSTMessage xstMessage = new XSTMessage();
                // Leave-approval notices are built like examine notices but saved to their own
                // session, with their own notification text.
                XSTMessageSession session = XSTMessageSession.findLeaveExamineSession(true);
                xstMessage.fromUser = notification.getFromAccount();
                xstMessage.messageText = content.optString("content", "");
                xstMessage.fileUrl = content.optString("formid");
                xstMessage.isReceive = true;
                xstMessage.exValue = content.toString();
                xstMessage.sessionType = session.sessionType;
                xstMessage.date = notification.getTime();
                session.date = notification.getTime();
                xstMessage.uuid = content.optString("msgId", "");
                session.messageText = xstMessage.messageText;
                session.newmsgCount++;
                session.save();
                xstMessage.xstSessionId = session.getId();
                xstMessage.save();

                showNotification(xstMessage.uuid, session.getId(), "您有一条新的请假审批通知");
                notifyMessageAdded(xstMessage);
            } else if ("score".equals(type)) {
                // The subject, class and score ids come from optLong, so missing keys are stored
                // as 0; session.date comes from the notification time.
                String m = content.optString("msgId", "");
                XSTMessage xstMessage = new XSTMessage();
                XSTMessageSession session = XSTMessageSession.findScoreSession(true);
                xstMessage.fromUser = notification.getFromAccount();
                xstMessage.messageText = content.optString("title", "");
                xstMessage.putLong("subjectid", content.optLong("subjectid"));
                xstMessage.putLong("classid", content.optLong("classid"));
                xstMessage.putLong("scoreid", content.optLong("scoreid"));

                xstMessage.isReceive = true;
                xstMessage.sessionType = session.sessionType;
                session.date = notification.getTime();
                xstMessage.uuid = m;
                session.messageText = xstMessage.messageText;
                session.newmsgCount++;
                session.save();
                xstMessage.xstSessionId = session.getId();
                xstMessage.save();

                showNotification(xstMessage.uuid, session.getId(), "您有一条新的成绩通知");
                notifyMessageAdded(xstMessage);

            } else if ("homework".equals(type)) {
                String m = content.optString("msgId", "");
                XSTMessage xstMessage = new XSTMessage();
                XSTMessageSession session = XSTMessageSession.findHomeWorkSession(true);
                xstMessage.fromUser = notification.getFromAccount();
                xstMessage.messageText = content.optString("content", "");
                // The homework due date is taken from the payload as a long, with 0 when missing,
                // and stored next to the class and work ids.
                xstMessage.putLong("date", content.optLong("date"));
                xstMessage.putLong("classid", content.optLong("classid"));
                xstMessage.putLong("workid", content.optLong("workid"));
                xstMessage.putString("subjectname", content.optString("subjectname"));

                xstMessage.isReceive = true;
                xstMessage.sessionType = session.sessionType;
                session.date = notification.getTime();
                xstMessage.uuid = m;
                session.messageText = xstMessage.messageText;
                session.newmsgCount++;
                session.save();
                xstMessage.xstSessionId = session.getId();
                xstMessage.save();

                showNotification(xstMessage.uuid, session.getId(), "您有一条新的作业通知");
                notifyMessageAdded(xstMessage);
            } else if ("system".equals(type)) {
                XSTMessage xstMessage = new XSTMessage();
                XSTMessageSession session = XSTMessageSession.findSystemNotiSession(true);
                xstMessage.fromUser = notification.getFromAccount();
                xstMessage.messageText = content.optString("content", "");
                xstMessage.isReceive = true;
                xstMessage.sessionType = session.sessionType;
                xstMessage.date = notification.getTime();
                session.date = notification.getTime();
                // System announcements get a timestamped UUID, so each arrival is stored as a new
                // notice.
                xstMessage.uuid = XSTApp.instance.currentAccount + "_system_" + System.currentTimeMillis();
                session.messageText = xstMessage.messageText;
                session.newmsgCount++;
                session.save();
                xstMessage.xstSessionId = session.getId();
                xstMessage.save();

                showNotification(xstMessage.uuid, session.getId(), "系统公告");
                notifyMessageAdded(xstMessage);
            } else if ("remain".equals(type)) {

                Timber.d(content.toString());
                String m = content.optString("msgId", "");
                final XSTMessage linkMsg = XSTMessage.findByUUID(m);
                // parseIntSafe turns a missing or non-numeric remainType into the value that
                // utility uses for bad input before it is compared with the linked-message types.
                int remainType = CommonUtils.parseIntSafe(content.optString("remainType"));

                // Skip when the linked message is missing or already handled
                if (remainType == XSTMessage.RemainType_MSG || remainType == XSTMessage.RemainType_NOTI) {
                    // For reminders about a message or notice, the handler returns early when the
                    // linked message is unknown or its read receipt has already been handled,
                    // because the reminder no longer applies.
                    if (linkMsg == null || linkMsg.isSendReadNotification) {
                        return;

                    }

                }


                XSTMessage xstMessage = new XSTMessage();
                XSTMessageSession session = XSTMessageSession.findCoordinationSession(true);

                xstMessage.messageText = content.optString("content", "");
                // Reminders for messages and notices store only the linked msgId. Other reminder
                // kinds keep the full payload in exValue, which removeCoordinationMessages
                // searches when a read receipt is sent.
                if (remainType == XSTMessage.RemainType_NOTI || remainType == XSTMessage.RemainType_MSG) {
                    xstMessage.setLinkMsgid(content.optString("msgId", ""));
                } else {
                    xstMessage.exValue = content.toString();
                }
                xstMessage.receiveType = remainType;
                xstMessage.isReceive = true;
                xstMessage.sessionType = session.sessionType;
                xstMessage.date = notification.getTime();
                xstMessage.uuid = XSTApp.instance.currentAccount + "_remain_" + System.currentTimeMillis();
                session.date = notification.getTime();
                session.messageText = xstMessage.messageText;
                session.newmsgCount++;
                session.save();
                xstMessage.xstSessionId = session.getId();
                xstMessage.save();

                showNotification(xstMessage.uuid, session.getId(), "您有一条新的协作通知");
                notifyMessageAdded(xstMessage);
            } else if ("contacts".equals(type)) {   //重新拉取通讯录
                XSTApp.instance.getSession().syncContacts(true);
            } else if ("attach".equals(type)) {
                String m = content.optString("msgId", "");
                // Attachment notices are deduplicated by msgId: one already stored ends the
                // handler.
                if (XSTMessage.findByUUID(m) != null)
                    return;


                XSTMessage xstMessage = new XSTMessage();
                XSTMessageSession session = XSTMessageSession.findNoticeSession(true);
                xstMessage.fromUser = notification.getFromAccount();
                xstMessage.messageText = content.optString("content", "");
                xstMessage.isReceive = true;
                xstMessage.sessionType = session.sessionType;
                // Setting the message type to 1 marks a city-card notice, which the UI handles
                // differently; otherwise the type stays at its default.
                if (content.optBoolean("isSelectedCityCard", false)) {
                    xstMessage.messageType = 1;
                }
                xstMessage.date = notification.getTime();
                xstMessage.fileUrl = content.optString("files", "");
                xstMessage.uuid = m;
                xstMessage.imageWidth = content.optInt("imageWidth", 1);
                xstMessage.imageHeight = content.optInt("imageHeight", 1);
                session.date = notification.getTime();
                XSTContact c = XSTContact.findContact(xstMessage.fromUser);
                String user = "";
                // isReceive was just set to true, so the prefix depends only on finding the
                // contact: sender "Li" with content "Hi" gives the preview "Li:Hi", while the
                // message text stays "Hi".
                if (c != null && xstMessage.isReceive) {
                    user = c.name;
                }
                String text = xstMessage.messageText;
                if (!CommonUtils.isBlank(user)) {
                    text = user + ":" + text;
                }
                // Each file entry is found or created as an XSTFile, and its id is collected into
                // a JSON array string such as ["f1","f2"] in cloudFile. A non-object entry makes
                // getJSONObject throw, and the notice is then dropped before any save.
                JSONArray fileInfos = content.optJSONArray("fileInfos");
                if (fileInfos != null && fileInfos.length() > 0) {
                    JSONArray fileIds = new JSONArray();
                    for (int i = 0; i < fileInfos.length(); i++) {
                        XSTFile file = XSTFile.findAndCreateByJson(fileInfos.getJSONObject(i));
                        fileIds.put(file.fileId);
                    }
                    xstMessage.cloudFile = fileIds.toString();
                }
                session.messageText = text;
                session.newmsgCount++;
                session.save();
                xstMessage.xstSessionId = session.getId();
                xstMessage.save();

                showNotification(xstMessage.uuid, session.getId(), "您有一条新通知");
                notifyMessageAdded(xstMessage);
            } else if ("active".equals(type)) {
                // Marks every contact record matching the user id as having logged in by setting
                // loginCount to 1.
                List<XSTContact> contacts = XSTContact.findAllContact(content.optString("userId", ""));
                for (XSTContact contact : contacts) {
                    contact.loginCount = 1;
                    contact.save();
                }


            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删掉与该消息相关的协作通知
     *
     * @param messageUuid 消息的uuid
     */
    public void removeCoordinationMessages(String messageUuid) {
        // Deletes coordination reminders whose exValue matches the message UUID, then reconciles
        // the coordination session with what is left: the session is deleted when empty, otherwise
        // its count and preview are reset.
        XSTMessage msg = XSTMessage.findByUUID(messageUuid);
        if (msg == null)
            return;
        List<XSTMessage> xstMessages = XSTMessage.findByExValue(msg.uuid);
        for (XSTMessage message : xstMessages) {
            message.delete();
        }

        // Passing false means the session is not created when missing; with no session there is
        // nothing left to reconcile.
        XSTMessageSession ses = XSTMessageSession.findCoordinationSession(false);
        if (ses == null)
            return;
        List<XSTMessage> msgList = XSTMessage.findByXSTSessionId(ses.getId(), false);
        if (msgList.size() == 0) {
            ses.delete();
        }else {
            // The unread count becomes the number of remaining reminders, and the first message in
            // the returned list supplies the preview date and text.
            ses.newmsgCount = msgList.size();
            if (msgList.size()>0) {
                ses.date = msgList.get(0).date;
                ses.messageText = msgList.get(0).messageText;
                ses.save();
            }
            else {
                ses.messageText = "";
                ses.save();
            }

        }
    }

    /**
     * Recomputes the owning session's newmsgCount from stored unread messages, saves it, and posts
     * the listener loop to the main thread, because this method is called from a background thread
     * after read receipts.
     */
    public void notifyUnreadCountChanged(String messageUuid) {
        XSTMessage xstMessage = XSTMessage.findByUUID(messageUuid);
        if (xstMessage == null) {
            return;
        }
        final XSTMessageSession session = XSTMessageSession.findById(xstMessage.xstSessionId);
        if (session != null) {
            session.newmsgCount = XSTMessage.unreadMessageCount(xstMessage.xstSessionId);
            session.save();

            XSTApp.instance.getConfigHelper().postMain(new Runnable() {
                @Override
                public void run() {
                    for (MessageManager.UnreadCountListener listener : unreadCountListeners
                            ) {
                        listener.onUnreadCountChanged(session.getId(), session.newmsgCount);
                    }
                }
            });
        }
    }

    /**
     * The notification id and the PendingIntent request code are both the session id cast to int.
     * A newer notification replaces the previous one for the same session, and FLAG_UPDATE_CURRENT
     * points the tap at the latest UUID.
     */
    public void showNotification(String uuid, long xstSessionId, String text) {
        if (!notificationsEnabled) {
            return;
        }

        // MainActivity reads the "sid" and "uuid" extras to open the session and the message that
        // raised the notification.
        Intent intent = new Intent(XSTApp.instance, MainActivity.class);
        intent.putExtra("sid", xstSessionId);
        intent.putExtra("uuid", uuid);
        PendingIntent pendingIntent = PendingIntent.getActivity(XSTApp.instance, (int) xstSessionId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(XSTApp.instance)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("通知")
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

        boolean vibrateOn = XSTApp.instance.isVibrateOn();
        boolean ringOn = XSTApp.instance.isRingOn();

        // Vibration and sound follow the user's settings separately; with both off no defaults are
        // set and the notification is silent.
        if (vibrateOn && ringOn) {
            mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        } else if (vibrateOn) {
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        } else if (ringOn) {
            mBuilder.setDefaults(Notification.DEFAULT_SOUND);
        }

        NotificationManager notificationManager = (NotificationManager) XSTApp.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify((int) xstSessionId, mBuilder.build());
    }

    /**
     * Removes every notification this app posted, including ones raised outside this class; logout
     * calls it before signing out.
     */
    public void cancelAllNotifications() {
        NotificationManager notificationManager = (NotificationManager) XSTApp.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Takes the same int id that showNotification derives from the session id, so callers must
     * pass (int) of the local session id.
     */
    public void cancelNotification(int sessionId) {
        NotificationManager notificationManager = (NotificationManager) XSTApp.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(sessionId);
    }

    /**
     * 回到前台时刷新：把本地会话逐个通知给会话监听者
     */
    public void refresh() {
        // Loads every local session and notifies session listeners one by one on the caller's
        // thread, so the cost grows with the number of sessions.
        for (XSTMessageSession session : XSTMessageSession.findAll()) {
            notifySessionUpdated(session);
        }
    }

    //===========================================================================
    public void notifyMessageAdded(final XSTMessage message) {
        // Listeners run synchronously on the caller's thread, in registration order.
        for (MessageAddListener listener : messageAddListeners
                ) {
            listener.onMessageAdded(message);
        }
    }

    public void notifyMessageUpdated(final XSTMessage message) {
        for (MessageUpdateListener listener : messageUpdateListeners
                ) {
            listener.onMessageUpdated(message);
        }
    }

    public void notifySessionUpdated(final XSTMessageSession session) {
        for (SessionUpdateListener listener : sessionUpdateListeners
                ) {
            listener.onSessionUpdated(session);
        }
    }
    //============================================================================

    public static void insertLocalMessage(String message, String userId, boolean fromUser) {
        // Looks up the single session with receive type 1, or creates a teacher-type one. The text
        // is written only to the local store and never sent through the IM service.
        XSTMessageSession session = XSTMessageSession.findBySessionId(userId, XSTMessageSession.TYPE_SINGLE, 1);
        if (session == null) {
            session = XSTMessageSession.newSingelSessionFromContact(userId, XSTMessageSession.RECEIVE_TYPE_TEACHER);
        }
        XSTMessage xstMessage = XSTMessageBuilder.buildTextMessage(session, message);
        // A timestamp-based UUID with a fixed suffix keeps these local-only messages apart from IM
        // UUIDs in UUID lookups.
        xstMessage.uuid = System.currentTimeMillis() + "XSTRts";
        xstMessage.xstSessionId = session.getId();
        xstMessage.receiveType = session.receiveType;
        // fromUser true shows the line as received from the contact, false as sent by the user;
        // the message is marked already sent.
        xstMessage.isReceive = fromUser;
        xstMessage.sessionType = XSTMessageSession.TYPE_SINGLE;
        xstMessage.enableFeedBack = session.enableFeedBack;
        xstMessage.sendState = XSTMessage.SEND_STATE_SUCCESS;
        // The inserted line becomes the session's last message and preview; the session is saved
        // before the message.
        session.lastMessageUUID = xstMessage.uuid;
        session.messageText = message;
        session.save();
        xstMessage.save();
    }

    /**
     * Saves an incoming IM message into the matching local session, creating the session when
     * needed, and updates the unread counters and preview. Returns null, storing nothing, for
     * session types other than P2P and Team.
     */
    public static XSTMessage toLocalMessage(IMMessage imMessage) {
        XSTMessage message = new XSTMessage();

        // isReceive is cleared only for messages from the current user, for example copies synced
        // from another device; other messages keep XSTMessage's default.
        if (XSTApp.instance.getCurrentUserId().equals(imMessage.getFromAccount())) {
            message.isReceive = false;
        }
        RemoteExtension extension = new RemoteExtension(imMessage.getRemoteExtension());

        if (imMessage.getSessionType() == SessionTypeEnum.P2P) {
            //p2p
            XSTMessageSession session = XSTMessageSession.findBySessionId(imMessage.getSessionId(), XSTMessageSession.TYPE_SINGLE, extension.getSessionType());
            if (session == null) {
                session = XSTMessageSession.newSingelSessionFromContact(imMessage.getSessionId(), extension.getSessionType());
            }
            XSTMessageBuilder.copyFromIMMessage(message, imMessage);
            message.xstSessionId = session.getId();
            message.receiveType = session.receiveType;
            message.sessionType = session.sessionType;
            message.enableFeedBack = session.enableFeedBack;
            message.save();

            // Both counters increase and the preview follows the new message; firstNewmsguuid is
            // set only while blank, so it keeps pointing at the oldest unseen message.
            session.newmsgCount++;
            session.msgcount++;
            session.setupWithMessage(message);

            if (CommonUtils.isBlank(session.firstNewmsguuid)) {
                session.firstNewmsguuid = message.uuid;
            }
            session.save();


            return message;
        }
        else if (imMessage.getSessionType() == SessionTypeEnum.Team) {
            //team
            XSTMessageSession session = XSTMessageSession.findByGroupId(imMessage.getSessionId());
            // A team message for an unknown group creates and saves a session from the group id
            // first, so the message can take its id.
            if (session == null) {
                session = new XSTMessageSession();
                session.setupWithNimGroupId(imMessage.getSessionId());
                session.save();
            }
            XSTMessageBuilder.copyFromIMMessage(message, imMessage);
            message.xstSessionId = session.getId();
            message.sessionType = session.sessionType;
            message.enableFeedBack = session.enableFeedBack;
            message.receiveType = session.receiveType;
            //扩展消息解析
            if (extension.getCareList().contains(XSTApp.instance.currentAccount)) {
                message.isAtMe = true;
                session.setAtState(true);
            }
            message.save();

            session.newmsgCount++;
            session.msgcount++;
            session.setupWithMessage(message);

            if (CommonUtils.isBlank(session.firstNewmsguuid)) {
                session.firstNewmsguuid = message.uuid;
            }
            session.save();

            return message;
        }
        return null;
    }

    /**
     * 扩展消息解析
     */
    public static class RemoteExtension {
        /**
         * Wraps the remote extension map; a null map is replaced with an empty one so the getters
         * never need a null check.
         */
        private Map<String, Object> extension;

        public RemoteExtension(Map<String, Object> extension) {
            this.extension = extension;
            if (this.extension == null) {
                this.extension = new HashMap<String, Object>();
            }
        }

        /**
         * Only an Integer under "mType" is used; a missing value, a value of another type (a Long,
         * for example) or 0 all give TYPE_TEXT, while 3 gives 3.
         */
        public int getMessageType() {
            Object value = extension.get("mType");
            if ((value instanceof Integer)) {
                Integer mType = (Integer) value;
                if (mType == 0) {
                    return XSTMessage.TYPE_TEXT;
                }
                return mType;
            } else {
                return XSTMessage.TYPE_TEXT;
            }
        }

        public int getSessionType() {
            return 1;
        }

        /**
         * 图片内容
         */
        public String getText() {
            // Text sent with an image under "imageContent"; anything that is not a String gives
            // "".
            Object value = extension.get("imageContent");
            if (value instanceof String) {
                return (String) value;
            } else {
                return "";
            }
        }

        /**
         * Returns the stored list under an unchecked cast, so its elements are not checked to be
         * Strings; a missing or non-list value gives a new empty list.
         */
        public List<String> getCareList() {
            Object list = extension.get("careAry");
            if (list instanceof List) {
                return (List<String>) list;
            }
            return new ArrayList<>();
        }

    }

    /**
     * Collects remote-extension entries under the same keys that RemoteExtension reads.
     */
    public static class ExtensionBuilder {
        private Map<String, Object> params = new HashMap<>();

        public ExtensionBuilder() {

        }



        public ExtensionBuilder setReceiveType(int type) {
            params.put("rType", 1);
            return this;
        }

        public ExtensionBuilder setMessageType(int type) {
            params.put("mType", type);
            return this;
        }

        /**
         * Blank content leaves "imageContent" out entirely, which RemoteExtension.getText then
         * reads as "".
         */
        public ExtensionBuilder setText(String content) {
            if (!CommonUtils.isBlank(content)) {
                params.put("imageContent", content);
            }
            return this;
        }

        /**
         * Returns the builder's own map, not a copy, so setters called after build() change the
         * map already handed out.
         */
        public Map<String, Object> build() {
            return params;
        }

    }

}
