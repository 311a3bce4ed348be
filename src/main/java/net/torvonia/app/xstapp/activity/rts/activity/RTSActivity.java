/*
 * Keeps a doodle board in step with one contact over custom notifications. Local strokes arrive
 * through onStroke and clears come from the button; send wraps each one as a JSON object with type
 * "rts" and an action and sends it peer to peer. The observer registered in onCreate passes
 * notifications from that same account to onPeerEvent, which draws strokes, clears the board, or
 * shows a toast for an invite. The observer is removed in onDestroy.
 */
package net.torvonia.app.xstapp.activity.rts.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.activity.rts.doodle.DoodleView;
import net.torvonia.app.xstapp.utils.NameResolver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 和单个联系人共享的白板：每画完一笔，以云信自定义通知（type "rts"）发给对方，
 * 收到对方的笔画就画上来；清空也同步给对方。
 */
public class RTSActivity extends CenterTitleActivity implements DoodleView.OnStrokeListener {

    /** 发起方 */
    public static final int MODE_OUTGOING = 1;

    /**
     * Peer account from the intent; both the outgoing session id and the incoming sender filter
     * use it.
     */
    private String account;
    private DoodleView doodleView;

    /**
     * Notifications from any other account are ignored.
     */
    private Observer<CustomNotification> notificationObserver = new Observer<CustomNotification>() {
        @Override
        public void onEvent(CustomNotification notification) {
            if (account.equals(notification.getFromAccount())) {
                onPeerEvent(notification.getContent());
            }
        }
    };

    /**
     * mode decides whether onCreate sends an invite; MODE_OUTGOING does.
     */
    public static void start(Context context, String account, int mode) {
        Intent intent = new Intent(context, RTSActivity.class);
        intent.putExtra("account", account);
        intent.putExtra("mode", mode);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rts);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        account = getIntent().getStringExtra("account");
        setToolbarTitle("白板 - " + new NameResolver().resolveName(account));

        doodleView = (DoodleView) findViewById(R.id.rts_doodle);
        doodleView.setOnStrokeListener(this);
        findViewById(R.id.rts_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doodleView.clear();
                // The local board is cleared first, then the peer is told to clear too.
                send("clear", null);
            }
        });
        NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(notificationObserver, true);
        // A missing mode extra defaults to MODE_OUTGOING, so the invite is sent.
        if (getIntent().getIntExtra("mode", MODE_OUTGOING) == MODE_OUTGOING) {
            send("invite", null);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters with false, undoing the registration made in onCreate so no more events
        // reach this activity.
        NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(notificationObserver, false);
        super.onDestroy();
    }

    @Override
    public void onStroke(List<Float> points, int color, int width) {
        try {
            JSONObject stroke = new JSONObject();
            // The points go as a JSON array of numbers, in list order.
            stroke.put("points", new JSONArray(points));
            stroke.put("color", color);
            stroke.put("width", width);
            send("stroke", stroke);
        } catch (JSONException e) {
            Timber.e(e, "stroke");
        }
    }

    private void send(String action, JSONObject content) {
        try {
            // Without a payload an empty object is used; with one, type and action are added to
            // that same object.
            if (content == null) {
                content = new JSONObject();
            }
            content.put("type", "rts");
            content.put("action", action);
        } catch (JSONException e) {
            Timber.e(e, "rts %s", action);
            // A failed put sends nothing.
            return;
        }
        CustomNotification notification = new CustomNotification();
        notification.setSessionId(account);
        // A P2P session addressed to the peer account.
        notification.setSessionType(SessionTypeEnum.P2P);
        notification.setContent(content.toString());
        NIMClient.getService(MsgService.class).sendCustomNotification(notification).setCallback(new RequestCallbackWrapper<Void>() {
            @Override
            public void onResult(int code, Void result, Throwable exception) {
                // Any code other than 200 shows a toast; the stroke stays drawn on the local
                // board.
                if (code != 200) {
                    Toast.makeText(RTSActivity.this, "白板同步失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void onPeerEvent(String content) {
        try {
            JSONObject json = new JSONObject(content);
            // Notifications without type "rts" are skipped, so other custom notifications from the
            // same account do not reach the board.
            if (!"rts".equals(json.optString("type"))) {
                return;
            }
            String action = json.optString("action");
            if ("stroke".equals(action)) {
                // A stroke without points throws and ends in the catch below; color and width fall
                // back to 0 when missing.
                JSONArray array = json.getJSONArray("points");
                List<Float> points = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // Numbers come back as doubles and are narrowed to float, the element type
                    // addStroke takes.
                    points.add((float) array.getDouble(i));
                }
                doodleView.addStroke(points, json.optInt("color"), json.optInt("width"));
            } else if ("clear".equals(action)) {
                doodleView.clear();
            } else if ("invite".equals(action)) {
                // An invite only shows a toast; the board is left unchanged.
                Toast.makeText(this, "对方打开了白板", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            Timber.e(e, "rts %s", content);
        }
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
