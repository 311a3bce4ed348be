package net.torvonia.app.xstapp.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.torvonia.app.xstapp.AppTestBase;
import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.messagelist.MessageListActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.Json;
import server.Relay;

/**
 * Chat helpers: the other party is an IM account that talks to the relay over HTTP as the app's client would.
 */
public abstract class ChatTestBase extends AppTestBase {

    /** Waits for `from` to start `expected` (skipping screens started before it) and builds it. */
    protected static <T extends Activity> T reach(Activity from, Class<T> expected) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            while ((i = shadowOf(from).getNextStartedActivity()) != null)
                if (i.getComponent() != null && i.getComponent().getClassName().equals(expected.getName())) found[0] = i;
            return found[0] != null;
        });
        if (found[0] == null) throw new AssertionError(expected.getSimpleName() + " did not start");
        ActivityController<T> c = Robolectric.buildActivity(expected, found[0]).setup();
        controllers.put(c.get(), c);
        return c.get();
    }

    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /** Hands the intent that `from` started last for `to`'s class to `to` (a SINGLE_TOP start). */
    protected static void newIntent(Activity from, Activity to) {
        Intent i;
        while ((i = shadowOf(from).getNextStartedActivity()) != null)
            if (i.getComponent() != null && i.getComponent().getClassName().equals(to.getClass().getName())) break;
        if (i == null) throw new AssertionError(to.getClass().getSimpleName() + " was not started again");
        controllers.get(to).newIntent(i);
    }

    /** Opens the session whose row on the message tab shows `text`. */
    protected static MessageListActivity openSession(MainActivity main, String text) {
        if (!waitFor(() -> screenText(main).contains(text))) throw new AssertionError("no session with " + text);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.session_list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (screenText(list.getChildAt(i)).contains(text)) list.getChildAt(i).performClick();
        return reach(main, MessageListActivity.class);
    }

    protected static void type(MessageListActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.btb_text)).setText(text);
        chat.findViewById(R.id.btb_send).performClick();
    }

    /** The chat row that shows `text`. */
    protected static View row(MessageListActivity chat, String text) {
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (screenText(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        throw new AssertionError("no row with " + text + " in " + screenText(chat));
    }

    /** Long-presses `view` and picks the context menu item with `id`. */
    protected static void contextMenu(View view, int id) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        if (menu.findItem(id) == null) throw new AssertionError("no menu item " + id);
        menu.performIdentifierAction(id, 0);
    }

    /** One relay rpc as `account`; returns the answer's data, fails on an error code. */
    protected static Object im(String account, String op, Object... kv) {
        Json.Obj answer = Json.parseObj(post("/im/rpc?", Json.write(Json.obj(kv).with("op", op, "account", account,
                "token", token(account))).getBytes(StandardCharsets.UTF_8)));
        if (answer.i("code") != 200) throw new AssertionError(op + ": " + answer);
        return answer.get("data");
    }

    /** A message from `from` to a P2P account or a team. */
    protected static Json.Obj send(String from, String to, boolean team, String msgType, String content, Object attach) {
        Json.Obj m = Json.obj("sessionId", to, "sessionType", team ? "Team" : "P2P", "msgType", msgType, "content", content);
        if (attach != null) m.put("attach", Json.write(attach));
        return (Json.Obj) im(from, "send", "msg", m);
    }

    protected static Json.Obj sendText(String from, String to, boolean team, String text) {
        return send(from, to, team, "text", text, null);
    }

    /** Uploads bytes as `account`; returns the relay's FILE json {url, md5, size}. */
    protected static Json.Obj upload(String account, String name, byte[] bytes) {
        Json.Obj answer = Json.parseObj(post("/im/upload?account=" + account + "&token=" + token(account) + "&name=" + name, bytes));
        return answer.o("data").with("name", name);
    }

    /** Messages the relay holds from `from` in a session. */
    protected static List<Json.Obj> relayed(String from, String sessionId) {
        List<Json.Obj> out = new ArrayList<>();
        synchronized (server().store) {
            for (Json.Obj m : server().relay.msgs.values())
                if (m.s("from").equals(from) && m.s("sessionId").equals(sessionId)) out.add(m);
        }
        return out;
    }

    /** The message with this text that `from` sent to a session, or null while the relay has none. */
    protected static Json.Obj sent(String from, String sessionId, String content) {
        for (Json.Obj m : relayed(from, sessionId)) if (m.s("content").equals(content)) return m;
        return null;
    }

    /** Events of a type waiting in an account's relay queue. */
    protected static List<Json.Obj> queued(String account, String type) {
        List<Json.Obj> out = new ArrayList<>();
        synchronized (server().store) {
            for (Json.Obj e : server().relay.queues.getOrDefault(account, new java.util.ArrayDeque<>()))
                if (e.s("type").equals(type)) out.add(e.o("data"));
        }
        return out;
    }

    protected static String token(String account) {
        return Relay.md5(account.getBytes(StandardCharsets.UTF_8));
    }

    protected static String screenText(View v) {
        StringBuilder sb = new StringBuilder();
        collectText(v, sb);
        return sb.toString();
    }

    private static void collectText(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof android.widget.TextView) sb.append(((android.widget.TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collectText(((android.view.ViewGroup) v).getChildAt(i), sb);
    }

    private static String post(String path, byte[] body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server().port() + path).openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                in.transferTo(bytes);
            }
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
