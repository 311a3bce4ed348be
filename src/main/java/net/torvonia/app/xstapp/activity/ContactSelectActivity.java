/*
 * Shows the contact groups of one contact type, optionally limited to one school, as an expandable
 * list where the user ticks contacts. The done menu item then acts on the "mode" intent extra.
 * ContactGroupItem wraps each group and its ContactItem children, and the two view holders flip
 * the checked flags on those items. After every change syncGroupChecks recomputes each group's
 * flag from its children, and the adapter redraws the whole list. Selection state lives only in
 * these item objects, plus selectedItem for single choice and checkedSchoolIds for per-school
 * selection. onOptionsItemSelected reads it back through getCheckedContacts and getCheckedGroup
 * and starts a chat, a notification, a member add, or the activity class the caller passed in.
 */
package net.torvonia.app.xstapp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.manager.MessageManager;
import net.torvonia.app.xstapp.messagelist.AllGroupMemberActivity;
import net.torvonia.app.xstapp.messagelist.MessageListActivity;
import net.torvonia.app.xstapp.messagelist.NotificationActivity;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTContactGroup;
import net.torvonia.app.xstapp.model.XSTMessageSession;
import net.torvonia.app.xstapp.utils.CommonUtils;

import timber.log.Timber;

public class ContactSelectActivity extends CenterTitleActivity {
    private RecyclerView recyclerView;
    private ContactAdapter adapter;
    private List<ContactGroupItem> contactGroups;
    /**
     * Chooses what the done action does: 1 opens a chat, 2 opens NotificationActivity, 3 opens
     * AllGroupMemberActivity, 4 and 5 return to the caller's activity class. It also changes which
     * rows can be ticked; onCreate overwrites it from the intent, with 1 as default.
     */
    private int mode = 1;
    private int contactType;
    /**
     * Ids of contacts already in the target list, built only in modes 3 and 5 and null otherwise,
     * so only code guarded by those modes may read it.
     */
    private Set<String> memberIds;
    /**
     * School ids whose header select-all box is on. The header listener toggles them in mode 2,
     * and syncGroupChecks drops a school once any of its groups is no longer fully checked.
     */
    private Set<String> checkedSchoolIds = new HashSet<>();
    private ArrayList<String> memberList;
    private String schoolId;
    /**
     * Message id forwarded unchanged as "xstmsgid" to MessageListActivity; -1 when the intent has
     * none.
     */
    private long msgId;
    /**
     * The one ticked contact in mode 4; the row click listener unchecks the previous item before
     * replacing it.
     */
    private ContactItem selectedItem;

    /**
     * Opens the picker in mode 5 for teacher groups. A null member list is replaced by an empty
     * one because onCreate passes the extra straight to new HashSet, which would throw on null.
     */
    public static void startMemberList(Activity ctx, String schoolId, @Nullable ArrayList<String> memberList, Class<? extends Activity> activityClass){
        Intent intent = new Intent(ctx, ContactSelectActivity.class);
        intent.putExtra("type", XSTContact.Type_TeacherGroup);
        intent.putExtra("mode",  5);
        intent.putExtra("activityclass" ,activityClass);
        intent.putExtra("schoolid",schoolId);
        if (memberList != null) {
            intent.putStringArrayListExtra("memberlist", memberList);
        }
        else{
            intent.putStringArrayListExtra("memberlist", new ArrayList<String>());
        }
        ctx.startActivity(intent);
    }

