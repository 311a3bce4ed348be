package net.torvonia.app.xstapp.activity;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.manager.ConfigHelper;

/**
 * 压缩 getData() 指向的图片（长边约 1024，按 EXIF 摆正）存到应用图片目录。
 * 成功时以结果码 2016 返回 "path"、"w"（宽）、"y"（高）；失败时提示后以 RESULT_CANCELED 关闭。
 */
public class CompressActivity extends CenterTitleActivity {
    private static final int RESULT_COMPRESSED = 2016;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compress);
        setupToolbar();
        setToolbarTitle("图片处理");

        final Uri uri = getIntent().getData();
        if (uri == null) {
            Toast.makeText(this, "文件未找到", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        final Point size = new Point();
        final String[] path = new String[1];
        XSTApp.instance.getConfigHelper().execute(new ConfigHelper.TaskCallback() {
            @Override
            public void onBackground() {
                path[0] = XSTApp.instance.getNotifier().saveImage(uri, 1024, null, true, size);
            }

            @Override
            public void onFinish() {
                if (path[0] == null) {
                    Toast.makeText(CompressActivity.this, "图片压缩失败", Toast.LENGTH_SHORT).show();
                } else {
                    Intent data = new Intent();
                    data.putExtra("path", path[0]);
                    data.putExtra("w", size.x);
                    data.putExtra("y", size.y);
                    setResult(RESULT_COMPRESSED, data);
                }
                finish();
            }
        });
    }
}
