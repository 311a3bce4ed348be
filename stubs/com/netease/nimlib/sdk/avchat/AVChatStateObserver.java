// Stand-in for the NIM SDK: media-session events; with no audio only onCallEstablished is reported.
package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;

import java.util.Map;

public interface AVChatStateObserver {
    void onJoinedChannel(int code, String audioFile, String videoFile, int elapsed);
    void onReportSpeaker(Map<String, Integer> speakers, int mixedEnergy);
    void onAVRecordingCompletion(String account, String filePath);
    void onAudioRecordingCompletion(String filePath);
    void onLowStorageSpaceWarning(long availableSize);
    void onAudioMixingEvent(int event);
    void onVideoFpsReported(String account, int fps);
    void onSessionStats(AVChatSessionStats sessionStats);
    void onLiveEvent(int event);
    void onFirstVideoFrameAvailable(String account);
    void onVideoFrameResolutionChanged(String account, int width, int height, int rotate);
    void onFirstVideoFrameRendered(String account);
    void onUserJoined(String account);
    void onUserLeave(String account, int event);
    void onProtocolIncompatible(int status);
    void onDisconnectServer(int event);
    void onNetworkQuality(String account, int quality, AVChatNetworkStats stats);
    void onCallEstablished();
    void onDeviceEvent(int code, String desc);
    boolean onVideoFrameFilter(AVChatVideoFrame frame, boolean isLocalFrame);
    boolean onAudioFrameFilter(AVChatAudioFrame frame);
    void onAudioDeviceChanged(int event);
    void onLeaveChannel();
    void onConnectionTypeChanged(int netType);
    void onTakeSnapshotResult(String account, boolean success, String filePath);
    void onAudioMixingProgressUpdated(long total, long current);
}
