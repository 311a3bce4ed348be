/*
 * Plays the video attached to a chat message, first downloading the attachment through the NIM SDK
 * if it is not yet stored locally. onCreate reads the message from the launching intent, builds
 * the views, shows size and duration, registers the SDK observers and starts the download. The
 * status observer starts playback once the attachment is transferred and its path is set, and the
 * progress observer drives the download bar. Playback needs both a fresh MediaPlayer (created in
 * onResume, released in onPause) and a ready surface (set in surfaceChanged), so it can be started
 * from either callback. The surface click toggles among play, pause and resume based on playState.
 */
package net.torvonia.app.xstapp.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.VideoAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.model.AttachmentProgress;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.File;
import java.io.IOException;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;

/**
 * Also acts as the surface callback so that it knows when the SurfaceView can take video frames.
 */
public class WatchVideoActivity extends AppCompatActivity implements SurfaceHolder.Callback{
    private MediaPlayer mediaPlayer;
    private ProgressBar progressBar;
    private View downloadLayout;
    private TextView progressText;
    protected TextView fileInfoView;
    private ImageView playIcon;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private TextView videoTimesView;
    /**
     * Set on the first surfaceChanged and cleared in surfaceDestroyed; play() refuses to attach
     * the display while it is false.
     */
    private boolean surfaceReady = false;

    private ImageView downloadButton;
    private LinearLayout controlBar;
    private ImageView backButton;

    private IMMessage message;
    /**
     * Whole seconds of the attachment duration, truncated from milliseconds; it stays 0 when the
     * duration is unknown.
     */
    protected long durationSeconds = 0L;
    protected String videoPath;
    /**
     * Last progress ratio shown, from 0 to 1; used to limit how often the progress text is
     * redrawn.
     */
    private float downloadProgress;
    private boolean downloading;
    /**
     * Playback state read by the surface click handler: 1 while playing, 3 when paused, 2 before
     * the first play and after completion.
     */
    private int playState = 2;

    /**
     * Handle of the running attachment download; it is non-null only between startDownload and
     * success, failure or cancel.
     */
    private AbortableFuture downloadFuture;
    private Observer<IMMessage> messageObserver = new Observer<IMMessage>(){
        @Override
        public void onEvent(IMMessage imMessage) {
            onMessageStatusChanged(imMessage);
        }

        public void onMessageStatusChanged(IMMessage message) {
            // Status events arrive for every message, so any event not about the message shown
            // here is ignored.
            if (!message.isTheSame(WatchVideoActivity.this.message)){
                return;
            } else if (message.getAttachStatus() == AttachStatusEnum.transferred &&
                    isDownloaded(message)) {
                startPlayback(message);
            } else if (message.getAttachStatus() == AttachStatusEnum.fail) {
                onDownloadFailed();
            }
        }
    };
    private Observer<AttachmentProgress> progressObserver = new Observer<AttachmentProgress>() {
        public void onAttachmentProgress(AttachmentProgress progress) {
            long total = progress.getTotal();
            long transferred = progress.getTransferred();
            // Clamped to 1 below, so a transferred count above the total is shown as 100%.
            float ratio = ((float) transferred) / total;
            if (ratio > 1) {
                ratio = 1;
                transferred = total;
            }
            //只有当下载进度增加超过0.1的时候才更新进度
            if ((ratio - WatchVideoActivity.this.downloadProgress) >= 0.1) {
                WatchVideoActivity.this.downloadProgress = ratio;
                updateProgress(getString(R.string.down_video), transferred, total);
            } else {
                // The first event is always drawn, whatever its size.
                if (WatchVideoActivity.this.downloadProgress == 0) {
                    WatchVideoActivity.this.downloadProgress = ratio;
                    updateProgress(getString(R.string.down_video), transferred, total);
                }

                // A final 100% event is always drawn even if it is less than 0.1 above the last
                // shown value.
                if (ratio == 1.0 && WatchVideoActivity.this.downloadProgress != 1.0) {
                    WatchVideoActivity.this.downloadProgress = ratio;
                    updateProgress(getString(R.string.down_video), transferred, total);
                }
            }
        }

        @Override
        public void onEvent(AttachmentProgress attachmentProgress) {
            onAttachmentProgress(attachmentProgress);
        }
    };

