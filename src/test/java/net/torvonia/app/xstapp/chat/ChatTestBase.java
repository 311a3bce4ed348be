package net.torvonia.app.xstapp.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.messagelist.MessageListActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.Json;
import server.Relay;

/** Chat helpers. The other party is an IM account that talks to the relay over HTTP as the app's client does. */
public abstract class ChatTestBase extends AppTestBase {

    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /** Waits for `from` to start `expected` (skipping screens it started before) and builds it. */
    protected static <T extends Activity> T reach(Activity from, Class<T> expected) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(expected.getName())) found[0] = i;
            return found[0] != null;
        });
        if (found[0] == null) throw new AssertionError(expected.getSimpleName() + " did not start");
        ActivityController<T> c = Robolectric.buildActivity(expected, found[0]).setup();
        controllers.put(c.get(), c);
        if (c.get() instanceof MessageListActivity) waitFor(() -> ready((MessageListActivity) c.get()));
        return c.get();
    }

    /** A group chat takes sends only once its members are loaded (MessageListActivity.sessionReady), as a user waits for it. */
    static boolean ready(MessageListActivity chat) throws Exception {
        java.lang.reflect.Field f = MessageListActivity.class.getDeclaredField("sessionReady");
        f.setAccessible(true);
        return f.getBoolean(chat);
    }

    /** Hands the intent `from` started for `to`'s class to the open `to` (a SINGLE_TOP start). */
    protected static void newIntent(Activity from, Activity to) {
        Intent i;
        while ((i = shadowOf(from).getNextStartedActivity()) != null && !to.getClass().getName().equals(i.getComponent().getClassName())) ;
        controllers.get(to).newIntent(i);
    }

    /** Hands `child`'s result back to `parent`, which started it for a result. */
    protected static void returnResult(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(shadowOf(parent).getNextStartedActivityForResult().intent,
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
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

    /** Long-presses `view` and picks the context menu item `id`. */
    protected static void contextMenu(View view, int id) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        if (!menu.performIdentifierAction(id, 0)) throw new AssertionError("no menu item " + id);
    }

    protected static String screenText(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder s = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s.append(screenText(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    /** Notifications in the tray whose title or text is `text`. */
    protected static List<Notification> notifications(String text) {
        List<Notification> out = new ArrayList<>();
        for (Notification n : shadowOf(tray()).getAllNotifications())
            if (text.equals(n.extras.getString(Notification.EXTRA_TEXT)) || text.equals(n.extras.getString(Notification.EXTRA_TITLE))) out.add(n);
        return out;
    }

    protected static NotificationManager tray() {
        return (NotificationManager) XSTApp.instance.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // ---- the other party at the relay

    /** One relay rpc as `account`; returns the answer's data, fails on an error code. */
    public static Object im(String account, String op, Object... kv) {
        Json.Obj answer = Json.parseObj(post("/im/rpc", Json.write(Json.obj(kv).with("op", op, "account", account, "token", token(account)))
                .getBytes(StandardCharsets.UTF_8)));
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

    /** A team `owner` creates with `members`; returns its id. */
    protected static String team(String owner, String name, String... members) {
        return ((Json.Obj) im(owner, "team.create", "name", name, "members", java.util.Arrays.asList(members), "fields", Json.obj())).s("tid");
    }

    /** A black picture, as PNG bytes. */
    protected static byte[] png(int w, int h) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Uploads bytes as `account`; returns the relay's FILE json {url, md5, size} with the name. */
    protected static Json.Obj upload(String account, String name, byte[] bytes) {
        return Json.parseObj(post("/im/upload?account=" + account + "&token=" + token(account) + "&name=" + name, bytes)).o("data").with("name", name);
    }

    /** Messages the relay holds from `from` in a session. */
    protected static List<Json.Obj> relayed(String from, String sessionId) {
        List<Json.Obj> out = new ArrayList<>();
        synchronized (server().store) {
            for (Json.Obj m : server().relay.msgs.values()) if (m.s("from").equals(from) && m.s("sessionId").equals(sessionId)) out.add(m);
        }
        return out;
    }

    /** The message with this text that `from` sent to a session, or null while the relay has none. */
    protected static Json.Obj sent(String from, String sessionId, String content) {
        for (Json.Obj m : relayed(from, sessionId)) if (m.s("content").equals(content)) return m;
        return null;
    }

    /** Data of the events of a type waiting in an account's relay queue. */
    protected static List<Json.Obj> queued(String account, String type) {
        List<Json.Obj> out = new ArrayList<>();
        synchronized (server().store) {
            for (Json.Obj e : server().relay.queues.getOrDefault(account, new java.util.ArrayDeque<>())) if (e.s("type").equals(type)) out.add(e.o("data"));
        }
        return out;
    }

    private static String token(String account) {
        return Relay.md5(account.getBytes(StandardCharsets.UTF_8));
    }

    private static String post(String path, byte[] body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server().port() + path).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
