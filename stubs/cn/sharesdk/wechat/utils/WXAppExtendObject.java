// Stand-in for ShareSDK's WeChat app-extend content: data an app attaches for itself.
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
    public String extInfo;
}
