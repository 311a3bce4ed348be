/*
 * Keeps the local contact tables for one signed-in account in step with the server. syncContacts,
 * limited to one run per 30 seconds unless forced, fetches the group summary and the teacher
 * overview side by side. When the summary arrives it replaces the stored groups, and each class
 * group or teacher group then gets its own member fetch. Every network callback first checks that
 * the account is still current, so results that arrive after an account switch are dropped. Saves
 * run in ActiveAndroid transactions. After a class or teacher group is saved, notifyListeners
 * brings the class chat session's members in line and posts change events to the main thread.
 */
package net.torvonia.app.xstapp.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.ActiveAndroid;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTContactGroup;
import net.torvonia.app.xstapp.model.XSTMessageSession;
import net.torvonia.app.xstapp.utils.CommonUtils;
import net.torvonia.app.xstapp.utils.PinyinHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * One instance serves the single userId given to the constructor. Each network callback compares
 * that id with XSTApp.instance.currentAccount before it writes anything.
 */
public class ContactSync {

    /**
     * Wall-clock millis when the last sync started. It starts at 0, so the first non-forced call
     * always goes ahead.
     */
    private long lastSyncTime;
    private Context context;
    /**
     * Callers add to this list directly. notifyListeners posts each listener's onContactChanged to
     * the main thread after a class or teacher group save.
     */
    public List<ContactChangeListener> listeners;
    private String userId;

    public ContactSync(Context context,String userId) {
        this.context = context;
        this.listeners = new ArrayList<>();
        this.userId = userId;
    }

    public boolean isCurrentUser(String userId){
        // The argument must not be null, because equals is called on it rather than on the stored
        // id.
        return userId.equals(this.userId);
    }

    public void syncContacts() {
        syncContacts(false);
    }

    public void syncContacts(boolean force) {
        // Example: with lastSyncTime at 100000 ms, a call at 120000 sees a 20000 ms gap and
        // returns, while a call at 131000 goes ahead. The stamp is set before any request starts,
        // so a failed sync still blocks non-forced calls for the next 30 seconds.
        if (!force && System.currentTimeMillis() - lastSyncTime < 30 * 1000) {
            return;
        }
        lastSyncTime = System.currentTimeMillis();
        // The group summary and the teacher overview are started one after the other and neither
        // waits for the other. The per-group fetches must wait for the summary, because they read
        // XSTContactGroup.findAll, which saveContactGroups has just refilled.
        fetchContactGroups(new Callback<Void>() {

            @Override
            public void onResult(boolean success, String error, Void result) {
                // The account may have changed while the summary request was in flight. Going on
                // here would start member fetches for the wrong user's groups.
                if(!userId.equals(XSTApp.instance.currentAccount)){
                    return;
                }
                if (success) {
                    // Groups of any other contactType are skipped. The per-group callbacks are
                    // empty, so a failed member fetch only leaves that group's old contacts in
                    // place.
                    for (XSTContactGroup group : XSTContactGroup.findAll()) {
                        if (group.contactType == XSTContact.Type_ClassGroup) {
                            fetchClassParents(group.groupId, group.schoolId, new Callback<Void>() {
                                @Override
                                public void onResult(boolean success, String error, Void result) {

                                }
                            });
                        } else if (group.contactType == XSTContact.Type_TeacherGroup) {
                            fetchGroupTeachers(group.groupId, group.schoolId, new Callback<Void>() {
                                @Override
                                public void onResult(boolean success, String error, Void result) {

                                }
                            });
                        }
                    }
                }
            }

        });
        // Runs whether or not the group summary succeeds. Its results are stored under their own
        // contact type.
        fetchTeachers(new Callback<Void>() {

            @Override
            public void onResult(boolean success, String error, Void result) {

            }

        });
    }

    public void fetchContactGroups(final Callback<Void> callback) {
        // On success, saveContactGroups runs right inside this response callback rather than
        // through ConfigHelper.execute, so the callback only fires after the groups are stored.
        XSTApp.instance.getRequestManager().fetchSummary(
                new ApiClient.ResponseCallback<JSONObject>() {

                    @Override
                    public void onResult(boolean success, String error, JSONObject result, int count) {
                        Log.d("888888","getAllContactGroup="+result);
                        if (success) {
                            saveContactGroups(result.optJSONArray("data"));
                            callback.onResult(true, error, null);
                        } else {
                            callback.onResult(false, error, null);
                        }
                    }
                });
    }

