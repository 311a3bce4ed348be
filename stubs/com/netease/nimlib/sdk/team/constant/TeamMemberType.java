// Stand-in for the NIM SDK: member role; names are the relay's MEMBER type values.
package com.netease.nimlib.sdk.team.constant;

public enum TeamMemberType {
    Normal, Manager, Owner
}
