/*
 * Shows a student's homework for one day, one row per subject, reusing HomeworkDayAdapter's holder
 * and attachment code. A subject counts as submitted when finishTime holds a real date. Otherwise
 * its row offers a submit button that posts the work id for this studentId. On success it stamps
 * finishTime locally, so the row turns to submitted without a reload.
 */
package net.torvonia.app.xstapp.adapter.homework;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.model.homework.HomeworkSubject;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONObject;

/**
 * 学生某天各学科的作业：学科、内容、图片、文件，和“提交作业”按钮（以 studentId 提交）
 */
public class HomeworkSubjectAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<HomeworkSubject> subjects;
    private final String studentId;

    public HomeworkSubjectAdapter(Context context, ArrayList<HomeworkSubject> subjects, String studentId) {
        this.context = context;
        this.subjects = subjects;
        this.studentId = studentId;
    }

    @Override
    public int getCount() {
        return subjects.size();
    }

    @Override
    public Object getItem(int position) {
        return subjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HomeworkDayAdapter.ViewHolder holder = HomeworkDayAdapter.ViewHolder.of(context, convertView);
        final HomeworkSubject subject = subjects.get(position);
        holder.nameView.setText(TextUtils.isEmpty(subject.subjectName) ? null : subject.subjectName + "作业");
        holder.contentView.setText(subject.content);
        HomeworkDayAdapter.addFiles(context, holder, subject.fileList);
        // Class rows belong to the teacher list; the container is emptied so none show here.
        holder.classLayout.removeAllViews();
        // The submit button is shown on every row of this list, in one of the two states below.
        holder.submitButton.setVisibility(View.VISIBLE);
        // 空的 finishTime 和 "0001-01-01T00:00:00" 都是未提交
        if (!TextUtils.isEmpty(subject.finishTime) && !subject.finishTime.startsWith("0001-01-01")) {
            holder.submitButton.setText("已提交");
            holder.submitButton.setBackgroundResource(R.drawable.radius_gray);
            // Disabled, so a click listener left on a recycled row from the unsubmitted state
            // never runs.
            holder.submitButton.setEnabled(false);
        } else {
            holder.submitButton.setText("提交作业");
            holder.submitButton.setBackgroundResource(R.drawable.radius_yellowbtn_pressed);
            holder.submitButton.setEnabled(true);
            holder.submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submit(subject);
                }
            });
        }
        return holder.root;
    }

    private void submit(final HomeworkSubject subject) {
        HashMap<String, Object> params = new HashMap<>();
        // Sends a single work id, in a list under workIds, together with the student id.
        params.put("studentId", studentId);
        ArrayList<String> workIds = new ArrayList<>();
        workIds.add(subject.workId);
        params.put("workIds", workIds);
        // ToastCallback takes the context; only onSuccess is overridden here, so failures are left
        // to it.
        XSTApp.instance.getRequestManager().sendRequest("POST", ApiUrls.postHomeworkUrl, params, new ApiClient.ToastCallback<JSONObject>(context) {
            @Override
            public void onSuccess(JSONObject json) {
                Toast.makeText(context, "提交成功", Toast.LENGTH_SHORT).show();
                // The current time as finishTime passes the submitted check in getView. The rebind
                // triggered by notifyDataSetChanged then shows the disabled "已提交" button.
                subject.finishTime = CommonUtils.formatIsoTime(System.currentTimeMillis());
                notifyDataSetChanged();
            }
        });
    }
}
