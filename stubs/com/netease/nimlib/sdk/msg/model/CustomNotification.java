// Stand-in for the NIM SDK: a custom notification (rpc notify / event notify on the relay).
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.io.Serializable;

public class CustomNotification implements Serializable {
    private String sessionId;
    private SessionTypeEnum sessionType = SessionTypeEnum.P2P;
    private String content;
    private boolean sendToOnlineUserOnly = true;
    private CustomNotificationConfig config;
    private String fromAccount;
    private long time;

    public CustomNotification() {
    }

    /** A received notification. */
    public CustomNotification(String fromAccount, String content, long time) {
        this.fromAccount = fromAccount;
        this.sessionId = fromAccount;
        this.content = content;
        this.time = time;
    }

    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public SessionTypeEnum getSessionType() { return sessionType; }
    public void setSessionType(SessionTypeEnum sessionType) { this.sessionType = sessionType; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }

    /**
     * The flag goes into a private field that nothing reads, so it changes nothing here, unlike
     * the SDK, where true means offline users never get the notification.
     */
    public void setSendToOnlineUserOnly(boolean sendToOnlineUserOnly) {
        this.sendToOnlineUserOnly = sendToOnlineUserOnly;
    }

    public void setConfig(CustomNotificationConfig config) { this.config = config; }
    public String getFromAccount() { return fromAccount; }
    public long getTime() { return time; }
}
