// Stand-in for the NIM SDK: message type; names are the relay's msgType values.
package com.netease.nimlib.sdk.msg.constant;

public enum MsgTypeEnum {
    text, image, audio, video, file, custom, notification
}
