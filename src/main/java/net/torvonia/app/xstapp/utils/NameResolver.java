/*
 * Turns a messaging account id into a display name and memoizes the result per resolver instance.
 * Contact full names for the id come first; they are deduplicated and joined with "、". Only if
 * that yields nothing does it fall back to the NIM user info name.
 */
package net.torvonia.app.xstapp.utils;

import android.text.TextUtils;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import net.torvonia.app.xstapp.model.XSTContact;

/**
 * 联系人名字处理
 */

public class NameResolver {
    /**
     * Per-instance cache keyed by accid; it never expires, so this instance never sees a later
     * name change, and an empty result is cached too.
     */
    private HashMap<String, String> nameCache;

    public NameResolver() {
        nameCache = new HashMap<String, String>();
    }

    /*
     * 根据accid获取名字，结果会缓存
     * 1. 用联系人全名（多个用、连接）
     * 2. 用网易云信昵称
     * */
    public String resolveName(String accid) {
        String cacheName = nameCache.get(accid);
        if (cacheName != null) {
            return cacheName;
        }
        String name = "";
        // The set drops repeated full names: contacts named A, A and B give "A、B", with the part
        // order following set iteration and so not fixed.
        HashSet<String> names = new HashSet<String>();

        List<XSTContact> contacts = XSTContact.findContacts(accid);
        for (XSTContact contact:contacts){
            names.add(contact.getFullName());
        }
        for (String n : names) {
            if (name.length() == 0) {
                name = n;
            } else {
                name += "、" + n;
            }
        }
        if (TextUtils.isEmpty(name)) {
            // Reached only when no contact name was found; if NIM has no info the empty string is
            // kept and cached.
            NimUserInfo nimUserInfo = NIMClient.getService(UserService.class).getUserInfo(accid);
            if (nimUserInfo != null) {
                name = nimUserInfo.getName();
            }
        }
        nameCache.put(accid, name);
        return name;
    }
}
