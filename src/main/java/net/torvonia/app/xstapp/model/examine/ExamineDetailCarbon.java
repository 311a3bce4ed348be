/*
 * Holds one carbon-copy recipient entry of an approval flow, with the same seven string fields as
 * an approval step. It can be built from raw JSON text or from a parsed JSONObject, and toString
 * writes the fields back out as a JSON object string.
 */
package net.torvonia.app.xstapp.model.examine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 审批流</br>
 * 抄送人
 */

public class ExamineDetailCarbon {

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

    public ExamineDetailCarbon() {
    }

    /**
     * Malformed text throws JSONException inside JSONObject's constructor, which is caught here,
     * so every field stays null and toString then returns "{}".
     */
    public ExamineDetailCarbon(String str) {
        try {
            JSONObject jObj = new JSONObject(str);
            this.id = jObj.optString("id");

            this.examId = jObj.optString("examId");

            this.userId = jObj.optString("userId");

            this.notes = jObj.optString("notes");

            this.state = jObj.optString("state");

            this.inTime = jObj.optString("inTime");

            this.postTime = jObj.optString("postTime");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * A missing key yields "", while an explicit JSON null yields the text "null".
     */
    public ExamineDetailCarbon(JSONObject jObj) {
        this.id = jObj.optString("id");

        this.examId = jObj.optString("examId");

        this.userId = jObj.optString("userId");

        this.notes = jObj.optString("notes");

        this.state = jObj.optString("state");

        this.inTime = jObj.optString("inTime");

        this.postTime = jObj.optString("postTime");
    }

    /**
     * Null fields are dropped from the output because put with a null value removes the key; a
     * parsed instance always has all seven keys.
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
