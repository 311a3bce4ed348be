// Stand-in for the NIM SDK: per-message options (kept with the message; the relay does not use them).
package com.netease.nimlib.sdk.msg.model;

import java.io.Serializable;

public class CustomMessageConfig implements Serializable {
    public boolean enableSelfSync;
    public boolean enableUnreadCount;
    public boolean enableRoaming;
}
