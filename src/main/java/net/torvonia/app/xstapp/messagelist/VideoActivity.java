package net.torvonia.app.xstapp.messagelist;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Toast;

import net.torvonia.app.xstapp.utils.CommonUtils;
import net.torvonia.app.xstapp.utils.UriUtils;

import timber.log.Timber;

/**
 * 用系统相机录一段视频，返回 "filepath"、"duration"（毫秒）和画面宽高 "w"、"h"
 */
public class VideoActivity extends AppCompatActivity {

    private static final int REQUEST_CAPTURE = 1;

    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, VideoActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        try {
            startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "没有可用的相机", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = data == null ? null : data.getData();
        String path = uri == null ? null : UriUtils.getFilePath(this, uri);
        if (resultCode != RESULT_OK || TextUtils.isEmpty(path)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            int w = CommonUtils.parseIntSafe(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int h = CommonUtils.parseIntSafe(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // 竖着拍的视频带 90/270 度旋转，显示时宽高互换
            int rotation = CommonUtils.parseIntSafe(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            long duration = CommonUtils.parseIntSafe(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            retriever.release();
            Intent result = new Intent();
            result.putExtra("filepath", path);
            result.putExtra("duration", duration);
            result.putExtra("w", rotation % 180 == 0 ? w : h);
            result.putExtra("h", rotation % 180 == 0 ? h : w);
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            Timber.e(e, "read video %s", path);
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            Toast.makeText(this, "视频读取失败", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
