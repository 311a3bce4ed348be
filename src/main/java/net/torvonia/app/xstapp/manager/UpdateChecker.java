/*
 * Checks a version endpoint for a newer build and, once the user confirms, downloads the APK and
 * hands it to the installer. Callers set the shared static context and then call check; the Ion
 * callback compares the server's verNo with the installed version code and shows VersionDialog,
 * whose confirm button opens a progress dialog and starts DownloadThread. The thread streams the
 * file and reports to progressHandler with message 1 (progress), 2 (finished, install) or 3
 * (failed). The checking and cancelled flags gate the check, and the volatile cancelDownload lets
 * the progress dialog stop the thread.
 */
package net.torvonia.app.xstapp.manager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.model.Version;
import net.torvonia.app.xstapp.ui.VersionDialog;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.AppUtils;
import net.torvonia.app.xstapp.utils.CommonUtils;
import net.torvonia.app.xstapp.utils.IoUtils;

import timber.log.Timber;

/**
 * 文件名：UpdateChecker.java
 * 功能：检测网络版本更新操作
 * 使用方法：
 UpdateChecker.getInstance().setContext(this).check(true);
 */
public class UpdateChecker {
    /**
     * True from the start of a request until its callback's finally block; while true, check sends
     * no new request.
     */
    public boolean checking = false;
    /**
     * Static so the handler and the download thread share it; the constructor sets url from the
     * system property xst.update.url with a default, and name to the file name used both when
     * writing and when installing.
     */
    static HashMap<String, String> downloadInfo;
    AlertDialog checkingDialog;
    /**
     * Volatile because the progress dialog's cancel button writes it on the UI thread while
     * DownloadThread reads it before each read.
     */
    private static volatile boolean cancelDownload;
    private String downloadDir;
    /**
     * Set by the checking dialog's cancel button; when the late response arrives, it suppresses
     * the update dialog and the toasts.
     */
    private boolean cancelled = false;
    private int progress;
    private ProgressBar progressBar;
    double latestVersion = 1.0;
    int currentVersion = 1;
    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * whose first getInstance call builds the instance.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    progressBar.setProgress(progress);
                    progressText.setText(progress + "%");
                    break;
                case 2:
                    progressDialog.dismiss();
                    // Uses the same directory and name that DownloadThread wrote to.
                    File updateFile = new File(downloadDir, downloadInfo.get("name"));
                    AppUtils.installApk(context, updateFile.toString());
                    break;
                case 3:
                    progressDialog.dismiss();
                    Toast.makeText(context, "更新下载失败，请检查网络", Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };

    private Dialog progressDialog;
    String timestamp;

    private UpdateChecker() {
        timestamp = "";
        downloadInfo = new HashMap<String, String>();
        downloadInfo.put("url", System.getProperty("xst.update.url", "http://update.example/xst.apk"));
        downloadInfo.put("name", "XSTApp.apk");
    }

    private TextView progressText;

