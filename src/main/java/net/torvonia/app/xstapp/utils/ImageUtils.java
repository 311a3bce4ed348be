/*
 * Reads image dimensions without decoding pixels, and writes bitmaps to JPEG files at paths
 * supplied by the app's notifier.
 */
package net.torvonia.app.xstapp.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

import net.torvonia.app.xstapp.XSTApp;

import timber.log.Timber;

/**
 * 图片文件的尺寸与保存
 */
public final class ImageUtils {
    /**
     * 拍照时照片写入的文件
     */
    public static File captureFile;

    /**
     * 只读文件头得到宽高 {宽, 高}；不是图片或读不到时为 {0, 0}
     */
    public static int[] getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is parsed, so no pixel memory is allocated and decodeFile returns no
        // bitmap here.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // outWidth and outHeight are -1 when decoding fails; clamping them gives {0, 0} instead.
        return new int[]{Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)};
    }

    /**
     * 把位图存成应用图片目录下的 jpg，返回路径；失败返回 null
     */
    public static String saveBitmap(Activity activity, Bitmap bitmap) {
        String path = XSTApp.instance.getNotifier().newImagePath(null);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // JPEG at quality 90, where 100 is the least compression.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return path;
        } catch (Exception e) {
            Timber.e(e, "saveBitmap");
            return null;
        } finally {
            // Runs on both paths, after the return value is chosen; out is null if the file could
            // not be opened.
            IoUtils.closeAll(out);
        }
    }
}
