/*
 * Holds one select option of an approval control, made of a value, its display text and a sort
 * key. It reads these from a JSONObject and writes them back through toString.
 */
package net.torvonia.app.xstapp.model.examine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 审批控件--select option选项 val., </br>
 * 是 List<ItemOption> 的一个子元素
 */

public class ItemOption {

    /**
     * value
     */
    public String value;

    /**
     * sort
     */
    public String sort;

    /**
     * text
     */
    public String text;

    /**
     * Fields come back as text even when the JSON holds numbers; a sort of 2 is stored as "2".
     */
    public ItemOption(JSONObject jObj) {
        this.value = jObj.optString("value");

        this.text = jObj.optString("text");

        this.sort = jObj.optString("sort");

    }

    /**
     * Only these three keys appear, so the result can be parsed back by the JSONObject
     * constructor.
     */
    @Override
    public String toString() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("value", this.value);

            jObj.put("text", this.text);

            jObj.put("sort", this.sort);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj.toString();
    }
}