    /**
     * Opens the picker in mode 4 for teacher groups; no member list is sent because only modes 3
     * and 5 read it.
     */
    public static void startSingleChoice(Activity ctx, String schoolId, Class<? extends Activity> activityClass){
        Intent intent = new Intent(ctx, ContactSelectActivity.class);
        intent.putExtra("type", XSTContact.Type_TeacherGroup);
        intent.putExtra("mode",  4);
        intent.putExtra("activityclass" ,activityClass);
        intent.putExtra("schoolid",schoolId);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_select);
        contactType = getIntent().getIntExtra("type", XSTContact.Type_TeacherGroup);
        schoolId = getIntent().getStringExtra("schoolid");
        msgId = getIntent().getLongExtra("xstmsgid", -1);
        Timber.d("schoolid:"+schoolId);
        setupToolbar();
        setToolbarTitle("选择联系人");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mode = getIntent().getIntExtra("mode",1);
        String grounpName = getIntent().getStringExtra("group_name");
        if(!TextUtils.isEmpty(grounpName)){
            setToolbarTitle(grounpName);
        }
        // In mode 3 the current account counts as a member, so it is never offered as a new
        // addition; this mode expects the caller to supply a "memberlist" extra.
        if(mode == 3){
            memberList = getIntent().getStringArrayListExtra("memberlist");
            memberIds = new HashSet(memberList);
            memberIds.add(XSTApp.instance.currentAccount);
        }
        // Mode 5 keeps the list as given, without the current account, since getCheckedContacts
        // returns the user's own contact in this mode.
        if(mode == 5){
            memberList = getIntent().getStringArrayListExtra("memberlist");
            memberIds = new HashSet(memberList);
        }
        List<XSTContactGroup> groups = XSTContactGroup.findByContactType(contactType);
        contactGroups = new ArrayList();
        String lastschool = "";
        // Every group, kept or filtered out, is wrapped (which loads its contacts) and advances
        // lastschool. A school header is flagged only where schoolId differs from the previous
        // group's. For schools A, A, B the first A group and the B group show headers, so one
        // school's groups must be adjacent to share a header.
        for (final XSTContactGroup group : groups) {
            ContactGroupItem groupItem = new ContactGroupItem(group);
            if(!TextUtils.isEmpty(schoolId)){ //学校过滤
                if( group.schoolId.equals(schoolId) ) {
                    contactGroups.add(groupItem);
                }
            }
            else{
                contactGroups.add(groupItem);
            }
            if(!lastschool.equals(group.schoolId)){
                groupItem.showSchoolHeader = true;
                lastschool = group.schoolId;
            }
        }
        // The adapter holds the same ContactGroupItem objects, so flag changes made by the view
        // holders show after notifyDataSetChanged without rebuilding the list.
        adapter = new ContactAdapter(contactGroups);
        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setAdapter(adapter);
        Timber.d("contacttype:%d", contactType);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cs, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        else if (id == R.id.action_done) {
            if( mode == 1 ){ //创建群组或私聊
                // Distinct checked contacts across all groups, without the current user; more than
                // one makes a group chat, exactly one a private chat, none does nothing.
                final List<XSTContact> contacts = getCheckedContacts(true);
                if(contacts.size() > 1){ //群聊
                    final XSTContactGroup checkedGroup = getCheckedGroup();
                    // The default name is the user's own name, the first contact's name, then the
                    // head count including the user. For a user "Li" with contacts Wang, Zhao and
                    // Sun it becomes "Li Wang等4人".
                    String defaultName = XSTApp.instance.getName();
                    int i = 0;
                    for (XSTContact contact : contacts){
                        if(i > 0){
                            break;
                        }
                        defaultName += " " + contact.name;
                        i++;
                    }
                    final String name = defaultName+"等"+(contacts.size()+1)+"人";
                    // The fully checked group's name wins only when exactly one group is fully
                    // checked, since getCheckedGroup returns null for none or several.
                    final String groupName = checkedGroup != null ? checkedGroup.groupName : name;
                    if( checkedGroup != null ){
                        if(checkedGroup.contactType == XSTContact.Type_ClassGroup){
                            // A single fully checked class group that already has a session is
                            // reopened instead of creating a second group.
                            XSTMessageSession exsession = XSTMessageSession.findByClassId(checkedGroup.groupId);
                            if( exsession != null ){
                                // MainActivity is started before MessageListActivity so the chat
                                // sits above the main screen on the back stack. The content extras
                                // are copied from this activity's own intent, with msgtype -1 and
                                // audiolength 0 when absent.
                                Intent mainintent = new Intent(ContactSelectActivity.this, MainActivity.class);
                                startActivity(mainintent);
                                Intent intent = new Intent(ContactSelectActivity.this, MessageListActivity.class);
                                intent.putExtra("text", getIntent().getStringExtra("text"));
                                intent.putExtra("filepath", getIntent().getStringExtra("filepath"));
                                intent.putExtra("cloudfile", getIntent().getStringExtra("cloudfile"));
                                intent.putExtra("msgtype", getIntent().getIntExtra("msgtype", -1));
                                intent.putExtra("audiolength", getIntent().getLongExtra("audiolength", 0));
                                intent.putExtra("xstsession", exsession.getId());
                                intent.putExtra("xstmsgid", msgId);
                                startActivity(intent);
                                return true;
                            }
                        }
                    }
                    final AlertDialog.Builder builder = CommonUtils.createAlertBuilder(this);
                    builder.setTitle("群名称");
                    LayoutInflater inflater = LayoutInflater.from(this);
                    final View v = inflater.inflate(R.layout.dialog_input, null, false);
                    final EditText input = (EditText) v.findViewById(R.id.input);
                    input.setHint(groupName);
                    builder.setView(v);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The loading dialog stays up until createGroup reports back, and the
                            // callback dismisses it on both success and failure.
                            final Dialog loading = CommonUtils.showLoading(ContactSelectActivity.this);
                            String inputName = input.getText().toString();
                            // A blank entry falls back to the name shown as the hint.
                            if(CommonUtils.isBlank(inputName)){
                                inputName = groupName;
                            }
                            XSTApp.instance.getStore().createGroup(XSTMessageSession.TYPE_GROUP, inputName, contacts, new MessageManager.ResultCallback<XSTMessageSession>() {
                                @Override
                                public void onResult2(boolean success, String info, XSTMessageSession groupsession) {
                                    loading.dismiss();
                                    if (success) { //直接进入聊天界面
                                        // The session's receive type follows the contact type the
                                        // picker was opened with.
                                        if(contactType == XSTContact.Type_ClassGroup)
                                            groupsession.receiveType = XSTMessageSession.RECEIVE_TYPE_PARENTS;
                                        else
                                            groupsession.receiveType = XSTMessageSession.RECEIVE_TYPE_TEACHER;
                                        // The new session is marked as a class session and linked
                                        // by the same groupId that the shortcut above passes to
                                        // findByClassId.
                                        if( checkedGroup != null ){
                                            if(checkedGroup.contactType == XSTContact.Type_ClassGroup) {
                                                groupsession.sessionType = XSTMessageSession.TYPE_CLASS;
                                                groupsession.classId = checkedGroup.groupId;
                                            }
                                        }
                                        // The session is saved before its id is handed to
                                        // MessageListActivity.
                                        groupsession.save();
                                        Intent mainintent = new Intent(ContactSelectActivity.this, MainActivity.class);
                                        startActivity(mainintent);
                                        Intent intent = new Intent(ContactSelectActivity.this, MessageListActivity.class);
                                        intent.putExtra("text", getIntent().getStringExtra("text"));
                                        intent.putExtra("filepath", getIntent().getStringExtra("filepath"));
                                        intent.putExtra("msgtype", getIntent().getIntExtra("msgtype", -1));
                                        intent.putExtra("cloudfile", getIntent().getStringExtra("cloudfile"));
                                        intent.putExtra("audiolength", getIntent().getLongExtra("audiolength", 0));
                                        intent.putExtra("xstsession", groupsession.getId());
                                        intent.putExtra("xstmsgid", msgId);
                                        startActivity(intent);
                                    } else {
                                        Toast.makeText(ContactSelectActivity.this, "创建群组失败", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                        }
                    });
                    Dialog inputdlg = builder.create();
                    // Asks for the soft keyboard to appear with the dialog so the name can be
                    // typed at once.
                    inputdlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    inputdlg.show();
                }
                else if(contacts.size() == 1){  //私聊
                    // An existing single session is looked up by the contact's userId and
                    // receiveType; otherwise a new one is made, and either one is opened the same
                    // way as a group chat.
                    XSTMessageSession session = XSTMessageSession.findBySessionId(contacts.get(0).userId, XSTMessageSession.TYPE_SINGLE , contacts.get(0).receiveType);
                    XSTMessageSession singlesession = null;
                    if(session == null){
                        singlesession = XSTMessageSession.newSingelSessionFromContact(contacts.get(0).userId, contacts.get(0).receiveType);
                    }
                    else{
                        singlesession = session;
                    }
                    Intent mainintent = new Intent(ContactSelectActivity.this, MainActivity.class);
                    startActivity(mainintent);
                    Intent intent = new Intent(ContactSelectActivity.this, MessageListActivity.class);
                    intent.putExtra("text", getIntent().getStringExtra("text"));
                    intent.putExtra("filepath", getIntent().getStringExtra("filepath"));
                    intent.putExtra("msgtype", getIntent().getIntExtra("msgtype", -1));
                    intent.putExtra("cloudfile", getIntent().getStringExtra("cloudfile"));
                    intent.putExtra("audiolength", getIntent().getLongExtra("audiolength", 0));
                    intent.putExtra("xstsession", singlesession.getId());
                    intent.putExtra("xstmsgid", msgId);
                    startActivity(intent);
                }
                return true;
            }
            else if(mode == 2){ //发起通知
                // Builds a title from the first two checked contacts and the count of distinct
                // ids. For Wang, Li and Zhao the title is " Wang Li等3人", with a leading space.
                // Nothing starts when no contact is checked.
                final List<XSTContact> contacts = getCheckedContacts(true);
                if(contacts.size() > 0) {
                    int i = 0;
                    Set<String> ids = new HashSet();
                    String gname = "";
                    for (XSTContact contact : contacts) {
                        ids.add(contact.userId);
                        if (i < 2) {
                            gname += " " + contact.name;
                            i++;
                        }
                    }
                    Intent intent = new Intent(this, NotificationActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putStringArrayListExtra("ids", new ArrayList<String>(ids));
                    gname += "等" + ids.size() + "人";
                    intent.putExtra("title", gname);
                    intent.putExtra("contactType", contactType);
                    startActivity(intent);
                }
                return true;
            }
            else if(mode == 3){  //添加成员
                // Existing members are shown pre-checked, so they come back from
                // getCheckedContacts and are filtered out here. Only truly new user ids are sent,
                // and nothing starts if none remain.
                List<XSTContact> contacts = getCheckedContacts(true);
                Set<String> ids = new HashSet();
                for (XSTContact contact : contacts) {
                    if(!memberIds.contains(contact.userId))
                        ids.add(contact.userId);
                }
                if( ids.size() > 0 ) {
                    Timber.d("%s", "select addmember");
                    Intent intent = new Intent(this, AllGroupMemberActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putStringArrayListExtra("ids", new ArrayList<>(ids));
                    intent.putExtra("contactType", contactType);
                    startActivity(intent);
                }
                return true;
            }
            else if(mode == 5){ //进入成员列表
                // Mode 5 sends contact row ids (getId), not user ids. These are the newly ticked
                // contacts plus every existing member, looked up first as a teacher-group contact
                // and then under any type. Members with no contact row are dropped.
                List<XSTContact> contacts = getCheckedContacts(true);
                Set<String> ids = new HashSet();
                for (XSTContact contact : contacts) {
                    if(!memberIds.contains(contact.userId))
                        ids.add(contact.getId().toString());
                }
                for(String memberId : memberIds){
                    XSTContact ct = XSTContact.findContact(memberId, XSTContact.Type_TeacherGroup);
                    if(ct == null)
                        ct = XSTContact.findContact(memberId);
                    if(ct != null)
                        ids.add(ct.getId().toString());
                }
                if(ids.size() > 0){
                    // The target class comes from the "activityclass" extra put there by
                    // startMemberList or startSingleChoice.
                    Intent intent = new Intent(this, (Class<Activity>)getIntent().getSerializableExtra("activityclass"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putStringArrayListExtra("longids", new ArrayList<>(ids));
                    intent.putExtra("contactType", contactType);
                    startActivity(intent);
                }
                return true;
            }
            else if(mode == 4){  //单选联系人
                // Sends the chosen contact's row id as "cid"; with nothing selected the done
                // button does nothing.
                if(selectedItem != null){
                    Timber.d("%s", "select ");
                    Intent intent = new Intent(this, (Class<Activity>)getIntent().getSerializableExtra("activityclass"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("cid", selectedItem.contact.getId());
                    startActivity(intent);
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }



    /**
     * Returns the group only when exactly one group is fully checked; no checked group or a second
     * checked one gives null.
     */
    private XSTContactGroup getCheckedGroup() {
        XSTContactGroup checkedgroup = null;
        for (ContactGroupItem group : contactGroups) {
            if(group.checked){
                if(checkedgroup == null){
                    checkedgroup = group.group;
                }
                else{
                    return null;
                }
            }
        }
        return checkedgroup;
    }


    /**
     * Collects contacts in group order and keeps the first item per userId, so a contact ticked in
     * two groups is returned once. The user's own contact is skipped except in mode 5. With
     * returnSelected false, fully checked groups would be skipped, but every caller here passes
     * true.
     */
    private List<XSTContact> getCheckedContacts(boolean returnSelected) {
        Set<String> ids = new HashSet();
        List<XSTContact> cts = new ArrayList<>();
        String myid = XSTApp.instance.getCurrentUserId();
        for (ContactGroupItem group : contactGroups) {
            if(!returnSelected && group.checked)
                continue;
            for (ContactItem item : group.getChildItemList()) {
                if (item.checked && (!item.contact.userId.equals(myid) || mode == 5)  && !ids.contains(item.contact.userId)){
                    cts.add(item.contact); //不恩送自己
                    ids.add(item.contact.userId);
                }
            }
        }
        return cts;
    }


    /**
     * Runs after each click so the group checkboxes match their children. Unchecking any group of
     * a school also clears that school's select-all box on the next bind. Nothing re-adds a school
     * here.
     */
    private void syncGroupChecks() {
        for (ContactGroupItem group : contactGroups) {
            group.refreshAllChecked();
            if(!group.checked)
                checkedSchoolIds.remove(group.group.schoolId);
        }
    }

    /**
     * groupItem is set in onBindParentViewHolder, and the listeners read it when clicked, so they
     * act on whichever group the recycled view currently shows.
     */
    class GroupViewHolder extends ParentViewHolder {
        public final TextView titleView;
        public final TextView countView;
        public final TextView schoolNameView;
        public final ImageView[] avatarViews;
        public final CheckBox checkBox;
        public final CheckBox selectAllBox;
        public final ImageView faceView;
        public final FrameLayout headerLayout;
        public ContactGroupItem groupItem;

        public GroupViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.cs_text);
            countView = (TextView) itemView.findViewById(R.id.cs_subtext);
            schoolNameView = (TextView) itemView.findViewById(R.id.cs_schoolname);
            headerLayout = (FrameLayout) itemView.findViewById(R.id.cs_header);
            checkBox = (CheckBox) itemView.findViewById(R.id.cs_checkbox);
            selectAllBox = (CheckBox) itemView.findViewById(R.id.selectall);
            faceView = (ImageView) itemView.findViewById(R.id.cs_face);
            avatarViews = new ImageView[]{
                    (ImageView) itemView.findViewById(R.id.image_1),
                    (ImageView) itemView.findViewById(R.id.image_2),
                    (ImageView) itemView.findViewById(R.id.image_3),
                    (ImageView) itemView.findViewById(R.id.image_4)
            };
            checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // After pushing the new flag to the children, syncGroupChecks may turn the
                    // group back off. For example, in mode 1 a non-class group with no activated
                    // contacts has no selectable child, so refreshAllChecked yields false.
                    groupItem.checked = !groupItem.checked;
                    groupItem.setAllChecked(groupItem.checked);
                    checkBox.setChecked(groupItem.checked);
                    syncGroupChecks();
                    adapter.notifyDataSetChanged();
                }
            });
            // Single choice has no select-all, so the group checkbox is hidden.
            if(mode == 4){
                checkBox.setVisibility(View.GONE);
            }
            // Only mode 2 shows the school header's select-all box and makes the header toggle a
            // whole school.
            if(mode == 2){
                selectAllBox.setVisibility(View.VISIBLE);
                headerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tapped school's id is recorded, and every group of that school is
                        // checked or unchecked.
                        if( checkedSchoolIds.contains(groupItem.group.schoolId) ){
                            checkedSchoolIds.remove(groupItem.group.schoolId);
                            for (ContactGroupItem item : contactGroups) {
                                if(!groupItem.group.schoolId.equals(item.group.schoolId))
                                    continue;
                                item.checked = false;
                                item.setAllChecked(item.checked);
                            }
                        }
                        else{
                            checkedSchoolIds.add( groupItem.group.schoolId );
                            for (ContactGroupItem item : contactGroups) {
                                if(!groupItem.group.schoolId.equals(item.group.schoolId))
                                    continue;
                                item.checked = true;
                                item.setAllChecked(item.checked);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }


    class ContactViewHolder extends ChildViewHolder {
        public final TextView nameView;
        public final TextView subtextView;
        public final ImageView avatarView;
        public final CheckBox checkBox;
        public ContactItem item;

        public ContactViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.cs_text);
            checkBox = (CheckBox) itemView.findViewById(R.id.cs_checkbox);
            avatarView = (ImageView) itemView.findViewById(R.id.cs_face);
            subtextView = (TextView) itemView.findViewById(R.id.cs_subtext);
            // The whole row toggles the item. Rows of existing members in modes 3 and 5 can be
            // clicked, but the rebind after notifyDataSetChanged forces them checked again;
            // inactive rows in modes 1 and 3 are likewise reset to unchecked.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if((mode == 1 || mode == 4) && item.contact.loginCount < 1){ //未激活用户不可选
                        return;
                    }
                    item.checked = !item.checked;
                    // Unchecking the previous selection keeps at most one item checked; its row
                    // refreshes through the notifyDataSetChanged below.
                    if(mode == 4){ //单选
                        if(item.checked){
                            if(selectedItem != null)
                                selectedItem.checked = false;
                            selectedItem = item;
                        }
                        else{
                            selectedItem = null;
                        }
                    }
                    checkBox.setChecked(item.checked);
                    syncGroupChecks();
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Selection state for one contact within one group; a contact listed in two groups has two
     * independent items, merged later by getCheckedContacts.
     */
    class ContactItem {
        public XSTContact contact;
        public boolean checked = false;
        public ContactItem(XSTContact contact) {
            this.contact = contact;
        }
    }

    /**
     * One expandable group row with its contact children. checked means every selectable child is
     * ticked, and loggedInCount counts contacts with loginCount above zero for the
     * "activated/total" label.
     */
    class ContactGroupItem implements ParentListItem {
        public XSTContactGroup group;
        public boolean showSchoolHeader = false;
        public boolean checked = false;
        private List<ContactItem> contactItems;
        public int loggedInCount;  //激活用户数量

        public ContactGroupItem(XSTContactGroup group){
            this.group = group;
            contactItems = new ArrayList<ContactItem>();
            // Children arrive ordered by name index. In modes 1 and 4 they are re-sorted so
            // activated contacts come first, and because Collections.sort is stable, name order is
            // kept within each part.
            List<XSTContact> contacts = XSTContact.findContactsOrderByNameIndex(this.group.groupId, this.group.contactType);
            if (mode == 1 || mode == 4){ //群发消息选择激活用户在前
                Collections.sort(contacts, new Comparator() {

                    @Override
                    public int compare(Object o, Object o2) {
                        return compareLoginStatus((XSTContact)o, (XSTContact) o2);
                    }

                    // Maps activated to 1 and others to 0 and returns j - i. An activated o
                    // against an inactive o2 gives 0 - 1 = -1, so o sorts first.
                    public int compareLoginStatus(XSTContact o, XSTContact o2){
                        int i = o.loginCount > 0 ? 1 : 0;
                        int j = o2.loginCount > 0 ? 1 : 0;
                        return j - i;
                    }
                });
            }
            loggedInCount = 0;
            for (XSTContact contact : contacts){
                contactItems.add(new ContactItem(contact));
                if(contact.loginCount > 0)
                    loggedInCount++;

            }
        }

        /**
         * In mode 1 only activated contacts, or any contact of a class-group list, follow the
         * group flag; inactive ones keep their state. In other modes every child follows.
         */
        public void setAllChecked(boolean checked){
            for (ContactItem item : getChildItemList()) {
                if( mode == 1 ){
                    if(item.contact.loginCount > 0 || contactType == XSTContact.Type_ClassGroup) //激活用户可选
                        item.checked = checked;
                }
                else
                    item.checked = checked;
            }
        }

        /**
         * The group counts as checked when every counted child is checked, using the same
         * selectability rule as setAllChecked. In mode 1, a group of three with one activated,
         * ticked contact is checked. When no child counts (i stays 0), including an empty group,
         * the result is false.
         */
        private void refreshAllChecked(){
            checked = true;
            int i = 0;
            for (ContactItem item : getChildItemList()) {
                if( mode == 1 ){
                    if(item.contact.loginCount > 0 || contactType == XSTContact.Type_ClassGroup){ //激活用户判断状态
                        checked = checked && item.checked;
                        i++;
                    }
                }
                else{
                    checked = checked && item.checked;
                    i++;
                }
            }
            if(i == 0)
                checked = false;
        }

        @Override
        public List<ContactItem> getChildItemList() {
            return contactItems;
        }

        @Override
        public boolean isInitiallyExpanded() {
            return false;
        }
    }


    class ContactAdapter extends ExpandableRecyclerAdapter<GroupViewHolder, ContactViewHolder> {
        public ContactAdapter(@NonNull List<? extends ParentListItem> parentItemList) {
            super(parentItemList);
        }

        @NonNull
        @Override
        public GroupViewHolder onCreateParentViewHolder(@NonNull ViewGroup parentViewGroup) {
            View view = LayoutInflater.from(ContactSelectActivity.this).inflate(R.layout.item_cs_group, parentViewGroup, false);
            return new GroupViewHolder(view);
        }

        @NonNull
        @Override
        public ContactViewHolder onCreateChildViewHolder(@NonNull ViewGroup childViewGroup) {
            View view = LayoutInflater.from(ContactSelectActivity.this).inflate(R.layout.item_cs_contact, childViewGroup, false);
            return new ContactViewHolder(view);
        }

        @Override
        public void onBindParentViewHolder(@NonNull GroupViewHolder groupViewHolder, int parentPosition, @NonNull ParentListItem parentListItem) {
            ContactGroupItem contactGroupItem = (ContactGroupItem) parentListItem;
            groupViewHolder.titleView.setText(contactGroupItem.group.groupName);
            groupViewHolder.groupItem = contactGroupItem;
            if(contactGroupItem.showSchoolHeader){
                groupViewHolder.headerLayout.setVisibility(View.VISIBLE);
                groupViewHolder.schoolNameView.setText(contactGroupItem.group.schoolName);
            }
            else{
                groupViewHolder.headerLayout.setVisibility(View.GONE);
            }
            groupViewHolder.checkBox.setChecked(contactGroupItem.checked);
            groupViewHolder.countView.setText(contactGroupItem.loggedInCount+"人已激活/"+contactGroupItem.getChildItemList().size()+"人");
            List<String> images = contactGroupItem.group.optImages();
            // Fills up to four avatar slots from the group's images. Slots beyond the image count
            // get the default photo so a recycled view does not keep another group's faces.
            for(int i=0; i<groupViewHolder.avatarViews.length; i++){
                if(i<images.size()) {
                    Picasso.with(ContactSelectActivity.this)
                            .load(images.get(i))
                            .resize(50, 50)
                            .placeholder(R.drawable.defphoto)
                            .into(groupViewHolder.avatarViews[i]);
                }
                else{
                    groupViewHolder.avatarViews[i].setImageResource(R.drawable.defphoto);
                }
            }
            // The select-all box reflects whether this group's school is currently in
            // checkedSchoolIds.
            groupViewHolder.selectAllBox.setChecked(checkedSchoolIds.contains(contactGroupItem.group.schoolId));
        }

        @Override
        public void onBindChildViewHolder(@NonNull ContactViewHolder childViewHolder, int childPosition, @NonNull Object childListItem) {
            final ContactItem item = (ContactItem) childListItem;
            // In modes 1, 4 and 5 an inactive contact's checkbox is disabled; the mode 3 and 5
            // block below can set the enabled state again.
            if(mode == 1 || mode == 4 || mode == 5){
                if(item.contact.loginCount < 1 ){ //群发聊天时未激活用户不可选
                    childViewHolder.checkBox.setEnabled(false);
                }
                else {
                    childViewHolder.checkBox.setEnabled(true);
                }
            }
            if(mode == 3 || mode == 5){
                // Existing members are forced checked and disabled, which is why modes 3 and 5
                // filter memberIds out of getCheckedContacts results.
                if(memberIds.contains(item.contact.userId)){
                    item.checked = true;
                    childViewHolder.checkBox.setEnabled(false);
                }
                else{
                    childViewHolder.checkBox.setEnabled(true);
                }
            }
            childViewHolder.nameView.setText(item.contact.name);
            childViewHolder.item = item;
            // Pending loads are cancelled for a blank URL so an earlier request for a recycled
            // view cannot replace the default photo.
            if(CommonUtils.isBlank(item.contact.imageUrl)){
                Picasso.with(ContactSelectActivity.this).cancelRequest(childViewHolder.avatarView);
                childViewHolder.avatarView.setImageResource(R.drawable.defphoto);
            }
            else{
                Picasso.with(ContactSelectActivity.this)
                        .load(item.contact.imageUrl)
                        .resize(100,100)
                        .placeholder(R.drawable.defphoto)
                        .into(childViewHolder.avatarView);
            }

            // The subtext shows only for inactive contacts. In modes 1 and 3 such contacts are
            // also unticked on every bind, undoing group or row toggles.
            if( item.contact.loginCount > 0 ){
                childViewHolder.subtextView.setVisibility(View.GONE);
            }
            else{
                childViewHolder.subtextView.setVisibility(View.VISIBLE);
                if(mode == 3 || mode == 1 ){
                    item.checked = false;
                    childViewHolder.checkBox.setEnabled(false);
                }
            }
            // The checkbox is set last, after every rule above has adjusted item.checked.
            childViewHolder.checkBox.setChecked(item.checked);
        }
    }
}
