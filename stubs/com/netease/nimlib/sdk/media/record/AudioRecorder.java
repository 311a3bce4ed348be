// Stand-in for the NIM SDK: a recorder device with no microphone; writes silence (8 kHz 8-bit mono WAV) as long as it records.
package com.netease.nimlib.sdk.media.record;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class AudioRecorder {
    private static final int RATE = 8000;

    private final Context context;
    private final RecordType recordType;
    private final int maxSeconds;
    private final IAudioRecordCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private File file;
    private long startedAt;
    private boolean recording;

    private final Runnable maxTimeReached = new Runnable() {
        @Override
        public void run() { if (finish(maxSeconds * 1000L)) callback.onRecordReachedMaxTime(maxSeconds); }
    };

    public AudioRecorder(Context context, RecordType recordType, int maxSeconds, IAudioRecordCallback callback) {
        this.context = context;
        this.recordType = recordType;
        this.maxSeconds = maxSeconds;
        this.callback = callback;
    }

    public void startRecord() {
        if (recording) return;
        callback.onRecordReady();
        File dir = new File(context.getCacheDir(), "audio");
        dir.mkdirs();
        // The file is written as 8-bit PCM WAV silence even though RecordType.AAC is reported to
        // the callback. The SDK recorder instead encodes the microphone input as AAC for this
        // type.
        file = new File(dir, System.currentTimeMillis() + ".wav");
        startedAt = System.currentTimeMillis();
        recording = true;
        handler.postDelayed(maxTimeReached, maxSeconds * 1000L);
        callback.onRecordStart(file, recordType);
    }

    public void completeRecord(boolean cancel) {
        if (!recording) return;
        if (cancel) {
            recording = false;
            handler.removeCallbacks(maxTimeReached);
            callback.onRecordCancel();
        } else {
            long length = System.currentTimeMillis() - startedAt;
            if (finish(length)) callback.onRecordSuccess(file, length, recordType);
        }
    }

    public boolean isRecording() { return recording; }

    /** Silence has no amplitude. */
    public int getCurrentRecordMaxAmplitude() { return 0; }

    /** Stops and writes the file; reports onRecordFail and answers false if it cannot be written. */
    private boolean finish(long lengthMs) {
        recording = false;
        handler.removeCallbacks(maxTimeReached);
        int samples = (int) (lengthMs * RATE / 1000);
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put(ascii("RIFF")).putInt(36 + samples).put(ascii("WAVEfmt ")).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE)   // PCM, mono, rate, bytes per second
                .putShort((short) 1).putShort((short) 8).put(ascii("data")).putInt(samples);
        Arrays.fill(wav.array(), 44, 44 + samples, (byte) 0x80);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
            return true;
        } catch (IOException e) {
            callback.onRecordFail();
            return false;
        }
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
