package net.torvonia.app.xstapp.utils;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import java.util.Locale;

/**
 * 汉字转拼音（pinyin4j），用于联系人的字母索引和排序
 */
public class PinyinHelper {
    private static PinyinHelper instance;
    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    private PinyinHelper() {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static synchronized PinyinHelper getInstance() {
        if (instance == null) {
            instance = new PinyinHelper();
        }
        return instance;
    }

    /**
     * 每个汉字换成不带声调的小写拼音（多音字取第一个读音），其他字符原样保留，例如"张三a"为"zhangsana"
     */
    public String toPinyin(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            String[] pinyins = null;
            try {
                pinyins = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (pinyins != null && pinyins.length > 0) {
                sb.append(pinyins[0]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 存入联系人的 nameIndex，按它升序即按姓名拼音排序：首字母（A-Z，非字母开头为"#"）加大写拼音，
     * 例如"张三"为"ZZHANGSAN"
     */
    public String getNameIndex(String name) {
        String pinyin = toPinyin(name).toUpperCase(Locale.US);
        if (pinyin.length() == 0) {
            return "#";
        }
        String letter = pinyin.substring(0, 1);
        return (letter.matches("[A-Z]") ? letter : "#") + pinyin;
    }

    /**
     * 排序用的键：先比拼音，拼音相同再比原字，不同的名字不会相等
     */
    public String toSortKey(String name) {
        return toPinyin(name) + "\u0000" + (name == null ? "" : name);
    }
}
