package net.torvonia.app.xstapp.office;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.torvonia.app.xstapp.AppTestBase;
import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.interactive.InteractiveAdapter;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import server.Json;
import server.Json.Obj;

/** Homework, approval and leave screens start from the tiles of the 学事通 tab; other accounts act over the backend's HTTP API. */
abstract class OfficeTestBase extends AppTestBase {

    /** Opens the 学事通 tab and taps the app tile with this id once the list has come. */
    static void tapTile(MainActivity main, int appId) {
        main.findViewById(R.id.button3).performClick();
        View[] tile = new View[1];
        if (!waitFor(() -> (tile[0] = row(main.findViewById(R.id.list), v -> v.getTag() instanceof InteractiveAdapter.ItemData
                && ((InteractiveAdapter.ItemData) v.getTag()).appId == appId)) != null)) {
            throw new AssertionError("no tile " + appId + " in " + screenText(main));
        }
        tile[0].performClick();
    }

    /** Lays a RecyclerView out tall enough for every row and gives the first row that matches, or null. */
    static View row(View list, Predicate<View> m) {
        RecyclerView rv = (RecyclerView) list;
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        for (int i = 0; i < rv.getChildCount(); i++) if (m.test(rv.getChildAt(i))) return rv.getChildAt(i);
        return null;
    }

    /** The row of a RecyclerView that shows this text, waiting for it to come. */
    static View rowWithText(View list, String text) {
        View[] found = new View[1];
        if (!waitFor(() -> (found[0] = row(list, v -> texts(v).contains(text))) != null)) throw new AssertionError("no row with " + text);
        return found[0];
    }

    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** Taps the positive button of the TipDialog on screen. */
    static void confirmTip() {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.positiveview).performClick();
    }

    /** Hands the intent that `from` started (a picker's answer, SINGLE_TOP) to the screen below it, as onNewIntent. */
    static void deliver(Activity from, Activity to) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(to.getClass().getName())) {
            throw new AssertionError("expected " + to.getClass().getSimpleName() + " to be called back, got " + next);
        }
        ReflectionHelpers.callInstanceMethod(to, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, next));
        waitFor(() -> true);
    }

    /** Taps the positive button of the AlertDialog on screen. */
    static void confirmAlert() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);                                  // the button's listener runs from the main looper
    }

    /** The visible view showing exactly this text. */
    static View viewWithText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    /** Calls the backend as another account (password 123456): a JSON body when body starts with '{', else a form. */
    static Obj api(String mobile, String path, String body) {
        String token = Json.parseObj(http("/OAuth/Token", null, "grant_type=password&password=123456&username=" + mobile)).s("access_token");
        return Json.parseObj(http(path, token, body));
    }

    static String form(String... kv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) sb.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
        return sb.toString();
    }

    private static String http(String path, String token, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server().port() + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
