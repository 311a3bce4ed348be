/*
 * Sizes a ListView, GridView or ExpandableListView to the full height of its content so it can be
 * nested without scrolling itself. Each method reads the view's adapter, builds rows through
 * getView with no recycled view, measures them unconstrained, and sums their heights plus divider
 * or row spacing. The total is written into the view's existing layout params. Call it after the
 * adapter and its data are set, and again whenever the data changes, since the height is a
 * snapshot; with no adapter the view is left untouched.
 */
package net.torvonia.app.xstapp.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 确定可以嵌套
 */

public class ListViewHeights {
    /**
     * 设置ListView的高度
     * @param listView
     */
    public static void setListViewHeight(ListView listView, boolean isEmptyRow) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        // Each row is built fresh with a null convertView and measured with measure(0, 0), an
        // UNSPECIFIED spec, so it reports its natural height regardless of the list's width; rows
        // the adapter returns as null add nothing.
        for (int i = 0, len = adapter.getCount(); i < len; i++) {
            // listAdapter.getCount()返回数据项的数目
            View listItem = adapter.getView(i, null, listView);
            if (listItem != null) {
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
        }
        int dividerHeight = listView.getDividerHeight();
        // When isEmptyRow is true and there are rows, one divider per gap is added here and the
        // final assignment adds another, so each gap counts twice: 3 rows of 50px with 2px
        // dividers give 154 normally and 158 with isEmptyRow.
        if (adapter.getCount() > 0 && isEmptyRow) {
            totalHeight += (dividerHeight * (adapter.getCount() - 1));
        }
        // The view must already have layout params, i.e. be inflated from a layout or added to a
        // parent, since the height is written into them.
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }

    /**
     * 设置GridView的高度
     * @param margin 行间距
     */
    public static void setGridViewHeight(GridView gridView, int columns, int margin) {
        ListAdapter adapter = gridView.getAdapter();
        if (adapter == null) {
            return;
        }
        // 获取列表项行数
        int rowCount;
        // Rows are rounded up, so 7 items in 3 columns give ceil(7 / 3.0) = 3 rows.
        rowCount = (int) Math.ceil((double) adapter.getCount() / columns);
        int totalHeight = 0;
        if (adapter.getCount() > 0) {
            // Only the first item is measured and every row is assumed to be that tall: 3 rows of
            // 100px with margin 10 give 3*100 + 2*10 = 320; with no items the height becomes 0.
            View listItem = adapter.getView(0, null, gridView);
            listItem.measure(0, 0);
            // 计算总的高度
            totalHeight = listItem.getMeasuredHeight() * rowCount + (rowCount - 1) * margin;
        }
        // 重新设置高度
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = totalHeight;
        gridView.setLayoutParams(params);
    }

    /**
     * 设置ExpandableListView的高度
     * @param listView
     */
    public static void setExpandableListViewHeight(ExpandableListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = adapter.getCount(); i < len; i++) {
            // listAdapter.getCount()返回数据项的数目
            View listItem = adapter.getView(i, null, listView);
            // Each row view returned by the adapter is measured directly, so getView must return a
            // non-null view here.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Same formula as setListViewHeight without the isEmptyRow extra: 4 rows of 40px with a
        // 1px divider give 160 + 3 = 163.
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }
}
