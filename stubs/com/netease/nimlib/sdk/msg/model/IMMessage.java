// Stand-in for the NIM SDK: an IM message; MSG json on the relay.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.Relay;
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.attachment.VideoAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.team.model.DismissAttachment;
import com.netease.nimlib.sdk.team.model.LeaveTeamAttachment;
import com.netease.nimlib.sdk.team.model.MemberChangeAttachment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IMMessage implements Serializable {
    private String uuid;
    private String sessionId;
    private SessionTypeEnum sessionType;
    private String fromAccount;
    private String fromNick;
    private long time;
    private MsgTypeEnum msgType;
    private MsgStatusEnum status = MsgStatusEnum.sending;
    private AttachStatusEnum attachStatus = AttachStatusEnum.def;
    private String content;
    private MsgAttachment attachment;
    private HashMap<String, Object> remoteExtension;
    private CustomMessageConfig config;
    private String pushContent;

    /** A new outgoing message (MessageBuilder). */
    public IMMessage(String sessionId, SessionTypeEnum sessionType, MsgTypeEnum msgType, String content, MsgAttachment attachment) {
        uuid = UUID.randomUUID().toString().replace("-", "");
        this.sessionId = sessionId;
        this.sessionType = sessionType;
        this.msgType = msgType;
        this.content = content;
        this.attachment = attachment;
        fromAccount = Relay.account;
        fromNick = Relay.nick;
        time = System.currentTimeMillis();
    }

    /** A message from the relay. */
    public IMMessage(JSONObject json) { read(json); }

    /** Takes the relay's copy: a received message, or the stored one after sending (file attachments keep their path). */
    public void read(JSONObject j) {
        try {
            uuid = j.optString("uuid");
            sessionId = j.optString("sessionId");
            sessionType = SessionTypeEnum.valueOf(j.optString("sessionType"));
            fromAccount = j.optString("from");
            fromNick = j.optString("fromNick");
            time = j.optLong("time");
            msgType = MsgTypeEnum.valueOf(j.optString("msgType"));
            content = j.optString("content");
            status = "fail".equals(j.optString("status")) ? MsgStatusEnum.fail : MsgStatusEnum.success;
            pushContent = j.optString("pushContent", null);
            JSONObject ext = j.optJSONObject("remoteExt");
            remoteExtension = ext == null ? null : (HashMap<String, Object>) plain(ext);
            String attach = j.optString("attach", "");
            if (attachment instanceof FileAttachment && !attach.isEmpty()) {
                ((FileAttachment) attachment).read(new JSONObject(attach));
            } else if (attachment == null && !attach.isEmpty()) {
                attachment = parseAttachment(attach);
            }
            boolean local = attachment instanceof FileAttachment && ((FileAttachment) attachment).getPath() != null;
            attachStatus = local ? AttachStatusEnum.transferred : AttachStatusEnum.def;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private MsgAttachment parseAttachment(String attach) throws JSONException {
        FileAttachment file;
        switch (msgType) {
            case image: file = new ImageAttachment(); break;
            case audio: file = new AudioAttachment(); break;
            case video: file = new VideoAttachment(); break;
            case file: file = new FileAttachment(); break;
            case custom:
                return Relay.parser == null ? null : Relay.parser.parse(attach);
            case notification:
                JSONObject n = new JSONObject(attach);
                NotificationType type = NotificationType.valueOf(n.optString("type"));
                switch (type) {
                    case InviteMember:
                    case KickMember: return new MemberChangeAttachment(type, Relay.strings(n.optJSONArray("targets")));
                    case LeaveTeam: return new LeaveTeamAttachment();
                    case DismissTeam: return new DismissAttachment();
                    default: return new NotificationAttachment(type);
                }
            default:
                return null;
        }
        file.read(new JSONObject(attach));
        return file;
    }

    private static Object plain(Object v) {
        if (v instanceof JSONObject) {
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> it = ((JSONObject) v).keys(); it.hasNext(); ) {
                String k = it.next();
                map.put(k, plain(((JSONObject) v).opt(k)));
            }
            return map;
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) list.add(plain(((JSONArray) v).opt(i)));
            return list;
        }
        return v == JSONObject.NULL ? null : v;
    }

    /** MSG json for the relay. */
    public JSONObject toJson() {
        try {
            JSONObject j = new JSONObject().put("uuid", uuid).put("sessionId", sessionId).put("sessionType", sessionType.name())
                    .put("from", fromAccount).put("fromNick", fromNick).put("time", time).put("msgType", msgType.name())
                    .put("content", content).put("status", status.name()).put("pushContent", pushContent);
            if (attachment != null) j.put("attach", attachment.toJson(true));
            if (remoteExtension != null) j.put("remoteExt", new JSONObject(remoteExtension));
            return j;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUuid() { return uuid; }
    public String getSessionId() { return sessionId; }
    public SessionTypeEnum getSessionType() { return sessionType; }
    public String getFromAccount() { return fromAccount; }
    public String getFromNick() { return fromNick; }
    public long getTime() { return time; }
    public MsgTypeEnum getMsgType() { return msgType; }
    public MsgStatusEnum getStatus() { return status; }
    public void setStatus(MsgStatusEnum status) { this.status = status; }
    public AttachStatusEnum getAttachStatus() { return attachStatus; }
    public void setAttachStatus(AttachStatusEnum attachStatus) { this.attachStatus = attachStatus; }
    public String getContent() { return content; }
    public MsgAttachment getAttachment() { return attachment; }
    public Map<String, Object> getRemoteExtension() { return remoteExtension; }

    public void setRemoteExtension(Map<String, Object> remoteExtension) {
        this.remoteExtension = remoteExtension == null ? null : new HashMap<>(remoteExtension);
    }

    /**
     * The config is stored but never read, and toJson leaves it out, so the roaming, self-sync and
     * unread-count options have no effect here, unlike the SDK, which applies them to the sent
     * message.
     */
    public void setConfig(CustomMessageConfig config) { this.config = config; }
    public void setPushContent(String pushContent) { this.pushContent = pushContent; }
    public String getPushContent() { return pushContent; }
    public boolean isTheSame(IMMessage other) { return other != null && uuid.equals(other.uuid); }
}
