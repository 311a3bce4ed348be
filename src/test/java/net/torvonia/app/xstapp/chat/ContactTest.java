/*
 * Tests that the contact and class directory is stored locally after login and is fetched again
 * when a notice tells the app to. Both tests log in, then poll the local XSTContact and
 * XSTContactGroup tables until the sync lands. The second test changes the relay's server store
 * under its lock to add a group. It then sends a "contacts" notice as another account, and it
 * removes the group afterwards in a finally block.
 */
package net.torvonia.app.xstapp.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.ContactSelectActivity;
import net.torvonia.app.xstapp.activity.ContactSelectMainActivity;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTContactGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Json;

/** The contact and class directory is fetched from the server after login and again when the server says so. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest extends ChatTestBase {

    /**
     * Names come in the order findByContactType returns them, and the list assertions below depend
     * on that order.
     */
    static List<String> groupNames(int type) {
        List<String> out = new ArrayList<>();
        for (XSTContactGroup g : XSTContactGroup.findByContactType(type)) out.add(g.groupName);
        return out;
    }

    @Test
    public void directorySyncsAfterLogin() {
        MainActivity main = loginToMain("13800000001");
        // Waits until the sync has stored two contacts in class group 101 and three in teacher
        // group 901, plus at least one all-my-teachers entry.
        assertTrue(waitFor(() -> XSTContact.findContacts("101", XSTContact.Type_ClassGroup).size() == 2 && XSTContact.findContacts("901", XSTContact.Type_TeacherGroup).size() == 3
                && XSTContact.findAllSingle(XSTContact.Type_AllMyTeacherGroup).size() > 0));
        assertEquals(Arrays.asList("一年级(1)班", "一年级(2)班"), groupNames(XSTContact.Type_ClassGroup));
        assertEquals(Arrays.asList("全体教师"), groupNames(XSTContact.Type_TeacherGroup));
        // Contacts are looked up by account id, group id and contact type, so one account can have
        // several entries.
        XSTContact father = XSTContact.findContact("10004", "101", XSTContact.Type_ClassGroup);
        assertEquals("李小明爸爸", father.name);
        assertEquals("13900000001", father.phone);
        // The same teacher account also appears under the all-my-teachers type, with a subject.
        XSTContact maths = XSTContact.findContact("10002", "101", XSTContact.Type_AllMyTeacherGroup);
        assertEquals("数学", maths.subjectName);
        // The logged-in account's own entry carries its role text instead of a subject.
        assertEquals("班主任", XSTContact.findContact("10001", "101", XSTContact.Type_AllMyTeacherGroup).subjectName);

        shadowOf(main).clickMenuItem(R.id.action_createsession);
        ContactSelectMainActivity csm = follow(main, ContactSelectMainActivity.class);
        csm.findViewById(R.id.csm_parents).performClick();
        ContactSelectActivity classes = follow(csm, ContactSelectActivity.class);
        // The class row reports its activated count against its size, here one of two members.
        assertTrue(screenText(classes), screenText(classes).contains("1人已激活/2人"));
    }

    @Test
    public void aContactsNoticeFetchesTheDirectoryAgain() {
        MainActivity main = loginToMain("13800000001");
        // Before the change the type-0 list holds exactly one group.
        assertTrue(waitFor(() -> groupNames(0).size() == 1));
        Json.Obj group = Json.obj("id", "9901", "name", "课题组", "owner", "10001", "members", Arrays.asList("10001", "10003"));
        // The store is shared with the server's threads, so it is changed only under its lock.
        synchronized (server().store) {
            server().store.customGroups.add(group);
        }
        // The finally block removes the added group even when the wait fails, leaving the store as
        // it was.
        try {
            // A notify whose content is JSON of type "contacts" makes the app fetch the directory
            // again.
            im("10002", "notify", "to", "10001", "content", Json.write(Json.obj("type", "contacts")));
            // The new group shows up under type 0 with both of its members.
            assertTrue(waitFor(() -> groupNames(0).contains("课题组") && XSTContact.findContacts("9901", 0).size() == 2));
        } finally {
            synchronized (server().store) {
                server().store.customGroups.remove(group);
            }
        }
    }
}
