/*
 * Lets a parent choose one child, within the school held in XSTApp.instance.account, and hands the
 * choice back to the caller. start opens the screen for a result, passing the current student id.
 * onCreate filters the saved user info into children and marks the current child. A tap on any
 * row's checkbox calls select, which sets the result and finishes. Leaving through the home button
 * finishes without setting a result, so the caller receives RESULT_CANCELED.
 */
package net.torvonia.app.xstapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.CurrentInfo_StudentClassInfo;

/**
 * 家长请假时选择孩子（当前学校内的），当前孩子预先勾上；点一个即以 RESULT_OK 返回 "id"、"name"、"image"
 */
public class ChildSelectActivity extends CenterTitleActivity {
    private List<CurrentInfo_StudentClassInfo> children = new ArrayList<>();

    public static void start(Activity activity, int requestCode, String currentStudentId) {
        Intent intent = new Intent(activity, ChildSelectActivity.class);
        intent.putExtra("currentStudentId", currentStudentId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_select);
        setupToolbar();
        setToolbarTitle("选择孩子");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The user info JSON is the text saved by refreshCurrentUser. When it is empty, Gson
        // returns null and the list stays empty.
        CurrentInfo info = new Gson().fromJson(XSTApp.instance.getUserInfoJson(), CurrentInfo.class);
        String currentStudentId = getIntent().getStringExtra("currentStudentId");
        if (info != null && info.studentClass != null) {
            // A child is listed only when its schoolId matches the selected school id held in
            // account and its className is non-empty.
            for (CurrentInfo_StudentClassInfo child : info.studentClass) {
                // 同一个孩子只列一次（按 studentId 比较）
                if (XSTApp.instance.account.equals(String.valueOf(child.schoolId))
                        && !TextUtils.isEmpty(child.className) && !children.contains(child)) {
                    // Only the child whose studentId equals currentStudentId starts checked. A
                    // null extra checks no child.
                    child.isChecked = String.valueOf(child.studentId).equals(currentStudentId);
                    children.add(child);
                }
            }
        }
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ChildAdapter());
    }

    /**
     * The id is sent as a string; name and image are passed exactly as stored in the user info.
     */
    private void select(CurrentInfo_StudentClassInfo child) {
        Intent data = new Intent();
        data.putExtra("id", String.valueOf(child.studentId));
        data.putExtra("name", child.studentName);
        data.putExtra("image", child.photo);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class ChildAdapter extends RecyclerView.Adapter<ChildAdapter.ChildHolder> {
        class ChildHolder extends RecyclerView.ViewHolder {
            CheckBox checkBox;

            ChildHolder(View itemView) {
                super(itemView);
                checkBox = (CheckBox) itemView.findViewById(R.id.childBox);
            }
        }

        @Override
        public ChildHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ChildHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_child, parent, false));
        }

        @Override
        public void onBindViewHolder(ChildHolder holder, int position) {
            final CurrentInfo_StudentClassInfo child = children.get(position);
            holder.checkBox.setText(child.studentName + "（" + child.className + "）");
            // The check mark only shows the preselected child. A tap on any row, checked or not,
            // returns that child straight away.
            holder.checkBox.setChecked(child.isChecked);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(child);
                }
            });
        }

        @Override
        public int getItemCount() {
            return children.size();
        }
    }
}
