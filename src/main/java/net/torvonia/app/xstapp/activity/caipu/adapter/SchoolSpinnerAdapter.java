/*
 * Feeds school names from the given list into a dropdown, one recycled row per school, with the
 * row position as item id.
 */
package net.torvonia.app.xstapp.activity.caipu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.model.caipu.CaipuSchool;

/**
 * 选择学校的下拉项：显示学校名称（管理的学校带“(管理员)”）
 */
public class SchoolSpinnerAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Kept by reference, so changes to the caller's list show after notifyDataSetChanged.
     */
    private final ArrayList<CaipuSchool> schools;

    public SchoolSpinnerAdapter(Context context, ArrayList<CaipuSchool> schools) {
        this.context = context;
        this.schools = schools;
    }

    @Override
    public int getCount() {
        return schools.size();
    }

    @Override
    public CaipuSchool getItem(int position) {
        return schools.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * BaseAdapter also uses this view for the open dropdown, since getDropDownView is not
     * overridden.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is offered; a reused row just gets its name
        // replaced.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_school_spinner, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.school_spinner_name)).setText(schools.get(position).schoolName);
        return convertView;
    }
}
