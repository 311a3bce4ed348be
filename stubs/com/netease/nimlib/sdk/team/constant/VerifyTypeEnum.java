// Stand-in for the NIM SDK: how joining is verified.
package com.netease.nimlib.sdk.team.constant;

public enum VerifyTypeEnum {
    Private
}
