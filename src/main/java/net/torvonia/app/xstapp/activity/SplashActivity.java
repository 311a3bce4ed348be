/*
 * Opens GuiderActivity straight away and finishes itself, so Back does not return to this screen.
 */
package net.torvonia.app.xstapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * 启动页：交给 GuiderActivity 决定显示引导页、登录页还是主界面
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, GuiderActivity.class));
        finish();
    }
}
