// Stand-in for ShareSDK's WeChat callback activity: WeChat never calls this build, so it closes at once.
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

public abstract class WechatHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    /** A message WeChat sends to this app. */
    public abstract void onGetMessageFromWXReq(WXMediaMessage message);

    /** A message of this app that WeChat asks it to show. */
    public abstract void onShowMessageFromWXReq(WXMediaMessage message);
}
