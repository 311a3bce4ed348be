package net.torvonia.app.xstapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.koushikdutta.ion.Ion;
import com.netease.nimlib.sdk.Relay;

import net.torvonia.app.xstapp.activity.GuiderActivity;
import net.torvonia.app.xstapp.activity.LoginActivity;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.activity.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import server.SchoolServer;

/**
 * Helpers to drive screens as a user would, against the backend stand-in that TestXSTApp starts.
 */
public abstract class AppTestBase {

    protected static SchoolServer server() {
        return TestXSTApp.server;
    }

    /** Each test starts with no IM events left queued by earlier tests for any account. */
    @Before
    public void clearRelayQueues() {
        synchronized (server().store) {
            server().relay.queues.clear();
        }
    }

    /**
     * Stops the IM poller and the HTTP calls still under way, then lets what they already posted run,
     * so that nothing reaches this test's screens after Robolectric has torn them down.
     */
    @After
    public void quiesce() throws Exception {
        Method reset = Relay.class.getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(null);
        Ion.getDefault(RuntimeEnvironment.getApplication()).cancelAll();
        waitFor(() -> false, 200);
    }

    /** From the launcher past the guide (first run) to the login screen. */
    public static LoginActivity openLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        GuiderActivity guider = follow(splash, GuiderActivity.class);
        ViewPager pager = (ViewPager) guider.findViewById(R.id.viewpager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        waitFor(() -> true);
        pager.findViewById(R.id.imgPage).performClick();
        return follow(guider, LoginActivity.class);
    }

    public static void typeLogin(LoginActivity login, String mobile, String password) {
        ((EditText) login.findViewById(R.id.login_mobile)).setText(mobile);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Logs in on the login screen (password 123456) and returns the main screen it leads to. */
    public static MainActivity loginToMain(String mobile) {
        LoginActivity login = openLogin();
        typeLogin(login, mobile, "123456");
        if (!waitFor(login::isFinishing)) throw new AssertionError("login did not finish");
        SplashActivity splash = follow(login, SplashActivity.class);
        return follow(follow(splash, GuiderActivity.class), MainActivity.class);
    }

    /** Idles the main looper until cond holds, at most 20 s. */
    public static boolean waitFor(Callable<Boolean> cond) {
        return waitFor(cond, 20000);
    }

    public static boolean waitFor(Callable<Boolean> cond, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                if (cond.call()) return true;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    /** Builds and shows the activity that `from` started last. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {   // permission requests and the like
            next = shadowOf(from).getNextStartedActivity();
        }
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Every visible text on the screen, one per line. */
    public static String screenText(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) sb.append(t).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }
}
