/*
 * Opens the contact info screen for a contact in mode 1, except when the user type is 0 and the
 * contact was reached from a group or class session, where it does nothing.
 */
package net.torvonia.app.xstapp.utils;

import android.app.Activity;
import android.support.annotation.Nullable;

import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.ContactInfoActivity;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTMessageSession;

public class ContactNavigator {

    public static void openContactDetail(Activity context, XSTContact contact,
                                         @Nullable XSTMessageSession session) {
        // A null session always reaches the screen, whatever the user type.
        if (XSTApp.instance.getUserType() == 0 && session != null) {
            if (session.sessionType == XSTMessageSession.TYPE_GROUP || session.sessionType == XSTMessageSession.TYPE_CLASS) {
                return;
            }
        }

        ContactInfoActivity.startWithMode(context, contact, 1);
    }
}
