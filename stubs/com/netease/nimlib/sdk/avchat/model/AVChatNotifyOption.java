// Stand-in for the NIM SDK: call options; extendMessage reaches the callee as AVChatData.getExtra().
package com.netease.nimlib.sdk.avchat.model;

public class AVChatNotifyOption {
    public String extendMessage;
    public boolean apnsBadge;
}
