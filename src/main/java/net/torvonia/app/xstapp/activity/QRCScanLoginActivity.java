/*
 * Confirms a web login for a code scanned earlier. The code comes in as the "code" extra. Confirm
 * sends it again through verifyCode with type 2 behind a loading dialog and closes the screen once
 * that succeeds. Cancel or the Up arrow close the screen without sending anything.
 */
package net.torvonia.app.xstapp.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.ui.LoadingDialog;

import org.json.JSONObject;

/**
 * 扫码登录网页版的确认页。扫码后主界面已用 oType 1 报告"已扫描"，这里确认时用 oType 2 再提交同一个码
 */
public class QRCScanLoginActivity extends CenterTitleActivity {
    /**
     * Scanned code from the launching intent; it is null if the extra was not set, and it is
     * passed to verifyCode as it is.
     */
    private String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrc_scan_login);
        setupToolbar();
        setToolbarTitle("网页版登录");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        code = getIntent().getStringExtra("code");

        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLogin();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void confirmLogin() {
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.show();
        // Type 2 is the confirm step for the same code; only onSuccess is overridden here, so
        // every other outcome is left to ToastCallback.
        XSTApp.instance.getRequestManager().verifyCode(code, 2, new ApiClient.ToastCallback<JSONObject>(this) {
            @Override
            public void onStart() {
                dialog.dismiss();
            }

            @Override
            public void onSuccess(JSONObject result) {
                Toast.makeText(QRCScanLoginActivity.this, "已确认登录", Toast.LENGTH_SHORT).show();
                // The screen closes only after a successful confirm; otherwise it stays open so
                // Confirm can be tapped again.
                finish();
            }
        });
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
