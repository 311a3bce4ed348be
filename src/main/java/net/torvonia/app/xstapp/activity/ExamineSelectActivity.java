/*
 * Lets the user pick recipients from recently used contacts and return them to a target activity
 * named by the caller. Two launchers set the mode: 5 for multiple choice with preselected member
 * ids, loaded from XSTContact.findLastChaosong, and 4 for single choice, loaded from
 * XSTContact.findLastExamine. Row clicks update selectedIds, and the header button hands off to
 * the full ContactSelectActivity picker. The done action maps the selected user ids to contact ids
 * and reopens the target with FLAG_ACTIVITY_CLEAR_TOP and FLAG_ACTIVITY_SINGLE_TOP.
 */
package net.torvonia.app.xstapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.utils.CommonUtils;
import net.torvonia.app.xstapp.utils.adapters.HeaderAdapter;

public class ExamineSelectActivity extends CenterTitleActivity {

    private RecyclerView recyclerView;
    /**
     * Replaced in onCreate by the query for the current mode.
     */
    private List<XSTContact> contacts = new ArrayList<>();
    
    /**
     * User ids picked on this screen; in mode 4 it holds exactly one id after any accepted click.
     */
    private Set<String> selectedIds = new HashSet<>();
    /**
     * User ids chosen before this screen opened. Their rows stay checked and clicks on them return
     * early, so they never enter selectedIds.
     */
    private Set<String> memberIds = new HashSet<>();

    // 5: multiple choice, 4: single choice
    private int mode = 5;

    /**
     * memberids is annotated non-null yet still checked, so a null list becomes an empty one and
     * onCreate gets a list to copy.
     */
    public static void startWithMembers(Activity activity, String schoolId,@NonNull ArrayList<String> memberids, Class<? extends Activity> targetClass){
        Intent intent = new Intent(activity,ExamineSelectActivity.class);
        intent.putExtra("type",0);
        intent.putExtra("mode",5);
        intent.putExtra("activityclass",targetClass);
        if (memberids!=null){
            intent.putStringArrayListExtra("memberlist",memberids);
        }else {
            intent.putStringArrayListExtra("memberlist", new ArrayList<String>());
        }
        intent.putExtra("schoolid", schoolId);
        activity.startActivity(intent);
    }

    /**
     * Single choice starts with no preselected members; an empty list is still sent because
     * onCreate copies the extra unconditionally.
     */
    public static void startWithSchool(Activity activity, String schoolId, Class<? extends Activity> targetClass){
        Intent intent = new Intent(activity,ExamineSelectActivity.class);
        intent.putExtra("type",0);
        intent.putExtra("mode",4);
        intent.putExtra("activityclass",targetClass);
        intent.putExtra("schoolid", schoolId);
        intent.putStringArrayListExtra("memberlist",new ArrayList<String>());
        activity.startActivity(intent);
    }

