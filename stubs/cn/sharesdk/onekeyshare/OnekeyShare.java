// Stand-in for ShareSDK's one-key share panel: with no share platform a share ends at once, quietly.
package cn.sharesdk.onekeyshare;

import android.content.Context;

import timber.log.Timber;

/** The callers register no share callback, so a share ends with a log line only. */
public class OnekeyShare {
    private String text;
    private String imagePath;
    private boolean ssoWhenAuthorize = true;

    public void disableSSOWhenAuthorize() {
        ssoWhenAuthorize = false;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void show(Context context) {
        Timber.i("分享未进行，没有可用的分享平台（文字：%s，图片：%s，SSO：%b）", text, imagePath, ssoWhenAuthorize);
    }
}
