// Stand-in for ShareSDK's entry point. This build has no share platform to set up.
package cn.sharesdk.framework;

import android.content.Context;

import timber.log.Timber;

public class ShareSDK {

    public static void initSDK(Context context) {
        Timber.i("%s：没有可用的分享平台", context.getPackageName());
    }
}
