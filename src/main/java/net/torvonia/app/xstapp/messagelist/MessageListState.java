/*
 * Keeps the activity and a map of string keys to long timestamps; each construction replaces the
 * static instance with the newest object.
 */
package net.torvonia.app.xstapp.messagelist;

import java.util.HashMap;
import java.util.Map;

public class MessageListState {
    private MessageListActivity activity;
    private static MessageListState instance;
    Map<String, Long> timestamps = new HashMap<>();
    public MessageListState(MessageListActivity activity) {
        this.activity = activity;
        instance = this;
    }

}
