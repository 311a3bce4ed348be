/*
 * Keeps the interactive app list as a map from appId to AppInfo. The constructor fills it from a
 * SharedPreferences string keyed by the current account. fetchAppList requests the status
 * endpoint; on success parseAppList replaces the map and stores the raw JSON back under that key,
 * then each listener in the set is told the list changed. getAppInfo reads the map and returns
 * null for an unknown id.
 */
package net.torvonia.app.xstapp.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.model.AppInfo;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class InteractiveAppManager {
    private HashMap<Integer, AppInfo> appInfos;
    private static InteractiveAppManager instance;
    private Set<AppListListener> listeners;
    private SharedPreferences preferences;
    private Context context;

    /**
     * The instance is built with XSTApp.instance, and its cache key uses currentAccount as it was
     * at that moment; a later account switch does not reload the cached list here.
     */
    public static InteractiveAppManager getInstance() {
        if (instance == null) {
            instance = new InteractiveAppManager(XSTApp.instance);
        }
        return instance;
    }

    public InteractiveAppManager(Context context) {
        this.appInfos = new HashMap<>();
        this.listeners = new HashSet<>();
        this.context = context;
        preferences = this.context.getSharedPreferences("_interactive", Context.MODE_PRIVATE);
        loadCache(preferences.getString("_InteractiveItems" + XSTApp.instance.currentAccount, ""));
    }

    public interface AppListListener {
        void onAppListUpdated();
    }

    public void fetchAppList() {
        XSTApp.instance.getRequestManager().fetchStatus(new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, String message, JSONObject jsonObject, int errno) {
                Log.e("88888888", "getAppList=" + message+jsonObject );
                if (success) {
                    parseAppList(jsonObject);
                    // Listeners run only after parseAppList returns, so they see the new map; on
                    // failure nobody is notified and the old map stays.
                    for (AppListListener listener : listeners) {
                        listener.onAppListUpdated();
                    }
                }
            }
        });
    }

    @Nullable
    public AppInfo getAppInfo(int appId) {
        return appInfos.get(appId);
    }

    private void parseAppList(JSONObject jsonObject) {
        try {
            JSONArray data = jsonObject.optJSONArray("data");
            // A missing or non-array data field returns before clearing, so the previous map and
            // the stored cache are both kept.
            if (data == null) return;
            appInfos.clear();
            for (int i = 0; i < data.length(); i++) {
                JSONObject object = data.getJSONObject(i);
                AppInfo app = new AppInfo();
                // optInt yields 0 when appId is absent, and put overwrites, so entries with the
                // same id keep only the last one.
                app.appId = object.optInt("appId");
                app.appName = object.optString("appName");
                app.appTitle = object.optString("appTitle");
                app.imgIcon = object.optString("imgIcon");
                app.indexUrl = object.optString("indexUrl");
                appInfos.put(app.appId, app);
            }
            // Written only after every entry parsed; if an entry throws, the map is left cleared
            // and partly refilled while the stored cache keeps its old content.
            preferences.edit().putString("_InteractiveItems" + XSTApp.instance.currentAccount, jsonObject.toString()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadCache(String cache) {
        // A blank cache leaves the map empty until fetchAppList succeeds; a valid one goes through
        // parseAppList, which also writes it back under the current key.
        if (CommonUtils.isBlank(cache)) return;
        try {
            JSONObject jsonObject = new JSONObject(cache);
            parseAppList(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
