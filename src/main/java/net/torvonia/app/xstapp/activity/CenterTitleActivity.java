/*
 * Base activity for screens with a toolbar. Subclasses call setupToolbar after setContentView,
 * once their layout contains R.id.toolbar, and only then setToolbarTitle, which needs the toolbar
 * field. It also reports each resume and pause to MobclickAgent, so analytics sessions follow the
 * activity.
 */
package net.torvonia.app.xstapp.activity;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.umeng.analytics.MobclickAgent;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.utils.CommonUtils;

public class CenterTitleActivity extends AppCompatActivity {
    protected Toolbar toolbar;
    protected void setupToolbar(){
        toolbar= (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setElevation(6.0f);
        setSupportActionBar(toolbar);
    }
    protected void setToolbarTitle(CharSequence title){
        CommonUtils.setToolbarTitle(toolbar, title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
