/*
 * Builds a lazily cached list of Emojicon objects by parsing a fixed JSON array of strings with
 * org.json. getEmojicons is the only entry point. Its first call parses ARRAY and fills the static
 * list. Later calls return that same list, so every caller shares one mutable instance.
 */
package com.rockerhieu.emojicon.emoji;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Custom {
    public static final String ARRAY = "[\"\uD83D\uDE04\",\"\uD83D\uDE0A\",\"\uD83D\uDE03\",\"\u263A\"," +
            "\"\uD83D\uDE0F\",\"\uD83D\uDE0D\",\"\uD83D\uDE18\",\"\uD83D\uDE1A\"," +
            "\"\uD83D\uDE33\",\"\uD83D\uDE0C\",\"\uD83D\uDE06\",\"\uD83D\uDE01\"," +
            "\"\uD83D\uDE09\",\"\uD83D\uDE1C\",\"\uD83D\uDE1D\",\"\uD83D\uDE00\"," +
            "\"\uD83D\uDE19\",\"\uD83D\uDE1B\",\"\uD83D\uDE34\",\"\uD83D\uDE1F\"," +
            "\"\uD83D\uDE2C\",\"\uD83D\uDE12\",\"\uD83D\uDE05\",\"\uD83D\uDE13\"," +
            "\"\uD83D\uDE25\",\"\uD83D\uDE14\",\"\uD83D\uDE1E\",\"\uD83D\uDE16\"," +
            "\"\uD83D\uDE28\",\"\uD83D\uDE30\",\"\uD83D\uDE23\",\"\uD83D\uDE22\"," +
            "\"\uD83D\uDE2D\",\"\uD83D\uDE02\",\"\uD83D\uDE32\",\"\uD83D\uDE31\"," +
            "\"\uD83D\uDE20\",\"\uD83D\uDE21\",\"\uD83D\uDE24\",\"\uD83D\uDE2A\"" +
            ",\"\uD83D\uDE0B\",\"\uD83D\uDE37\",\"\uD83D\uDE0E\",\"\uD83D\uDE35\"" +
            ",\"\uD83D\uDE08\",\"\uD83D\uDC7F\",\"\uD83D\uDE07\",\"\uD83D\uDC7D\"" +
            ",\"\u2764\",\"\uD83D\uDC94\",\"\uD83D\uDC95\",\"\uD83D\uDC9E\"," +
            "\"\uD83D\uDC98\",\"\uD83D\uDC96\",\"\u2728\",\"\uD83C\uDF1F\"," +
            "\"\uD83D\uDCAB\",\"\uD83D\uDCA5\",\"\uD83D\uDCA2\",\"\u2757\"," +
            "\"\u2753\",\"\u2755\",\"\u2754\",\"\uD83D\uDCA4\",\"\uD83D\uDCA8\"," +
            "\"\uD83D\uDCA6\",\"\uD83C\uDFB5\",\"\uD83D\uDD25\",\"\uD83D\uDC4D\"" +
            ",\"\uD83D\uDC4E\",\"\uD83D\uDC4C\",\"\uD83D\uDC4A\",\"\u270A\"," +
            "\"\u270C\",\"\uD83D\uDC4B\",\"\uD83D\uDC47\",\"\uD83D\uDC48\"," +
            "\"\uD83D\uDC49\",\"\uD83D\uDE4C\",\"\uD83D\uDE4F\",\"\uD83D\uDC46\"" +
            ",\"\uD83D\uDC4F\",\"\uD83D\uDCAA\",\"\uD83C\uDFC3\",\"\uD83D\uDC6B\"" +
            ",\"\uD83D\uDC6A\",\"\uD83D\uDC6C\",\"\uD83D\uDC6D\",\"\uD83D\uDE46\"" +
            ",\"\uD83D\uDE45\",\"\uD83D\uDC81\",\"\uD83D\uDE4B\",\"\uD83D\uDC70\"" +
            ",\"\uD83D\uDE4E\",\"\uD83D\uDE4D\",\"\uD83D\uDE47\",\"\uD83D\uDC8F\"" +
            ",\"\uD83D\uDC91\",\"\uD83D\uDC76\",\"\uD83D\uDC66\",\"\uD83D\uDC67\"" +
            ",\"\uD83D\uDC68\",\"\uD83D\uDC69\",\"\uD83D\uDC74\",\"\uD83D\uDC75\"" +
            ",\"\uD83D\uDC71\",\"\uD83D\uDE48\",\"\uD83D\uDE49\",\"\uD83D\uDE4A\"" +
            ",\"\uD83D\uDC8B\",\"\uD83D\uDCA7\",\"\uD83D\uDC42\",\"\uD83D\uDC40\"" +
            ",\"\uD83D\uDC43\",\"\uD83D\uDC45\",\"\uD83D\uDC8C\",\"\u2615\"," +
            "\"\uD83C\uDF75\",\"\uD83C\uDF76\",\"\uD83C\uDF7C\",\"\uD83C\uDF7A\"" +
            ",\"\uD83C\uDF78\",\"\uD83C\uDF77\",\"\uD83C\uDF74\",\"\uD83C\uDF55\"" +
            ",\"\uD83C\uDF54\",\"\uD83C\uDF5F\",\"\uD83C\uDF57\",\"\uD83C\uDF56\"" +
            ",\"\uD83C\uDF5A\",\"\uD83C\uDF5C\",\"\uD83C\uDF72\",\"\uD83C\uDF62\"" +
            ",\"\uD83C\uDF61\",\"\uD83C\uDF73\",\"\uD83C\uDF5E\",\"\uD83C\uDF69\"" +
            ",\"\uD83C\uDF6E\",\"\uD83C\uDF66\",\"\uD83C\uDF68\",\"\uD83C\uDF67\"" +
            ",\"\uD83C\uDF82\",\"\uD83C\uDF6A\",\"\uD83C\uDF6B\",\"\uD83C\uDF6C\"" +
            ",\"\uD83C\uDF6D\",\"\uD83C\uDF6F\",\"\uD83C\uDF4E\",\"\uD83C\uDF4F\"" +
            ",\"\uD83C\uDF4A\",\"\uD83C\uDF4B\",\"\uD83C\uDF52\",\"\uD83C\uDF47\"" +
            ",\"\uD83C\uDF49\",\"\uD83C\uDF53\",\"\uD83C\uDF51\",\"\uD83C\uDF48\"" +
            ",\"\uD83C\uDF4C\",\"\uD83C\uDF50\",\"\uD83C\uDF4D\",\"\uD83C\uDF60\"" +
            ",\"\uD83C\uDF46\",\"\uD83C\uDF45\",\"\uD83C\uDF3D\",\"1\u20E3\"" +
            ",\"2\u20E3\",\"3\u20E3\",\"4\u20E3\",\"5\u20E3\",\"6\u20E3\",\"7" +
            "\u20E3\",\"8\u20E3\",\"9\u20E3\",\"0\u20E3\",\"\uD83D\uDD1F\",\"#" +
            "\u20E3\",\"\u25C0\",\"\u25B6\",\"\uD83D\uDD3C\",\"\u21A9\",\"\u2B06" +
            "\",\"\u2B07\",\"\u2B05\",\"\u27A1\",\"\u2197\",\"\u2196\",\"\u2198" +
            "\",\"\u2199\",\"\u23EB\",\"\u23EC\",\"\uD83D\uDD24\"]";
    /**
     * Stays null until the first getEmojicons call, then holds the parsed result for the rest of
     * the process.
     */
    private static List<Emojicon> list;

    /**
     * Never returns null: the list is created before parsing starts.
     */
    public static List<Emojicon> getEmojicons() {
        if (list == null){
            // The list is assigned before parsing, so if parsing throws, it keeps any entries
            // added so far. Because it is no longer null, later calls return that partial list
            // without parsing again.
            list = new ArrayList<Emojicon>();
            try {
                JSONArray array = new JSONArray(ARRAY);
                // Entries are added in array order, one Emojicon per JSON string, so list index i
                // matches ARRAY entry i.
                for (int i = 0; i < array.length(); i++) {
                    String string = array.getString(i);
                    list.add(new Emojicon(string));
                }
            } catch (Exception e) {
                // Parse errors are only printed, not rethrown. The caller gets an empty or partial
                // list instead of an exception.
                e.printStackTrace();
            }
        }

        // Returns the cached list itself, not a copy, so changes made through it are seen by all
        // later callers.
        return list;
    }
}
