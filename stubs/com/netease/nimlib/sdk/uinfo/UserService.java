// Stand-in for the NIM SDK: user names and avatars from the IM relay (rpc user.get), cached.
package com.netease.nimlib.sdk.uinfo;

import com.netease.nimlib.sdk.Relay;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserService {

    private final Map<String, NimUserInfo> cache = new ConcurrentHashMap<>();

    /** null for an account the relay does not know. */
    public NimUserInfo getUserInfo(String account) {
        NimUserInfo info = cache.get(account);
        if (info == null) {
            try {
                List<NimUserInfo> found = Relay.list(Relay.rpcBlocking("user.get",
                        Relay.args("accounts", Collections.singletonList(account))), NimUserInfo::new);
                if (!found.isEmpty()) {
                    info = found.get(0);
                    cache.put(account, info);
                }
            } catch (Exception e) {
                return null;
            }
        }
        return info;
    }
}
