package net.torvonia.app.xstapp.school;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.torvonia.app.xstapp.AppTestBase;
import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.interactive.InteractiveAdapter;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/** Helpers of the school-tool tests: tiles of the 学事通 tab, views by text, menus, dialogs, the backend as an account. */
public abstract class SchoolTestBase extends AppTestBase {

    /** Opens the 学事通 tab and taps the tile of one app once the school's list has arrived. */
    static void tapTile(MainActivity main, int appId) {
        main.findViewById(R.id.button3).performClick();
        if (!waitFor(() -> tile(main.getWindow().getDecorView(), appId) != null)) throw new AssertionError("no tile " + appId);
        tile(main.getWindow().getDecorView(), appId).performClick();
    }

    private static View tile(View v, int appId) {
        if (v.getTag() instanceof InteractiveAdapter.ItemData && ((InteractiveAdapter.ItemData) v.getTag()).appId == appId) return v;
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() instanceof InteractiveAdapter) {
            List<InteractiveAdapter.ItemData> items = ((InteractiveAdapter) ((RecyclerView) v).getAdapter()).getItems();
            for (int i = 0; i < items.size(); i++)
                if (items.get(i).appId == appId) ((RecyclerView) v).scrollToPosition(i + 1);   // 0 is the banner header
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View t = tile(((ViewGroup) v).getChildAt(i), appId);
            if (t != null) return t;
        }
        return null;
    }

    /** Like follow, keeping the controller for later lifecycle steps. */
    static <T extends Activity> ActivityController<T> followCtl(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName()))
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        return Robolectric.buildActivity(expected, next).setup();
    }

    /** Another screen covered this one and closed: stop, restart and resume it. */
    static void comeBack(ActivityController<?> ctl) {
        ctl.pause().stop().restart().resume();
        waitFor(() -> true);
    }

    /** Lets this much time pass on the main looper's clock. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps an item of the screen's toolbar menu. */
    static void tapMenu(Activity a, int id) {
        waitFor(() -> true);
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        waitFor(() -> true);
    }

    /** Presses the positive button of the dialog shown last (a TipDialog or a support AlertDialog). */
    static void confirmLatestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof AlertDialog) ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else d.findViewById(R.id.positiveview).performClick();
        waitFor(() -> true);
    }

    /** The first shown view under root whose text is exactly this. */
    static View viewWithText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View t = viewWithText(((ViewGroup) root).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    static View viewWithText(Activity a, String text) { return viewWithText(a.getWindow().getDecorView(), text); }

    /** Every shown text under root (a dialog's window, say), one per line. */
    static String screenText(View root) {
        if (root.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder(root instanceof TextView && ((TextView) root).length() > 0 ? ((TextView) root).getText() + "\n" : "");
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) sb.append(screenText(((ViewGroup) root).getChildAt(i)));
        return sb.toString();
    }

    /** Calls the backend as the account of this mobile (password 123456): a JSON body, or else form parameters. */
    static JSONObject api(String mobile, String path, String jsonBody, String... form) throws Exception {
        String token = new JSONObject(post("/OAuth/Token", null, "grant_type=password&username=" + mobile + "&password=123456"))
                .getString("access_token");
        StringBuilder f = new StringBuilder("p=0");
        for (int i = 0; i + 1 < form.length; i += 2) f.append('&').append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        return new JSONObject(post(path, token, jsonBody != null ? jsonBody : f.toString()));
    }

    private static String post(String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server().port() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
        return new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
    }
}
