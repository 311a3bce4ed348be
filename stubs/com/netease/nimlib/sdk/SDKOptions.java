// Stand-in for the NIM SDK: init options.
package com.netease.nimlib.sdk;

public class SDKOptions {
    public ServerAddresses serverConfig;
    public StatusBarNotificationConfig statusBarNotificationConfig;
}
