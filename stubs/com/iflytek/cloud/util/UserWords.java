// Stand-in for iflytek's UserWords: the user-word list uploaded as a lexicon.
package com.iflytek.cloud.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class UserWords {
    private final List<String> words = new ArrayList<>();

    public void putWord(String word) {
        words.add(word);
    }

    /** The lexicon text: {"userword":[{"name":"default","words":[...]}]}. */
    @Override
    public String toString() {
        try {
            JSONObject group = new JSONObject().put("name", "default").put("words", new JSONArray(words));
            return new JSONObject().put("userword", new JSONArray().put(group)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
