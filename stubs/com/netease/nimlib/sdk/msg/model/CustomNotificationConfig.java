// Stand-in for the NIM SDK: per-notification options (kept with the notification; the relay does not use them).
package com.netease.nimlib.sdk.msg.model;

import java.io.Serializable;

public class CustomNotificationConfig implements Serializable {
    public boolean enablePush;
    public boolean enableUnreadCount;
}