    private void saveContactGroups(JSONArray list) {
        // This is a full replace: every stored group is deleted first, outside the transaction,
        // and then each entry in the payload is created again or refreshed.
        XSTContactGroup.deleteAll();
        ActiveAndroid.beginTransaction();
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            int isClass = o.optInt("isClass", 0);
            // The "isClass" value, 0 when missing, is passed as the group type. syncContacts later
            // compares that type with Type_ClassGroup and Type_TeacherGroup. Missing ids become
            // "0".
            XSTContactGroup group = XSTContactGroup.findAndCreateContactGroup(
                    o.optString("group_id", "0"), o.optString("school_id", "0"),
                    isClass);
            group.groupName = o
                    .optString("group_name", "");
            group.schoolName = o.optString("school_name", "");
            // A deleteState of 0 marks the row as live. numtype falls back to -1 when the field is
            // missing.
            group.deleteState = 0;
            group.setSMSType(o.optInt("numtype",-1));
            group.save();
        }
        // The success mark must come before endTransaction; without it, endTransaction rolls back
        // every save in the loop.
        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();
    }

    public void fetchClassParents(final String groupId, final String schoolId, final Callback<Void> callback) {

        XSTApp.instance.getRequestManager().fetchClassInfo(
                groupId, new ApiClient.ResponseCallback<JSONObject>() {

                    @Override
                    public void onResult(boolean success, String error, final JSONObject object,
                                         int cde) {
                        Log.d("888888","getClassParentList="+object);
                        // When the account has changed, the callback reports success with a note
                        // instead of failure, and nothing is saved.
                        if(!userId.equals(XSTApp.instance.currentAccount)){
                            callback.onResult(true,"diffent user",null);
                            return;
                        }
                        if (success) {
                            // The save runs on ConfigHelper's background path. onFinish reports to
                            // the caller only after saveClassParents, and so also notifyListeners,
                            // has finished.
                            XSTApp.instance.getConfigHelper().execute(new ConfigHelper.TaskCallback() {

                                @Override
                                public void onBackground() {
                                    saveClassParents(groupId, schoolId,object.optJSONArray("data"));
                                }

                                @Override
                                public void onFinish() {
                                    callback.onResult(true, error, null);
                                }
                            });
                        } else {
                            callback.onResult(false, error, null);
                        }
                    }
                });
    }

    /**
     * Clears the group's class contacts, then creates or refreshes one row per member, keyed by
     * user_id, group and type. It looks up or creates the group first so each contact can copy its
     * schoolName. The avatar set is applied to the group after the commit, and listeners are told
     * last.
     */
    private void saveClassParents(final String receiveGroupId, String schoolId,JSONArray list) {
        XSTContact.deleteContacts(receiveGroupId, XSTContact.Type_ClassGroup);
        Set<String> imageSet = new HashSet<>();
        XSTContactGroup g = XSTContactGroup.findAndCreateContactGroup(
                receiveGroupId, schoolId, XSTContact.Type_ClassGroup);
        ActiveAndroid.beginTransaction();
        for (int i = 0; i < list.length(); i++) {
            JSONObject member = list.optJSONObject(i);
            Log.d("99999999","member="+member.toString());

            XSTContact contact = XSTContact.findAndCreateContact(
                    member.optString("user_id", "0"), receiveGroupId, XSTContact.Type_ClassGroup);
            contact.receiveGroupId = receiveGroupId;
            String name = member.optString("name", "");
            // The name index is only rebuilt when the name changes. For example, a stored "Li Lei"
            // that arrives again as "Li Lei" keeps its existing index and skips the Pinyin step.
            if (!name.equals(contact.name)) {
                contact.name = name;
                contact.nameIndex = PinyinHelper
                        .getInstance().getNameIndex(name);
            }
            contact.customerId = member.optString("parent_id", "0");

            contact.imageUrl = member.optString("face", "");

            contact.parentStudent = member.optString("student_id", "0");
            contact.virtualNum = member.optString("virtual_num", "0");
            contact.phone = member.optString("parent_mobile", "");
            contact.schoolName = g.schoolName;
            // Contacts in class groups are marked as parents, and the parent_id field goes into
            // customerId.
            contact.receiveType = XSTMessageSession.RECEIVE_TYPE_PARENTS;
            contact.schoolId = schoolId;
            contact.loginCount = member.optInt("loginCount", 0);
            contact.deleteState = 0;
            // at most five avatars for the group image
            if(!CommonUtils.isBlank(contact.imageUrl)
                    && imageSet.size()<5
                    ){
                // Because imageSet is a HashSet, a repeated URL takes no extra slot. The group
                // gets up to five distinct URLs, and their order is not kept.
                imageSet.add(contact.imageUrl);
            }

            contact.save();
        }
        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();
        // The group images are saved after the contact transaction has been committed, in a save
        // of their own.
        if (g != null) {
            g.setupImages(new ArrayList<String>(imageSet));
            g.save();
        }
        // Called after the commit, so the contacts that notifyListeners reads for the membership
        // check are the ones just stored.
        notifyListeners(receiveGroupId, XSTContact.Type_ClassGroup);
    }

    public void fetchGroupTeachers(
            final String groupId, final String schoolId,
            final Callback<Void> callback) {
        // Works like fetchClassParents, but fetches the group's teachers and hands them to
        // saveGroupTeachers.
        XSTApp.instance.getRequestManager().fetchGroupInfo(
                groupId, new ApiClient.ResponseCallback<JSONObject>() {

                    @Override
                    public void onResult(boolean success, String error, final JSONObject object,
                                         int cde) {
                        if(!userId.equals(XSTApp.instance.currentAccount)){
                            callback.onResult(true,"diffent user",null);
                            return;
                        }
                        if (success) {
                            XSTApp.instance.getConfigHelper().execute(new ConfigHelper.TaskCallback() {

                                @Override
                                public void onBackground() {
                                    saveGroupTeachers(groupId, schoolId,object.optJSONArray("data"));
                                }

                                @Override
                                public void onFinish() {
                                    callback.onResult(true, error, null);
                                }
                            });
                        } else {
                            callback.onResult(false, error, null);
                        }
                    }
                });
    }

    /**
     * Works like saveClassParents, but for teachers. It also stores teacherExt and merges the
     * roleName values that several entries give for the same contact.
     */
    private void saveGroupTeachers(String receiveGroupId, String schoolId, JSONArray list) {
        XSTContact.deleteContacts(receiveGroupId, XSTContact.Type_TeacherGroup);

        XSTContactGroup group = XSTContactGroup.findAndCreateContactGroup(
                receiveGroupId, schoolId, XSTContact.Type_TeacherGroup);
        ActiveAndroid.beginTransaction();
        Set<String> imageSet = new HashSet<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject member = list.optJSONObject(i);
            XSTContact contact = XSTContact.findAndCreateContact(
                    member.optString("user_id", "0"), receiveGroupId, XSTContact.Type_TeacherGroup);
            contact.receiveGroupId = receiveGroupId;
            String name = member.optString("name", "");
            if (!name.equals(contact.name)) {
                contact.name = name;
                contact.nameIndex = PinyinHelper
                        .getInstance().getNameIndex(name);
            }
            contact.schoolName = group.schoolName;
            contact.customerId = member.optString("teacher_id", "0");

            contact.imageUrl = member.optString("face", "");
            contact.virtualNum = member.optString("virtual_num", "0");
            contact.phone = member.optString("teacher_mobile", "");
            contact.receiveType = XSTMessageSession.RECEIVE_TYPE_TEACHER;
            contact.schoolId = schoolId;
            contact.loginCount = member.optInt("loginCount", 0);
            // A row that comes back with deleteState 1 is treated as stale. Its old roles are
            // cleared and its orderId is raised to the maximum, so the first role merged below
            // replaces both.
            if(contact.deleteState == 1){
                contact.roleName = "";
                contact.orderId = Integer.MAX_VALUE;
            }
            contact.deleteState = 0;
            String teacherExt = member.optString("teacherExt", "[]");
            // On Android, optString turns a JSON null into the text "null". That text is changed
            // to "[]", so exInfo always holds array text.
            if("null".equals(teacherExt)){
                teacherExt = "[]";
            }
            contact.exInfo = teacherExt;
            String roleName = member.optString("roleName", "");
            if(!TextUtils.isEmpty(roleName)){
                // roles are joined in orderId order
                int orderId = member.optInt("orderId",contact.orderId);
                // Example: the stored orderId is 5 with role "A". A payload with orderId 8 and
                // role "B" gives "A、B" and orderId stays 5. A payload with orderId 2 and role "C"
                // gives "C、A、B" with orderId 2. A role already contained as a substring is
                // skipped, and a missing orderId counts as equal, so the role is put in front.
                if(orderId > contact.orderId) {
                    if(!TextUtils.isEmpty(contact.roleName) && !contact.roleName.contains(roleName)) {
                        contact.roleName = contact.roleName + "、"+ roleName;
                    } else if(TextUtils.isEmpty(contact.roleName)){
                        contact.roleName = roleName;
                    }
                } else {
                    contact.orderId = orderId;
                    if(!TextUtils.isEmpty(contact.roleName) && !contact.roleName.contains(roleName)) {
                        contact.roleName = roleName + "、" + contact.roleName;
                    } else if(TextUtils.isEmpty(contact.roleName)){
                        contact.roleName = roleName;
                    }
                }
            }
            // The avatar is collected after the save, using the same first-five-distinct rule as
            // class groups.
            contact.save();
            if(!CommonUtils.isBlank(contact.imageUrl)
                    && imageSet.size()<5
                    ){
                Timber.d("name:%s  url:%s",contact.name,contact.imageUrl);
                imageSet.add(contact.imageUrl);
            }
        }
        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();
        // As for class groups, the images are stored outside the transaction and listeners are
        // told after the commit.
        if (group != null) {
            group.setupImages(new ArrayList<>(imageSet));
            group.save();
        }
        notifyListeners(receiveGroupId, XSTContact.Type_TeacherGroup);
    }

    public void fetchTeachers(final Callback<Void> callback) {
        // Fetches every teacher of the account and saves them through saveTeachers. Unlike the
        // group fetches, no notifyListeners call follows this save.
        XSTApp.instance.getRequestManager().fetchOverview(
                new ApiClient.ResponseCallback<JSONObject>() {

                    @Override
                    public void onResult(boolean success, String error, final JSONObject object,
                                         int cde) {
                        if(!userId.equals(XSTApp.instance.currentAccount)){
                            callback.onResult(true,"diffent user",null);
                            return;
                        }
                        if (success) {
                            XSTApp.instance.getConfigHelper().execute(new ConfigHelper.TaskCallback() {

                                @Override
                                public void onBackground() {
                                    saveTeachers(object.optJSONArray("data"));
                                }

                                @Override
                                public void onFinish() {
                                    callback.onResult(true, error, null);
                                }
                            });
                        } else {
                            callback.onResult(false, error, null);
                        }
                    }
                });
    }

    /**
     * Deletes every Type_AllMyTeacherGroup contact, then creates or refreshes one row per teacher
     * and class pair. The row is keyed by user_id and class_id, and class_id is also stored in
     * groupId. Entries that share a pair fold into one row: their subject names are joined and
     * their roles merged by orderId.
     */
    private void saveTeachers(JSONArray list) {
        XSTContact.deleteByContectType(XSTContact.Type_AllMyTeacherGroup);
        ActiveAndroid.beginTransaction();
        for (int i = 0; i < list.length(); i++) {
            JSONObject object = list.optJSONObject(i);
            XSTContact contact = XSTContact.findAndCreateContact(
                    object.optString("user_id", "0"), object.optString("class_id", ""),
                    XSTContact.Type_AllMyTeacherGroup);
            contact.receiveGroupId = "0";
            String name = object.optString("name", "");
            if (!name.equals(contact.name)) {
                contact.name = name;
                contact.nameIndex = PinyinHelper
                        .getInstance().getNameIndex(name);
            }
            contact.customerId = object.optString("teacher_id", "0");
            contact.imageUrl = object.optString("face", "");
            contact.virtualNum = object.optString("virtual_num", "0");
            contact.phone = object.optString("teacher_mobile", "");
            contact.receiveType = XSTMessageSession.RECEIVE_TYPE_TEACHER;
            contact.schoolId = object.optString("school_id", "");
            contact.schoolName = object.optString("school_name", "");
            contact.loginCount = object.optInt("loginCount", 0);
            contact.groupId = object.optString("class_id", "");
            String teacherExt = object.optString("teacherExt", "[]");
            if("null".equals(teacherExt)){
                teacherExt = "[]";
            }
            contact.exInfo = teacherExt;
            String subjectName = object.optString("subject_name", "");
            // In a row bound to a class (any class_id other than "0", empty included) with
            // userType "0" or missing, the subject is replaced by the masterteacher string.
            if(!"0".equals(contact.groupId)
                && "0".equals(object.optString("userType","0"))
                    ){
                subjectName = context.getResources().getString(R.string.masterteacher);
            }
            // Example: a stored subject "Math" with an incoming "Physics" becomes "Math、Physics".
            // Another "Math" leaves it unchanged, because the check is a substring match.
            if(TextUtils.isEmpty(contact.subjectName)){
                contact.subjectName = subjectName;
            } else {
                if(!contact.subjectName.contains(subjectName)) {
                    contact.subjectName = contact.subjectName + "、" + subjectName;
                }
            }

            // Same stale-row reset as in saveGroupTeachers. Here deleteState is only cleared after
            // the merge, just before the save.
            if(contact.deleteState == 1){
                contact.roleName = "";
                contact.orderId = Integer.MAX_VALUE;
            }
            String roleName = object.optString("roleName", "");
            if(!TextUtils.isEmpty(roleName)){
                int orderId = object.optInt("orderId",contact.orderId);
                // Same ordering rule as in saveGroupTeachers: a larger orderId appends the role,
                // and an equal or smaller one prepends it and takes that orderId.
                if(orderId > contact.orderId) {
                    if(TextUtils.isEmpty(contact.roleName)) {
                        contact.roleName = roleName;
                    } else if(!contact.roleName.contains(roleName)) {
                        contact.roleName = contact.roleName + "、" + roleName;
                    }
                } else {
                    contact.orderId = orderId;
                    if(TextUtils.isEmpty(contact.roleName)) {
                        contact.roleName = roleName;
                    } else if(!contact.roleName.contains(roleName)) {
                        contact.roleName = roleName + "、" + contact.roleName;
                    }
                }
            }
            // Keeps the smallest orderId seen. Example: stored 5 and payload 8 leaves 5. The else
            // branch above has already stored the smaller value.
            contact.orderId = Math.min(contact.orderId, object.optInt("orderId",contact.orderId));
            contact.deleteState = 0;
            contact.save();
        }
        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();
    }

    /**
     * contactId is the group id. For a class group whose session exists and isMyGroup is set, the
     * session's members are matched to the saved contacts. Example: saved {a,b,c} and session
     * {b,c,d,me} give add {a} and remove {d}; the current account is never added or removed.
     * Results of these calls are ignored. Listeners are then posted for every type.
     */
    public void notifyListeners(String contactId, int contactType) {
        if(contactType == XSTContact.Type_ClassGroup) {
            // keep the class chat group's members in line with the contact list
            XSTMessageSession session = XSTMessageSession.findByClassId(contactId);
            if (session != null && session.isMyGroup) {
                List<XSTContact> contactArrayList = XSTContact.findContacts(contactId,contactType);
                Set<String> hisMembers = new HashSet<>();
                for(XSTContact contact :contactArrayList){
                    hisMembers.add(contact.userId);
                }
                Set<String> currMembers= new HashSet<>(session.optMember());
                Set<String> removeMembers = new HashSet<>(currMembers);
                removeMembers.removeAll(hisMembers);
                Set<String> addMembers = new HashSet<>(hisMembers);
                addMembers.removeAll(currMembers);
                addMembers.remove(XSTApp.instance.currentAccount);
                removeMembers.remove(XSTApp.instance.currentAccount);
                if(addMembers.size()>0) {
                    // Missing members are added in one batch call, while removals below go one
                    // call per member.
                    XSTApp.instance.getStore().addMembers2(new ArrayList<>(addMembers), session.groupId, new MessageManager.ResultCallback<Void>() {
                        @Override
                        public void onResult2(boolean ok, String error, Void result) {
                        }
                    });
                }
                if(removeMembers.size()>0){
                    for(String removeMember :removeMembers) {
                        XSTApp.instance.getStore().removeMember2(removeMember, session.groupId, new MessageManager.ResultCallback<Void>() {
                            @Override
                            public void onResult2(boolean ok, String error, Void result) {
                            }
                        });
                    }
                }
            }
        }

        // The loop runs on the caller's thread, which after a save is ConfigHelper's background
        // path. Each listener is called on the main thread through postMain.
        for (final ContactChangeListener listener : listeners) {
            XSTApp.instance.getConfigHelper().postMain(new Runnable() {

                @Override
                public void run() {
                    listener.onContactChanged(contactId, contactType);
                }
            });
        }
    }

    /**
     * Receives the outcome of a fetch. An account switch mid-request is reported as success with a
     * text note.
     */
    public interface Callback<T> {
        public void onResult(boolean success, String error, T result);
    }

    /**
     * contactType says whether contactId names a class group or a teacher group.
     */
    public interface ContactChangeListener {
        public void onContactChanged(String contactId, int contactType);
    }
}
