/*
 * Computes a file's MD5 as lowercase hex, and makes images visible in the system gallery. A file
 * already under the public Pictures folder only needs a media scan; a file elsewhere is inserted
 * into the media store.
 */
package net.torvonia.app.xstapp.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import net.torvonia.app.xstapp.XSTApp;

import timber.log.Timber;

/**
 * 文件内容的 MD5（本地文件记录以它为 id），以及把图片加入系统相册
 */
public final class FileHashUtils {

    /**
     * 文件内容的 MD5，32 位小写十六进制；读不到文件时返回 ""
     */
    public static String fileMd5(File file) {
        InputStream in = null;
        try {
            // The file is read in 8 KB chunks into the digest, so it is never held in memory
            // whole.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking with 0xff stops negative bytes from sign-extending, so each byte gives
                // exactly two hex digits. MD5's 16 bytes therefore give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            Timber.e(e, "md5 of %s", file);
            return "";
        } finally {
            // Runs on both success and failure. closeAll skips the null stream left when opening
            // the file failed.
            IoUtils.closeAll(in);
        }
    }

    /**
     * 通知媒体库扫描文件，已存到公共目录的图片随即出现在系统相册
     */
    public static void processFile(File file) {
        // The media scanner is asked to index this one file, so the gallery picks it up.
        XSTApp.instance.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    /**
     * 加入系统相册：公共图片目录下的文件只需扫描，其他位置（应用目录）的复制一份到相册
     */
    public static void addToGallery(File file) {
        String pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
        // A plain string prefix test on the path: only files whose path begins with the public
        // Pictures folder take the scan-only route.
        if (file.getPath().startsWith(pictures)) {
            processFile(file);
        } else {
            // The file name is used as both the title and the description.
            insertImage(file.getPath(), file.getName());
        }
    }

    /**
     * 把图片文件插入系统相册，name 为相册中的标题
     */
    public static void insertImage(String path, String name) {
        try {
            // The image is added to the media store. Failures are logged and swallowed, so the
            // caller is not told whether it worked.
            MediaStore.Images.Media.insertImage(XSTApp.instance.getContentResolver(), path, name, name);
        } catch (Exception e) {
            Timber.e(e, "insertImage %s", path);
        }
    }
}
