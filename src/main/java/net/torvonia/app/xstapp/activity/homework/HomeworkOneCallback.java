/*
 * Handles the reply for one homework. The progress dialog is closed, and then either the raw data
 * text goes to loadSubjects or the error message is shown as a toast.
 */
package net.torvonia.app.xstapp.activity.homework;

import android.widget.Toast;

import net.torvonia.app.xstapp.manager.ApiClient;

import org.json.JSONObject;

/**
 * 按作业 id 取学生当天各科作业（GetHomeworkOne）的回调：关掉加载框，成功时按学科列出
 */
class HomeworkOneCallback implements ApiClient.ResponseCallback<JSONObject> {
    private final DayHomeworkActivity activity;

    HomeworkOneCallback(DayHomeworkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean isSuccess, String msg, JSONObject obj, int rawCode) {
        activity.progressDialog.dismiss();
        if (isSuccess) {
            // data 是按天的数组，每天带一个 subjectList
            activity.loadSubjects(obj.optString("data"));
        } else {
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
