// Stand-in for Umeng analytics' MobclickAgent: records and sends nothing; errors are logged only.
package com.umeng.analytics;

import android.content.Context;

import timber.log.Timber;

public class MobclickAgent {

    /**
     * Umeng times a session here; this only logs the class name.
     */
    public static void onResume(Context context) {
        Timber.v("统计（未记录）：进入 %s", context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Timber.v("统计（未记录）：离开 %s", context.getClass().getSimpleName());
    }

    public static void onProfileSignIn(String account) {
        Timber.v("统计（未记录）：登录 %s", account);
    }

    public static void onProfileSignOff() {
        Timber.v("统计（未记录）：退出登录");
    }

    public static void reportError(Context context, String error) {
        Timber.w("统计（未上报）：%s", error);
    }
}
