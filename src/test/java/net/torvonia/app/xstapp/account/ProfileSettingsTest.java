/*
 * Covers the profile and settings screens reached from the main screen's drawer. These include the
 * bound phone and its SMS code, the password, text size, clearing chat sessions, the notification
 * switch, a parent's relation to the child and the child's birthday, and usage reporting. Each
 * test logs in through the screens, acts on the views, then checks both XSTApp's state and the
 * SchoolServer's store. Changed store fields are put back in finally blocks under the store's
 * lock, so later tests in the same JVM see the seeded data.
 */
package net.torvonia.app.xstapp.account;

import static net.torvonia.app.xstapp.account.AccountTest.next;
import static net.torvonia.app.xstapp.account.AccountTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.torvonia.app.xstapp.AppTestBase;
import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.ChangeTextsizeActivity;
import net.torvonia.app.xstapp.activity.ChangephoneActivity;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.activity.MineBabyInfoActivity;
import net.torvonia.app.xstapp.activity.MyMessageActivity;
import net.torvonia.app.xstapp.activity.NIMConfigActivity;
import net.torvonia.app.xstapp.activity.SystemResetParentActivity;
import net.torvonia.app.xstapp.activity.SystemSetActivity;
import net.torvonia.app.xstapp.activity.System_UpdatepwdActivity;
import net.torvonia.app.xstapp.model.XSTMessageSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.Json;

