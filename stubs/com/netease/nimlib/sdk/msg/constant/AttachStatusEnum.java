// Stand-in for the NIM SDK: attachment transfer status.
package com.netease.nimlib.sdk.msg.constant;

public enum AttachStatusEnum {
    def, transferred, fail
}
