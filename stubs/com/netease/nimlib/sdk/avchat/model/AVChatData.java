// Stand-in for the NIM SDK: a call: its id, the other party and the caller's extra text.
package com.netease.nimlib.sdk.avchat.model;

import org.json.JSONObject;

import java.io.Serializable;

public class AVChatData implements Serializable {
    private final long chatId;
    private final String account;
    private final String extra;

    public AVChatData(JSONObject json) {
        chatId = json.optLong("chatId");
        account = json.optString("account");
        extra = json.optString("extra");
    }

    public long getChatId() { return chatId; }
    public String getAccount() { return account; }
    public String getExtra() { return extra; }
}