/** Profile and bound phone, settings, my child's info, usage analytics. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest extends AppTestBase {

    /**
     * The avatar opens the drawer, whose settings entry starts the settings screen.
     */
    private static SystemSetActivity openSettings(MainActivity main) {
        main.findViewById(R.id.photo).performClick();
        main.findViewById(R.id.layoutSetup).performClick();
        return next(main, SystemSetActivity.class);
    }

    private static void text(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    // Drawer -> profile -> phone -> new number confirmed by SMS code; a number in use is refused.
    @Test
    public void changesTheBoundPhoneNumberByCode() {
        try {
            MainActivity main = loginToMain("13800000003");
            main.findViewById(R.id.photo).performClick();
            main.findViewById(R.id.txtName).performClick();
            MyMessageActivity profile = next(main, MyMessageActivity.class);
            assertEquals("13800000003", ((TextView) profile.findViewById(R.id.mobile)).getText().toString());
            profile.findViewById(R.id.layout_mobile).performClick();
            ChangephoneActivity change = next(profile, ChangephoneActivity.class);
            // Each screen here is built as a separate activity, so this start intent is kept to
            // hand the result back to the profile later.
            Intent request = change.getIntent();

            // A number already bound to another seeded account: the server refuses it and sends no
            // code.
            text(change, R.id.newMobile, "13800000001");
            change.findViewById(R.id.getyzmBtn).performClick();
            assertTrue(waitFor(() -> toast("该手机号已被使用")));

            // The SMS log size is the baseline for knowing the next code went out.
            int sent = server().store.sms.size();
            text(change, R.id.newMobile, "13700000003");
            change.findViewById(R.id.getyzmBtn).performClick();
            assertTrue(waitFor(() -> server().store.sms.size() > sent));
            text(change, R.id.setYzm, server().store.captchas.get("13700000003"));
            change.findViewById(R.id.setNewphone).performClick();
            // The app's stored mobile changes only after the server accepts the code; the store
            // then maps the new number to the same user id.
            assertTrue(waitFor(() -> "13700000003".equals(XSTApp.instance.getAuthenMobile())));
            assertEquals("10003", server().store.userByMobile("13700000003").s("id"));

            change.finish();                                  // back to the profile with the new number
            assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
            // The result is handed to the profile by hand, with the change screen's result intent,
            // so the profile can show the new number.
            shadowOf(profile).receiveResult(request, Activity.RESULT_OK, shadowOf(change).getResultIntent());
            assertEquals("13700000003", ((TextView) profile.findViewById(R.id.mobile)).getText().toString());
        } finally {
            // Restored by user id, because the user is no longer found under the old mobile.
            synchronized (server().store) { server().store.user("10003").put("mobile", "13800000003"); }
        }
    }

    // Settings -> change password; a wrong old password is refused.
    @Test
    public void changesThePasswordInSettings() {
        try {
            SystemSetActivity set = openSettings(loginToMain("13800000003"));
            set.findViewById(R.id.s_set_uppwd).performClick();
            System_UpdatepwdActivity pwd = next(set, System_UpdatepwdActivity.class);
            // A wrong old password first: the server's password must stay unchanged.
            text(pwd, R.id.u_oldpwd, "000000");
            text(pwd, R.id.u_newpwd, "abcdef");
            text(pwd, R.id.u_pwdconfirm, "abcdef");
            pwd.findViewById(R.id.uppwdBtn).performClick();
            assertTrue(waitFor(() -> toast("修改失败")));
            assertEquals("123456", server().store.user("10003").s("password"));

            // Only the old password is retyped; the new and confirm fields still hold their
            // earlier values.
            text(pwd, R.id.u_oldpwd, "123456");
            pwd.findViewById(R.id.uppwdBtn).performClick();
            assertTrue(waitFor(() -> toast("修改成功")));
            assertEquals("abcdef", server().store.user("10003").s("password"));
            // After success the screen closes itself.
            assertTrue(waitFor(pwd::isFinishing));
        } finally {
            synchronized (server().store) { server().store.user("10003").put("password", "123456"); }
        }
    }

    // Text size, clearing the chat history, and the new-message notification switch.
    @Test
    public void textSizeClearHistoryAndNotificationSwitch() {
        SystemSetActivity set = openSettings(loginToMain("13800000003"));
        set.findViewById(R.id.textsize).performClick();
        ChangeTextsizeActivity size = next(set, ChangeTextsizeActivity.class);
        // The size stops have no position until layout runs, so the wait lasts until the fifth
        // stop sits past the left edge.
        waitFor(() -> size.findViewById(R.id.size5).getLeft() > 0);
        View slider = size.findViewById(R.id.relativeLayout), stop = size.findViewById(R.id.size5);
        // The touch x is the horizontal centre of the fifth stop, and y 5 is near the slider's
        // top.
        int x = stop.getLeft() + stop.getWidth() / 2;
        slider.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, 5, 0));
        // One looper step runs between down and up, so whatever the press posted runs first.
        waitFor(() -> true);
        slider.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 5, 0));
        // The fifth stop sets a text-size scale of 1.4.
        assertEquals(1.4f, XSTApp.instance.getTextSizeScale(), 0.001);

        // The account has chat sessions before clearing, and confirming the dialog removes all of
        // them.
        assertTrue(XSTMessageSession.findAll().size() > 0);
        set.findViewById(R.id.s_set_clearbtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveview).performClick();
        assertEquals(0, XSTMessageSession.findAll().size());

        set.findViewById(R.id.switch_notify).performClick();
        NIMConfigActivity config = next(set, NIMConfigActivity.class);
        ((SwitchCompat) config.findViewById(R.id.switch_notify)).setChecked(false);
        NotificationManager nm = (NotificationManager) XSTApp.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        systemNotice("停电通知");
        assertTrue(waitFor(() -> XSTMessageSession.findAll().size() > 0));
        assertEquals(0, shadowOf(nm).size());
        ((SwitchCompat) config.findViewById(R.id.switch_notify)).setChecked(true);
        systemNotice("来电通知");
        assertTrue(waitFor(() -> shadowOf(nm).size() == 1));
    }

    /** 李强 (13900000001): drawer -> 我的宝贝; the list of his children. */
    private static ListView myBabyList() {
        // Logs in as the seeded parent account and opens its children's list from the drawer.
        MainActivity main = loginToMain("13900000001");
        main.findViewById(R.id.photo).performClick();
        main.findViewById(R.id.layoutMyBaby).performClick();
        return (ListView) next(main, MineBabyInfoActivity.class).findViewById(R.id.lv_children);
    }

    /** In the open birthday picker: 2018-09-09, then 确定. */
    private static void pickBirthdaySeptemberNinth() {
        // The birthday picker is a popup window, so it is found through the application's latest
        // popup, not the activity's views.
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((DatePicker) picker.findViewById(R.id.birthday_picker)).updateDate(2018, 8, 9);
        // DatePicker months count from zero, so 8 is the ninth month; the ensure button sends the
        // date.
        picker.findViewById(R.id.ensure).performClick();
    }

    /** The school sends a system notice to 陈静 (10003) over the IM relay. */
    private static void systemNotice(String text) {
        synchronized (server().store) {
            // Sent as user 10001 to user 10003, with a JSON body of type system, under the store's
            // lock because the relay's queues are shared with the server.
            server().relay.pushNotify("10001", "10003", Json.write(Json.obj("type", "system", "content", text)));
        }
    }

    // Parent: drawer -> 我的宝贝 -> relation to the child -> 妈妈.
    @Test
    public void parentChangesRelationToTheChild() {
        // The store object linking user 10004 to its first child is held directly. The test reads
        // the server's change from it and resets it in finally.
        Json.Obj link = server().store.user("10004").os("children").get(0);
        try {
            ListView list = myBabyList();
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("李小明", ((TextView) row.findViewById(R.id.uBaby)).getText().toString());
            row.findViewById(R.id.reset).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.layoutMama).performClick();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // First the server's record changes, then the app's stored user info follows.
            assertTrue(waitFor(() -> "妈妈".equals(link.s("callName"))));
            assertTrue(waitFor(() -> XSTApp.instance.getUserInfoJson().contains("\"callName\":\"妈妈\"")));
            // Rows are rebuilt from the adapter after each change, since the earlier row view
            // keeps its old text.
            row = list.getAdapter().getView(0, null, list);
            assertEquals("妈妈", ((TextView) row.findViewById(R.id.txtCallName)).getText().toString());

            row.findViewById(R.id.babyBirthday).performClick();   // birthday: 2018-09-09
            pickBirthdaySeptemberNinth();
            // The server keeps the birthday in a year-month-day form with Chinese units, while the
            // app's user info holds the dashed form; both are checked.
            assertTrue(waitFor(() -> "2018年09月09日".equals(server().store.student(501).s("birthday"))));
            assertTrue(waitFor(() -> XSTApp.instance.getUserInfoJson().contains("2018-09-09")));
            row = list.getAdapter().getView(0, null, list);
            assertEquals("2018年09月09日", ((TextView) row.findViewById(R.id.txtBirthday)).getText().toString());
        } finally {
            // Relation and birthday are both restored to their seeded values.
            synchronized (server().store) {
                link.put("callName", "爸爸");
                server().store.student(501).put("birthday", "2018年03月02日");
            }
        }
    }

    // The birthday picker closed by back (or a tap outside) and opened again sends the date picked then.
    @Test
    public void birthdayPickedAfterReopeningThePickerIsSent() {
        try {
            ListView list = myBabyList();
            View row = list.getAdapter().getView(0, null, list);
            row.findViewById(R.id.babyBirthday).performClick();
            // Dismissing the first popup stands for closing it by back or an outside tap. The
            // second picker opened must still send what is picked in it.
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
            row.findViewById(R.id.babyBirthday).performClick();
            pickBirthdaySeptemberNinth();
            assertTrue(waitFor(() -> "2018年09月09日".equals(server().store.student(501).s("birthday"))));
        } finally {
            synchronized (server().store) { server().store.student(501).put("birthday", "2018年03月02日"); }
        }
    }

    // A parent with no relation set is asked on the first main screen and sets one (其他: 舅舅).
    @Test
    public void parentWithoutRelationIsAskedToSetIt() {
        // The first child link of user 10006, the account this test logs in as.
        Json.Obj link = server().store.user("10006").os("children").get(0);
        try {
            // An empty relation makes the main screen ask for one right after login.
            synchronized (server().store) { link.put("callName", ""); }
            MainActivity main = loginToMain("13900000003");
            AlertDialog ask = null;
            // Among the shown dialogs, the last AlertDialog still showing is taken as the
            // question, so other dialogs from login are passed over.
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof AlertDialog && d.isShowing()) ask = (AlertDialog) d;
            assertEquals("是否要去设置身份？", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            SystemResetParentActivity reset = next(main, SystemResetParentActivity.class);
            // Picks the other option and types a custom relation name.
            reset.findViewById(R.id.layoutOther).performClick();
            text(reset, R.id.edtOtherName, "舅舅");
            reset.findViewById(R.id.resetBtn).performClick();
            assertTrue(waitFor(reset::isFinishing));
            // The new relation is saved both on the server and in the app's user info.
            assertEquals("舅舅", link.s("callName"));
            assertTrue(XSTApp.instance.getUserInfoJson().contains("\"callName\":\"舅舅\""));
        } finally {
            synchronized (server().store) { link.put("callName", "爸爸"); }
        }
    }

    // Opening the settings is reported to the server's usage log (Third/UserAction, code 0105).
    @Test
    public void openingSettingsIsReportedToUsageAnalytics() {
        // Logs in as user 10002, whose reports settingsReports counts.
        MainActivity main = loginToMain("13800000002");
        int before = settingsReports();
        openSettings(main);
        // Opening the settings once must add exactly one report.
        assertTrue(waitFor(() -> settingsReports() == before + 1));
    }

    /**
     * Counts the usage actions logged for user 10002 with code 0105, reading the store's action
     * list under its lock while the server may still be appending.
     */
    private static int settingsReports() {
        int n = 0;
        synchronized (server().store) {
            for (Json.Obj a : server().store.actions) if (a.s("user").equals("10002") && a.s("code").equals("0105")) n++;
        }
        return n;
    }
}
