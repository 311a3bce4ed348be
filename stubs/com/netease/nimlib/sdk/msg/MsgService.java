// Stand-in for the NIM SDK: messages and custom notifications through the IM relay.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.Relay;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MsgService {

    public static final String MSG_CHATTING_ACCOUNT_NONE = "none";

    private String chattingAccount = MSG_CHATTING_ACCOUNT_NONE;
    private SessionTypeEnum chattingType = SessionTypeEnum.None;

    public void registerCustomAttachmentParser(MsgAttachmentParser parser) { Relay.parser = parser; }

    /** The conversation on screen. */
    public void setChattingAccount(String account, SessionTypeEnum sessionType) {
        chattingAccount = account;
        chattingType = sessionType;
    }

    /** Uploads a file attachment first; the future answers, then observeMsgStatus reports the status. */
    public InvocationFuture<Void> sendMessage(final IMMessage message, boolean resend) {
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
        return Relay.call(() -> Relay.download(message));
    }
}