    public void check(final boolean mannul) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        timestamp = formatter.format(curDate);
        // A check already in flight makes this call do nothing apart from updating timestamp.
        if (!checking) {
            cancelled = false;
            if (mannul) {
                showCheckingDialog(context);
            }
            checking = true;
            // currentVersion is the integer version code, compared below against the server's raw
            // verNo.
            currentVersion = AppUtils.getVersionCode(context);
            final String requestUrl = ApiUrls.appVersionUrl;
            Timber.d("sign:%s", CommonUtils.generateToken());
            Ion.with(context).load(requestUrl).setHeader("sign", CommonUtils.generateToken()).setTimeout(5000).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    // When the request fails, result is null and the first access throws, so
                    // network errors reach the catch below; e itself is not inspected.
                    try {
                        Timber.d("%s", result);
                        if (checkingDialog != null) {
                            checkingDialog.dismiss();
                        }
                        Gson gson = new Gson();
                        Version retVersion = gson
                                .fromJson(gson.toJson(result.getAsJsonObject("data")),
                                        new TypeToken<Version>() {
                                        }.getType()
                                );
                        // A non-numeric verNo throws here and is handled as a failed check.
                        latestVersion = Double.parseDouble(retVersion.verNo);
                        // the raw version number is compared, the scaled one is shown
                        double displayVersion = latestVersion / 100;
                        // Example: verNo "203" against version code 202 shows the dialog as V2.03;
                        // an equal or lower number shows the up-to-date toast, and only for a
                        // manual check.
                        if (latestVersion > currentVersion && checking && !cancelled) {
                            showUpdateDialog(displayVersion, retVersion.content, cancelled);
                        } else if (!(latestVersion > currentVersion) && mannul && !cancelled) {
                            Toast.makeText(context, "已经是最新版本啦!", Toast.LENGTH_SHORT).show();
                            // Clearing the shared context means setContext must be called again
                            // before the next check.
                            context = null;
                        }
                    } catch (Exception exc) {
                        if (mannul && !cancelled) {
                            Toast.makeText(context, "版本检测失败，请检查网络", Toast.LENGTH_LONG).show();
                        }
                        context = null;
                    } finally {
                        // Runs after every branch, including failures, so a later check is not
                        // blocked.
                        checking = false;
                    }
                }
            });
        }
    }

    /**
     * Shared by the dialogs, the handler and DownloadThread; several paths set it to null, so it
     * is valid only between setContext and the end of a flow.
     */
    private static Context context;

    public UpdateChecker setContext(Context ctx) {
        context = ctx;
        return this;
    }

    public static UpdateChecker getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The holder class loads on the first getInstance call, which creates the instance lazily and
     * exactly once.
     */
    private static class InstanceHolder {
        private final static UpdateChecker instance = new UpdateChecker();
    }

    public void showUpdateDialog(double latestVersion, String content, Boolean cancelled) {
        // The size label is fixed text; confirming moves on to the download, and cancelling clears
        // the context.
        VersionDialog dialog = new VersionDialog(context, "V" + latestVersion, "10.1M", content, R.style.dialog, new VersionDialog.OnVersionDialogClickListener() {
            @Override
            public void onSure() {
                showProgressDialog();
            }

            @Override
            public void onCancel() {
                context = null;
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        if (!dialog.isShowing()) dialog.show();
        checking = false;
    }

    private void showCheckingDialog(Context ctx) {
        checkingDialog = CommonUtils.createAlertBuilder(ctx)
                .setMessage("正在检查更新...")
                .setTitle("提示")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only marks the check as cancelled; the request keeps running, and its
                        // callback sees the flag.
                        cancelled = true;
                        context = null;
                        dialog.dismiss();
                    }
                }).create();
        checkingDialog.setCanceledOnTouchOutside(false);
        if (!checkingDialog.isShowing()) {
            checkingDialog.show();
        }
    }

    private void showProgressDialog() {
        AlertDialog.Builder builder = CommonUtils.createAlertBuilder(context);
        builder.setTitle("更新中");
        final LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.progress_dialog, null);
        // These views are fields because progressHandler updates them; they are set here, before
        // startDownload, so message 1 finds them.
        progressBar = (ProgressBar) v.findViewById(R.id.pbar);
        progressText = (TextView) v.findViewById(R.id.txt_wait);
        builder.setView(v);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                File file = downloadDir != null ? new File(downloadDir) : null;
                // Stops the loop at its next check; no finished or failed message follows, and the
                // partly written file stays on disk.
                cancelDownload = true;
            }
        });
        progressDialog = builder.create();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        startDownload();
    }

    private void startDownload() {
        // Reset before starting, so that a cancel from an earlier download does not stop this one
        // at once.
        cancelDownload = false;
        new DownloadThread().start();
    }

    private class DownloadThread extends Thread {

        @Override
        public void run() {
            int downloadCount = 0;

            HttpURLConnection httpConnection = null;
            InputStream is = null;
            FileOutputStream fos = null;

            try {
                URL url;
                // The download goes ahead only when external storage reports MEDIA_MOUNTED;
                // otherwise message 3 shows the failure toast. The file itself is written under
                // the app's files directory.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    downloadDir = context.getFilesDir() + "/download";
                    url = new URL(downloadInfo.get("url"));
                    httpConnection = (HttpURLConnection) url.openConnection();
                    httpConnection.connect();
                    int updateTotalSize = httpConnection.getContentLength();
                    is = httpConnection.getInputStream();
                    File dir = new File(downloadDir);
                    // mkdirs is the fallback when mkdir fails, for example because a parent
                    // directory is missing.
                    if (!dir.exists())
                        if (!dir.mkdir())
                            dir.mkdirs();

                    File file = new File(downloadDir, downloadInfo.get("name"));
                    fos = new FileOutputStream(file);

                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while (true) {
                        if (cancelDownload)
                            break;
                        len = is.read(buffer);
                        // read returns -1 at end of stream; Math.max keeps that from lowering the
                        // count.
                        downloadCount += Math.max(len, 0);
                        // Divides as float before scaling, e.g. 3072 of 10240 bytes gives 0.3 *
                        // 100 = 30.
                        progress = (int) (((float) downloadCount / updateTotalSize) * 100);
                        // Sends one progress message for each buffer read of up to 1024 bytes.
                        progressHandler.sendEmptyMessage(1);

                        // With a 1024-byte buffer, read returns -1 only at end of stream, so this
                        // sends message 2, which dismisses the dialog and starts the install.
                        if (len <= 0) {
                            // 下载完成
                            progressHandler.sendEmptyMessage(2);
                            break;
                        }
                        fos.write(buffer, 0, len);
                    }
                } else {
                    progressHandler.sendEmptyMessage(3);
                }
            } catch (MalformedURLException e) {
                Timber.d(e + "");
                e.printStackTrace();
                // After a user cancel, an exception raises no failure toast.
                if (!cancelDownload) progressHandler.sendEmptyMessage(3);
            } catch (IOException e) {
                Timber.d(e + "");
                e.printStackTrace();
                if (!cancelDownload) progressHandler.sendEmptyMessage(3);
            } finally {
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
                IoUtils.closeAll(fos, is);
            }
            Thread.currentThread().interrupt();
        }
    }

}
