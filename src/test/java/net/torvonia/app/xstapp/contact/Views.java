package net.torvonia.app.xstapp.contact;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import net.torvonia.app.xstapp.AppTestBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import server.Json;
import server.SchoolServer;

/** Ways to look at and drive screens, dialogs and the server stand-in that the tests of contacts and notices share. */
public final class Views extends AppTestBase {
    private Views() { }

    /** The first visible view under root that matches. */
    public static View find(View root, Predicate<View> p) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (p.test(root)) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View r = find(((ViewGroup) root).getChildAt(i), p);
            if (r != null) return r;
        }
        return null;
    }

    /** A visible text (not an input) that is s, else one that starts with s, in the newest window that has one (screens, dialogs, popups). */
    public static View text(String s) {
        List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        for (int i = roots.size() - 1; i >= 0; i--)
            for (boolean exact : new boolean[]{true, false}) {
                View v = find(roots.get(i), x -> x instanceof TextView && !(x instanceof EditText)
                        && (exact ? ((TextView) x).getText().toString().equals(s) : ((TextView) x).getText().toString().startsWith(s)));
                if (v != null) return v;
            }
        return null;
    }

    /** Waits for a text to show, then taps it as a finger would: the nearest view that takes clicks, else its list row. */
    public static void tap(String s) {
        if (!AppTestBase.waitFor(() -> text(s) != null)) throw new AssertionError("no \"" + s + "\" on screen");
        View v = text(s), r = row(v), c = v;
        while (c != null && !c.hasOnClickListeners()) c = c == r && r != v || !(c.getParent() instanceof View) ? null : (View) c.getParent();
        if (c != null) c.performClick();
        else if (r.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) r.getParent();
            int pos = list.getPositionForView(r);
            list.performItemClick(r, pos, list.getItemIdAtPosition(pos));
        } else v.performClick();
        AppTestBase.waitFor(() -> true);
    }

    /** The list row that holds v, or v when it is in no list. */
    public static View row(View v) {
        for (View x = v; x.getParent() instanceof View; x = (View) x.getParent())
            if (x.getParent() instanceof RecyclerView || x.getParent() instanceof AbsListView) return x;
        return v;
    }

    /** Every visible text of every window, newest last. */
    public static String allText() {
        StringBuilder sb = new StringBuilder();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) collect(root, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** The newest dialog still on screen. */
    public static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /** Waits until the app starts an activity of this class (the newest start), then builds and shows it. */
    public static <T extends Activity> T next(Class<T> cls) {
        AppTestBase.waitFor(() -> started() != null && cls.getName().equals(started().getComponent() == null ? null : started().getComponent().getClassName()));
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (i == null || i.getComponent() == null || !i.getComponent().getClassName().equals(cls.getName()))
            throw new AssertionError("expected " + cls.getSimpleName() + " to start, got " + i);
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** The newest activity start not yet taken. */
    public static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    /** Another account's custom notification, queued by the IM relay as its notify op does. */
    public static void notify(String from, String to, Object... content) {
        SchoolServer s = server();
        synchronized (s.store) { s.relay.pushNotify(from, to, Json.write(Json.obj(content))); }
    }

    /** The contents of the custom notifications that the relay holds for this account, oldest first. */
    public static List<Json.Obj> notices(String account) {
        List<Json.Obj> r = new ArrayList<>();
        SchoolServer s = server();
        synchronized (s.store) {
            if (s.relay.queues.get(account) != null)
                for (Json.Obj e : s.relay.queues.get(account))
                    if (e.s("type").equals("notify")) r.add(Json.parseObj(e.o("data").s("content")));
        }
        return r;
    }

    /** The data of the relay events of one type that wait for this account, oldest first. */
    public static List<Json.Obj> events(String account, String type) {
        List<Json.Obj> r = new ArrayList<>();
        SchoolServer s = server();
        synchronized (s.store) {
            if (s.relay.queues.get(account) != null)
                for (Json.Obj e : s.relay.queues.get(account)) if (e.s("type").equals(type)) r.add(e.o("data"));
        }
        return r;
    }

    private static final java.util.Map<String, Long> marks = new java.util.HashMap<>();

    /** Notes how far each account's relay queue goes, so that dropNewEvents can take a test's leftovers out again. */
    public static void markEvents() {
        SchoolServer s = server();
        synchronized (s.store) {
            marks.clear();
            for (java.util.Map.Entry<String, java.util.Deque<Json.Obj>> q : s.relay.queues.entrySet())
                marks.put(q.getKey(), q.getValue().isEmpty() ? 0 : q.getValue().getLast().l("seq"));
        }
    }

    /** Drops the relay events queued since markEvents (notices, calls) that no client of the test took, so no later test's login gets them. */
    public static void dropNewEvents() {
        SchoolServer s = server();
        synchronized (s.store) {
            for (java.util.Map.Entry<String, java.util.Deque<Json.Obj>> q : s.relay.queues.entrySet()) {
                long mark = marks.getOrDefault(q.getKey(), 0L);
                q.getValue().removeIf(e -> e.l("seq") > mark);
            }
        }
    }

    /** One relay call made as another account, over the relay's HTTP API (what that account's IM client would send). */
    public static Json.Obj rpc(String account, String op, Object... args) {
        Json.Obj body = Json.obj(args).with("op", op, "account", account,
                "token", server.Relay.md5(account.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                    new java.net.URL("http://127.0.0.1:" + server().port() + "/im/rpc").openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(Json.write(body).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            Json.Obj answer = Json.parseObj(new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            if (answer.i("code") != 200) throw new AssertionError(op + ": " + answer);
            return answer.get("data") instanceof Json.Obj ? (Json.Obj) answer.get("data") : new Json.Obj();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
