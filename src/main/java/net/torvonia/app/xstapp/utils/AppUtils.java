/*
 * Static helpers that read this app's version from the package manager, start the system installer
 * for a downloaded APK, and copy lists.
 */
package net.torvonia.app.xstapp.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.XSTApp;

/**
 * 应用版本、安装包和列表的小工具
 */
public final class AppUtils {

    /**
     * 新的列表，元素不复制
     */
    public static <T> ArrayList<T> copyList(List<T> list) {
        // A null list gives an empty list. Otherwise the new list holds the same element objects,
        // so changing the copy's membership leaves the original list untouched.
        return list == null ? new ArrayList<T>() : new ArrayList<T>(list);
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Falls back to 0 when the package info cannot be read.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Falls back to an empty string when the package info cannot be read.
        return info == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 ask only for the basic package info, which includes the version fields.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 打开系统安装界面安装下载好的 apk
     */
    public static void installApk(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The APK MIME type makes the system hand this VIEW intent to the package installer. The
        // URI comes from the app's notifier for the given path.
        intent.setDataAndType(XSTApp.instance.getNotifier().getUri(new File(apkPath)), "application/vnd.android.package-archive");
        // NEW_TASK lets a non-activity context start the installer. The read grant lets the
        // installer open the URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
