/*
 * Tests that hand a chosen scan result back to the main screen as if the capture activity had
 * returned it, then check which screen, browser intent, dialog or toast follows. For web login
 * codes they also read the state the test server's store keeps for that code. scan clicks the scan
 * menu item, checks the capture request, clears the started-activity queue and delivers RESULT_OK
 * carrying the text. Web login codes come from the server's login page through ImHelper.webLoginQr
 * and are looked up in the store's scanLogins by the part after "xstlogin:".
 */
package net.torvonia.app.xstapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import net.torvonia.app.xstapp.AppTestBase;
import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.AnyOrientationCaptureActivity;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.activity.QRCScanLoginActivity;
import net.torvonia.app.xstapp.activity.XSTCardInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Store;
import server.Json.Obj;

/** The scan menu item, and what each kind of scanned text leads to. */
@RunWith(RobolectricTestRunner.class)
public class ScanCodeTest extends AppTestBase {

    /** Taps 扫一扫 and hands the scanner's result back to the main screen. */
    static void scan(MainActivity main, String text) {
        shadowOf(main).clickMenuItem(R.id.action_scancode);
        // Removes the capture request from the queue and checks that it targets the capture
        // activity with the integrator's request code, which is the code the main screen's result
        // handling receives.
        ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AnyOrientationCaptureActivity.class.getName(), req.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, req.requestCode);
        // Clears any other starts so that, after the result, getNextStartedActivity sees only what
        // the scanned text led to.
        MainScreenTest.drain(main);
        shadowOf(main).receiveResult(req.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, text));
    }

    /** The web version's login page shows a code; the server keeps its state. */
    static Obj webLoginCode(String qr) {
        // Strips the "xstlogin:" prefix: a scanned "xstlogin:abc" is looked up under code "abc".
        return Store.find(server().store.scanLogins, "code", qr.substring("xstlogin:".length()));
    }

    @Test
    public void scanningAWebLoginCodeAndConfirmingLogsTheWebIn() throws Exception {
        // The code is fetched from the web login page before the app logs in, as a browser would
        // show it.
        String qr = ImHelper.webLoginQr();
        MainActivity main = loginToMain("13800000001");
        scan(main, qr);
        Obj web = webLoginCode(qr);
        // peekNextStartedActivity leaves the intent in the queue, so follow can still take it
        // below; the server has already marked the code scanned by then.
        assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        assertEquals("scanned", web.s("state"));
        QRCScanLoginActivity confirm = follow(main, QRCScanLoginActivity.class);
        confirm.findViewById(R.id.confirm).performClick();
        assertTrue(waitFor(confirm::isFinishing));
        assertEquals("confirmed", web.s("state"));
        // Confirming ties the web session to account 10001, the account behind the mobile number
        // logged in here.
        assertEquals("10001", web.s("user"));
    }

    @Test
    public void anUnknownWebCodeOpensNothingAndAClosedPageCannotBeConfirmed() throws Exception {
        MainActivity main = loginToMain("13800000001");
        scan(main, "xstlogin:no-such-code");
        // No screen or toast follows a refused code, so there is no event to wait for; the
        // condition only turns true once 1.5 seconds have passed.
        long until = System.currentTimeMillis() + 1500;                  // the server's refusal shows nothing
        waitFor(() -> System.currentTimeMillis() > until);
        assertNull(shadowOf(main).getNextStartedActivity());

        String qr = ImHelper.webLoginQr();
        scan(main, qr);
        assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        QRCScanLoginActivity confirm = follow(main, QRCScanLoginActivity.class);
        // Removing the code's record stands for the web page having been closed before
        // confirmation.
        synchronized (server().store) { server().store.scanLogins.remove(webLoginCode(qr)); }  // the web page was closed
        confirm.findViewById(R.id.confirm).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), waitFor(() -> ShadowToast.getTextOfLatestToast().contains("二维码已失效")));
        // After the refusal toast the confirm screen stays open.
        assertFalse(confirm.isFinishing());
    }

    @Test
    public void aCampusCardShowsTheStudentToHisTeacher() {
        MainActivity main = loginToMain("13800000001");
        scan(main, "XSTCARD01:XST0501");
        XSTCardInfoActivity card = follow(main, XSTCardInfoActivity.class);
        // The student's details load after the screen opens, so the test waits for the student's
        // name before reading the rest.
        assertTrue(waitFor(() -> screenText(card).contains("李小明")));
        String text = screenText(card);
        assertTrue(text, text.contains("青禾实验小学") && text.contains("XST0501"));
        assertFalse(card.isFinishing());
    }

    @Test
    public void aCampusCardOfAnotherFamilysChildIsRefused() {
        MainActivity main = loginToMain("13900000001");
        scan(main, "XSTCARD01:XST0504");
        XSTCardInfoActivity card = follow(main, XSTCardInfoActivity.class);
        // For a card belonging to another family's child, the screen finishes itself and shows the
        // refusal toast without the card number.
        assertTrue(waitFor(card::isFinishing));
        assertEquals("对不起，用户不存在或您无此查阅权限", ShadowToast.getTextOfLatestToast());
        assertFalse(screenText(card).contains("XST0504"));
    }

    @Test
    public void aLinkOpensInTheBrowserAndOtherTextCanBeCopied() {
        MainActivity main = loginToMain("13900000001");
        scan(main, "看这里 http://127.0.0.1/notice/5");
        Intent view = shadowOf(main).getNextStartedActivity();
        // Only the URL inside the scanned text is sent to the browser; the words before it are
        // dropped.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/notice/5", view.getDataString());

        scan(main, "班级口令 8821");
        // Text that is neither a code nor a link opens a dialog, and its positive button copies
        // the full scanned text to the clipboard.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        ClipboardManager cm = (ClipboardManager) XSTApp.instance.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("班级口令 8821", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到粘贴板", ShadowToast.getTextOfLatestToast());
    }
}
