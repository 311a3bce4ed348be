// Stand-in for the NIM SDK: a player device with no speaker; runs through the clip's length, reporting position and end.
package com.netease.nimlib.sdk.media.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AudioPlayer {
    private static final long TICK_MS = 200;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnPlayListener listener;
    private String path;
    private long duration;
    private long position;
    private boolean playing;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!playing) return;
            position = Math.min(position + TICK_MS, duration);
            listener.onPlaying(position);
            if (position >= duration) {
                playing = false;
                listener.onCompletion();
            } else {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    public AudioPlayer(Context context) {
    }

    public void setOnPlayListener(OnPlayListener listener) { this.listener = listener; }
    public void setDataSource(String path) { this.path = path; }

    /** Plays from the start; onPrepared comes asynchronously, as from a media player. */
    public void start(int audioStreamType) {
        handler.removeCallbacks(tick);
        playing = false;
        final File file = path == null ? null : new File(path);
        handler.post(() -> {
            if (file == null || !file.isFile()) {
                listener.onError("音频文件不存在");
                return;
            }
            duration = length(file);
            position = 0;
            playing = true;
            listener.onPrepared();
            handler.postDelayed(tick, TICK_MS);
        });
    }

    public void stop() {
        if (!playing) return;
        playing = false;
        handler.removeCallbacks(tick);
        listener.onInterrupt();
    }

    public boolean isPlaying() { return playing; }
    public void seekTo(int ms) { position = Math.max(0, Math.min(ms, duration)); }

    /** Clip length in ms: from a WAV header, else estimated for 16 kbit/s voice (2 bytes per ms). */
    private static long length(File file) {
        byte[] head = new byte[44];
        try (InputStream in = new FileInputStream(file)) {
            if (in.read(head) == 44 && new String(head, 0, 4, "US-ASCII").equals("RIFF")) {
                long byteRate = (head[28] & 0xff) | (head[29] & 0xff) << 8 | (head[30] & 0xff) << 16 | (long) (head[31] & 0xff) << 24;
                if (byteRate > 0) return (file.length() - 44) * 1000 / byteRate;
            }
        } catch (IOException ignored) {
            // unreadable header: estimated from the size below
        }
        return file.length() / 2;
    }
}
