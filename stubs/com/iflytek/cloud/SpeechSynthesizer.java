// Stand-in for iflytek's SpeechSynthesizer (cloud text-to-speech), where no speech service is reachable.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/** Every text ends, unspoken, through the caller's onCompleted with "没有可用的语音服务". */
public class SpeechSynthesizer {
    private static SpeechSynthesizer synthesizer;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> parameters = new HashMap<>();

    private SpeechSynthesizer() {
    }

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener initListener) {
        if (synthesizer == null) {
            synthesizer = new SpeechSynthesizer();
        }
        if (initListener != null) {
            initListener.onInit(SpeechError.noService().getErrorCode());
        }
        return synthesizer;
    }

    public void setParameter(String key, String value) {
        parameters.put(key, value);
    }

    /** A new text replaces one whose end has not been reported yet. */
    public void startSpeaking(String text, final SynthesizerListener listener) {
        Timber.w("未朗读（发音人 %s）：%s", parameters.get("voice_name"), text);
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(SpeechError.noService());
            }
        });
    }

    /** The current text's end is not reported. */
    public void stopSpeaking() {
        handler.removeCallbacksAndMessages(null);
    }

    public boolean destroy() {
        stopSpeaking();
        boolean wasCurrent = synthesizer == this;
        if (wasCurrent) {
            synthesizer = null;
        }
        return wasCurrent;
    }
}
