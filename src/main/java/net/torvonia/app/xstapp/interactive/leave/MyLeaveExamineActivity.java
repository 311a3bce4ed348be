package net.torvonia.app.xstapp.interactive.leave;

import android.os.Bundle;
import android.view.MenuItem;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;

/**
 * 我发起的请假（假条记录，应用 913）：审批页“我发起的”那一页（列表类型 2），点开看详情
 */
public class MyLeaveExamineActivity extends CenterTitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_leave_examine);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle("假条记录");
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, LeaveExamineTomeActivity.CarbonFragment.newInstance(2))
                    .commit();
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
