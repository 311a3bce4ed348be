/*
 * Shows three switches for message alerts and writes each change to SharedPreferences as it
 * happens. The notification switch also updates the live flag on the message store, so it takes
 * effect at once. The ring and vibrate switches only persist their key and rely on XSTApp reading
 * it back.
 */
package net.torvonia.app.xstapp.activity;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.widget.CompoundButton;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;

/**
 * 消息提醒设置：新消息通知开关（MessageManager.notificationsEnabled），
 * 以及提醒时的声音、振动（XSTApp.isRingOn / isVibrateOn 读的 "ringOn"、"vibrateOn"）
 */
public class NIMConfigActivity extends CenterTitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nim_config);
        setupToolbar();
        setToolbarTitle("消息提醒");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SwitchCompat notifySwitch = (SwitchCompat) findViewById(R.id.switch_notify);
        // The initial state comes from the in-memory store flag and is set before the listener is
        // attached, so it does not trigger a write.
        notifySwitch.setChecked(XSTApp.instance.getStore().notificationsEnabled);
        notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                XSTApp.instance.getStore().notificationsEnabled = isChecked;
                // apply() saves asynchronously, so the toggle does not block the UI thread on
                // disk.
                XSTApp.instance.getPrefs().edit().putBoolean("notificationsEnabled", isChecked).apply();
            }
        });
        bindPref((SwitchCompat) findViewById(R.id.switch_ring), "ringOn", XSTApp.instance.isRingOn());
        bindPref((SwitchCompat) findViewById(R.id.switch_vibrate), "vibrateOn", XSTApp.instance.isVibrateOn());
    }

    /**
     * Checks the switch before attaching the listener, so only user toggles write key to the
     * preferences, not this initial setChecked.
     */
    private void bindPref(SwitchCompat view, final String key, boolean value) {
        view.setChecked(value);
        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                XSTApp.instance.getPrefs().edit().putBoolean(key, isChecked).apply();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
