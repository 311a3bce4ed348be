// Stand-in for the NIM SDK: server addresses; defaultLink is the IM relay base URL, e.g. http://host:port/im.
package com.netease.nimlib.sdk;

public class ServerAddresses {
    public String defaultLink;
}
