/*
 * Robolectric tests of the contacts tab. They cover reaching a parent through the class list, what
 * a parent sees of the child's teachers, the header's phone contacts and groups, text and voice
 * search, the actions of a contact's detail screen, and the phone permission for calls.
 * contactsTab is the shared way in: it logs in, waits until the local contact tables have rows,
 * then reopens the tab until the school group stands expanded. Screens are built with next once
 * the app starts them, started intents are read with Views.started, and PhoneBook gives the
 * phone's address book a single entry once it is registered under the contacts authority.
 */
package net.torvonia.app.xstapp.contact;

import static net.torvonia.app.xstapp.contact.Views.allText;
import static net.torvonia.app.xstapp.contact.Views.next;
import static net.torvonia.app.xstapp.contact.Views.started;
import static net.torvonia.app.xstapp.contact.Views.tap;
import static net.torvonia.app.xstapp.contact.Views.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;

import net.torvonia.app.xstapp.AppTestBase;
import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.ChildteacherActivity;
import net.torvonia.app.xstapp.activity.ClassListActivity;
import net.torvonia.app.xstapp.activity.ClassPeopleActivity;
import net.torvonia.app.xstapp.activity.ContactInfoActivity;
import net.torvonia.app.xstapp.activity.ContactInfoPhoneActivity;
import net.torvonia.app.xstapp.activity.ContactSearchActivity;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.activity.MyMessageGroupActivity;
import net.torvonia.app.xstapp.activity.PhoneContactActivity;
import net.torvonia.app.xstapp.activity.WaittingCallActivity;
import net.torvonia.app.xstapp.messagelist.MessageListActivity;
import net.torvonia.app.xstapp.messagelist.NotificationActivity;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTContactGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactTest extends AppTestBase {

    /**
     * Notes each relay queue's end before the test, so dropEvents removes only the events this
     * test queued.
     */
    @Before
    public void markEvents() { Views.markEvents(); }

    /** Leaves no notice or call of this test waiting in the relay for a later test's login. */
    @After
    public void dropEvents() { Views.dropNewEvents(); }

    /** Logs in, waits for the contacts to sync and opens the contacts tab. */
    static MainActivity contactsTab(String mobile) {
        MainActivity main = loginToMain(mobile);
        // Both the groups and the single contacts must have rows, or the tab could show a partial
        // list; the condition is checked again until the sync fills both.
        assertTrue(waitFor(() -> XSTContactGroup.findAll().size() > 0 && XSTContact.findAllWithSingle().size() > 0));
        // the list may have been built before the sync ended; it is built again when the main screen comes back
        CallTest.backTo(main);
        // button2 is the contacts tab of the main screen; the wait that follows lets the list show
        // its first entry before the group is handled.
        main.findViewById(R.id.button2).performClick();
        waitFor(() -> text("常用联系人") != null);
        // the list renders again when the tab resumes; open the school group once it stands collapsed
        for (int i = 0; i < 5 && !waitFor(() -> text("组织架构") != null || text("我的班级") != null, 1000); i++)
            if (text("青禾实验小学") != null) tap("青禾实验小学");
        return main;
    }

    /** Contacts tab, 班级, 一年级(1)班, then the parent 李小明爸爸. */
    static ContactInfoActivity parentDetail() {
        contactsTab("13800000001");
        tap("班级");
        next(ClassListActivity.class);
        tap("一年级(1)班");
        next(ClassPeopleActivity.class);
        // tap finds the parent's row in the member list and clicks it, which must start the detail
        // screen that next then takes.
        tap("李小明爸爸");
        return next(ContactInfoActivity.class);
    }

    @Test
    public void teacherFindsAParentThroughTheClassList() {
        ContactInfoActivity info = parentDetail();
        // The trailing newline requires the name to end its line, so a longer label that merely
        // starts with it does not pass; the screen text doubles as the failure message.
        assertTrue(screenText(info), screenText(info).contains("李小明爸爸\n"));
        // The detail shows the number grouped with dashes, not in the plain form the call and SMS
        // intents below use.
        assertTrue(screenText(info).contains("139-0000-0001"));
    }

    @Test
    public void parentSeesTheChildsTeachersAndCannotSendThemANotice() {
        contactsTab("13900000001");
        tap("我的班级");
        next(ChildteacherActivity.class);
        // The teacher's name and subject must appear as consecutive texts, the name directly
        // followed by the subject.
        assertTrue(allText(), allText().contains("赵磊\n数学"));
        tap("赵磊");
        ContactInfoActivity info = next(ContactInfoActivity.class);
        assertTrue(screenText(info).contains("138-0000-0002"));
        // A parent's view of a teacher hides the notice button entirely: GONE, not merely
        // disabled.
        assertEquals(View.GONE, info.findViewById(R.id.btn_startNotification).getVisibility());
    }

    @Test
    public void headerOpensPhoneContactsAndMyGroups() {
        contactsTab("13800000001");
        tap("我的群组");
        next(MyMessageGroupActivity.class);
        tap("手机通讯录");
        next(PhoneContactActivity.class);
        tap("客服热线");
        tap("确定");
        // Confirming the hotline row must start a call to its number; started peeks at the intent
        // without taking it.
        assertEquals(Intent.ACTION_CALL, started().getAction());
        assertEquals("tel:4000000000", started().getDataString());
    }

    @Test
    public void searchFindsAContactByName() {
        MainActivity main = contactsTab("13800000001");
        main.findViewById(R.id.search).performClick();
        ContactSearchActivity search = next(ContactSearchActivity.class);
        ((EditText) search.findViewById(R.id.editText)).setText("李小明");
        tap("李小明爸爸");
        assertTrue(screenText(next(ContactInfoActivity.class)).contains("139-0000-0001"));
    }

    @Test
    public void voiceSearchEndsWithTheSpeechServiceError() {
        MainActivity main = contactsTab("13800000001");
        main.findViewById(R.id.voiceView).performClick();
        ContactSearchActivity search = next(ContactSearchActivity.class);
        assertTrue(waitFor(() -> "没有可用的语音服务".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, search.findViewById(R.id.voice_animator).getVisibility());
    }

    @Test
    public void contactDetailOffersSmsChatNoticeAndAFreeCall() {
        ContactInfoActivity info = parentDetail();
        // CALL_PHONE is granted first so that the confirm leads to ACTION_CALL; without it the app
        // asks for the permission instead, as the next test checks.
        shadowOf(info.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        info.findViewById(R.id.imgLongPhone).performClick();
        tap("确定");
        assertEquals(Intent.ACTION_CALL, started().getAction());
        assertEquals("tel:13900000001", started().getDataString());

        info.findViewById(R.id.imgSms).performClick();
        // started reads the newest start without taking it, so here it sees the SMS intent made by
        // the click above rather than the earlier call.
        Intent sms = Views.started();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13900000001", sms.getDataString());

        info.findViewById(R.id.btn_startNotification).performClick();
        // next takes the start of the notice composer and builds it, and the built screen must
        // already show the contact's name.
        NotificationActivity compose = next(NotificationActivity.class);
        assertTrue(screenText(compose).contains("李小明爸爸"));

        info.findViewById(R.id.btn_startIM).performClick();
        assertTrue(screenText(next(MessageListActivity.class)).contains("李小明爸爸"));

        info.findViewById(R.id.dialphone_free).performClick();
        // The free call goes through a 呼叫 confirm and opens the waiting screen, whose calling text
        // can appear after the screen is built, hence the wait.
        tap("呼叫");
        WaittingCallActivity call = next(WaittingCallActivity.class);
        assertTrue(waitFor(() -> screenText(call).contains("正在呼叫")));
    }

    @Test
    public void callConfirmedWithoutThePhonePermissionAsksForItInsteadOfCalling() {
        ContactInfoActivity info = parentDetail();
        info.findViewById(R.id.imgLongPhone).performClick();
        tap("确定");
        // Without CALL_PHONE the confirm asks for it: Robolectric records the request as a started
        // ACTION_REQUEST_PERMISSIONS intent, and the activity's last request names exactly that
        // one permission.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started().getAction());
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(info).getLastRequestedPermission().requestedPermissions);
    }

    /** The phone's own address book, with one number in it. */
    public static class PhoneBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query gets the same single row, whatever the URI, selection, arguments or sort
         * order.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // The cursor takes the columns the app asked for, and addRow needs exactly as many
            // values as there are columns, so the app's query must ask for two, filled in order by
            // these values, or addRow throws IllegalArgumentException.
            MatrixCursor c = new MatrixCursor(columns);
            c.addRow(new Object[]{"王老师", "13712345678"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void phoneContactCallAsksForThePhonePermissionAndCallsOnceGranted() {
        // Registers PhoneBook under ContactsContract.AUTHORITY, so the app's address-book queries
        // in this test are answered by it.
        Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
        // READ_CONTACTS is granted before the screen opens so it can list the phone's contacts;
        // CALL_PHONE stays ungranted for the first call attempt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        contactsTab("13800000001");
        tap("手机通讯录");
        next(PhoneContactActivity.class);
        tap("王老师");
        ContactInfoPhoneActivity info = next(ContactInfoPhoneActivity.class);
        info.findViewById(R.id.imgLongPhone).performClick();
        tap("确定");
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started().getAction());
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(info).getLastRequestedPermission().requestedPermissions);

        // Once granted, the same click and confirm call the number that PhoneBook returned.
        shadowOf(info.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        info.findViewById(R.id.imgLongPhone).performClick();
        tap("确定");
        assertEquals(Intent.ACTION_CALL, started().getAction());
        assertEquals("tel:13712345678", started().getDataString());
    }
}
