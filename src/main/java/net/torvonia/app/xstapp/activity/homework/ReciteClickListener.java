/*
 * Drives the record and insert buttons of EnglishReciteActivity. One press of record starts a
 * MediaRecorder writing a new AMR file, and the next press stops it. Insert ends any running
 * recording, turns the finished file into a FileItem of type "2" and appends it to the activity's
 * files. The recorder and recordPath fields carry this state from one press to the next.
 */
package net.torvonia.app.xstapp.activity.homework;

import android.media.MediaRecorder;
import android.view.View;
import android.widget.Toast;

import java.io.File;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.model.homework.FileItem;

import timber.log.Timber;

/**
 * 英语读背的按键：“开始录音”开始或停止录一段范读，“插入文件”把录好的一段按选定的次数（readTimes）
 * 加进作业文件列表
 */
class ReciteClickListener implements View.OnClickListener {
    private final EnglishReciteActivity activity;
    /**
     * Non-null only while a recording runs; onClick uses this to choose between start and stop.
     */
    private MediaRecorder recorder;
    /**
     * Path of the last finished recording not yet inserted; null before the first recording, after
     * an insert, or after a failed start or stop.
     */
    private String recordPath;

    ReciteClickListener(EnglishReciteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.start_record) {
            if (recorder == null) {
                startRecord();
            } else {
                stopRecord();
            }
        } else if (v.getId() == R.id.insert_file) {
            // A recording that is still running is ended first, so its file is complete before it
            // is listed.
            if (recorder != null) {
                stopRecord();
            }
            if (recordPath == null) {
                Toast.makeText(activity, "请先录音", Toast.LENGTH_SHORT).show();
                return;
            }
            FileItem item = new FileItem();
            item.localPath = recordPath;
            item.fileName = new File(recordPath).getName();
            item.fileType = "2";
            // 下拉框第 p 项是 p + 1 次
            item.readTimes = "" + (activity.countSpinner.getSelectedItemPosition() + 1);
            activity.files.add(item);
            // Cleared so a second press of insert does not add the same file again.
            recordPath = null;
            Toast.makeText(activity, "已插入" + activity.files.size() + "个文件", Toast.LENGTH_SHORT).show();
        }
    }

    private void startRecord() {
        recordPath = XSTApp.instance.getNotifier().getFilePath("recite_" + System.currentTimeMillis() + ".amr");
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(recordPath);
            recorder.prepare();
            recorder.start();
            activity.startRecordButton.setText("停止录音");
        } catch (Exception e) {
            Timber.e(e, "录音失败");
            // Released even when prepare or start fails, and the path is dropped because no usable
            // file was written.
            recorder.release();
            recorder = null;
            recordPath = null;
            Toast.makeText(activity, "录音失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void stopRecord() {
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // 录音太短时没有可用的数据
            Timber.e(e, "录音失败");
            recordPath = null;
        }
        // Released and nulled whether or not stop succeeded, so the next press starts a fresh
        // recording.
        recorder.release();
        recorder = null;
        activity.startRecordButton.setText(R.string.activity_english_readandrecite_record);
    }
}
