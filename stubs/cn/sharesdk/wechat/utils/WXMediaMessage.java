// Stand-in for ShareSDK's WeChat media message: what a WeChat request carries.
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {
    public IMediaObject mediaObject;

    /** The kinds of content a message can carry. */
    public interface IMediaObject {
    }
}
