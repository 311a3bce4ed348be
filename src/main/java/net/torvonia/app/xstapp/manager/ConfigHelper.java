/*
 * Runs work off the UI thread: execute runs onBackground on one worker thread, logs its duration,
 * then posts onFinish to the constructing thread's handler.
 */
package net.torvonia.app.xstapp.manager;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import timber.log.Timber;

public class ConfigHelper {
    private Handler mainHandler, workerHandler;
    private Context context;

    public ConfigHelper(Context context) {
        this.context = context;
        // Uses the constructing thread's Looper, so the constructor must run on a thread that has
        // one, normally the main thread.
        mainHandler = new Handler();
        HandlerThread thread = new HandlerThread("xstbght");
        thread.start();
        // getLooper waits until the started thread's Looper exists; all background tasks share
        // this thread and run one at a time in post order.
        workerHandler = new Handler(thread.getLooper());
    }

    public void postBackground(Runnable task) {
        workerHandler.post(task);
    }

    public void postMain(Runnable task) {
        mainHandler.post(task);
    }

    public interface TaskCallback {
        void onBackground();

        void onFinish();
    }

    public void execute(final TaskCallback callback) {
        Timber.d("add new task");
        postBackground(new Runnable() {
            @Override
            public void run() {
                long st = System.currentTimeMillis();
                callback.onBackground();
                Timber.d("cost:%d", System.currentTimeMillis() - st);
                // Posted only after onBackground returns; if it throws, onFinish is never
                // scheduled.
                postMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFinish();
                    }
                });

            }
        });
    }

}
