package net.torvonia.app.xstapp.school;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import net.torvonia.app.xstapp.AppTestBase;
import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.interactive.InteractiveAdapter;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Helpers of the school-tool tests: tiles of the 学事通 tab, views by tag or text, the backend as another account. */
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
            RecyclerView list = (RecyclerView) v;
            java.util.List<InteractiveAdapter.ItemData> items = ((InteractiveAdapter) list.getAdapter()).getItems();
            for (int i = 0; i < items.size(); i++)
                if (items.get(i).appId == appId) list.scrollToPosition(i + 1);   // position 0 is the banner header
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = tile(((ViewGroup) v).getChildAt(i), appId);
                if (t != null) return t;
            }
        return null;
    }

    /** Builds and shows the activity that `from` started last, keeping its controller for later lifecycle steps. */
    static <T extends Activity> org.robolectric.android.controller.ActivityController<T> followCtl(Activity from, Class<T> expected) {
        android.content.Intent next = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName()))
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        return org.robolectric.Robolectric.buildActivity(expected, next).setup();
    }

    /** Builds and shows the activity that `from` started last for a result. */
    static <T extends Activity> T followForResult(Activity from, Class<T> expected) {
        org.robolectric.shadows.ShadowActivity.IntentForResult next = org.robolectric.Shadows.shadowOf(from).peekNextStartedActivityForResult();
        if (next == null || !next.intent.getComponent().getClassName().equals(expected.getName()))
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        return org.robolectric.Robolectric.buildActivity(expected, next.intent).setup().get();
    }

    /** Lets this much time pass on the main looper's clock. */
    static void idle(long ms) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Taps an item of the screen's toolbar menu. */
    static void tapMenu(Activity a, int id) {
        waitFor(() -> true);
        ((android.support.v7.widget.Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        waitFor(() -> true);
    }

    /** Another screen covered this one and closed: stop, restart and resume it. */
    static void comeBack(org.robolectric.android.controller.ActivityController<?> ctl) {
        ctl.pause().stop().restart().resume();
        waitFor(() -> true);
    }

    /** The first shown view under root whose text is exactly this. */
    static View viewWithText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View t = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    static View viewWithText(Activity a, String text) { return viewWithText(a.getWindow().getDecorView(), text); }

    static String screenText(View root) {
        StringBuilder sb = new StringBuilder();
        texts(root, sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().length() > 0)
            sb.append(((android.widget.TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Presses the positive button of the dialog shown last (a TipDialog or a support AlertDialog). */
    static void confirmLatestDialog() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d instanceof android.support.v7.app.AlertDialog)
            ((android.support.v7.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        else d.findViewById(R.id.positiveview).performClick();
        waitFor(() -> true);
    }

    /** Calls the backend as the account of this mobile (password 123456): form parameters, or a JSON body. */
    static JSONObject api(String mobile, String path, String jsonBody, String... form) throws Exception {
        String token = new JSONObject(post("/OAuth/Token", null, "application/x-www-form-urlencoded",
                "grant_type=password&username=" + mobile + "&password=123456")).getString("access_token");
        StringBuilder f = new StringBuilder();
        for (int i = 0; i + 1 < form.length; i += 2)
            f.append(f.length() > 0 ? "&" : "").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        return new JSONObject(jsonBody != null ? post(path, token, "application/json", jsonBody)
                : post(path, token, "application/x-www-form-urlencoded", f.length() == 0 ? "p=0" : f.toString()));
    }

    private static String post(String path, String token, String type, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server().port() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toString("UTF-8");
    }
}