    /**
     * Passes the message as a serializable extra under the key that readIntentMessage reads back.
     */
    public static void start(Context context, IMMessage message) {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_DATA", message);
        intent.setClass(context, WatchVideoActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_watch_video);
        readIntentMessage();
        initViews();
        showVideoInfo();

        // Observers must be registered before the download starts so that its status and progress
        // events reach this screen.
        observeMessages(true);
        startDownload();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new player is created on each resume because onPause releases and clears the previous
        // one.
        this.mediaPlayer = new MediaPlayer();
        // If the surface is not ready yet, surfaceChanged starts playback instead.
        if(this.surfaceReady){
            playIfDownloaded();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.releasePlayer();
    }

    @Override
    public void onBackPressed() {
        // Aborts any running download before leaving so that it does not continue in the
        // background.
        cancelDownload();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Unregisters the same two observers that onCreate registered.
        observeMessages(false);
    }

    private void initViews(){
        progressBar = (ProgressBar)findViewById(R.id.pbar);
        downloadLayout = findViewById(R.id.layoutDownload);
        progressText = (TextView)findViewById(R.id.downloadProgressText);
        playIcon = (ImageView) findViewById(R.id.videoIcon);
        surfaceView = (SurfaceView) findViewById(R.id.videoView);
        surfaceHolder = surfaceView.getHolder();
        // The SurfaceView is the display target for the MediaPlayer; the callback reports when it
        // is usable.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(this);
        videoTimesView = (TextView) findViewById(R.id.lblVideoTimes);
        videoTimesView.setVisibility(View.INVISIBLE);

        fileInfoView = (TextView) findViewById(R.id.lblVideoFileInfo);
        videoTimesView.setVisibility(View.INVISIBLE);

        downloadButton = (ImageView) findViewById(R.id.control_download_btn);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloading) {
                    cancelDownload();
                } else {
                    startDownload();
                }
                // Runs after the toggle, so the icon reflects the new downloading flag.
                downloadButton.setImageResource(downloading ? R.drawable.xst_icon_download_pause : R.drawable.xst_icon_download_resume);
            }
        });

        controlBar = (LinearLayout) findViewById(R.id.bar);
        backButton = (ImageView) findViewById(R.id.watchvideo_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showVideoInfo() {
        long duration = ((VideoAttachment) this.message.getAttachment()).getDuration();
        double sizeBytes = ((VideoAttachment) this.message.getAttachment()).getSize();
        // Example: 2621440 bytes is 2560 KB, which is over 1024, so it is shown as 2.5M.
        double sizeKBytes = sizeBytes / 1024;
        String fileSize;
        if (sizeKBytes > 1024) {
            double sizeMBytes = sizeBytes / 1024 / 1024;
            fileSize = sizeMBytes + "M";
        } else {
            fileSize = sizeKBytes + "KB";
        }
        if (duration <= 0) {
            fileInfoView.setText("大小：" + fileSize);
        } else {
            // Example: a duration of 12500 ms is shown as 12.5秒 and stores 12 in durationSeconds.
            fileInfoView.setText("大小：" + fileSize + ",时长：" + duration / 1000.0f + "秒");
            durationSeconds = duration / 1000;
        }
    }

    private void observeMessages(boolean enable) {
        // The boolean both registers and unregisters, so onCreate and onDestroy share this method.
        NIMClient.getService(MsgServiceObserve.class).observeMsgStatus(this.messageObserver, enable);
        NIMClient.getService(MsgServiceObserve.class).observeAttachmentProgress(this.progressObserver, enable);
    }

    private void startPlayback(IMMessage message) {
        // The download has ended, so the handle is dropped and a later cancel does nothing.
        downloadFuture = null;
        downloadLayout.setVisibility(View.GONE);
        // The path comes from the stored message, which the SDK updates once the download
        // finishes.
        videoPath = ((VideoAttachment) this.message.getAttachment()).getPath();

        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playState == 3) {
                    resumePlayback();
                } else if (playState == 1) {
                    pausePlayback();
                } else if (playState == 2) {
                    play();
                }
            }
        });
        // Starts playback at once, without waiting for a tap.
        play();
    }

    private void onDownloadFailed() {
        downloadFuture = null;
        downloading = false;
        downloadLayout.setVisibility(View.GONE);
        Toast.makeText(this, "视频下载失败，请重试", Toast.LENGTH_SHORT).show();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            // Stops first if playing, then resets and releases; the field is cleared so that later
            // calls skip the player until onResume makes a new one.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            controlBar.setVisibility(View.VISIBLE);
        }
    }

    protected void pausePlayback(){
        playIcon.setVisibility(View.VISIBLE);
        playIcon.requestLayout();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            // State and the control bar change only when a playing player was actually paused.
            playState = 3;
            controlBar.setVisibility(View.VISIBLE);
        }
    }

    protected void resumePlayback() {
        playIcon.setVisibility(View.GONE);
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            playState = 1;
            controlBar.setVisibility(View.GONE);
        }
    }

    private void play() {
        // Marked playing before the checks, so an early return still leaves playState at 1.
        playState = 1;
        playIcon.setVisibility(View.GONE);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()){
                // Replay on an already playing player stops it; the display stays attached from
                // the earlier call.
                mediaPlayer.stop();
            }else{
                if(!this.surfaceReady){
                    Toast.makeText(this, "暂时无法播放视频，请重试", Toast.LENGTH_SHORT).show();
                    return;
                }
                mediaPlayer.setDisplay(this.surfaceHolder);
            }

            // Reset returns the player to the idle state, which setDataSource requires.
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(videoPath);
            } catch (IOException e) {
                Toast.makeText(this, "暂时无法播放视频，请重试", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                return;
            }
            setPlayerListeners();
            // Preparation is asynchronous; playback begins in the prepared listener.
            mediaPlayer.prepareAsync();
            controlBar.setVisibility(View.GONE);
        }
    }

    private void setPlayerListeners() {
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playIcon.setVisibility(View.VISIBLE);
                playState = 2;
                controlBar.setVisibility(View.VISIBLE);
                // Completion closes the screen after restoring the idle state.
                WatchVideoActivity.this.finish();
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // On any player error the file is handed to an external video viewer through a
                    // content URI, with read permission granted; a toast is shown if no such
                    // activity can start.
                    intent.setDataAndType(XSTApp.instance.getNotifier().getUri(new File(videoPath)), "video/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    WatchVideoActivity.this.startActivity(intent);
                    WatchVideoActivity.this.finish();
                } catch (Exception e) {
                    Toast.makeText(WatchVideoActivity.this, "无法播放该视频", Toast.LENGTH_SHORT).show();
                }
                // Returning true marks the error as handled, so the completion listener is not
                // called.
                return true;
            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.start();
                // The video size is known only after preparation, so the surface is sized here.
                adjustVideoSize();
            }
        });
    }

    private void adjustVideoSize() {
        if (mediaPlayer == null)
            return;
        int vWidth = mediaPlayer.getVideoWidth();
        int vHeight = mediaPlayer.getVideoHeight();

        if (vWidth > 0 && vHeight > 0) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int windowWidth = dm.widthPixels;
            int windowHeight = dm.heightPixels;

            // compare aspect ratios to fit the video inside the window
            float hr = (float) vWidth / vHeight;

            // Example: for a 1080x1920 window and a 1280x720 video, 0.5625 is less than 1.78, so
            // the else branch fills the width: height 720*1080/1280=607 with 656 px above and
            // below.
            if ((float) windowWidth / windowHeight > hr) {
                // Window is wider than the video: fill the height and centre horizontally with
                // equal side margins.
                int videoWidth = (vWidth * windowHeight)/vHeight;
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(videoWidth, windowHeight);
                int margin = (windowWidth - videoWidth) / 2;
                layoutParams.setMargins(margin, 0, margin, 0);
                surfaceView.setLayoutParams(layoutParams);
            } else {
                int videoHeight = (vHeight * windowWidth)/vWidth;
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(windowWidth, videoHeight);
                int margin = (windowHeight - videoHeight) / 2;
                layoutParams.setMargins(0, margin, 0, margin);
                surfaceView.setLayoutParams(layoutParams);
            }
        }
    }

    private void startDownload() {
        // Does nothing when the file is already local; playback then starts from the surface or
        // resume path.
        if (!isDownloaded(message)) {
            showDownloadStart(message);
            downloadFuture = NIMClient.getService(MsgService.class).downloadAttachment(message, false);
            downloading = true;
        }
    }

    private void showDownloadStart(IMMessage message){
        updateProgress(getString(R.string.down_video), 0L, ((VideoAttachment)message.getAttachment()).getSize());
        downloadLayout.setVisibility(View.VISIBLE);
    }

    private void updateProgress(String title, long transferred, long total){
        // Computed in double and posted through runOnUiThread, so callers need not be on the UI
        // thread.
        final float progress = (float) ((double) transferred / (double) total);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress((int)(progress * 100));
                progressText.setText(getString(R.string.down_video) + ",已下载" + progress * 100 + "%");
                // The bar is hidden once 100% is reached; the text stays visible.
                if(progress >= 1) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    private boolean isDownloaded(IMMessage message){
        return message.getAttachStatus() == AttachStatusEnum.transferred &&
                !TextUtils.isEmpty((((VideoAttachment)message.getAttachment()).getPath()));
    }

    private void cancelDownload() {
        // Only a download started here can be aborted; otherwise the flag is left unchanged.
        if (downloadFuture != null) {
            downloadFuture.abort();
            downloadFuture = null;
            downloading = false;
        }
    }

    private void readIntentMessage() {
        this.message = (IMMessage) this.getIntent().getSerializableExtra("EXTRA_DATA");
    }

    private void playIfDownloaded() {
        if (isDownloaded(message)) {
            startPlayback(message);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only the first size change after creation triggers playback; later ones, such as a
        // rotation, do not restart it.
        if(!this.surfaceReady){
            this.surfaceReady = true;
            playIfDownloaded();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.surfaceReady = false;
    }

    /**
     * On rotation the surface is resized to fit the new window size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustVideoSize();
    }
}
