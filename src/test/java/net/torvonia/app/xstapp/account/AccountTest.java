/*
 * Drives the account flows against the in-process SchoolServer and checks both the screens and the
 * server's store. The flows are SMS-code password recovery and activation, identity confirmation
 * through the character grid, token refresh on restart, kick-out by an IM login elsewhere, and
 * logging out. Helpers open the code screen from login, read the code the server logged, and wait
 * until the next activity has actually started before building it. The server and its data stay up
 * for the whole test JVM. Tests that change a user's password, confirmed flag or other store
 * fields therefore restore them in finally blocks under the store's lock.
 */
package net.torvonia.app.xstapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import net.torvonia.app.xstapp.AppTestBase;
import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.GuiderActivity;
import net.torvonia.app.xstapp.activity.LoginActivity;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.activity.SplashActivity;
import net.torvonia.app.xstapp.activity.SystemGetYZMActivity;
import net.torvonia.app.xstapp.activity.SystemResetPwd;
import net.torvonia.app.xstapp.activity.SystemSetActivity;
import net.torvonia.app.xstapp.activity.authentication.AuthenedIdentityActivity;
import net.torvonia.app.xstapp.activity.authentication.IdentityActivity;
import net.torvonia.app.xstapp.activity.authentication.NoauthenIdentityActivity;
import net.torvonia.app.xstapp.chat.ChatTestBase;
import net.torvonia.app.xstapp.ui.InputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import server.Json;
import server.Relay;

