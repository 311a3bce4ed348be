package net.torvonia.app.xstapp.interactive.examine.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.List;

import net.torvonia.app.xstapp.R;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class EXView extends FrameLayout {

    public ViewOptions options;
    /**
     * Only stored here; setActionListener is the sole place it is assigned.
     */
    public OnActionListener listener;

    public EXView (Context context, ViewOptions opts) {
        super(context);
        setOptions(opts);
    }

    /**
     * Every call replaces the options and reruns init, which adds the subclass's views again.
     */
    public void setOptions (ViewOptions options) {
        this.options = options;
        init();
    }

    /**
     * 初始化
     */
    protected abstract void init ();

    public void setActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    protected void addDivider (LinearLayout container) {
        View view = new View(getContext());
        // Adds a full-width line, one R.dimen.dp high, to the end of the given container.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.dp));
        view.setBackgroundColor(getResources().getColor(R.color.gary_section));
        container.addView(view, lp);
    }

    public abstract boolean isValid();

    public abstract List<JSONObject> getValue();

    /**
     * Reads a field descriptor once. Missing numbers become 0, missing strings become empty,
     * missing booleans become false and missing arrays become null. "options" holds choice
     * entries, and "items" holds nested field descriptors.
     */
    public static class ViewOptions {
        public final JSONObject json;
        public final int type, min, max, sort;
        public final String title, unit, format, tips, rule;
        public final boolean multiple, required;
        public final JSONArray items;
        public final JSONArray optionList;

        public ViewOptions (JSONObject json) {
            this.json = json;

            type = json.optInt("type");
            min = json.optInt("min");
            max = json.optInt("max");
            sort = json.optInt("sort");

            title = json.optString("title");
            unit = json.optString("unit");
            format = json.optString("format");
            tips = json.optString("tips");
            rule = json.optString("rule");

            multiple = json.optBoolean("multiple");
            required = json.optBoolean("required");

            items = json.optJSONArray("items");
            optionList = json.optJSONArray("options");
        }
    }

    public interface OnActionListener {
        /**
         * 特定行为回调
         * @param view
         * @param type
         */
        void onAction (EXView view, int type);
    }

    /**
     * Maps a descriptor type to a field class: 0, 1 and 2 give a text input, 3 a radio group, 4 a
     * checkbox group, 5 a date group, 6 a single date, 7 a photo field and 8 a layout group. Any
     * other type returns null. A descriptor without a type reads as 0 and becomes a text input.
     */
    public static EXView create (Context context, ViewOptions options) {

        if (options.type == 2 || options.type == 0 || options.type == 1) {
            return new EXInputView(context, options);
        }

        if (options.type == 8) {
            return new EXViewLayoutGroup(context, options);
        }

        if (options.type == 6) {
            return new EXDateInputView(context, options);
        }

        if (options.type == 5) {
            return new EXViewDateGroup(context, options);
        }

        if (options.type == 3) {
            return new EXVIewRadioGroup(context, options);
        }

        if (options.type == 4) {
            return new EXViewCheckboxGroup(context, options);
        }

        if (options.type == 7) {
            return new EXViewPhoto(context, options);
        }

        return null;
    }

    /**
     * Returns null when the string is not valid JSON or when construction throws, as well as for
     * an unknown type.
     */
    public static EXView createFromJson(Context ctx, String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);

            return create(ctx, new ViewOptions(json));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }
}
