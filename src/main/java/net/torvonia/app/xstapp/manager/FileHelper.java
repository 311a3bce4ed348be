/*
 * Manages the app's files under the external app-specific folder: it keeps image, audio and video
 * folders and a per-account folder for cloud files. It saves picked images with rotation
 * correction, downloads message attachments with Ion, shares images or text through OnekeyShare,
 * and opens local files in other apps. Creating an instance makes the media folders, so a Context
 * with external storage must be ready first. Downloads run asynchronously; each updates and saves
 * its XSTMessage or XSTFile record, then reports through FileCallback or MessageCallback. Static
 * helpers map file names and type codes to drawable icons, and FileLogTree appends INFO logs to a
 * text file.
 */
package net.torvonia.app.xstapp.manager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.model.XSTFile;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.ui.LoadingDialog;
import net.torvonia.app.xstapp.utils.CommonUtils;
import net.torvonia.app.xstapp.utils.FileHashUtils;

import timber.log.Timber;

public class FileHelper {
    /**
     * Every path lookup goes through this Context, and the folder helpers call getExternalFilesDir
     * on it each time, so it must stay valid for the helper's lifetime.
     */
    private Context context;

    public FileHelper(Context context) {
        this.context = context;
        // Runs on every construction; folders that already exist are left untouched.
        createDirectories();
    }

