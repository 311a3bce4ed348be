/*
 * Holds one step of an approval flow and mirrors it between JSON and fields. The constructor reads
 * seven keys with optString, and toString writes the same seven keys back, leaving out any that
 * are null.
 */
package net.torvonia.app.xstapp.model.examine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 审批流
 */

public class ExamineStep {

    /**
     * id
     */
    public String id;

    /**
     * examId
     */
    public String examId;

    /**
     * userId
     */
    public String userId;

    /**
     * notes
     */
    public String notes;

    /**
     * state
     */
    public String state;

    /**
     * inTime
     */
    public String inTime;

    /**
     * postTime
     */
    public String postTime;

    public ExamineStep() {
    }

    /**
     * Absent keys become "" and explicit JSON nulls become the string "null", so the fields are
     * never null after this call.
     */
    public ExamineStep(JSONObject jObj) {
        this.id = jObj.optString("id");

        this.examId = jObj.optString("examId");

        this.userId = jObj.optString("userId");

        this.notes = jObj.optString("notes");

        this.state = jObj.optString("state");

        this.inTime = jObj.optString("inTime");

        this.postTime = jObj.optString("postTime");
    }

    /**
     * A step built with the no-argument constructor and never filled in serializes to "{}".
     */
    @Override
    public String toString() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("id", this.id);

            jObj.put("examId", this.examId);

            jObj.put("userId", this.userId);

            jObj.put("notes", this.notes);

            jObj.put("state", this.state);

            jObj.put("inTime", this.inTime);

            jObj.put("postTime", this.postTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj.toString();
    }
}
