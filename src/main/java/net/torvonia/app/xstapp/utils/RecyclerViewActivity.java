/*
 * Base activity for list pages, which inflates one shared layout and exposes its widgets as
 * protected fields. onCreate must run first, since it sets the layout, toolbar, list and linear
 * layout manager that subclasses then fill. The home button finishes the page.
 */
package net.torvonia.app.xstapp.utils;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.FrameLayout;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;

/**
 * 列表页的基类：标题栏、一个纵向列表和底部的确定按钮。
 * contentContainer 是放列表的容器（子类可以往上叠浮层），indexContainer 在列表右侧，放字母索引之类。
 */
public abstract class RecyclerViewActivity extends CenterTitleActivity {

    protected Button confirmButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected FrameLayout contentContainer;
    protected FrameLayout indexContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before setupToolbar and the findViewById lookups, because every
        // later step reads views from it.
        setContentView(R.layout.activity_recycler_view);
        setupToolbar();
        // Shows the up arrow. Its clicks arrive as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        confirmButton = (Button) findViewById(R.id.recycler_view_confirm);
        contentContainer = (FrameLayout) findViewById(R.id.recycler_view_content);
        indexContainer = (FrameLayout) findViewById(R.id.recycler_view_index);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_list);
        // Kept as a field so that subclasses can scroll to or read list positions, for example
        // when an index letter is chosen.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up simply finishes this page and returns to the one beneath it, rather than opening a
        // parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
