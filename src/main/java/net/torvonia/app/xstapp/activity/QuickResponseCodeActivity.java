/*
 * Shows the signed-in user's QR card. The stored user JSON is parsed into CurrentInfo, and
 * MyMessageActivity.showUser fills in the user part. A MECARD string of name and mobile is then
 * encoded with the launcher icon as its logo.
 */
package net.torvonia.app.xstapp.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.utils.QrCodeEncoder;

import timber.log.Timber;

/**
 * 我的二维码：头像、姓名和一张名片二维码（MECARD：姓名、手机号），中间嵌应用图标
 */
public class QuickResponseCodeActivity extends CenterTitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_response_code);
        setupToolbar();
        setToolbarTitle("我的二维码");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CurrentInfo info = new Gson().fromJson(XSTApp.instance.getUserInfoJson(), CurrentInfo.class);
        // Without parsed user info there is nothing to show, so the screen closes at once.
        if (info == null) {
            finish();
            return;
        }
        MyMessageActivity.showUser(this, info);
        try {
            // For name Li and mobile 555 this gives MECARD:N:Li;TEL:555;; and a null field becomes
            // the text null.
            String card = "MECARD:N:" + info.name + ";TEL:" + info.mobile + ";;";
            ((ImageView) findViewById(R.id.qrcode)).setImageBitmap(QrCodeEncoder.createQrCodeWithLogo(card,
                    BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher), BarcodeFormat.QR_CODE));
        } catch (Exception e) {
            // Any failure while encoding is only logged; the image view keeps whatever the layout
            // gives it.
            Timber.e(e, "create qrcode");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
