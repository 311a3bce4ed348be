/*
 * Shows the class schedule screen by inflating its layout, then setting up the toolbar with a
 * fixed title and an up button on the action bar.
 */
package net.torvonia.app.xstapp.interactive;

import android.os.Bundle;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;

//课程表
public class ClassScheduleActivity extends CenterTitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_schedule);
        setupToolbar();
        setToolbarTitle("课程表");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
