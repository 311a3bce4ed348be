/*
 * Holds one approval record and converts it to and from JSON. The JSON constructor copies each key
 * with optString, so a missing key becomes "" and an explicit JSON null becomes the text "null".
 * chaoSongList and attachFiles hold nested JSON as raw text and fall back to "[]". toString builds
 * the reverse object, and any field still null is left out, because Android's JSONObject.put
 * removes a key whose value is null.
 */
package net.torvonia.app.xstapp.model.examine;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 审批 list中的 json中的data{}
 */
public class Examine {
    /**
     * Only six fields start as "" here, while the rest stay null; toString therefore leaves those
     * other keys out until they are set.
     */
    public Examine() {
        schoolId = "";
        schoolName = "";
        chaoSongList = "";
        attachFiles = "";
        czUserId = "";
        ckUserId = "";
    }

    /**
     * id
     */
    public String id;
    /**
     * examNo
     */
    public String examNo;

    /**
     * modelId
     */
    public String modelId;

    /**
     * fromUserId
     */
    public String fromUserId;

    /**
     * toUserId
     */
    public String toUserId;

    /**
     * modelData
     */
    public String modelData;

    /**
     * controls
     */
    public String controls;

    /**
     * state
     */
    public String state;

    /**
     * inTime
     */
    public String inTime;

    /**
     * stepList
     */
    public String stepList;

    /**
     * title
     */
    public String title;

    /**
     * schoolId
     */
    public String schoolId;

    /**
     * schoolName
     */
    public String schoolName;

    /**
     * chaoSongList
     */
    public String chaoSongList;

    /**
     * attachFiles
     */
    public String attachFiles;
    /**
     * czUserId,操作人ID
     */
    public String czUserId;

    /**
     * ckUserId,查看人ID
     */
    public String ckUserId;

    /**
     * Nested arrays or objects such as stepList, chaoSongList or modelData arrive as their JSON
     * text, because optString turns any value into a string.
     */
    public Examine(JSONObject jObj) {
        this.id = jObj.optString("id");

        this.examNo = jObj.optString("examNo");

        this.modelId = jObj.optString("modelId");

        this.fromUserId = jObj.optString("fromUserId");

        this.toUserId = jObj.optString("toUserId");

        this.modelData = jObj.optString("modelData");

        this.controls = jObj.optString("controls");

        this.state = jObj.optString("state");

        this.inTime = jObj.optString("inTime");

        this.stepList = jObj.optString("stepList");

        this.title = jObj.optString("title");

        this.schoolId = jObj.optString("schoolId");

        this.schoolName = jObj.optString("schoolName");

        this.chaoSongList = jObj.optString("chaoSongList");

        this.attachFiles = jObj.optString("attachFiles");
        this.czUserId = jObj.optString("czUserId");
        this.ckUserId = jObj.optString("ckUserId");
        // Both an absent key ("") and a JSON null ("null") become "[]", so callers can parse these
        // two fields as JSON arrays; for example "attachFiles": null ends as "[]".
        if (TextUtils.isEmpty(chaoSongList) || chaoSongList.equals("null")) {
            chaoSongList = "[]";
        }
        if (TextUtils.isEmpty(attachFiles) || attachFiles.equals("null")) {
            attachFiles = "[]";
        }
    }

    /**
     * Serialization failures are printed and swallowed, so the keys written before the failing put
     * are still returned.
     */
    @Override
    public String toString() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("id", this.id);

            jObj.put("examNo", this.examNo);

            jObj.put("modelId", this.modelId);

            jObj.put("fromUserId", this.fromUserId);

            jObj.put("toUserId", this.toUserId);

            jObj.put("modelData", this.modelData);

            jObj.put("controls", this.controls);

            jObj.put("state", this.state);

            jObj.put("inTime", this.inTime);

            jObj.put("stepList", this.stepList);

            jObj.put("title", this.title);

            jObj.put("schoolId", this.schoolId);

            jObj.put("schoolName", this.schoolName);

            jObj.put("chaoSongList", this.chaoSongList);

            jObj.put("attachFiles", this.attachFiles);
            jObj.put("czUserId", this.czUserId);
            jObj.put("ckUserId", this.ckUserId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj.toString();
    }

}
