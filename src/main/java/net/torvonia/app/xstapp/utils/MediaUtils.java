/*
 * Picks the URI of a chosen or captured image from the activity result or from the request intent.
 */
package net.torvonia.app.xstapp.utils;

import android.app.Activity;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.Intent;

/**
 * 选图、拍照返回结果的处理
 */
public final class MediaUtils {

    /**
     * 选择的文件 Uri：结果里带了就用结果的；拍照时结果为空，取请求里 EXTRA_OUTPUT 指定的 Uri
     */
    public static Uri getResultUri(Activity activity, Intent requestData, Intent resultData) {
        // A gallery pick returns its URI in the result intent, and that is preferred when present.
        if (resultData != null && resultData.getData() != null) {
            return resultData.getData();
        }
        if (requestData != null) {
            // A camera capture returns no data, so the URI passed in EXTRA_OUTPUT is used; this is
            // null if the request set none.
            return requestData.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        }
        return null;
    }
}
