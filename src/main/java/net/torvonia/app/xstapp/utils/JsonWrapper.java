/*
 * Keeps a JSONObject and serialises it back to a string. SessionSettings adds two boolean flags,
 * feedback and silenced, so a message session's settings can be copied into JSON, stored as a
 * string, parsed back and written onto a session again.
 */
package net.torvonia.app.xstapp.utils;

import net.torvonia.app.xstapp.model.XSTMessageSession;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonWrapper {
    protected JSONObject json;

    public JsonWrapper() {
        json = new JSONObject();
    }

    /**
     * A string that fails to parse is logged and replaced by an empty object, so the getters
     * return their false defaults instead of the constructor throwing.
     */
    public JsonWrapper(String jsonString) {
        try {
            json = new JSONObject(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
            json = new JSONObject();
        }
    }

    public String toJsonString() {
        return json.toString();
    }

    public static class SessionSettings extends JsonWrapper {
        public SessionSettings() {
            super();
        }

        public SessionSettings(XSTMessageSession session) {
            this();
            this.setFeedback(session.enableFeedBack);
            this.setSilenced(session.isSilenced);
        }

        public SessionSettings(String jsonString) {
            super(jsonString);
        }

        public void writeToSession(XSTMessageSession session) {
            session.enableFeedBack = this.isFeedback();
            session.isSilenced = this.isSilenced();
        }

        /**
         * Returns this so calls can be chained.
         */
        public SessionSettings setFeedback(boolean feedback) {
            try {
                json.put("feedback", feedback);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public boolean isFeedback() {
            // A missing key, or a value that can't be read as a boolean, yields false.
            return json.optBoolean("feedback", false);
        }

        public SessionSettings setSilenced(boolean silenced) {
            try {
                json.put("silenced", silenced);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public boolean isSilenced() {
            return json.optBoolean("silenced", false);
        }
    }
}
