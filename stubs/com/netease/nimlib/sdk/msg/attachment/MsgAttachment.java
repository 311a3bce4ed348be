// Stand-in for the NIM SDK: a message attachment, sent as the string toJson(true).
package com.netease.nimlib.sdk.msg.attachment;

import java.io.Serializable;

public interface MsgAttachment extends Serializable {
    String toJson(boolean send);
}
