// Stand-in for the NIM SDK: login through the IM relay (rpc login), then the event loop runs until logout.
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.Relay;

public class AuthService {

    public InvocationFuture<LoginInfo> login(final LoginInfo info) {
        return Relay.call(() -> {
            Relay.login(info.getAccount(), info.getToken());
            return info;
        });
    }

    public void logout() { Relay.logout(); }
}
