// Stand-in for the NIM SDK: outcome of an asynchronous call, on the main thread.
package com.netease.nimlib.sdk;

public interface RequestCallback<T> {
    void onSuccess(T result);
    void onFailed(int code);
    void onException(Throwable exception);
}
