// Stand-in for the NIM SDK: entry point; services talk to the IM relay (see Relay).
package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;

import java.util.HashMap;
import java.util.Map;

public class NIMClient {

    private static final Map<Class<?>, Object> services = new HashMap<>();

    public static void init(Context context, LoginInfo info, SDKOptions options) {
        // a new init starts a fresh client: no session, no observers of an earlier one
        Relay.reset();
        Relay.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Relay.base = options.serverConfig.defaultLink;
        Relay.statusBar = options.statusBarNotificationConfig;
        if (info != null) {
            getService(AuthService.class).login(info);
        }
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T getService(Class<T> type) {
        Object service = services.get(type);
        if (service == null) {
            try {
                service = type.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("no service " + type.getName(), e);
            }
            services.put(type, service);
        }
        return (T) service;
    }
}
