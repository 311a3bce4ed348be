/*
 * Orders SortModel items by their sort letters: "@" entries come first, "#" entries come last, and
 * the rest follow String.compareTo.
 */
package net.torvonia.app.xstapp.utils;

import java.util.Comparator;

import net.torvonia.app.xstapp.model.SortModel;

/**
 * ＠排在最前
 * # 扔到最后
 * 其他按字母排序
 */
public class SortModelComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        // Items that are not SortModel throw ClassCastException here.
        SortModel a = (SortModel) lhs;
        SortModel b = (SortModel) rhs;
        return compareSortModels(a, b);

    }

    public int compareSortModels(SortModel a, SortModel b){
        // Equal letters return 0 before the special cases, so two "@" or two "#" items tie; ("@",
        // "#") gives -1 and ("#", "A") gives 1.
        if(a.getSortLetters().equals(b.getSortLetters())){
            return 0;
        }else if(b.getSortLetters().equals("#")||a.getSortLetters().equals("@")){ //b是井号，或者，a是＠
            return -1;
        }else if(a.getSortLetters().equals("#")||b.getSortLetters().equals("@")){ //a是井号，或者，b是@

            return 1;
        }else {
            return a.getSortLetters().compareTo(b.getSortLetters());
        }
    }
}
