// Stand-in for the NIM SDK: voice calls with no audio; signalling through the IM relay (av.call, av.ack, av.hangup).
package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.Relay;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AVChatManager {

    /** An outgoing call that is not answered within this time is hung up and reported as a timeout. */
    private static final long CALL_TIMEOUT_MS = 60000;
    private static final AVChatManager instance = new AVChatManager();

    private final List<AVChatStateObserver> stateObservers = new ArrayList<>();
    private volatile AVChatData chat;
    private volatile boolean connected;
    private boolean muted;
    private boolean speaker;

    private final Runnable ringTimeout = new Runnable() {
        @Override
        public void run() {
            AVChatData c = chat;
            if (c != null && !connected) {
                chat = null;
                signal("av.hangup", c.getChatId(), null);
                Relay.fire("av.timeout", c.getChatId());
            }
        }
    };

    public static AVChatManager getInstance() { return instance; }

    public void call2(final String account, final AVChatType type, final AVChatNotifyOption option,
                      AVChatCallback<AVChatData> callback) {
        forward(Relay.call(() -> {
            AVChatData data = new AVChatData((JSONObject) Relay.rpc("av.call",
                    Relay.args("to", account, "type", type.name(), "extra", option.extendMessage)));
            chat = data;
            connected = false;
            Relay.main.removeCallbacks(ringTimeout);
            Relay.main.postDelayed(ringTimeout, CALL_TIMEOUT_MS);
            return data;
        }), callback);
    }

    /** The callee answers the ringing call. */
    public void accept2(long timeout, AVChatCallback<Void> callback) {
        final AVChatData c = chat;
        forward(Relay.call(() -> {
            Relay.rpc("av.ack", Relay.args("chatId", c.getChatId(), "event", AVChatEventType.CALLEE_ACK_AGREE.name()));
            established();
            return null;
        }), callback);
    }

    /** Ends (or, for the callee, rejects) the current call. */
    public void hangUp2(long timeout, AVChatCallback<Void> callback) {
        final AVChatData c = chat;
        chat = null;
        connected = false;
        Relay.main.removeCallbacks(ringTimeout);
        forward(Relay.call(() -> {
            if (c != null) Relay.rpc("av.hangup", Relay.args("chatId", c.getChatId()));
            return null;
        }), callback);
    }

    /**
     * Only the flags change in this stub, since no audio flows. In the SDK, muteLocalAudio
     * silences the microphone stream sent to the other party, and setSpeaker switches output
     * between loudspeaker and earpiece.
     */
    public void muteLocalAudio(boolean mute) { muted = mute; }
    public boolean isLocalAudioMuted() { return muted; }
    public void setSpeaker(boolean on) { speaker = on; }
    public boolean speakerEnabled() { return speaker; }

    public void observeIncomingCall(Observer<AVChatData> observer, boolean register) {
        Relay.observe("av.incoming", observer, register);
    }

    public void observeCalleeAckNotification(Observer<AVChatCalleeAckEvent> observer, boolean register) {
        Relay.observe("av.ack", observer, register);
    }

    public void observeHangUpNotification(Observer<AVChatCommonEvent> observer, boolean register) {
        Relay.observe("av.hangup", observer, register);
    }

    public void observeTimeoutNotification(Observer<Long> observer, boolean register) {
        Relay.observe("av.timeout", observer, register);
    }

    public void observeAVChatState(AVChatStateObserver observer, boolean register) {
        synchronized (stateObservers) {
            stateObservers.remove(observer);
            if (register) stateObservers.add(observer);
        }
    }

    /** A call event from the relay (event thread). */
    public void event(String type, JSONObject data) {
        long chatId = data.optLong("chatId");
        AVChatData c = chat;
        switch (type) {
            case "av.incoming":
                if (c != null) {
                    signal("av.ack", chatId, AVChatEventType.CALLEE_ACK_BUSY.name());
                    return;
                }
                chat = new AVChatData(data);
                connected = false;
                Relay.fire(type, chat);
                break;
            case "av.ack":
                AVChatEventType event = AVChatEventType.valueOf(data.optString("event"));
                if (c == null || c.getChatId() != chatId) return;
                Relay.main.removeCallbacks(ringTimeout);
                if (event == AVChatEventType.CALLEE_ACK_AGREE) established();
                else chat = null;
                Relay.fire(type, new AVChatCalleeAckEvent(event));
                break;
            case "av.hangup":
                if (c == null || c.getChatId() != chatId) return;
                chat = null;
                connected = false;
                Relay.main.removeCallbacks(ringTimeout);
                Relay.fire(type, new AVChatCommonEvent());
                break;
        }
    }

    private void established() {
        connected = true;
        Relay.main.post(() -> {
            List<AVChatStateObserver> list;
            synchronized (stateObservers) {
                list = new ArrayList<>(stateObservers);
            }
            for (AVChatStateObserver o : list) o.onCallEstablished();
        });
    }

    private void signal(final String op, final long chatId, final String event) {
        Relay.call(() -> Relay.rpc(op, event == null ? Relay.args("chatId", chatId) : Relay.args("chatId", chatId, "event", event)));
    }

    private static <T> void forward(InvocationFuture<T> future, final AVChatCallback<T> callback) {
        future.setCallback(new RequestCallback<T>() {
            @Override
            public void onSuccess(T result) { callback.onSuccess(result); }
            @Override
            public void onFailed(int code) { callback.onFailed(code); }
            @Override
            public void onException(Throwable exception) { callback.onException(exception); }
        });
    }
}
