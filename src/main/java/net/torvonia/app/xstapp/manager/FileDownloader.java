/*
 * Downloads XSTFile records to local paths with Ion, keeping at most one running download per
 * fileId in a shared singleton. download rejects a file already in progress, records it, fills in
 * its path and state, and starts the request. Progress reports are limited to one a second per
 * file and posted to the main thread, where the record is saved and both the file's listener and
 * the global listeners are told. On completion the state becomes failed or succeeded, the
 * listeners get onComplete, and the file's entries are cleared from all three maps. attachListener
 * lets a screen join a download that is already running.
 */
package net.torvonia.app.xstapp.manager;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.model.XSTFile;
import net.torvonia.app.xstapp.utils.ApiUrls;

import timber.log.Timber;

public class FileDownloader {
    /**
     * Holds one listener per fileId, removed when that download completes. A download's entry in
     * downloadingFiles exists from download() until its completion callback ends.
     */
    private Map<String, DownloadListener> listeners = new HashMap<>();
    private Set<DownloadListener> globalListeners = new HashSet<>();
    private Map<String, XSTFile> downloadingFiles = new HashMap<>();
    /**
     * Read and written in onProgress before anything is posted to the main thread. It holds the
     * millis of the last progress report for each file.
     */
    private Map<String, Long> lastProgressTime = new ConcurrentHashMap<>();

    private static FileDownloader instance;

    public static FileDownloader getInstance() {
        if (instance == null) {
            instance = new FileDownloader();
        }
        return instance;
    }

    public boolean isDownloading(@NonNull XSTFile file) {
        return downloadingFiles.containsKey(file.fileId);
    }

    public boolean attachListener(@NonNull XSTFile file, @NonNull DownloadListener listener) {
        return attachListener(file, false, listener);
    }

    /**
     * Returns true only while that fileId is downloading. An existing listener is kept unless
     * forceOverwrite is set. When nothing is running, nothing is stored and the result is false.
     */
    public boolean attachListener(@NonNull XSTFile file, boolean forceOverwrite, @NonNull DownloadListener listener) {
        if (isDownloading(file)) {
            if (!listeners.containsKey(file.fileId) || forceOverwrite) {
                listeners.put(file.fileId, listener);
            }
            return true;
        }
        return false;
    }

    @MainThread
    public boolean download(@NonNull final XSTFile file, @Nullable DownloadListener listener) {
        // A second call for a running file returns false and does not attach its listener;
        // attachListener does that.
        if (isDownloading(file)) {
            return false;
        }
        downloadingFiles.put(file.fileId, file);
        if (listener != null) {
            listeners.put(file.fileId, listener);
        }
        // The path is chosen once from the file name and saved, so a retry writes to the same
        // place.
        if (TextUtils.isEmpty(file.filePath)) {
            file.filePath = XSTApp.instance.getNotifier().getFilePath(file.fileName);
            file.save();
        }
        String downloadUrl = String.format(ApiUrls.downloadFileUrl, file.fileId);
        downloadUrl += String.format("&userid=%s", XSTApp.instance.currentAccount);
        // When ownnerType is "3", the file's own fileUrl replaces the built URL, userid parameter
        // included.
        if("3".equals(file.ownnerType)){
            downloadUrl = file.fileUrl;
        }
        // The downloading state is saved before the request starts, so the record shows it even
        // before any progress arrives.
        file.state = XSTFile.STATE_DOWNLOADING;
        file.save();
        Timber.i(downloadUrl);
        Ion.with(XSTApp.instance).load(downloadUrl)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        // report progress at most once a second
                        Long lastValue = lastProgressTime.get(file.fileId);
                        long lastTime = lastValue != null ? lastValue : 0;
                        // Example: after a report at 10000 ms, progress at 10600 is dropped and
                        // progress at 11200 is posted. The first event always passes, because a
                        // missing entry counts as 0.
                        if (System.currentTimeMillis() - lastTime > 1000) {
                            lastProgressTime.put(file.fileId, System.currentTimeMillis());
                            XSTApp.instance.getConfigHelper().postMain(new Runnable() {
                                @Override
                                public void run() {
                                    // fileSize and fileProgress come from the last report that was
                                    // posted, not from every progress event.
                                    file.fileSize = total;
                                    file.fileProgress = downloaded;
                                    file.save();
                                    for (DownloadListener listener : globalListeners) {
                                        listener.onProgress(file, downloaded, total);
                                    }
                                    if (listeners.containsKey(file.fileId)) {
                                        listeners.get(file.fileId).onProgress(file, downloaded, total);
                                    }
                                }
                            });
                        }
                    }
                }).write(new File(file.filePath))
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File file1) {
                        // On failure the failed state is saved, and the file's listener hears
                        // first, then every global listener.
                        if (e != null) {
                            e.printStackTrace();
                            file.state = XSTFile.STATE_DLFAIL;
                            file.save();
                            if (listeners.containsKey(file.fileId)) {
                                listeners.get(file.fileId).onComplete(false, file, e);
                            }
                            for (DownloadListener listener : globalListeners) {
                                listener.onComplete(false, file, e);
                            }
                        } else {
                            // Sets progress to the last recorded size, so a finished file reads as
                            // complete.
                            file.fileProgress = file.fileSize;
                            file.state = XSTFile.STATE_DLSUCCESSL;
                            file.save();
                            if (listeners.containsKey(file.fileId)) {
                                listeners.get(file.fileId).onComplete(true, file, null);
                            }
                            for (DownloadListener listener : globalListeners) {
                                listener.onComplete(true, file, null);
                            }
                        }
                        // Cleanup comes after the listener calls, so isDownloading still returns
                        // true inside onComplete. Once removed, the same fileId can be downloaded
                        // again.
                        listeners.remove(file.fileId);
                        downloadingFiles.remove(file.fileId);
                        lastProgressTime.remove(file.fileId);
                    }
                });
        return true;
    }

    /**
     * Global listeners hear progress and completion for every file, in addition to any per-file
     * listener.
     */
    public void addGlobalListener(DownloadListener listener) {
        globalListeners.add(listener);
    }

    public void removeGlobalListener(DownloadListener listener) {
        globalListeners.remove(listener);
    }

    public interface DownloadListener {
        @MainThread
        void onProgress(XSTFile file, long progress, long fileSize);

        @MainThread
        void onComplete(boolean succeed, @NonNull XSTFile file, @Nullable Exception error);
    }
}
