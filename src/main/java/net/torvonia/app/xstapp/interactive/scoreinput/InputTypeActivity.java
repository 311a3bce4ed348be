/*
 * Lets the user pick which score part to enter. It passes that choice as a number to
 * ScoreSettingActivity, together with the class JSON received as the info extra, and then closes.
 */
package net.torvonia.app.xstapp.interactive.scoreinput;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;

/*
    App选择录入项目
 */
public class InputTypeActivity extends CenterTitleActivity implements View.OnClickListener{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_type);
        setupToolbar();
        setToolbarTitle("成绩选择");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.listen).setOnClickListener(this);
        findViewById(R.id.written).setOnClickListener(this);
        findViewById(R.id.total).setOnClickListener(this);
        findViewById(R.id.listen_written).setOnClickListener(this);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()== android.R.id.home){
            finish();
            return true;
        }else{
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        // 听力 听力笔试 笔试 总成绩
        int type=3;
        // Maps listen to 2, written to 1, total to 3 and listen_written to 4; any other view keeps
        // the default 3.
        if(v.getId()==R.id.listen){
            type=2;
        }else if(v.getId()==R.id.written){
            type=1;
        }else if(v.getId()==R.id.total){
            type=3;
        }else if(v.getId()==R.id.listen_written){
            type=4;
        }
        ScoreSettingActivity.start(type,getIntent().getStringExtra("info"),this);
        // Finishing after the start means back from the settings screen returns to the class list.
        finish();
    }
}
