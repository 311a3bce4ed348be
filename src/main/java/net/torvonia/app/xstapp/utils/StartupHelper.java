/*
 * Checks six runtime permissions and requests all of the missing ones in a single system dialog.
 */
package net.torvonia.app.xstapp.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面启动时的准备：一次申请拍照、录音、存储和电话这几项还没授予的运行时权限
 */
public class StartupHelper {

    /**
     * Request code passed to requestPermissions; the activity's permission result callback can
     * match it.
     */
    private static final int REQUEST_PERMISSIONS = 1001;

    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE
    };

    private final Activity activity;

    public StartupHelper(Activity activity) {
        this.activity = activity;
    }

    public void start() {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            // Only permissions not yet granted are collected, so the dialog lists only what is
            // still missing.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When every permission is already granted, nothing is requested and no dialog appears.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }
}
