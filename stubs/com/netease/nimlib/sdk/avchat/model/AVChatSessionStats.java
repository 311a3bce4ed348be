// Stand-in for the NIM SDK: media statistics/frame type of AVChatStateObserver; no media flows, so none is made.
package com.netease.nimlib.sdk.avchat.model;

public class AVChatSessionStats {
}
