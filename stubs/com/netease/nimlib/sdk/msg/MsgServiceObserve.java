// Stand-in for the NIM SDK: message events from the IM relay, delivered on the main thread.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.Relay;
import com.netease.nimlib.sdk.msg.model.AttachmentProgress;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RevokeMsgNotification;

import java.util.List;

public class MsgServiceObserve {

    public void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register) {
        Relay.observe("msg", observer, register);
    }

    public void observeCustomNotification(Observer<CustomNotification> observer, boolean register) {
        Relay.observe("notify", observer, register);
    }

    public void observeMsgStatus(Observer<IMMessage> observer, boolean register) {
        Relay.observe("status", observer, register);
    }

    public void observeRevokeMessage(Observer<RevokeMsgNotification> observer, boolean register) {
        Relay.observe("revoke", observer, register);
    }

    public void observeAttachmentProgress(Observer<AttachmentProgress> observer, boolean register) {
        Relay.observe("progress", observer, register);
    }
}
