/*
 * Holds one flag that a POST to the open-experience URL turns on when the response's data field
 * equals 1; isAudioChatEnabled returns it, while isRtsEnabled always returns false.
 */
package net.torvonia.app.xstapp.manager;

import java.util.HashMap;

import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.utils.ApiUrls;

import org.json.JSONObject;

import timber.log.Timber;

public class FeatureToggle {
    /**
     * Stays false until open's callback succeeds with data 1, and nothing sets it back to false,
     * so a later response with another status leaves it true.
     */
    private boolean enabled = false;

    public void open(){
        XSTApp.instance.getRequestManager().sendRequest("POST", ApiUrls.openExperienceUrl,new HashMap<String, Object>(),new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, String message, JSONObject jsonObject, int errno) {
                if(success){
                    int status = jsonObject.optInt("data",0);
                    if(status == 1){
                        enabled = true;
                    }
                    Timber.d("allEnable:%s",enabled);
                }
            }
        });
    }

    public boolean isAudioChatEnabled() {
        return enabled;
    }

    public boolean isRtsEnabled() {
        return false;
    }
}
