/*
 * Describes one form control of an approval template, read from a JSONObject with every value kept
 * as a string. Numeric, boolean and nested values are not typed: sort, required or maxLength come
 * through as their text, and items and options come through as raw JSON text for later parsing.
 */
package net.torvonia.app.xstapp.model.examine;

import org.json.JSONObject;

/**
 * 审批控件list
 */

public class ExamineItem {

    /**
     * dataSource
     */
    public String dataSource;

    /**
     * sort
     */
    public String sort;

    /**
     * format
     */
    public String format;

    /**
     * type
     */
    public String type;

    /**
     * id
     */
    public String id;

    /**
     * unit
     */
    public String unit;

    /**
     * title
     */
    public String title;

    /**
     * default
     */
    public String default_item;

    /**
     * maxLength
     */
    public String maxLength;

    /**
     * items
     */
    public String items;

    /**
     * minLength
     */
    public String minLength;

    /**
     * rule
     */
    public String rule;

    /**
     * value
     */
    public String value;

    /**
     * tips
     */
    public String tips;

    /**
     * required
     */
    public String required;

    /**
     * multiple
     */
    public String multiple;

    /**
     * options
     */
    public String options;

    /**
     * The JSON key "default" is stored in default_item because default is a reserved word in Java;
     * optString turns a nested array under "options" into its JSON text, and an absent key into
     * "".
     */
    public ExamineItem(JSONObject jObj) {
        this.dataSource = jObj.optString("dataSource");

        this.sort = jObj.optString("sort");

        this.format = jObj.optString("format");

        this.type = jObj.optString("type");

        this.id = jObj.optString("id");

        this.unit = jObj.optString("unit");

        this.title = jObj.optString("title");

        this.default_item = jObj.optString("default");

        this.maxLength = jObj.optString("maxLength");

        this.items = jObj.optString("items");

        this.minLength = jObj.optString("minLength");

        this.rule = jObj.optString("rule");

        this.value = jObj.optString("value");

        this.tips = jObj.optString("tips");

        this.required = jObj.optString("required");

        this.multiple = jObj.optString("multiple");

        this.options = jObj.optString("options");

    }

}
