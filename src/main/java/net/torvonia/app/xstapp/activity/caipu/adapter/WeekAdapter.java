/*
 * Lists a week of menu days, one row per CaiPuWeek entry. Each row is an empty FrameLayout holder,
 * and every bind places a fresh CaipuItemView for that day into it.
 */
package net.torvonia.app.xstapp.activity.caipu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import net.torvonia.app.xstapp.model.caipu.CaiPuWeek;
import net.torvonia.app.xstapp.ui.CaipuItemView;

/**
 * 一周菜谱列表，每天一行（CaipuItemView）
 */
public class WeekAdapter extends RecyclerView.Adapter<WeekAdapter.DayHolder> {

    private final Context context;
    private final ArrayList<CaiPuWeek> weeks;
    /**
     * Passed unchanged to every CaipuItemView built for a row.
     */
    private final boolean editable;

    public WeekAdapter(Context context, ArrayList<CaiPuWeek> weeks, boolean editable) {
        this.context = context;
        this.weeks = weeks;
        this.editable = editable;
    }

    @Override
    public DayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout frame = new FrameLayout(context);
        // Full width and content height, so each day row grows with its CaipuItemView.
        frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new DayHolder(frame);
    }

    @Override
    public void onBindViewHolder(DayHolder holder, int position) {
        // A recycled holder still holds the previous day's view, so that view is removed before
        // the new one is added; otherwise the rows would stack.
        holder.frame.removeAllViews();
        holder.frame.addView(new CaipuItemView(context, weeks.get(position), editable, false));
    }

    @Override
    public int getItemCount() {
        return weeks.size();
    }

    static class DayHolder extends RecyclerView.ViewHolder {
        final FrameLayout frame;

        DayHolder(FrameLayout frame) {
            super(frame);
            this.frame = frame;
        }
    }
}
