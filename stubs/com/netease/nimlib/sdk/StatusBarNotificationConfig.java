// Stand-in for the NIM SDK: how messages that arrive away from their chat show in the status bar.
package com.netease.nimlib.sdk;

import android.app.Activity;

public class StatusBarNotificationConfig {
    /** The screen a tap opens; it gets the messages as an ArrayList<IMMessage> under "com.netease.nim.EXTRA.NOTIFY_CONTENT". */
    public Class<? extends Activity> notificationEntrance;
    public int notificationSmallIconId;
}
