/*
 * Robolectric tests that drive the main screen after loginToMain signs a test account in against
 * the local test server, then tap views, click toolbar menu items and read the shadow activity's
 * queue of started intents to see where each action leads. The helpers tap, press and drawerEntry
 * click a view and then call waitFor with a condition that is true at once, before the caller
 * reads the outcome. The notification tests push a message through the server's relay, wait for
 * the NotificationManager shadow to hold a notification, and build a fresh MainActivity from the
 * intent that notification saved. The version test changes the server store's version record while
 * holding the store's lock and puts it back in a finally block.
 */
package net.torvonia.app.xstapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import net.torvonia.app.xstapp.AppTestBase;
import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.ClassAddTeacherActivity;
import net.torvonia.app.xstapp.activity.ContactSelectMainActivity;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.activity.MineBabyInfoActivity;
import net.torvonia.app.xstapp.activity.MyMessageActivity;
import net.torvonia.app.xstapp.activity.QuickResponseCodeActivity;
import net.torvonia.app.xstapp.activity.SystemSetActivity;
import net.torvonia.app.xstapp.activity.WapActivity;
import net.torvonia.app.xstapp.activity.authentication.NoauthenIdentityActivity;
import net.torvonia.app.xstapp.manager.UpdateChecker;
import net.torvonia.app.xstapp.messagelist.MessageDetailActivity;
import net.torvonia.app.xstapp.messagelist.MessageListActivity;
import net.torvonia.app.xstapp.messagelist.NoticeListActivity;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.model.XSTMessageSession;
import net.torvonia.app.xstapp.ui.VersionDialog;

import com.netease.nimlib.sdk.msg.model.IMMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import server.Json;
import server.Json.Obj;

