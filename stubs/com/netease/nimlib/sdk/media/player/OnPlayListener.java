// Stand-in for the NIM SDK: what AudioPlayer reports, on the main thread.
package com.netease.nimlib.sdk.media.player;

public interface OnPlayListener {
    void onPrepared();
    void onCompletion();
    void onInterrupt();
    void onError(String error);
    void onPlaying(long curPosition);
}
