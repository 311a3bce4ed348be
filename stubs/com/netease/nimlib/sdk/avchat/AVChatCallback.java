// Stand-in for the NIM SDK: outcome of a call-signalling request, on the main thread.
package com.netease.nimlib.sdk.avchat;

public interface AVChatCallback<T> {
    void onSuccess(T result);
    void onFailed(int code);
    void onException(Throwable exception);
}