    public boolean createDirectories() {
        // Runs before any folder is made. On a first run the image folder is missing, listFiles
        // returns null, and listCachedFiles catches the resulting error and returns an empty list.
        listCachedFiles();
        try {
            String imageDir = imageDir();
            File _image = new File(imageDir);
            // Once a folder fails, createSuccess becomes false, and the && short-circuit then
            // skips mkdir for the later folders. For example, if images cannot be made, audios and
            // videos are not attempted and false is returned.
            boolean createSuccess = true;
            if (!_image.exists() && !_image.mkdir()) {
                createSuccess = false;
            }
            String audioDir = audioDir();
            File _audio = new File(audioDir);
            if (!_audio.exists()) {
                if (createSuccess && _audio.mkdir()) createSuccess = true;
                else createSuccess = false;
            }

            String videoDir = videoDir();
            File _video = new File(videoDir);
            if (!_video.exists()) {
                if (createSuccess && _video.mkdir()) createSuccess = true;
                else createSuccess = false;
            }

            return createSuccess;


        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when an exception escapes the block above, such as getExternalFilesDir
        // returning null when external storage is unavailable.
        return false;

    }

    private String imageDir() {
        // All three media folders sit directly under the app's external files root, so a
        // single-level mkdir in createDirectories is enough once that root exists.
        return context.getExternalFilesDir(null).getPath() + "/images";
    }

    private String audioDir() {
        return context.getExternalFilesDir(null).getPath() + "/audios";
    }

    private String videoDir() {
        return context.getExternalFilesDir(null).getPath() + "/videos";
    }

    private String fileDir() {
        // The current account is appended straight to the folder name, so each account gets its
        // own sibling folder of downloaded cloud files.
        String filePath = context.getExternalFilesDir(null).getPath() + "/" + "xstfile" + XSTApp.instance.currentAccount;
        File dir = new File(filePath);
        // create account dir
        if (!dir.exists()) {
            // The mkdirs result is ignored; the path is returned even if creation failed.
            dir.mkdirs();
        }
        return filePath;
    }


    public String newImagePath(@Nullable String name) {
        if (name == null) {
            // Without a name, the current time in milliseconds is used. Two calls in the same
            // millisecond therefore return the same path, and the later save overwrites the first.
            name = System.currentTimeMillis() + "";
        }
        return imageDir() + "/" + name + ".jpg";
    }

    public String getFilePath(@NonNull String fileName) {
        // The name is joined as given, and fileDir creates the account folder as a side effect.
        // downloadCloudFile, which takes names from XSTFile records, checks the canonical result
        // itself.
        return fileDir() + "/" + fileName;
    }

    /**
     * 给其他应用（安装器、相机等）用的文件 Uri：7.0 起经 FileProvider（"<包名>.provider"）提供
     */
    public Uri getUri(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match a FileProvider whose paths cover the file; otherwise
            // getUriForFile throws IllegalArgumentException.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        }
        return Uri.fromFile(file);
    }

    public String createVideoFile(@NonNull String fileName) {
        File file = new File(videoDir());
        if (!file.exists()) {
            boolean created = file.mkdirs();
            // Returns null instead of a path when the videos folder cannot be created.
            if (!created) return null;
        }

        File recordFile = new File(file, fileName);
        try {
            if (!recordFile.exists()) {
                // An existing file is reused without truncation; its path is returned either way.
                recordFile.createNewFile();
            }
            return recordFile.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 保存 URI 对应的图片
     *
     * @param uri        Uri。
     * @param sampleSize 压缩值。
     * @param fileName   文件名（不包含扩展名）。
     * @param isFixed    是否校正图片。
     * @param actualSize 校正后的图片大小。
     * @return 保存至本地 app 的文件路径。
     */
    public String saveImage(Uri uri, int sampleSize, @Nullable String fileName, boolean isFixed, @Nullable Point actualSize) {
        Bitmap bitmap;
        String imagePath;
        File saveFile;
        try {
            bitmap = CommonUtils.decodeSampledBitmap(context, uri, sampleSize);
            // The target path is fixed before the null check, but nothing is written unless
            // decoding produced a bitmap.
            imagePath = newImagePath(fileName);
            saveFile = new File(imagePath);
            if (null == bitmap) {
                return null;
            }

            if (isFixed) {
                int rotation = 0;
                try {
                    // EXIF is read from the content stream or from uri.getPath(). If that fails,
                    // rotation stays 0 and the image is saved unrotated.
                    ExifInterface exif;
                    // ExifInterface's InputStream constructor exists only from API 24. Older
                    // versions and non-content URIs use the path form, which works only when the
                    // URI names a readable file.
                    if ("content".equals(uri.getScheme()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        InputStream in = context.getContentResolver().openInputStream(uri);
                        try {
                            exif = new ExifInterface(in);
                        } finally {
                            if (in != null) in.close();
                        }
                    } else {
                        exif = new ExifInterface(uri.getPath());
                    }
                    rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Only the three pure rotations are undone. Mirrored or transposed orientations,
                // and UNDEFINED, leave the bitmap as decoded.
                switch (rotation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        bitmap = rotateBitmap(bitmap, 90);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        bitmap = rotateBitmap(bitmap, 180);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        bitmap = rotateBitmap(bitmap, 270);
                        break;
                    default:
                        break;
                }


            }

            // Dimensions are read after rotation: a 4000x3000 decode tagged ROTATE_90 reports
            // x=3000, y=4000.
            if (actualSize != null) {
                actualSize.x = bitmap.getWidth();
                actualSize.y = bitmap.getHeight();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(saveFile);
            // The output is JPEG at quality 80 whatever the source format. It carries no EXIF
            // orientation, so viewers show the pixels exactly as rotated above.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            outputStream.flush();
            return imagePath;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Null here means the bitmap could not be written to imagePath.
        return null;
    }

    public static Bitmap rotateBitmap(Bitmap bitmapOrg, float degrees) {

        Matrix matrix = new Matrix();

        // Rotating about the origin works because createBitmap with a matrix shifts the rotated
        // bounds back to start at 0,0. For 90 or 270 degrees, width and height swap; filter=true
        // smooths the resampling.
        matrix.postRotate(degrees);

        return Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
    }

    /**
     * 获取图片目录下有对应消息的文件。
     *
     * @return 文件列表。
     */
    public List<File> listCachedFiles() {
        List<File> fileList = new ArrayList<File>();
        try {
            String imageDir = imageDir();
            File _image = new File(imageDir);
            // listFiles returns null when the folder is missing or unreadable. The loop then
            // throws, the exception is caught, and whatever was collected so far, usually nothing,
            // is returned.
            File[] files = _image.listFiles();
            for (File f : files) {
                // A file is kept only if findByFile returns a message for its exact path. Files
                // saved in the folder without a matching message are left out.
                XSTMessage message = XSTMessage.findByFile(f.getPath());
                Timber.d(f.getPath());
                if (message != null) {
                    fileList.add(f);
                    Timber.d("%s%s", f.getPath(), " X");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileList;
    }


    /**
     * 分享文字至第三方应用。
     *
     * @param activity
     * @param textContent
     */
    public void shareText(Activity activity, String textContent) {
        // ShareSDK is initialised on every call, before the share panel is built and shown over
        // the given activity.
        ShareSDK.initSDK(activity);
        OnekeyShare shareImage = new OnekeyShare();
        shareImage.disableSSOWhenAuthorize();
        shareImage.setText(textContent);
        shareImage.show(activity);
    }

    public void handleMessage(Activity activity, XSTMessage message) {

    }

    /**
     * 分享消息对应的图片或者处理文件消息。
     *
     * @param activity
     * @param message
     */
    public void openMessage(Activity activity, XSTMessage message) {
        // Message types other than image and local file fall through both branches and nothing
        // happens.
        if (message.messageType == XSTMessage.TYPE_IMAGE) {
            downloadAndOpen(activity, message);
        } else if (message.messageType == XSTMessage.TYPE_LOCAL_FILE) {
            handleMessage(activity, message);
        }
    }

    /**
     * 必要时先下载图片，然后分享。
     *
     * @param activity
     * @param message
     */
    public void downloadAndOpen(final Activity activity, final XSTMessage message) {
        // A blank filePath means the image has not been fetched yet. It is first downloaded into
        // the images folder, with a loading dialog shown until the callback runs.
        if (CommonUtils.isBlank(message.filePath)) {
            final LoadingDialog dialog = new LoadingDialog(activity);
            dialog.show();
            downloadToCache(message, new MessageCallback() {
                @Override
                public void onDownloaded(boolean success, XSTMessage _message) {
                    dialog.dismiss();
                    // The dialog is dismissed on success and failure alike. A failed download
                    // shows nothing further and shares nothing.
                    if (success) shareImage(activity, _message.filePath, _message.messageText);
                }
            });
        } else {
            shareImage(activity, message.filePath, message.messageText);
        }
    }


    public void shareImage(Activity activity, String path, String textContent) {
        ShareSDK.initSDK(activity);
        OnekeyShare shareImage = new OnekeyShare();
        shareImage.disableSSOWhenAuthorize();
        // A local path is passed, so the image must already exist on disk.
        shareImage.setImagePath(path);
        shareImage.setText(textContent);
        shareImage.show(activity);
    }

    /**
     * 下载消息对应的文件。
     *
     * @param message
     */
    public void downloadMessageFile(XSTMessage message, FileCallback callback) {
        // Image messages go to the public Pictures folder and cloud-file messages to the
        // per-account folder. Other types never invoke the callback.
        if (message.messageType == XSTMessage.TYPE_IMAGE) {
            saveToGallery(message, callback);
        } else if (message.messageType == XSTMessage.TYPE_LOCAL_FILE) {
            downloadCloudFile(message, callback);
        }
    }

    /**
     * 下载网盘文件。
     *
     * @param message  网盘文件类型消息。
     * @param callback 回调
     */
    private void downloadCloudFile(final XSTMessage message, final FileCallback callback) {
        // The cloud file record is looked up by the message's cloudFile. Without a record, the
        // download fails at once with a generic error.
        final XSTFile xstFile = XSTFile.findFile(message.cloudFile);
        if (xstFile == null) {
            callback.onFinished(false, null, new Exception("下载失败"));
            return;
        }
        final File file = new File(getFilePath(xstFile.displayName));
        try {
            // The trailing separator stops a sibling folder with the same prefix from passing.
            // With dirPath /x/xstfile1/, a resolved /x/xstfile12/a.pdf is rejected, and a
            // displayName of ../a.pdf resolves to /x/a.pdf and is rejected too.
            String dirPath = new File(fileDir()).getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(dirPath)) {
                callback.onFinished(false, null, new Exception("下载失败"));
                return;
            }
        } catch (IOException e) {
            callback.onFinished(false, null, e);
            return;
        }
        Ion.with(XSTApp.instance)
                .load(message.fileUrl).write(file)
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        if (result != null) {
                            // The record and the message are updated and saved before the
                            // callback, so code reading them in onFinished already sees the
                            // downloaded path.
                            xstFile.state = XSTFile.STATE_DLSUCCESSL;
                            xstFile.filePath = result.getAbsolutePath();
                            message.filePath = result.getPath();
                            xstFile.save();
                            message.save();
                            Uri localUri = Uri.fromFile(result);

                            // The media scanner broadcast makes the new file visible to gallery
                            // and file-browsing apps.
                            Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", localUri);
                            XSTApp.instance.sendBroadcast(localIntent);

                            callback.onFinished(true, result.getPath(), e);
                        } else if (e != null) {
                            (callback).onFinished(false, null, e);
                        }
                    }
                });
    }

    /**
     * In the shown callers, success=true always comes with the downloaded path, and failure always
     * comes with a null path; e carries the reason when one exists.
     */
    public static interface FileCallback {
        void onFinished(boolean success, String path, Exception e);
    }

    /**
     * 下载图片到系统相册
     *
     * @param message
     * @param callback
     */
    public void saveToGallery(final XSTMessage message, final FileCallback callback) {
        File imageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!imageDir.exists()) {
            imageDir.mkdir();
        }
        // The name is built from the message uuid, so saving the same message twice writes to the
        // same file and replaces the earlier copy.
        String imagePath = imageDir.getPath() + File.separatorChar + "xst" + message.uuid + ".jpg";
        final File file = new File(imagePath);
        Ion.with(XSTApp.instance)
                .load(message.fileUrl).write(file)
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        if (result != null) {
                            // processFile runs on the finished file before the caller is told of
                            // success.
                            FileHashUtils.processFile(result);
                            callback.onFinished(true, result.getPath(), e);
                        } else if (e != null) {
                            callback.onFinished(false, null, e);
                        }
                    }
                });
    }

    /**
     * 下载图片消息对应的的文件。
     *
     * @param message  消息。
     * @param callback 下载回调。
     */
    public void downloadToCache(final XSTMessage message, final MessageCallback callback) {
        // Each download gets a fresh time-based name in the images folder. The saved filePath then
        // lets later downloadAndOpen calls share the local copy without downloading again.
        Ion.with(XSTApp.instance)
                .load(message.fileUrl).write(new File(newImagePath(null)))
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        if (result != null) {
                            message.filePath = result.getPath();
                            message.save();
                            callback.onDownloaded(true, message);
                        } else {
                            // Unlike the FileCallback paths, failure is reported here even when
                            // Ion supplies no exception.
                            callback.onDownloaded(false, message);
                        }
                    }
                });

    }

    public static interface MessageCallback {
        void onDownloaded(boolean success, XSTMessage message);
    }

    /**
     * 根据文件名获取图标
     *
     * @param fileName
     * @return 对应的ICONID
     */
    @DrawableRes
    public static int getFileIconRes(String fileName) {
        // Null or empty names get the default icon.
        if (TextUtils.isEmpty(fileName)) return R.drawable.deffile;

        // Suffixes are matched without a dot and case-insensitively.
        fileName = fileName.toLowerCase(Locale.US);
        // Because no dot is required, a name ending in those letters without an extension, such as
        // "xdoc", also maps to the word icon. "Report.DOCX" lowercases to "report.docx" and
        // matches word as well.
        if (fileName.endsWith("doc") || fileName.endsWith("docx")) {
            return R.drawable.word;
        } else if (fileName.endsWith("xlsx") || fileName.endsWith("xls")) {
            return R.drawable.excel;
        } else if (fileName.endsWith("ppt") || fileName.endsWith("pptx")) {
            return R.drawable.ppt;
        } else if (fileName.endsWith("pdf")) {
            return R.drawable.pdf;
        } else if (fileName.endsWith("png")) {
            return R.drawable.png;
        } else if (fileName.endsWith("rar")) {
            return R.drawable.rar;
        } else if (fileName.endsWith("zip")) {
            return R.drawable.zip;
        } else if (fileName.endsWith("txt")) {
            return R.drawable.txt;
        } else if (fileName.endsWith("jpg") || fileName.endsWith("jpeg") || fileName.endsWith("bmp")) {
            return R.drawable.jpeg;
        } else {
            return R.drawable.deffile;
        }
    }

    public static @DrawableRes
    int getTypeIconRes(int fileType) {
        // Code 0 and any code outside 0 to 8 return the launcher icon. Code 5 returns the same
        // icon that getFileIconRes uses for jpg, jpeg and bmp.
        switch (fileType) {
            case 0:
                return R.drawable.ic_launcher;
            case 1:
                return R.drawable.word;
            case 2:
                return R.drawable.excel;
            case 3:
                return R.drawable.ppt;
            case 4:
                return R.drawable.pdf;
            case 5:
                return R.drawable.jpeg;
            case 6:
                return R.drawable.rar;
            case 7:
                return R.drawable.zip;
            case 8:
                return R.drawable.txt;
            default:
                return R.drawable.ic_launcher;
        }
    }




    public void openFile(XSTFile xstFile, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // A missing file returns silently, with no message to the user.
        File file = new File(xstFile.filePath);
        if (!file.exists()) return;
        try {
            // BufferedInputStream supplies the mark/reset support that guessContentTypeFromStream
            // needs to peek at the leading bytes. The stream is closed before the intent is built.
            InputStream in = new BufferedInputStream(new FileInputStream(file));
            String contentTypeFor;
            try {
                contentTypeFor = URLConnection.guessContentTypeFromStream(in);
            } finally {
                in.close();
            }

            if (contentTypeFor == null) {
                // When the bytes give no match, the type is guessed from the extension of the
                // stored fileName, so report.pdf is typed by its .pdf suffix.
                contentTypeFor = URLConnection.guessContentTypeFromName(xstFile.fileName);
            }

            // getUri returns a content URI from API 24 on. FLAG_GRANT_READ_URI_PERMISSION lets the
            // receiving app read it.
            intent.setDataAndType(getUri(new File(xstFile.filePath)), contentTypeFor);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ActivityNotFoundException e2) {

            e2.printStackTrace();
            Toast.makeText(context, "没有相应的应用打开本文件", Toast.LENGTH_SHORT).show();
        }
    }

    public boolean writeCacheFile(String fileName, String content) {
        try {
            File cacheDir = context.getExternalCacheDir();
            File file = new File(cacheDir, fileName);
            // append=false replaces any earlier content. Any failure, including a missing cache
            // folder, makes the method return false.
            FileWriter fw = new FileWriter(file, false);
            try {
                fw.write(content);
                fw.flush();
            } finally {
                fw.close();
            }
            return true;
        }catch (Exception e){
            return false;
        }
    }

    public String readCacheFile(String fileName){
        try {
            File cacheDir = context.getExternalCacheDir();
            File file = new File(cacheDir, fileName);
            // A missing file and any read error both return an empty string, so callers cannot
            // tell them apart from an empty file.
            if (!file.exists()) return  "";
            FileReader fileReader = new FileReader(file);
            String content = "";
            BufferedReader reader = new BufferedReader(fileReader);
            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators: a file holding "a", a newline, then "b"
                    // reads back as "ab".
                    content += line;
                }
            } finally {
                reader.close();
            }
            return content;
        }catch (Exception e){

        }
        return "";
    }


    // 将 INFO 级别的日志追加写入 xstlog.txt
    public static class FileLogTree extends Timber.Tree {
        /**
         * Opened once in append mode and kept open for the tree's lifetime. If opening fails it
         * stays null, and log then writes nothing.
         */
        BufferedWriter writer = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        public FileLogTree(Context context) {
            try {
                File file = new File(context.getExternalFilesDir(null).getPath() + "/xstlog.txt");
                FileWriter fw = new FileWriter(file, true);
                writer = new BufferedWriter(fw);
            }catch (Exception e){

            }

        }

        @Override
        protected void log(int priority, String tag, String message, Throwable throwable) {
            // Only INFO entries are written, as "LOG,<yyyy-MM-dd HH:mm:ss>:message"; tag and
            // throwable are dropped. Each entry starts with a newline, so a new file begins with a
            // blank line, and each entry is flushed at once so it is on disk before the next one.
            if (writer != null && priority == Log.INFO) {
                try {
                    writer.newLine();
                    writer.write(String.format("%s,%s:%s", "LOG", sdf.format(new Date(System.currentTimeMillis())), message));
                    writer.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
