/*
 * Handles the teacher's by-day homework search. The progress dialog is closed first. Then either
 * the data array goes to loadTeacherHomeworks or the message is shown as a toast.
 */
package net.torvonia.app.xstapp.activity.homework;

import android.widget.Toast;

import net.torvonia.app.xstapp.manager.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 按天查老师布置的作业（SearchHomeworkByDay）的回调：关掉加载框，成功时列出当天的作业
 */
class HomeworkDaySearchCallback implements ApiClient.ResponseCallback<JSONObject> {
    private final DayHomeworkActivity activity;

    HomeworkDaySearchCallback(DayHomeworkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean isSuccess, String msg, JSONObject obj, int rawCode) {
        // Closed before branching, so both success and failure end the wait.
        activity.progressDialog.dismiss();
        if (isSuccess) {
            JSONArray data = obj.optJSONArray("data");
            // Missing or non-array data becomes an empty array, so loadTeacherHomeworks always
            // gets a non-null list.
            activity.loadTeacherHomeworks(data != null ? data : new JSONArray());
        } else {
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
