/*
 * Builds the view for one day's menu from a CaiPuWeek and reads the edited menu back as JSON. The
 * constructor fills the date label and the dish box, then applies the edit switch. getContent
 * copies the week's ids and times and takes the dish text from the box. getContentWithstate adds
 * the editing flag that the constructor stored on the week.
 */
package net.torvonia.app.xstapp.ui;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.model.caipu.CaiPuWeek;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 一天的菜谱：星期和日期，下面是菜品。可编辑时菜品是输入框；
 * showState 为 true 时以清空的状态显示（原菜品作为提示）。
 */
public class CaipuItemView extends LinearLayout {

    /**
     * Placeholder shown as a hint when there is no menu, and written back by getContent when the
     * box is left empty.
     */
    private static final String NO_CAIPU = "目前暂无菜谱";

    private final CaiPuWeek week;
    private final EditText cookText;

    public CaipuItemView(Context context, CaiPuWeek week, boolean canEdit, boolean showState) {
        super(context);
        this.week = week;
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_caipu_item, this);
        TextView dateText = (TextView) findViewById(R.id.caipu_item_date);
        cookText = (EditText) findViewById(R.id.caipu_item_cook);
        // The label is the weekday name, two spaces, then month and day in MM-dd form.
        dateText.setText(CommonUtils.weekdayName(week.date) + "  "
                + new SimpleDateFormat("MM-dd", Locale.CHINA).format(CommonUtils.parseDate(week.date)));
        // Stored on the shared week object so that getContentWithstate can later report the state
        // this view was built with.
        week.isEditing = showState;
        // In both cases the dish goes into the hint and the box stays empty. If nothing is then
        // typed, getContent sends the placeholder rather than the earlier dish.
        if (showState || NO_CAIPU.equals(week.cook)) {
            cookText.setHint(week.cook);
        } else {
            cookText.setText(week.cook);
        }
        setCanEdit(canEdit);
    }

    public void setCanEdit(boolean canEdit) {
        // Turning off focus-in-touch-mode as well keeps a disabled box from taking focus when
        // tapped.
        cookText.setEnabled(canEdit);
        cookText.setFocusableInTouchMode(canEdit);
    }

    /**
     * 这一天的菜谱（CaiPuWeek 的字段），菜品取输入框的内容，空为“目前暂无菜谱”
     */
    public JSONObject getContent() {
        JSONObject json = new JSONObject();
        String cook = cookText.getText().toString().trim();
        try {
            json.put("cook_id", week.cook_id);
            json.put("date", week.date);
            // Text that is empty after trimming, including whitespace only, is saved as the
            // placeholder, so "cook" is never sent empty.
            json.put("cook", cook.length() == 0 ? NO_CAIPU : cook);
            json.put("user_id", week.user_id);
            json.put("school_id", week.school_id);
            json.put("intime", week.intime);
        } catch (JSONException e) {
            Timber.e(e, "caipu %s", week.date);
        }
        return json;
    }

    /**
     * getContent 加上是否处于清空后的编辑状态
     */
    public JSONObject getContentWithstate() {
        // Reuses getContent, so the dish rules are the same and only the isEditing key is added.
        JSONObject json = getContent();
        try {
            json.put("isEditing", week.isEditing);
        } catch (JSONException e) {
            Timber.e(e, "caipu %s", week.date);
        }
        return json;
    }
}