    private ContactAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_examine_select);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle("选择对象");
        mode = getIntent().getIntExtra("mode", 5);
        // addAll throws on a null collection, so callers must send the memberlist extra; both
        // launchers here do.
        memberIds.addAll(getIntent().getStringArrayListExtra("memberlist"));
        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ContactAdapter();
        View header = LayoutInflater.from(this).inflate(R.layout.header_examineselect,null);
        header.findViewById(R.id.csm_teacher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Preselected and newly picked ids are combined before handing off, and the two
                // sets never overlap. In mode 4 no ids are passed, so the single-choice picker
                // starts fresh.
                ArrayList<String> chooseedMemberIds = new ArrayList<String>();
                chooseedMemberIds.addAll(memberIds);
                chooseedMemberIds.addAll(selectedIds);
                if (mode == 5) {
                    ContactSelectActivity.startMemberList(ExamineSelectActivity.this, getIntent().getStringExtra("schoolid"), chooseedMemberIds, (Class<? extends Activity>) getIntent().getSerializableExtra("activityclass"));
                }else {
                    ContactSelectActivity.startSingleChoice(ExamineSelectActivity.this, getIntent().getStringExtra("schoolid"), (Class<? extends Activity>) getIntent().getSerializableExtra("activityclass"));
                }
            }
        });
        adapter.setHeaderView(header);
        recyclerView.setAdapter(adapter);
        // The list is loaded after the adapter is attached, so notifyDataSetChanged is needed to
        // show it.
        if (mode == 5) contacts = XSTContact.findLastChaosong();
        else contacts = XSTContact.findLastExamine();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cs, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==android.R.id.home){
            finish();
            return true;
        }
        // Done does nothing when no row was picked. Preselected members alone do not count, and
        // they are not included in the result.
        if (item.getItemId()==R.id.action_done){
            if (mode == 5) {
                if (selectedIds.size() > 0) {
                    Set<String> ids = new HashSet<>();
                    for (String userId : selectedIds) {
                        // Each user id is looked up as a teacher-group contact, and ids without a
                        // stored contact are dropped. For example, picks of u1 and u2 where only
                        // u1 is stored produce longids holding just u1's contact id.
                        XSTContact contact = XSTContact.findContact(userId, XSTContact.Type_TeacherGroup);
                        if (contact != null) ids.add(contact.getId().toString());
                    }
                    Intent intent = new Intent(ExamineSelectActivity.this, (Class<? extends Activity>) getIntent().getSerializableExtra("activityclass"));
                    // CLEAR_TOP with SINGLE_TOP returns to an existing target instance in the back
                    // stack and delivers the ids to it, instead of stacking a new copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putStringArrayListExtra("longids",new ArrayList<String>(ids));
                    startActivity(intent);
                }
            }else if (mode == 4) {
                if (selectedIds.size() > 0) {
                    Set<String> ids = new HashSet<>();
                    for (String userId : selectedIds) {
                        XSTContact contact = XSTContact.findContact(userId, XSTContact.Type_TeacherGroup);
                        if (contact != null) ids.add(contact.getId().toString());
                    }
                    // An unmatched pick stops here, because reading the first id needs one to
                    // exist; since mode 4 keeps a single selection, that first id is the only one.
                    if (ids.size() == 0) return  true;
                    Intent intent = new Intent(ExamineSelectActivity.this, (Class<? extends Activity>) getIntent().getSerializableExtra("activityclass"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("cid",Long.parseLong(ids.iterator().next()));
                    startActivity(intent);
                }
            }
            return true;
        }
        return true;
    }

    private class ContactViewHolder extends RecyclerView.ViewHolder{
        public final TextView nameView;
        public final CheckBox checkBox;
        public final ImageView avatarView;
        public final TextView subTextView;
        public XSTContact contact;
        public ContactViewHolder(final View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.cs_text);
            checkBox = (CheckBox) itemView.findViewById(R.id.cs_checkbox);
            avatarView = (ImageView) itemView.findViewById(R.id.cs_face);
            subTextView = (TextView) itemView.findViewById(R.id.cs_subtext);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks on preselected rows are ignored. Otherwise the pick toggles, but mode
                    // 4 then resets the set to just this user. So if the set holds a and a is
                    // clicked again, it is removed, cleared, and re-added, and stays chosen.
                    if (memberIds.contains(contact.userId)) return;
                    if (selectedIds.contains(contact.userId)) {
                        selectedIds.remove(contact.userId);
                    }else {
                        selectedIds.add(contact.userId);
                    }
                    if (mode == 4) {
                        selectedIds.clear();
                        selectedIds.add(contact.userId);
                    }
                    adapter.notifyDataSetChanged();
                }

            });

        }
    }

    private class ContactAdapter extends HeaderAdapter{

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {

        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent) {
            View itemView = LayoutInflater.from(ExamineSelectActivity.this).inflate(R.layout.item_ecs_contact,parent,false);
            return new ContactViewHolder(itemView);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            ContactViewHolder viewHolder = (ContactViewHolder) holder;
            XSTContact contact = contacts.get(position);
            viewHolder.contact = contact;
            // The checkbox is enabled only for contacts with at least one login who are not
            // preselected; the second check overrides the first for preselected rows.
            if (contact.loginCount<1){
                viewHolder.checkBox.setEnabled(false);
            } else{
                viewHolder.checkBox.setEnabled(true);
            }
            if (memberIds.contains(contact.userId)){
                viewHolder.checkBox.setEnabled(false);
            }else if (contact.loginCount>0) {
                viewHolder.checkBox.setEnabled(true);
            }
            viewHolder.nameView.setText(contact.name);
            // A blank URL cancels any load still pending for this recycled view before setting the
            // default, so an earlier row's image cannot land here.
            if (CommonUtils.isBlank(contact.imageUrl)){
                Picasso.with(ExamineSelectActivity.this).cancelRequest(viewHolder.avatarView);
                viewHolder.avatarView.setImageResource(R.drawable.defphoto);
            }else {
                Picasso.with(ExamineSelectActivity.this).load(contact.imageUrl).resize(100, 100).placeholder(R.drawable.defphoto).into(viewHolder.avatarView);
            }
            // The sub-text is shown only for contacts who have never logged in.
            if (contact.loginCount>0){
                viewHolder.subTextView.setVisibility(View.GONE);
            }else {
                viewHolder.subTextView.setVisibility(View.VISIBLE);
            }
            // The checked state follows the selection, except that preselected members are always
            // shown checked.
            viewHolder.checkBox.setChecked(selectedIds.contains(contact.userId));
            if (memberIds.contains(contact.userId)){
                viewHolder.checkBox.setChecked(true);
            }
        }

        @Override
        public int getDataCount() {
            return contacts.size();
        }
    }


}
