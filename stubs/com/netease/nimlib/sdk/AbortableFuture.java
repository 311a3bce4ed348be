// Stand-in for the NIM SDK: an asynchronous call that can be cancelled.
package com.netease.nimlib.sdk;

public interface AbortableFuture<T> extends InvocationFuture<T> {
    boolean abort();
}
