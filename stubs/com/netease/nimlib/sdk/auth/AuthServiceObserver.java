// Stand-in for the NIM SDK: online status events (LOGINED, UNLOGIN, NET_BROKEN, KICKOUT).
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.Relay;
import com.netease.nimlib.sdk.StatusCode;

public class AuthServiceObserver {

    public void observeOnlineStatus(Observer<StatusCode> observer, boolean register) {
        Relay.observe("online", observer, register);
    }
}