/** Start routing, SMS code, password reset, identity, session upkeep, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    /** Opens the SMS-code screen from the login screen's link for a mobile. */
    private static SystemGetYZMActivity openCodeScreen(int link, String mobile) {
        // A fresh login screen is reached through splash and guide on every call.
        LoginActivity login = openLogin();
        ((EditText) login.findViewById(R.id.login_mobile)).setText(mobile);
        // The mobile is already in the login field when the link is tapped; the link id picks the
        // flow, which later tests check through the code screen's title text.
        login.findViewById(link).performClick();
        // The code screen starts after the tap has been handled, so next polls for it rather than
        // expecting it at once.
        return next(login, SystemGetYZMActivity.class);
    }

    /** Asks for a code and returns the one the server texted (read from its SMS log). */
    private static String requestCode(SystemGetYZMActivity yzm, String mobile) {
        // The SMS log size before the tap is the baseline for the first wait.
        int before = server().store.sms.size();
        yzm.findViewById(R.id.yzmBtn).performClick();
        // Two waits follow: the SMS log must grow, and the phone field must turn disabled. The
        // screen has then handled the reply before the captcha stored for this mobile is read.
        assertTrue(waitFor(() -> server().store.sms.size() > before));
        assertTrue(waitFor(() -> !yzm.findViewById(R.id.phone_inputlayout).isEnabled()));
        return server().store.captchas.get(mobile);
    }

    /** Waits for the next screen `from` starts (past permission requests) and shows it. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        // Used instead of follow alone, because a start often comes only after a server reply.
        // This polls with peek, drops queued intents that have no component, such as permission
        // requests, and stops once one with a component is at the head.
        assertTrue("nothing started", waitFor(() -> {
            Intent i = shadowOf(from).peekNextStartedActivity();
            // Intents without a component are consumed here so that they cannot hide a later real
            // start from follow.
            if (i != null && i.getComponent() == null) shadowOf(from).getNextStartedActivity();
            return i != null && i.getComponent() != null;
        }));
        return follow(from, expected);
    }

    /**
     * Only the latest toast is checked, so a newer toast hides an older one carrying the text.
     */
    static boolean toast(String text) {
        return ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(text);
    }

    /**
     * A new splash screen, with the login still stored, runs through the guide straight to the
     * main screen; the tests use this as starting the app again.
     */
    private static MainActivity restart() {
        return next(next(Robolectric.buildActivity(SplashActivity.class).setup().get(), GuiderActivity.class), MainActivity.class);
    }

    // Forgot password -> SMS code -> new password -> logged in on the main screen.
    @Test
    public void forgotPasswordBySmsCodeResetsItAndLogsIn() {
        // A seeded account whose password is changed here; finally puts back the password the
        // shared login helper uses.
        String mobile = "13800000002";
        try {
            SystemGetYZMActivity yzm = openCodeScreen(R.id.login_forget, mobile);
            assertTrue(screenText(yzm).contains("忘记密码"));
            // The real code is taken from the server's store, so the test needs no SMS.
            String code = requestCode(yzm, mobile);
            ((InputLayout) yzm.findViewById(R.id.yzm_inputlayout)).setText(code);
            // No button is tapped after the code is entered; the reset screen is expected from the
            // text entry alone.
            SystemResetPwd reset = next(yzm, SystemResetPwd.class);

            ((EditText) reset.findViewById(R.id.resetPWD)).setText("654321");
            ((EditText) reset.findViewById(R.id.resetConfirm)).setText("654321");
            reset.findViewById(R.id.resetBtn).performClick();
            // The reset screen finishing marks the server's reply; the store then shows the new
            // password.
            assertTrue(waitFor(reset::isFinishing));
            assertEquals("654321", server().store.userByMobile(mobile).s("password"));
            // After a reset the app runs through splash and guide again and lands logged in on the
            // main screen.
            MainActivity main = next(next(next(reset, SplashActivity.class), GuiderActivity.class), MainActivity.class);
            assertEquals("赵磊", XSTApp.instance.getName());
            assertTrue(XSTApp.instance.isLoggedIn() && !main.isFinishing());
        } finally {
            // The store is shared with the server's threads, so writes to it take the store's
            // lock.
            synchronized (server().store) { server().store.userByMobile(mobile).put("password", "123456"); }
        }
    }

    // Error paths: an unregistered number and a wrong code get the server's message and go nowhere.
    @Test
    public void wrongCodeOrUnknownNumberIsRefusedWithTheServersMessage() {
        // An unregistered mobile: the server refuses to send a code and answers with its error
        // text.
        SystemGetYZMActivity yzm = openCodeScreen(R.id.login_forget, "13700000001");
        yzm.findViewById(R.id.yzmBtn).performClick();
        assertTrue(waitFor(() -> toast("该手机号未注册")));
        // Even the refused request starts the button's countdown.
        assertFalse(yzm.findViewById(R.id.yzmBtn).isEnabled());          // 60 s before the next code
        // Advancing the looper clock by 61 s runs the 60 s countdown to its end, one second spare,
        // with no real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(yzm.findViewById(R.id.yzmBtn).isEnabled());

        ((InputLayout) yzm.findViewById(R.id.phone_inputlayout)).setText("13800000003");
        // A registered mobile typed on the same screen now gets a real code.
        String code = requestCode(yzm, "13800000003");
        ((InputLayout) yzm.findViewById(R.id.yzm_inputlayout)).setText(code.equals("111111") ? "222222" : "111111");
        assertTrue(waitFor(() -> toast("验证码错误")));
        // No screen started, so the wrong code keeps the user here.
        assertNull(shadowOf(yzm).getNextStartedActivity());
    }

    // Activating an account whose identity is unconfirmed asks for the child's name first,
    // then goes on to set a password.
    @Test
    public void activationOfAnUnconfirmedAccountConfirmsTheIdentityFirst() {
        // A seeded account with an unconfirmed identity; finally resets both its confirmed flag
        // and its password.
        String mobile = "13900000003";
        try {
            // The activate link opens the same code screen under the activation title.
            SystemGetYZMActivity yzm = openCodeScreen(R.id.login_activate, mobile);
            assertTrue(screenText(yzm).contains("账号激活"));
            ((InputLayout) yzm.findViewById(R.id.yzm_inputlayout)).setText(requestCode(yzm, mobile));
            IdentityActivity identity = next(yzm, IdentityActivity.class);
            // The character grid fills only after the server's reply, so taps wait until it has an
            // adapter.
            assertTrue(waitFor(() -> ((GridView) identity.findViewById(R.id.gridView2)).getAdapter() != null));
            AuthenedIdentityActivity done = typeNameAndSubmit(identity, "周婷");
            // The server marks the account confirmed as soon as the right name is submitted.
            assertTrue(server().store.userByMobile(mobile).b("confirmed"));
            done.findViewById(R.id.ensure_authen).performClick();
            SystemResetPwd reset = next(done, SystemResetPwd.class);       // the code still sets the password
            ((EditText) reset.findViewById(R.id.resetPWD)).setText("777777");
            ((EditText) reset.findViewById(R.id.resetConfirm)).setText("777777");
            reset.findViewById(R.id.resetBtn).performClick();
            // The store is polled because the password changes on the server some time after the
            // tap.
            assertTrue(waitFor(() -> "777777".equals(server().store.userByMobile(mobile).s("password"))));
            assertTrue(waitFor(reset::isFinishing));
        } finally {
            synchronized (server().store) {
                server().store.userByMobile(mobile).put("confirmed", false);
                server().store.userByMobile(mobile).put("password", "123456");
            }
        }
    }

    // In the SMS-code flow, skipping every identity warns, and then no password can be set.
    @Test
    public void skippingEveryIdentityLeadsToNoPasswordReset() {
        // The same unconfirmed account, through the forgot-password flow. Nothing on the server
        // changes, so there is no finally.
        SystemGetYZMActivity yzm = openCodeScreen(R.id.login_forget, "13900000003");
        ((InputLayout) yzm.findViewById(R.id.yzm_inputlayout)).setText(requestCode(yzm, "13900000003"));
        IdentityActivity identity = next(yzm, IdentityActivity.class);
        assertTrue(waitFor(() -> ((GridView) identity.findViewById(R.id.gridView2)).getAdapter() != null));
        shadowOf(identity).clickMenuItem(R.id.action_done);                 // 跳过
        AlertDialog warn = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) warn.findViewById(android.R.id.message)).getText().toString().contains("账号不可用"));
        warn.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();         // 继续跳过
        AuthenedIdentityActivity done = next(identity, AuthenedIdentityActivity.class);
        // The result page shows its no-identity part after the skip.
        assertEquals(View.VISIBLE, done.findViewById(R.id.no_authened).getVisibility());
        done.findViewById(R.id.ensure_authen).performClick();
        // Confirming on the no-identity page only closes it. No reset screen starts and the
        // account stays unconfirmed.
        assertTrue(done.isFinishing());
        assertNull(shadowOf(done).peekNextStartedActivity());
        assertFalse(server().store.userByMobile("13900000003").b("confirmed"));
    }

    /** Taps the name's characters in the grid, submits and returns the result page. */
    private static AuthenedIdentityActivity typeNameAndSubmit(IdentityActivity identity, String name) {
        // For each character of the name, the grid's items are scanned and the first equal one is
        // clicked.
        GridView grid = (GridView) identity.findViewById(R.id.gridView2);
        // A character missing from the grid is skipped silently, so a bad grid shows up later as a
        // refused name.
        for (char c : name.toCharArray()) {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (grid.getAdapter().getItem(i).equals(String.valueOf(c))) { grid.performItemClick(null, i, i); break; }
            }
        }
        // Submitting sends the typed name to the server; the result page opens only if the server
        // accepts it.
        identity.findViewById(R.id.btn_next).performClick();
        return next(identity, AuthenedIdentityActivity.class);
    }

    // Drawer -> identities -> confirm the unconfirmed one; a wrong name is refused by the server.
    @Test
    public void parentConfirmsIdentityFromTheDrawer() {
        try {
            // Same unconfirmed account as above; finally clears its confirmed flag again.
            MainActivity main = loginToMain("13900000003");
            main.findViewById(R.id.photo).performClick();
            main.findViewById(R.id.layoutIdentity).performClick();
            NoauthenIdentityActivity list = next(main, NoauthenIdentityActivity.class);
            ListView lv = (ListView) list.findViewById(R.id.lv_noauthen_identity);
            assertTrue(waitFor(() -> lv.getAdapter() != null));
            assertEquals(View.VISIBLE, list.findViewById(R.id.has_noauthenIdentity).getVisibility());
            // The first row is built straight from the adapter, so its button can be clicked
            // whether or not the list has drawn it.
            View row = lv.getAdapter().getView(0, null, lv);
            row.findViewById(R.id.authen_btn).performClick();
            IdentityActivity identity = next(list, IdentityActivity.class);
            // The identity screen opened from the drawer asks for the child's name.
            assertTrue(screenText(identity).contains("您孩子的姓名"));

            GridView grid = (GridView) identity.findViewById(R.id.gridView2);
            grid.performItemClick(null, 0, 0);                  // one character only: not the name
            identity.findViewById(R.id.btn_next).performClick();
            // The server checks the name and refuses a mismatch, and the account stays
            // unconfirmed.
            assertTrue(waitFor(() -> toast("姓名与学校登记的信息不一致")));
            assertFalse(server().store.userByMobile("13900000003").b("confirmed"));
            // Backspace removes the one wrong character, so the real name is entered into an empty
            // field.
            identity.findViewById(R.id.backspace).performClick();

            AuthenedIdentityActivity done = typeNameAndSubmit(identity, "周婷");
            assertTrue(server().store.userByMobile("13900000003").b("confirmed"));
            // The result page names the confirmed role.
            assertTrue(screenText(done).contains("家长身份"));
            done.findViewById(R.id.ensure_authen).performClick();
            assertTrue(done.isFinishing());
        } finally {
            synchronized (server().store) { server().store.userByMobile("13900000003").put("confirmed", false); }
        }
    }

    // A logged-in restart goes straight to the main screen; the token is refreshed only
    // when it expires within a day.
    @Test
    public void restartRefreshesATokenThatExpiresWithinADay() {
        // A fresh login token is valid for more than a day, so the first restart must keep it.
        loginToMain("13800000003");
        String token = XSTApp.instance.getToken();
        restart();
        // waitFor keeps idling the looper until 1.5 s have passed, giving a refresh, had one
        // started, time to land.
        long until = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(token, XSTApp.instance.getToken());

        // Moving the expiry to one hour ahead puts it inside the one-day window, so the next
        // restart must fetch a new token.
        XSTApp.instance.setTokenValidMillis(System.currentTimeMillis() + 3600 * 1000);
        restart();
        assertTrue(waitFor(() -> !XSTApp.instance.getToken().equals(token)));
        // The new token's expiry lies more than 24 hours ahead, and the server maps the token to
        // the same user id.
        assertTrue(XSTApp.instance.getTokenValidMillis() > System.currentTimeMillis() + 24 * 3600 * 1000);
        assertEquals("10003", server().store.tokens.get(XSTApp.instance.getToken()).s("user"));
    }

    // The account logs in on another device, so the IM service kicks this one out: back to the login screen,
    // logged out; the other login stays in.
    @Test
    public void kickOutLeadsBackToLogin() throws Exception {
        loginToMain("13800000003");
        // Logging the same account into the IM relay from the test acts as the other device; its
        // client id is kept to read that session's events.
        String client = ((Json.Obj) ChatTestBase.im("10003", "login")).s("client");
        XSTApp app = (XSTApp) RuntimeEnvironment.getApplication();
        Intent[] kicked = new Intent[1];
        // The kick-out starts the login screen from the application, not from an activity, so the
        // application's started intents are polled.
        assertTrue(waitFor(() -> {
            kicked[0] = shadowOf(app).getNextStartedActivity();
            return kicked[0] != null && kicked[0].getComponent() != null && kicked[0].getComponent().getClassName().equals(LoginActivity.class.getName());
        }));
        assertFalse(app.isLoggedIn());
        // Logging out clears the token to an empty string.
        assertEquals("", app.getToken());
        assertTrue(toast("其他设备登录"));
        // Reads the other session's event stream over HTTP, with the MD5 of the account id as
        // token; that session must not have been kicked in turn.
        String events = new String(new URL("http://127.0.0.1:" + server().port() + "/im/events?account=10003&token="
                + Relay.md5("10003".getBytes(StandardCharsets.UTF_8)) + "&after=0&client=" + client).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertFalse(events, events.contains("kickout"));

        // The login screen is built from the kick intent itself, and logging in again must finish
        // it and restore the logged-in state.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, kicked[0]).setup().get();
        typeLogin(login, "13800000003", "123456");
        assertTrue(ShadowToast.getTextOfLatestToast(), waitFor(login::isFinishing));
        assertTrue(app.isLoggedIn());
    }

    // Drawer -> settings -> 注销 -> login screen; the next start skips the guide and asks to log in.
    @Test
    public void logOutFromSettingsThenRestartAsksToLogIn() {
        MainActivity main = loginToMain("13800000003");
        main.findViewById(R.id.photo).performClick();
        main.findViewById(R.id.layoutSetup).performClick();
        SystemSetActivity set = next(main, SystemSetActivity.class);
        set.findViewById(R.id.u_Loginout).performClick();
        // The logout confirm is a custom dialog, so its positive view is clicked by id.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.positiveview).performClick();
        LoginActivity login = next(set, LoginActivity.class);
        assertFalse(XSTApp.instance.isLoggedIn());
        // Logging out also empties the stored user info.
        assertEquals("", XSTApp.instance.getUserInfoJson());

        // After logout the guide still starts but finishes at once and hands over to login.
        GuiderActivity guider = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), GuiderActivity.class);
        assertTrue(guider.isFinishing());
        login = next(guider, LoginActivity.class);
        // The login field is filled with the account's mobile.
        assertEquals("13800000003", ((EditText) login.findViewById(R.id.login_mobile)).getText().toString());
    }
}
