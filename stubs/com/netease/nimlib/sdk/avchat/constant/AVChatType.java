// Stand-in for the NIM SDK: call type.
package com.netease.nimlib.sdk.avchat.constant;

public enum AVChatType {
    AUDIO
}
