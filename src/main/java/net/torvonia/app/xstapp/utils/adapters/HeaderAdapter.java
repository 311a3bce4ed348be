/*
 * Adds an optional header view as the first row of a RecyclerView list. When a header is set,
 * position 0 gets view type 1 and a holder wrapping that view, and each later position is shifted
 * down by one before subclasses bind data. Subclasses supply the data count and the item holders
 * and bind both kinds of row.
 */
package net.torvonia.app.xstapp.utils.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public abstract class HeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private int headerType = 1;
    private int normalType = 0;
    private View headerView;

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    public abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent);
    public abstract void onBindHeaderViewHolder(RecyclerView.ViewHolder holder);
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int dataPosition);
    public abstract int getDataCount();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == headerType) {
            // The holder wraps the stored view itself, so the same View instance serves as the
            // header rather than one inflated from parent.
            return new HeaderViewHolder(headerView);
        } else {
            return onCreateItemViewHolder(parent);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == headerType) {
            onBindHeaderViewHolder(holder);
        } else {
            onBindItemViewHolder(holder, getDataPosition(position));
        }
    }

    /**
     * 将列表位置转换为数据位置（有头部时减去头部占用的一项）
     *
     * @param position 列表中的位置
     * @return 数据中的位置
     */
    private int getDataPosition(int position) {
        // With a header and three data items the count is 4, and list position 2 binds data index
        // 1.
        return headerView == null ? position : position - 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 && headerView != null) {
            return headerType;
        } else {
            return normalType;
        }
    }

    @Override
    public int getItemCount() {
        return getDataCount() + (headerView == null ? 0 : 1);
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }
}
