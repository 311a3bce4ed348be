// Stand-in for the NIM SDK: a call event from the other party (hang-up).
package com.netease.nimlib.sdk.avchat.model;

public class AVChatCommonEvent {
}
