// Stand-in for the NIM SDK: a user's name and avatar (USER json on the relay).
package com.netease.nimlib.sdk.uinfo.model;

import org.json.JSONObject;

public class NimUserInfo {
    private final String name;
    private final String avatar;

    public NimUserInfo(JSONObject json) {
        name = json.optString("name");
        avatar = json.optString("avatar");
    }

    public String getName() { return name; }
    public String getAvatar() { return avatar; }
}
