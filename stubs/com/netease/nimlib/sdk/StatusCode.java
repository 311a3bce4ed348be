// Stand-in for the NIM SDK: online status reported by AuthServiceObserver.
package com.netease.nimlib.sdk;

public enum StatusCode {
    UNLOGIN, NET_BROKEN, LOGINED, KICKOUT
}
