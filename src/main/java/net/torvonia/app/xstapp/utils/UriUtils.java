/*
 * Turns a content, file or document Uri into a filesystem path. getFilePath sorts the Uri by
 * document authority or scheme. Document and content Uris are looked up through queryDataPath,
 * which reads the MediaStore DATA column of the first matching row, and file Uris give their path
 * directly. When any step throws, a contacts Uri is copied by copyToContactFile into a .vcf file
 * named by buildContactFilePath, and any other Uri falls back to its raw path.
 */
package net.torvonia.app.xstapp.utils;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import net.torvonia.app.xstapp.XSTApp;

/**
 * URI相关工具操作类
 */
public final class UriUtils {

    /**
     * 获取文件的全路径
     * 使用到了 DocumentsContract
     *
     * @param context 上下文对象
     * @param uri 文件的Uri
     * @return 如果是sd卡的下的文件，返回实际的文件路径
     */
    @TargetApi(19)
    public static String getFilePath(Context context, Uri uri) {
        String filePath;
        try {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                //如果是document类型的Uri，则通过document Id处理
                if (isExternalStorageDocument(uri)) {
                    //外部存储文件
                    String docId = DocumentsContract.getDocumentId(uri);
                    // Ids here have the form volume:relativePath, so "primary:DCIM/a.jpg" gives
                    // the external storage root plus "/DCIM/a.jpg"; other volumes give null.
                    String[] split = docId.split(":");
                    String type = split[0];
                    if ("primary".equalsIgnoreCase(type)) {
                        filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                    } else {
                        filePath = null;
                    }
                } else if (isDownloadsDocument(uri)) {
                    //下载文件
                    String id = DocumentsContract.getDocumentId(uri);
                    // The id is parsed as a number and appended to the public downloads Uri; a
                    // non-numeric id throws into the catch below.
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    filePath = queryDataPath(context, contentUri, null, null);
                } else if (isMediaDocument(uri)) {
                    //媒体文件
                    String docId = DocumentsContract.getDocumentId(uri);
                    // Media ids have the form type:rowId, so "image:42" selects the images table
                    // and queries the row whose _ID is 42.
                    String[] split = docId.split(":");
                    String type = split[0];
                    Uri contentUri = null;
                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI; //图片类型
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI; //视频类型
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI; //音频类型
                    }

                    String selection = MediaStore.Images.Media._ID + "=?";
                    String[] selectionArgs = new String[]{split[1]};
                    filePath = queryDataPath(context, contentUri, selection, selectionArgs);
                } else {
                    filePath = null;
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                //如果是content类型的Uri
                filePath = queryDataPath(context, uri, null, null);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                //如果是file类型的Uri,直接获取对应的路径
                filePath = uri.getPath();
            } else {
                filePath = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Reached on any failure above, such as a missing DATA column or an id without a colon
            // part.
            if (uri.toString().contains("com.android.contacts")) {
                return copyToContactFile(uri);
            } else {
                return uri.getPath();
            }
        }

        return filePath != null ? filePath : null;
    }

    /**
     * 获取指定uri的真实路径
     *
     * @param context       上下文对象
     * @param contentUri    指定的Uri
     * @param selection     Selection
     * @param selectionArgs SelectionArgs
     * @return 指定uri的真实路径
     */
    private static String queryDataPath(Context context, Uri contentUri,
                                        String selection, String[] selectionArgs) {
        String filePath = null;
        // Only the DATA column is projected and only the first row is read; a null cursor or an
        // empty result leaves null.
        String[] projection = {
                MediaStore.Images.Media.DATA
        };

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contentUri,
                    projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Throws if the provider has no DATA column; the exception passes to getFilePath's
                // catch.
                int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);
                filePath = cursor.getString(columnIndex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return filePath;
    }

    /**
     * 判断是不是外部存储文件
     *
     * @param uri 需要判断的Uri
     * @return Uri主机为"com.android.externalstorage.documents"
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * 判断是不是下载内容
     *
     * @param uri 需要判断的Uri
     * @return Uri主机为"com.android.providers.downloads.documents"
     */
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * 判断是否为media类型的文件
     *
     * @param uri 需要判断的Uri
     * @return Uri主机为"com.android.providers.media.documents"
     */
    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }


    /**
     * 将指定的联系应用的Uri的内容拷贝到本地的联系文件夹里面
     *
     * @param uri 需要进行拷贝的Uri
     * @return 文件的地址
     */
    private static String copyToContactFile(Uri uri) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            // Built before the stream is opened, which also creates the contact directory.
            String toFilePath = buildContactFilePath(uri);
            in = XSTApp.instance.getContentResolver().openInputStream(uri);
            // A null stream returns null before any file is created.
            if (in == null) {
                return null;
            }
            File ff = new File(toFilePath);
            // createNewFile leaves an existing file as it is, and FileOutputStream then truncates
            // it, so a repeated copy overwrites the earlier one.
            ff.createNewFile();
            out = new FileOutputStream(ff);
            byte[] bs = new byte[1024];
            int len = 0;
            // Copies in 1024-byte chunks until read returns 0 or -1.
            while ((len = in.read(bs)) > 0) {
                out.write(bs, 0, len);
                out.flush();
            }
            return toFilePath;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, including the early null return; any exception is logged and
            // ends in null.
            IoUtils.closeAll(out, in);
        }
        return null;
    }

    /**
     * 构建指定的联系人的文件路径
     *
     * @param uri 联系人的uri
     * @return 联系人的文件路径
     */
    @TargetApi(19)
    private static String buildContactFilePath(Uri uri) {
        String path = uri.getPath();
        // The file name is the Uri path's last segment, so a path ending in /abc becomes <external
        // cache>/contact/abc.vcf, while a name already ending in .vcf is kept.
        String toFilePath = XSTApp.instance.getExternalCacheDir().getAbsolutePath() +
                File.separator + "contact";
        File toDir = new File(toFilePath);
        if (!toDir.exists()) {
            // mkdir is tried again when mkdirs reports failure, and its result isn't checked.
            if (!toDir.mkdirs()) {
                toDir.mkdir();
            }
        }
        toFilePath += File.separator + path.substring(path.lastIndexOf("/") + 1);
        if (!toFilePath.endsWith(".vcf")) {
            toFilePath += ".vcf";
        }
        return toFilePath;
    }

}
