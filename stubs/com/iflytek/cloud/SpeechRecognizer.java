// Stand-in for iflytek's SpeechRecognizer (cloud dictation), where no speech service is reachable.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * A listening session waits the front-end timeout (vad_bos) for speech, then ends through the
 * caller's onError with "没有可用的语音服务"; a lexicon upload ends with the same error.
 */
public class SpeechRecognizer {
    private static SpeechRecognizer recognizer;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> parameters = new HashMap<>();
    private RecognizerListener listener;
    private boolean listening;

    private final Runnable sessionEnd = new Runnable() {
        @Override
        public void run() {
            RecognizerListener ended = listener;
            listener = null;
            listening = false;
            ended.onError(SpeechError.noService());
        }
    };

    private SpeechRecognizer() {
    }

    /** One recognizer per app, as getRecognizer hands it out again. */
    public static SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
        if (recognizer == null) {
            recognizer = new SpeechRecognizer();
        }
        if (initListener != null) {
            initListener.onInit(SpeechError.noService().getErrorCode());
        }
        return recognizer;
    }

    public static SpeechRecognizer getRecognizer() {
        return recognizer;
    }

    public void setParameter(String key, String value) {
        parameters.put(key, value);
    }

    public void updateLexicon(String name, String content, final LexiconListener lexiconListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                lexiconListener.onLexiconUpdated(null, SpeechError.noService());
            }
        });
    }

    /** A new session replaces one that has not ended yet. */
    public void startListening(RecognizerListener recognizerListener) {
        cancel();
        listener = recognizerListener;
        listening = true;
        String timeout = parameters.get("vad_bos");
        handler.postDelayed(sessionEnd, timeout == null ? 0 : Long.parseLong(timeout.trim()));
    }

    /** Stops taking in sound; the session still ends through the listener. */
    public void stopListening() {
        listening = false;
    }

    /** Drops the session: the listener hears nothing more. */
    public void cancel() {
        handler.removeCallbacks(sessionEnd);
        listener = null;
        listening = false;
    }

    public boolean isListening() {
        return listening;
    }

    public boolean destroy() {
        cancel();
        handler.removeCallbacksAndMessages(null);
        boolean wasCurrent = recognizer == this;
        if (wasCurrent) {
            recognizer = null;
        }
        return wasCurrent;
    }
}
