/*
 * Lets the user write text to send with an interactive app and hands it back to the calling
 * activity as a result. onCreate looks up the app by the appid extra and fills the header from it.
 * The send menu action returns the typed text together with that app's id.
 */
package net.torvonia.app.xstapp.messagelist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.manager.InteractiveAppManager;
import net.torvonia.app.xstapp.model.AppInfo;
import net.torvonia.app.xstapp.utils.CommonUtils;

/**
 * 发送应用消息
 */
public class ChattingSendAppActivity extends CenterTitleActivity {
    public static String appInfoKey = "appinfo";

    EditText contentEdit = null;
    XSTApp app = null;
    ViewGroup rootGroup = null;
    ViewGroup containerGroup = null;
    ViewGroup sendGroup = null;
    ViewGroup inputGroup = null;
    /**
     * Looked up once in onCreate, then read again by fillAppInfo and by the send action.
     */
    AppInfo appInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.message_sendapp);

        setupToolbar();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        app = (XSTApp) getApplication();
        // A missing extra gives 0, which is passed to the manager as is.
        int appid = getIntent().getIntExtra("appid", 0);
        appInfo = InteractiveAppManager.getInstance().getAppInfo(appid);
        // Keeps the soft keyboard hidden when the screen first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setToolbarTitle(appInfo.appName);

        contentEdit = (EditText) findViewById(R.id.msginfoContent);
        TextView comefromView = (TextView) findViewById(R.id.msgComeFrom);
        TextView msgTime = (TextView) findViewById(R.id.msginfoTime);

        String teachername;
        {
            // The sender line shows the signed-in user's name followed by a teacher suffix.
            teachername = app.getName() + " 老师";
            comefromView.setText(teachername);
        }

        fillAppInfo();

    }

    private void fillAppInfo() {
        TextView txtAppName = (TextView) findViewById(R.id.txtAppName);
        TextView txtAppcontent = (TextView) findViewById(R.id.txtAppContent);
        txtAppName.setText(appInfo.appName);
        txtAppcontent.setText(appInfo.appTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_send, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_send) {
            String content = contentEdit.getText().toString();
            // Blank input only shows an alert; the screen stays open and no result is set.
            if (CommonUtils.isBlank(content)) {
                CommonUtils.showAlert(ChattingSendAppActivity.this, "请输入内容");
            } else {
                // The caller gets the typed text under "text" and the app id under "appid", with
                // RESULT_OK.
                Intent data = new Intent();
                data.putExtra("text", content);
                data.putExtra("appid", appInfo.appId);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
            return true;
        }
        else {
            return false;
        }
    }
}
