// Stand-in for iflytek's InitListener: told when a recognizer or synthesizer has been set up.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
