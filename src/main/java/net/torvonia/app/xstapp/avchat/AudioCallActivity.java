/*
 * Runs one audio call screen through AVChatManager, for either side of a call. On an outgoing
 * call, onCreate places the call with the caller's name and avatar attached as JSON and plays a
 * looping ringback tone once the SDK accepts the call. On an incoming call, onCreate reads that
 * JSON back from the AVChatData extra, then rings and vibrates until the call is answered. Both
 * sides reach onConnected, which starts the elapsed-time display and shows the mute and speaker
 * toggles. Button presses, observer events and failed SDK callbacks all close the screen through
 * finish(), which stops the alerts, may record a local message and removes the four observers
 * registered at the end of onCreate.
 */
package net.torvonia.app.xstapp.avchat;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.manager.MessageManager;
import net.torvonia.app.xstapp.model.CurrentInfo;

import org.json.JSONObject;

import timber.log.Timber;

// 音频通话
public class AudioCallActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Intent extra keys shared by the two start methods and onCreate; KEY_IN_CALLING picks the
     * incoming (true) or outgoing (false) path.
     */
    private static final String KEY_ACCOUNT = "KEY_ACCOUNT";
    private static final String KEY_NAME = "KEY_NAME";
    private static final String KEY_IMAGE = "KEY_IMAGE";
    private static final String KEY_IN_CALLING = "KEY_IN_CALLING";
    private static final String KEY_CALL_CONFIG = "KEY_CALL_CONFIG";
    private static final String KEY_SESSION = "KEY_SESSION";

    /**
     * Plays the outgoing ringback; soundStreamId keeps the looping stream so onConnected and
     * finish() can pause it.
     */
    private SoundPool soundPool;
    private int soundStreamId;
    /**
     * Ringtone and vibrator are started only on the incoming path and are stopped in onConnected
     * and finish().
     */
    private Ringtone ringtone;
    private Vibrator vibrator;

    /**
     * Starts the caller side; onCreate dials the account, while name and image are only displayed.
     * sessionId is later passed to CallNotifier.
     */
    public static void startOutgoingCall(Context context, String account, String name, String image, long sessionId) {
        Intent intent = new Intent();
        intent.setClass(context, AudioCallActivity.class);
        intent.putExtra(KEY_ACCOUNT, account);
        intent.putExtra(KEY_NAME, name);
        intent.putExtra(KEY_IMAGE, image);
        intent.putExtra(KEY_IN_CALLING, false);
        intent.putExtra(KEY_SESSION, sessionId);
        context.startActivity(intent);
    }

    /**
     * Starts the callee side from the SDK's AVChatData; FLAG_ACTIVITY_NEW_TASK lets a non-activity
     * context start it.
     */
    public static void startIncomingCall(Context context, AVChatData config, int session) {
        Intent intent = new Intent();
        intent.setClass(context, AudioCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(KEY_CALL_CONFIG, config);
        intent.putExtra(KEY_IN_CALLING, true);
        // Stored as a long because onCreate reads it with getLongExtra, which returns the default
        // -1 for an int extra.
        intent.putExtra(KEY_SESSION, (long) session);
        context.startActivity(intent);
    }

    private TextView infoView;
    private ImageView avatarView;
    private TextView nameView;
    private TextView muteView;
    private TextView speakerView;
    /**
     * Non-null only from onConnected until finish() cancels it.
     */
    private CountDownTimer timer;
    /**
     * Stays null on the incoming path if the extra JSON fails to parse, so every use below is
     * null-checked.
     */
    private CallNotifier notifier;

    private String account;

    /**
     * connected is set only in onConnected. It decides whether finish() logs a duration and
     * whether a remote hang-up counts as a missed call; incoming records the path chosen in
     * onCreate.
     */
    private boolean callEnded = false;
    private boolean incoming = false;
    private boolean connected = false;
    private AVChatData callData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_call);
        // A single-stream pool on the ring stream, so the ringback follows the ring volume.
        soundPool = new SoundPool(1, AudioManager.STREAM_RING, 0);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        infoView = (TextView) findViewById(R.id.info);
        nameView = (TextView) findViewById(R.id.name);
        muteView = (TextView) findViewById(R.id.mute);
        speakerView = (TextView) findViewById(R.id.speaker);
        avatarView = (ImageView) findViewById(R.id.face);
        findViewById(R.id.yes).setOnClickListener(this);
        findViewById(R.id.no).setOnClickListener(this);
        findViewById(R.id.handup).setOnClickListener(this);

        findViewById(R.id.mute).setOnClickListener(this);
        findViewById(R.id.speaker).setOnClickListener(this);

        // Defaults to false, so a launch without this extra takes the outgoing path.
        incoming = getIntent().getBooleanExtra(KEY_IN_CALLING, false);
        if (!incoming) {
            AVChatNotifyOption notifyOption = new AVChatNotifyOption();
            // The signed-in user's name and avatar go out with the call so the callee can show who
            // is calling.
            CurrentInfo info = new Gson().fromJson(XSTApp.instance.getUserInfoJson(), new TypeToken<CurrentInfo>() {
            }.getType());
            // JSONObject.quote adds the quotes and escaping, so a name with quotes or backslashes
            // still yields valid JSON; the incoming branch parses the same two keys.
            notifyOption.extendMessage = String.format("{\"name\":%s,\"image\":%s}", JSONObject.quote(info.name), JSONObject.quote(info.image));
            notifyOption.apnsBadge = false;

            account = getIntent().getStringExtra(KEY_ACCOUNT);
            // The ringback and the local start record are written only after the SDK reports
            // success; both failure callbacks close the screen.
            AVChatManager.getInstance().call2(account, AVChatType.AUDIO, notifyOption, new AVChatCallback<AVChatData>() {
                @Override
                public void onSuccess(AVChatData chatData) {
                    soundPool.load(AudioCallActivity.this, R.raw.video_connect_chat_tip_sender, 1);
                    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                        @Override
                        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                            // Loop count -1 repeats the tone until soundStreamId is paused in
                            // onConnected or finish().
                            soundStreamId = soundPool.play(sampleId, 1, 1, 1, -1, 1f);
                        }
                    });
                    MessageManager.insertLocalMessage("发起语音通话", account, false);
                }

                @Override
                public void onFailed(int code) {
                    Timber.d("onFailed:%d", code);
                    String error = "发起失败";
                    // One failure code gets its own text and any other keeps the generic one;
                    // either text is also written to the local message history.
                    if (code == 11001) {
                        error = "对方未在线";
                    }
                    MessageManager.insertLocalMessage(error, account, false);
                    Toast.makeText(AudioCallActivity.this, error, Toast.LENGTH_SHORT).show();
                    finish();
                }

                @Override
                public void onException(Throwable throwable) {
                    // Unlike onFailed, this path writes no local message.
                    Timber.d("onException:%s", throwable.toString());
                    Toast.makeText(AudioCallActivity.this, "发起失败", Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
            String name = getIntent().getStringExtra(KEY_NAME);
            nameView.setText(name);
            String image = getIntent().getStringExtra(KEY_IMAGE);
            if (!TextUtils.isEmpty(image)) {
                Picasso.with(this).load(image).into(avatarView);
            }
            // The caller can only hang up, so accept and reject are hidden.
            findViewById(R.id.yes).setVisibility(View.GONE);
            findViewById(R.id.no).setVisibility(View.GONE);
            infoView.setText("等待对方接听...");
            notifier = new CallNotifier(this);
            // The session id falls back to -1 when the extra is absent.
            notifier.init(getIntent().getStringExtra(KEY_NAME), getIntent().getLongExtra(KEY_SESSION, -1));
        } else {
            callData = (AVChatData) getIntent().getSerializableExtra(KEY_CALL_CONFIG);
            account = callData.getAccount();
            try {
                // Any failure here, such as a missing extra or a missing name key, skips the name,
                // the avatar and the notifier, which leaves notifier null.
                JSONObject extra = new JSONObject(callData.getExtra());
                nameView.setText(extra.getString("name"));
                String image = extra.optString("image");
                if (!TextUtils.isEmpty(image)) {
                    Picasso.with(this).load(image).into(avatarView);
                }
                notifier = new CallNotifier(this);
                notifier.init(extra.getString("name"), getIntent().getLongExtra(KEY_SESSION, -1));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The callee sees only accept and reject until onConnected restores the hang-up
            // button.
            findViewById(R.id.handup).setVisibility(View.GONE);
            infoView.setText("请求通话");
            ringtone.play();
            // The pattern waits 1200 ms and then vibrates 600 ms; repeat index 0 loops it until
            // vibrator.cancel().
            vibrator.vibrate(new long[]{1200, 600}, 0);
        }
        // Each registration here is paired with an unregistration in finish().
        AVChatManager.getInstance().observeCalleeAckNotification(calleeAckObserver, true);
        AVChatManager.getInstance().observeHangUpNotification(hangUpObserver, true);
        AVChatManager.getInstance().observeTimeoutNotification(timeoutObserver, true);
        AVChatManager.getInstance().observeAVChatState(stateObserver, true);
    }

    /**
     * Shared by both sides once the call is up: the callee reaches it from the accept2 success
     * callback, and the caller from a CALLEE_ACK_AGREE event.
     */
    private void onConnected() {
        connected = true;
        // Stops the outgoing ringback now that the other side has answered.
        soundPool.pause(soundStreamId);
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("mm:ss");
        // UTC keeps a Date built from elapsed milliseconds from being shifted by the local zone
        // offset.
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // counts down from one day; elapsed call time is shown as the difference
        timer = new CountDownTimer(24 * 3600 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Example: with 86,335,000 ms remaining, elapsed is 86,400,000 - 86,335,000 =
                // 65,000 ms, shown as 01:05.
                infoView.setText(dateFormatter.format(new Date(24 * 3600 * 1000L - millisUntilFinished)));
            }

            public void onFinish() {
                // After a full day of counting, the screen closes.
                AudioCallActivity.this.finish();
            }
        };
        timer.start();
        findViewById(R.id.yes).setVisibility(View.GONE);
        findViewById(R.id.no).setVisibility(View.GONE);
        findViewById(R.id.handup).setVisibility(View.VISIBLE);

        // Labels are set from the current SDK state before the toggles become visible.
        refreshToggleLabels();

        muteView.setVisibility(View.VISIBLE);
        speakerView.setVisibility(View.VISIBLE);

        if (notifier != null) {
            // Posts the ongoing in-call notification for as long as the call is connected.
            notifier.setCallNotificationShown(true);
        }
        if (ringtone.isPlaying()) {
            ringtone.stop();
        }
        vibrator.cancel();
    }

    /**
     * Writes a missed-call record, the only local message flagged true, and posts the missed-call
     * notification when a notifier exists.
     */
    private void handleMissedCall() {
        MessageManager.insertLocalMessage("未接来电", account, true);
        if (notifier != null) {
            notifier.setMissedCallNotificationShown(true);
        }
    }

    /**
     * Reads mute and speaker state back from the SDK rather than keeping a local copy, so the
     * labels stay right after each toggle.
     */
    private void refreshToggleLabels() {
        if (AVChatManager.getInstance().isLocalAudioMuted()) {
            muteView.setText("取消静音");
        } else {
            muteView.setText("静音");
        }
        if (AVChatManager.getInstance().speakerEnabled()) {
            speakerView.setText("切换到听筒");
        } else {
            speakerView.setText("切换到扬声器");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.yes) {
            // Accepts the ringing call; success moves the callee into onConnected, and failure or
            // an exception closes the screen.
            AVChatManager.getInstance().accept2(30000, new AVChatCallback<Void>() {

                @Override
                public void onSuccess(Void aVoid) {
                    onConnected();
                }

                @Override
                public void onFailed(int i) {
                    Toast.makeText(AudioCallActivity.this, "接听失败", Toast.LENGTH_SHORT).show();
                    AudioCallActivity.this.finish();
                }

                @Override
                public void onException(Throwable throwable) {
                    Toast.makeText(AudioCallActivity.this, "接听失败", Toast.LENGTH_SHORT).show();
                    AudioCallActivity.this.finish();
                }
            });
        }
        if (v.getId() == R.id.no || v.getId() == R.id.handup) {
            // Used both to reject before answering and to end a connected call; the screen closes
            // whether or not the hang-up succeeds.
            AVChatManager.getInstance().hangUp2(3000, new AVChatCallback<Void>() {
                @Override
                public void onSuccess(Void arg0) {
                    callEnded = true;
                    AudioCallActivity.this.finish();
                }

                @Override
                public void onFailed(int code) {
                    AudioCallActivity.this.finish();
                }

                @Override
                public void onException(Throwable exception) {
                    AudioCallActivity.this.finish();
                }
            });
        }
        if (v.getId() == R.id.mute) {
            // Toggles by inverting the state the SDK reports, then refreshes both labels.
            AVChatManager.getInstance().muteLocalAudio(!AVChatManager.getInstance().isLocalAudioMuted());
            refreshToggleLabels();
        }
        if (v.getId() == R.id.speaker) {
            AVChatManager.getInstance().setSpeaker(!AVChatManager.getInstance().speakerEnabled());
            refreshToggleLabels();
        }
    }

    /**
     * Back is swallowed, so the call can only be left through the buttons or through call events.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Also cancels the in-call notification when the activity is destroyed without going through
     * finish().
     */
    @Override
    protected void onDestroy() {
        if (notifier != null) {
            notifier.setCallNotificationShown(false);
        }
        super.onDestroy();
    }

    /**
     * Exit path for buttons, observer events and failed callbacks: tears down the tone, ringtone,
     * vibration, notification and timer, logs the duration if the call connected, and unregisters
     * the observers from onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        soundPool.pause(soundStreamId);
        soundPool.release();
        if (ringtone.isPlaying()) {
            ringtone.stop();
        }
        vibrator.cancel();
        if (notifier != null) {
            notifier.setCallNotificationShown(false);
        }
        // Cancelling first stops onTick, so the duration text read below no longer changes.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (connected) {
            // The last mm:ss text shown becomes the logged duration, for example 01:05.
            String timer = infoView.getText().toString();
            MessageManager.insertLocalMessage("通话结束:" + timer, account, false);
        }

        AVChatManager.getInstance().observeCalleeAckNotification(calleeAckObserver, false);
        AVChatManager.getInstance().observeHangUpNotification(hangUpObserver, false);
        AVChatManager.getInstance().observeTimeoutNotification(timeoutObserver, false);
        AVChatManager.getInstance().observeAVChatState(stateObserver, false);
    }

    /**
     * Replies from the callee, seen on the caller side: busy closes the screen, reject marks the
     * call ended and closes, and agree enters the connected state.
     */
    Observer<AVChatCalleeAckEvent> calleeAckObserver = new Observer<AVChatCalleeAckEvent>() {
        @Override
        public void onEvent(AVChatCalleeAckEvent ackEvent) {
            // 对方正在忙
            if (ackEvent.getEvent() == AVChatEventType.CALLEE_ACK_BUSY) {
                Toast.makeText(AudioCallActivity.this, "对方正在忙", Toast.LENGTH_SHORT).show();
                AudioCallActivity.this.finish();
            } else if (ackEvent.getEvent() == AVChatEventType.CALLEE_ACK_REJECT) {
                Toast.makeText(AudioCallActivity.this, "对方拒绝接听", Toast.LENGTH_SHORT).show();
                callEnded = true;
                AudioCallActivity.this.finish();
            } else if (ackEvent.getEvent() == AVChatEventType.CALLEE_ACK_AGREE) {
                // 对方同意接听
                Toast.makeText(AudioCallActivity.this, "对方同意接听", Toast.LENGTH_SHORT).show();
                // 开始计时
                if (ackEvent.getEvent() == AVChatEventType.CALLEE_ACK_AGREE) {   //对方同意，音视频通道建立
                    onConnected();
                } else {
                    Toast.makeText(AudioCallActivity.this, "设备初始化失败", Toast.LENGTH_SHORT).show();
                    AudioCallActivity.this.finish();
                }
            }
        }
    };
    /**
     * Remote hang-up: an incoming call that was never answered is logged as missed before the
     * screen closes.
     */
    Observer<AVChatCommonEvent> hangUpObserver = new Observer<AVChatCommonEvent>() {
        @Override
        public void onEvent(AVChatCommonEvent info) {
            callEnded = true;
            if (incoming && !connected) {
                handleMissedCall();
            }
            AudioCallActivity.this.finish();
        }
    };
    Observer<Integer> disconnectObserver = new Observer<Integer>() {
        @Override
        public void onEvent(Integer info) {
            Toast.makeText(AudioCallActivity.this, "通话中断", Toast.LENGTH_SHORT).show();
            AudioCallActivity.this.finish();
        }
    };
    /**
     * On the incoming side a timeout always counts as missed, because connected is not checked
     * here.
     */
    Observer<Long> timeoutObserver = new Observer<Long>() {
        @Override
        public void onEvent(Long accounts) {
            if (incoming) {
                handleMissedCall();
            }
            Toast.makeText(AudioCallActivity.this, "超时", Toast.LENGTH_SHORT).show();
            AudioCallActivity.this.finish();
        }
    };
    /**
     * Only onConnectionTypeChanged acts; the other callbacks are empty, and the two frame filters
     * return false.
     */
    AVChatStateObserver stateObserver = new AVChatStateObserver() {

        @Override
        public void onJoinedChannel(int code, String audioFile, String videoFile, int elapsed) {

        }

        @Override
        public void onReportSpeaker(Map<String, Integer> speakers, int mixedEnergy) {

        }

        @Override
        public void onAVRecordingCompletion(String account, String filePath) {

        }

        @Override
        public void onAudioRecordingCompletion(String filePath) {

        }

        @Override
        public void onLowStorageSpaceWarning(long availableSize) {

        }

        @Override
        public void onAudioMixingEvent(int event) {

        }

        @Override
        public void onVideoFpsReported(String account, int fps) {

        }

        @Override
        public void onSessionStats(AVChatSessionStats sessionStats) {

        }

        @Override
        public void onLiveEvent(int event) {

        }

        @Override
        public void onFirstVideoFrameAvailable(String account) {

        }

        @Override
        public void onVideoFrameResolutionChanged(String account, int width, int height, int rotate) {

        }

        @Override
        public void onFirstVideoFrameRendered(String account) {

        }

        @Override
        public void onUserJoined(String account) {

        }

        @Override
        public void onUserLeave(String account, int event) {

        }

        @Override
        public void onProtocolIncompatible(int status) {

        }

        @Override
        public void onDisconnectServer(int event) {

        }

        @Override
        public void onNetworkQuality(String account, int quality, AVChatNetworkStats stats) {

        }

        @Override
        public void onCallEstablished() {

        }

        @Override
        public void onDeviceEvent(int code, String desc) {

        }

        @Override
        public boolean onVideoFrameFilter(AVChatVideoFrame frame, boolean isLocalFrame) {
            return false;
        }

        @Override
        public boolean onAudioFrameFilter(AVChatAudioFrame frame) {
            return false;
        }

        @Override
        public void onAudioDeviceChanged(int event) {
        }

        @Override
        public void onLeaveChannel() {
        }

        @Override
        public void onConnectionTypeChanged(int netType) {
            // Any other connection type leaves the call running.
            if (netType == 70) {   //断网事件
                Toast.makeText(AudioCallActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                AudioCallActivity.this.finish();
            }
        }

        @Override
        public void onTakeSnapshotResult(String account, boolean success, String filePath) {
        }

        @Override
        public void onAudioMixingProgressUpdated(long total, long current) {
        }
    };
}
