/*
 * Provides one shared Collator for simplified Chinese, so that CollationKeys of mixed Chinese and
 * Latin text compare in that locale's order.
 */
package net.torvonia.app.xstapp.utils;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Locale;

/**
 * 中文排序键：按简体中文的排序规则（汉字按拼音）比较学校名、学科名等
 */
public class SortKeyProvider {
    private static SortKeyProvider instance;
    /**
     * The collator is created once along with the single instance and reused for every key.
     */
    private final Collator collator = Collator.getInstance(Locale.CHINA);

    public static synchronized SortKeyProvider getInstance() {
        if (instance == null) {
            instance = new SortKeyProvider();
        }
        return instance;
    }

    /**
     * null 当作空串
     */
    public CollationKey getSortKey(String text) {
        // Compare the returned keys with compareTo. A null name is treated as empty, so it sorts
        // before every non-empty name.
        return collator.getCollationKey(text == null ? "" : text);
    }
}