/** The main screen's tabs and menu, opening from a notification, the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {

    /**
     * Checks isShown, which also needs every ancestor to be visible, together with isEnabled, so a
     * test fails instead of clicking a view a user could not reach.
     */
    static void tap(View v) {
        assertTrue("tapped a hidden or disabled view", v.isShown() && v.isEnabled());
        v.performClick();
        waitFor(() -> true);
    }

    /** Forgets the screens started so far (the permission prompt of the first start among them). */
    static void drain(Activity a) {
        // The loop has no body because getNextStartedActivity removes the intent it returns; it
        // ends once the queue is empty. Callers then know that a later non-null result was started
        // after the drain.
        while (shadowOf(a).getNextStartedActivity() != null) { }
    }

    /** Taps an entry of the drawer, which Robolectric never draws open. */
    static void press(View entry) {
        // Checks only the entry's own visibility and not isShown, because the drawer holding the
        // entry is never drawn open, so isShown would be false even for a usable entry.
        assertTrue("hidden drawer entry", entry.getVisibility() == View.VISIBLE && entry.isEnabled());
        entry.performClick();
        waitFor(() -> true);
    }

    static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.centertitle)).getText().toString();
    }

    /**
     * Index of the main ViewPager's current page: the tab test expects 0 for the session list, 2
     * for contacts and 4 for the phone page.
     */
    static int page(MainActivity main) {
        return ((ViewPager) main.findViewById(R.id.container)).getCurrentItem();
    }

    /** Opens the drawer with the avatar and returns the started screen after tapping an entry (the drawer gets no frames). */
    static Intent drawerEntry(MainActivity main, int id) {
        // Tapping the avatar opens the drawer; the entry is then clicked through press, since
        // tap's isShown check would fail inside the undrawn drawer.
        tap(main.findViewById(R.id.photo));
        press(main.findViewById(id));
        // Null when the entry started nothing, and callers that read getComponent on the result
        // would then fail with a NullPointerException.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void tabsSwitchPagesAndTheMessageTabRemembersThePhonePage() {
        // The message tab's pages are reached in two ways: the tab button and the two halves of
        // the split title.
        MainActivity main = loginToMain("13800000001");
        tap(main.findViewById(R.id.button2));
        assertEquals(2, page(main));
        assertEquals("联系人", title(main));
        tap(main.findViewById(R.id.button4));
        assertEquals("视窗", title(main));
        tap(main.findViewById(R.id.button));
        assertEquals(0, page(main));
        // Tapping the phone half moves to page 4, and the centre title then reads 消息.
        tap(main.findViewById(R.id.centertitle_phone));          // the split title: 电话
        assertEquals(4, page(main));
        assertEquals("消息", title(main));
        // Leaving for contacts and coming back through the message tab lands on page 4 again, not
        // on page 0, so the tab keeps the last half chosen.
        tap(main.findViewById(R.id.button2));
        tap(main.findViewById(R.id.button));                     // the message tab goes back to the phone page
        assertEquals(4, page(main));
        tap(main.findViewById(R.id.centertitle));                // the message half leads to the session list
        assertEquals(0, page(main));
        // Once the session list is showing, its own title half is disabled.
        assertFalse(main.findViewById(R.id.centertitle).isEnabled());
    }

    @Test
    public void teacherStartsAGroupChatFromTheMenu() {
        MainActivity main = loginToMain("13800000001");
        // The group chat menu item is visible for this teacher account, and clicking it starts the
        // contact picker.
        assertTrue(menuItemShown(main, R.id.action_createsession));
        shadowOf(main).clickMenuItem(R.id.action_createsession);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactSelectMainActivity.class.getName(), next.getComponent().getClassName());
    }

    private static boolean menuItemShown(MainActivity main, int id) {
        // Waits first so the toolbar menu reflects the account's role before the item is read;
        // findItem returns null for an id the menu lacks, which would throw here.
        waitFor(() -> true);
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    // ---- a notification opens its conversation

    private static Notification awaitNotification() {
        NotificationManager nm = (NotificationManager) XSTApp.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        // waitFor returns false if no notification arrives in time, and the assertion then fails
        // with "no notification"; only the first notification is used.
        assertTrue("no notification", waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty()));
        return shadowOf(nm).getAllNotifications().get(0);
    }

    /** Taps the notification: its intent brings up the main screen. */
    private static MainActivity open(Intent intent) {
        // The six permissions are granted on the application's shadow before the activity is
        // built, so the new MainActivity finds them already held.
        shadowOf(XSTApp.instance).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,   // asked at the first start
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        // setup() takes the activity through create, start and resume, so whatever the intent asks
        // for happens before this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void aNoticeNotificationOpensTheNotice() {
        loginToMain("13900000001");
        // nanoTime makes the message id unique within the run, so the uuid check cannot be
        // satisfied by a notice pushed earlier.
        String msgId = "notice-" + System.nanoTime();
        server().relay.pushNotify("10001", "10004", Json.write(Json.obj("type", "attach", "msgId", msgId, "content", "明天春游，请带水壶")));
        Notification n = awaitNotification();
        MainActivity main = open(shadowOf(n.contentIntent).getSavedIntent());
        MessageDetailActivity detail = follow(main, MessageDetailActivity.class);
        // The detail screen receives the pushed msgId as its "uuid" extra; its body text can
        // arrive later, so the next check waits and reports the current screen text if it fails.
        assertEquals(msgId, detail.getIntent().getStringExtra("uuid"));
        assertTrue(screenText(detail), waitFor(() -> screenText(detail).contains("明天春游，请带水壶")));
    }

    @Test
    public void anAttendanceNotificationOpensTheAttendanceList() {
        loginToMain("13900000001");
        server().relay.pushNotify("10001", "10004", Json.write(Json.obj("type", "attend", "title", "李小明已到校")));
        Intent tapped = shadowOf(awaitNotification().contentIntent).getSavedIntent();
        Intent next = shadowOf(open(tapped)).getNextStartedActivity();
        assertEquals(NoticeListActivity.class.getName(), next.getComponent().getClassName());
        // The "xstsession" extra must hold the local id of the attendance session; getLongExtra
        // gives 0 when the extra is missing, so a missing extra fails here.
        assertEquals(XSTMessageSession.findAttendSession(false).getId().longValue(), next.getLongExtra("xstsession", 0));
    }

    @Test
    public void aChatMessageCountsOnTheMessageTabAndItsNotificationOpensTheChat() throws Exception {
        MainActivity first = loginToMain("13800000001");
        // Account 10004 sends a text to 10001, the account this test logged in as, through the
        // relay's HTTP endpoint.
        JSONObject sent = ImHelper.send("10004", "10001", "王老师您好");
        // Waits until the relay's copy, found by its uuid, has been stored locally before looking
        // at the badge.
        assertTrue(waitFor(() -> XSTMessage.findByUUID(sent.getString("uuid")) != null));
        TextView badge = (TextView) first.findViewById(R.id.badge);
        // The message tab badge must be shown and count exactly one unread message.
        assertTrue(waitFor(() -> badge.isShown() && "1".equals(badge.getText().toString())));
        ArrayList<IMMessage> content = new ArrayList<>();
        content.add(new IMMessage(sent));
        // Builds by hand the intent a chat notification would carry: an ArrayList holding the
        // received IMMessage under the notify-content extra.
        Intent nim = new Intent(XSTApp.instance, MainActivity.class).putExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT", content);
        MainActivity main = open(nim);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), next.getComponent().getClassName());
        XSTMessageSession chat = XSTMessageSession.findById(next.getLongExtra("xstsession", 0));
        // The session that opens for this chat has sessionType 3.
        assertEquals(3, chat.sessionType);

        // Giving the session to another owner makes the "sid" intent below point at a session this
        // account does not own.
        chat.owner = "10002";                                     // not this account's: nothing opens
        chat.save();
        // Without the drain, the MessageListActivity start queued above would still sit in the
        // queue and break the null check.
        drain(main);
        assertNull(shadowOf(open(new Intent(XSTApp.instance, MainActivity.class).putExtra("sid", chat.getId()))).getNextStartedActivity());
    }

    // ---- the drawer

    @Test
    public void teacherDrawerEntriesOpenTheirScreens() {
        MainActivity main = loginToMain("13800000001");
        assertEquals("王芳", ((TextView) main.findViewById(R.id.txtName)).getText().toString());
        // Each row pairs a drawer view id with the screen its click must start; the name and the
        // avatar both lead to the profile screen.
        Object[][] entries = {{R.id.txtName, MyMessageActivity.class}, {R.id.uAvaterImg, MyMessageActivity.class},
                {R.id.layoutIdentity, NoauthenIdentityActivity.class}, {R.id.layoutSetup, SystemSetActivity.class},
                {R.id.layoutMyClass, ClassAddTeacherActivity.class}};
        for (Object[] e : entries) {
            Intent next = drawerEntry(main, (Integer) e[0]);
            Class<?> screen = (Class<?>) e[1];
            assertEquals(screen.getName(), next.getComponent().getClassName());
            // Building the started screen from the received intent checks that the screen accepts
            // that intent and has not begun finishing after setup.
            assertFalse(screen.getSimpleName(), Robolectric.buildActivity((Class<Activity>) screen, next).setup().get().isFinishing());
        }
        // The ids are held as strings so that one String array can also carry the URL suffix each
        // web page must end with; they are parsed back below.
        String[][] pages = {{"" + R.id.layout_back, "/app/faq/feedback"}, {"" + R.id.layoutHelp, "/app/faq"}, {"" + R.id.layoutAbout, "/app/about"}};
        for (String[] p : pages) {
            Intent next = drawerEntry(main, Integer.parseInt(p[0]));
            assertEquals(WapActivity.class.getName(), next.getComponent().getClassName());
            // On failure the message is the URL that was actually sent to the web screen.
            assertTrue(next.getStringExtra("url"), next.getStringExtra("url").endsWith(p[1]));
        }
        assertEquals(View.GONE, main.findViewById(R.id.layoutMyBaby).getVisibility());   // no child of her own
    }

    @Test
    public void parentGetsMyChildButNeitherMyClassNorGroupChat() {
        MainActivity main = loginToMain("13900000001");
        // For this parent account the group chat item is hidden while the scan item is still
        // shown.
        assertFalse(menuItemShown(main, R.id.action_createsession));
        assertTrue(menuItemShown(main, R.id.action_scancode));
        // Opens the drawer before checking that the class entry is GONE for a parent.
        tap(main.findViewById(R.id.photo));
        assertEquals(View.GONE, main.findViewById(R.id.layoutMyClass).getVisibility());
        Intent next = drawerEntry(main, R.id.layoutMyBaby);
        assertEquals(MineBabyInfoActivity.class.getName(), next.getComponent().getClassName());
    }

    // ---- version check

    @Test
    public void versionEntrySaysUpToDateOrOffersTheNewerVersion() throws Exception {
        UpdateChecker.getInstance().checking = false;    // the one checker of this JVM may wait for an earlier test's answer
        MainActivity main = loginToMain("13800000001");
        tap(main.findViewById(R.id.photo));
        // Waits for the check made at start to finish, so its answer cannot arrive during the
        // manual check that follows.
        assertTrue(waitFor(() -> !UpdateChecker.getInstance().checking));    // the check made at start
        assertFalse("an update offered although the version is current", ShadowDialog.getLatestDialog() instanceof VersionDialog);
        press(main.findViewById(R.id.layoutVersion));
        // With the server's version unchanged, the manual check only shows the up-to-date toast.
        assertTrue(waitFor(() -> "已经是最新版本啦!".equals(ShadowToast.getTextOfLatestToast())));

        Obj version = server().store.version;
        String old = version.s("verNo"), oldContent = version.s("content");
        // verNo is held as a numeric string; it is raised by one under the store's lock so the
        // app's next check sees a newer version.
        synchronized (server().store) { version.with("verNo", "" + (Integer.parseInt(old) + 1), "content", "修复了若干问题"); }
        try {
            press(main.findViewById(R.id.layoutVersion));
            assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof VersionDialog && ShadowDialog.getLatestDialog().isShowing()));
            String shown = screenText(ShadowDialog.getLatestDialog());
            // The dialog labels the version as "V" plus verNo divided by 100.0: for instance, if
            // the old verNo is 100, the new one is 101 and the label is "V1.01".
            assertTrue(shown, shown.contains("V" + (Integer.parseInt(old) + 1) / 100.0) && shown.contains("修复了若干问题"));
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);   // as on a phone
            ShadowDialog.getLatestDialog().findViewById(R.id.btnSure).performClick();     // 立即更新
            // The dialog showing right after 立即更新 is taken as the download progress dialog, whose
            // text is read once the download ends.
            android.app.Dialog progress = ShadowDialog.getLatestDialog();
            // A one-slot array lets the waitFor lambda keep the intent it found, since a lambda
            // cannot assign a local variable.
            Intent[] install = new Intent[1];
            // Waits until a started intent carries the APK MIME type, which marks the request to
            // install the download.
            assertTrue(waitFor(() -> (install[0] = shadowOf(main).getNextStartedActivity()) != null
                    && "application/vnd.android.package-archive".equals(install[0].getType())));
            assertEquals("100%", ((TextView) progress.findViewById(R.id.txt_wait)).getText().toString());
            File apk = new File(XSTApp.instance.getFilesDir(), "download/XSTApp.apk");    // the app's own folder, not shared storage
            // The download must be a non-empty zip that contains assets/version.txt, so a
            // truncated or non-APK file fails here.
            assertTrue(apk.length() > 0 && new java.util.zip.ZipFile(apk).getEntry("assets/version.txt") != null);
        } finally {
            // Restores both fields even when an assertion above fails, so later tests see the
            // original version again.
            synchronized (server().store) { version.with("verNo", old, "content", oldContent); }
        }
    }

    /**
     * Gathers the text of every TextView under the dialog's decor view, each followed by a
     * newline, for substring checks.
     */
    static String screenText(android.app.Dialog d) {
        StringBuilder sb = new StringBuilder();
        collectText(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collectText(View v, StringBuilder sb) {
        // Buttons and edit fields are TextView subclasses, so their text is collected as well;
        // child groups are walked depth-first in child order.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collectText(((android.view.ViewGroup) v).getChildAt(i), sb);
    }

    // ---- my QR code

    @Test
    public void myQrCodeCarriesMyNameAndMobile() throws Exception {
        MainActivity main = loginToMain("13800000001");
        // The QR entry of the drawer starts the screen showing this account's own code.
        Intent next = drawerEntry(main, R.id.QRC);
        QuickResponseCodeActivity qr = Robolectric.buildActivity(QuickResponseCodeActivity.class, next).setup().get();
        assertTrue(screenText(qr).contains("王芳") && screenText(qr).contains("13800000001"));
        Bitmap b = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
        // getPixels fills one ARGB int per pixel, row by row, which is the layout
        // RGBLuminanceSource expects.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // zxing's QR reader decodes the bitmap shown on screen, so the check covers the drawn code
        // and not only the string it was made from.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        // The code must hold a MECARD with the account's name and mobile number.
        assertEquals("MECARD:N:王芳;TEL:13800000001;;", text);
    }
}
