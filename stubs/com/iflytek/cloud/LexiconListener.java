// Stand-in for iflytek's LexiconListener: the end of a lexicon upload.
package com.iflytek.cloud;

public interface LexiconListener {
    void onLexiconUpdated(String lexiconId, SpeechError error);
}
