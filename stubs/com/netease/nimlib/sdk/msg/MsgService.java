// Stand-in for the NIM SDK: messages and custom notifications through the IM relay.
package com.netease.nimlib.sdk.msg;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Relay;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.model.Team;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MsgService {

    public static final String MSG_CHATTING_ACCOUNT_NONE = "none";
    public static final String MSG_CHATTING_ACCOUNT_ALL = "all";
    private static final int NOTIFY_ID = 0x4E494D;

    private String chattingAccount = MSG_CHATTING_ACCOUNT_NONE;
    private SessionTypeEnum chattingType = SessionTypeEnum.None;

    public void registerCustomAttachmentParser(MsgAttachmentParser parser) { Relay.parser = parser; }

    /** The conversation on screen. */
    public void setChattingAccount(String account, SessionTypeEnum sessionType) {
        chattingAccount = account;
        chattingType = sessionType;
    }

    /**
     * Shows messages in the status bar as the SDK does when the app asked for it (statusBarNotificationConfig): none while
     * the chatting account is "all", none from the chat on screen, none of one's own or of team notices, none from a
     * team this account muted (TeamService.muteTeam).
     */
    public void showInStatusBar(List<IMMessage> received) {
        StatusBarNotificationConfig config = Relay.statusBar;
        if (config == null || MSG_CHATTING_ACCOUNT_ALL.equals(chattingAccount)) return;
        ArrayList<IMMessage> shown = new ArrayList<>();
        for (IMMessage m : received) {
            boolean onScreen = m.getSessionId().equals(chattingAccount) && m.getSessionType() == chattingType;
            if (!onScreen && m.getMsgType() != MsgTypeEnum.notification && !m.getFromAccount().equals(Relay.account)
                    && !(m.getSessionType() == SessionTypeEnum.Team && muted(m.getSessionId()))) shown.add(m);
        }
        if (shown.isEmpty()) return;
        IMMessage last = shown.get(shown.size() - 1);
        String text = last.getMsgType() == MsgTypeEnum.text ? last.getContent() : last.getPushContent() != null ? last.getPushContent()
                : last.getMsgType() == MsgTypeEnum.image ? "[图片]" : last.getMsgType() == MsgTypeEnum.audio ? "[语音]"
                : last.getMsgType() == MsgTypeEnum.video ? "[视频]" : "[文件]";
        Intent open = new Intent(Relay.context, config.notificationEntrance).putExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT", shown)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Notification n = new NotificationCompat.Builder(Relay.context).setSmallIcon(config.notificationSmallIconId)
                .setContentTitle(shown.size() == 1 ? last.getFromNick() : shown.size() + "条新消息").setContentText(text)
                .setAutoCancel(true).setContentIntent(PendingIntent.getActivity(Relay.context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        ((NotificationManager) Relay.context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFY_ID, n);
    }

    /** Whether this account muted the team, as the relay keeps it; a team it can't get counts as not muted. */
    private static boolean muted(String tid) {
        Team team = NIMClient.getService(TeamService.class).queryTeamBlock(tid);
        return team != null && team.mute();
    }

    /** Uploads a file attachment first; the future answers, then observeMsgStatus reports the status. */
    public InvocationFuture<Void> sendMessage(final IMMessage message, boolean resend) {
        // The resend flag is ignored in this stub. In the SDK it marks the call as a resend of a
        // message that failed before.
        return Relay.call(() -> {
            try {
                if (message.getAttachment() instanceof FileAttachment) {
                    FileAttachment file = (FileAttachment) message.getAttachment();
                    if (file.getUrl() == null || file.getUrl().isEmpty()) {
                        file.read(Relay.upload(new File(file.getPath())));
                    }
                }
                JSONObject msg = message.toJson();
                msg.remove("time");
                msg.remove("status");
                message.read((JSONObject) Relay.rpc("send", Relay.args("msg", msg)));
                return null;
            } catch (Exception e) {
                message.setStatus(MsgStatusEnum.fail);
                throw e;
            }
        }, () -> Relay.fire("status", message));
    }

    public InvocationFuture<Void> sendCustomNotification(final CustomNotification notification) {
        return Relay.call(() -> {
            Relay.rpc("notify", Relay.args("to", notification.getSessionId(), "content", notification.getContent(),
                    "sessionType", notification.getSessionType().name()));
            return null;
        });
    }

    /** Reads the messages from the relay; attachments downloaded before are found in the cache dir. */
    public List<IMMessage> queryMessageListByUuidBlock(List<String> uuids) {
        try {
            List<IMMessage> list = Relay.list(Relay.rpcBlocking("query", Relay.args("uuids", uuids)), IMMessage::new);
            for (IMMessage m : list) {
                if (m.getAttachment() instanceof FileAttachment && Relay.localFile(m).exists()) {
                    ((FileAttachment) m.getAttachment()).setPath(Relay.localFile(m).getPath());
                    m.setAttachStatus(AttachStatusEnum.transferred);
                }
            }
            return list;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public InvocationFuture<Void> revokeMessage(final IMMessage message) {
        return Relay.call(() -> {
            Relay.rpc("revoke", Relay.args("uuid", message.getUuid()));
            return null;
        });
    }

    /** Downloads the attachment into the cache dir; progress and status go to MsgServiceObserve. */
    public AbortableFuture<Void> downloadAttachment(final IMMessage message, boolean thumb) {
        // The thumb flag is ignored in this stub. The SDK fetches only the thumbnail when it is
        // true.
        return Relay.call(() -> Relay.download(message));
    }
}
