/*
 * Lets a user pick additional managers for a team chat from its member list and submit them
 * through the NIM team service. startForResult packs the team id and the accounts of the existing
 * managers into the intent. onCreate reads them, wires the search bar, and starts loadMembers,
 * which fills allMembers and filteredMembers asynchronously. Typing filters allMembers into
 * filteredMembers, and MemberAdapter.refresh sorts that list and switches the empty view before
 * redrawing. Each row's checkbox writes through to its shared MemberItem and to selectedAccounts,
 * which the done action sends to addManagers.
 */
package net.torvonia.app.xstapp.messagelist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.utils.CommonUtils;
import net.torvonia.app.xstapp.utils.PinyinHelper;

public class SearchMemberActivity extends CenterTitleActivity implements View.OnClickListener {


    /**
     * Tapping the search icon swaps the app bar for the input field and forces the soft keyboard
     * open. The cancel view reverses this through resetSearch.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.search) {
            searchInput.setVisibility(View.VISIBLE);
            cancelSearchView.setVisibility(View.VISIBLE);
            appBar.setVisibility(View.GONE);
            searchInput.requestFocus();
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
        } else if (v.getId() == R.id.cancle_search) {
            resetSearch();
        }
    }

    /**
     * While the search field is open, shown by the cancel view being visible, Back leaves search
     * mode instead of closing the screen.
     */
    @Override
    public void onBackPressed() {
        if (cancelSearchView.getVisibility() == View.VISIBLE) {
            resetSearch();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Restores the app bar and hides the keyboard only if the input method is active, then clears
     * the text. Clearing fires onTextChanged with an empty string. Since every name contains the
     * empty string, filterMembers then puts all members back in the list.
     */
    private void resetSearch() {
        searchInput.setVisibility(View.GONE);
        cancelSearchView.setVisibility(View.GONE);
        appBar.setVisibility(View.VISIBLE);
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager.isActive()) {
            manager.hideSoftInputFromWindow(cancelSearchView.getApplicationWindowToken(), 0);
        }
        searchInput.setText(null);
    }

    /**
     * Builds the launch intent from the current managers. A null list gives an empty account list
     * and a count of 0, so onCreate receives a non-null managerAccounts list whenever it is
     * started this way.
     */
    public static void startForResult(Activity activity, String sessionId, List<TeamMember> managers, int requestCode) {
        ArrayList<String> hasSelected = new ArrayList<>();
        if (managers != null) {
            for (TeamMember member : managers) {
                hasSelected.add(member.getAccount());
            }
        }

        Intent intent = new Intent(activity, SearchMemberActivity.class);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("managerCount", managers == null ? 0 : managers.size());
        intent.putExtra("managerAccounts", hasSelected);
        activity.startActivityForResult(intent, requestCode);


    }

    /**
     * Accounts ticked on this screen, in tick order. They are passed as they are to addManagers.
     */
    List<String> selectedAccounts = new ArrayList<>();
    /**
     * Every member loaded from the team, built by loadMembers; stays null until the query
     * succeeds.
     */
    ArrayList<MemberItem> allMembers;
    /**
     * Members matching the current search text. It holds the same MemberItem objects as
     * allMembers, so a tick made while filtered is still there after the search is cleared.
     */
    ArrayList<MemberItem> filteredMembers;
    RecyclerView recyclerView;
    MemberAdapter adapter;
    EditText searchInput;
    View cancelSearchView;
    View appBar;
    View noResultView;         //无搜索结果的View
    private int managerCount;
    private String sessionId;
    private List<String> managerAccounts;   //已经是管理员的账号List

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_member);
        setupToolbar();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sessionId = getIntent().getStringExtra("sessionId");            //获取群组的Id
        managerCount = getIntent().getIntExtra("managerCount", 1);     //获取现任管理员数,默认为1
        managerAccounts = getIntent().getStringArrayListExtra("managerAccounts");            //获取现任管理员
        setToolbarTitle("全部群成员");
        recyclerView = (RecyclerView) findViewById(R.id.recycler_member);
        searchInput = (EditText) findViewById(R.id.search_input);
        noResultView = findViewById(R.id.no_result);

        appBar = findViewById(R.id.appbar);
        cancelSearchView = findViewById(R.id.cancle_search);
        findViewById(R.id.search).setOnClickListener(this);
        cancelSearchView.setOnClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new MemberAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setFocusable(false);
        // Filtering runs on every keystroke. onTextChanged receives the whole current text, not
        // just the changed part.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                SearchMemberActivity.this.filterMembers(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Loading starts only after the adapter exists, because the load callback calls
        // adapter.refresh.
        loadMembers();

    }

    /**
     * Requires at least one ticked account, then shows a loading dialog until the team service
     * answers. Code 200 counts as success and closes the screen. Any other code keeps the screen
     * and the selection open so the user can try again.
     */
    private void submitManagers() {
        if (selectedAccounts.size() == 0) {
            Toast.makeText(this, "请选择", Toast.LENGTH_SHORT).show();
            return;
        }
        final Dialog dialog = CommonUtils.showLoading(this);
        NIMClient.getService(TeamService.class).addManagers(sessionId, selectedAccounts)
                .setCallback(new RequestCallbackWrapper<List<TeamMember>>() {
                    @Override
                    public void onResult(int code, List<TeamMember> result, Throwable exception) {
                        dialog.dismiss();
                        if (code == 200) {
                            Toast.makeText(SearchMemberActivity.this, "已成功设置管理员", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(SearchMemberActivity.this, "设置管理员失败", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cs, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Rebuilds filteredMembers from allMembers with a case-sensitive substring match on the
     * display name; for example, the query "an" keeps "Zhang" but not "ANNA". Before loadMembers
     * succeeds both lists are null and the call returns at once, so text typed earlier is not
     * applied when the members arrive.
     */
    private void filterMembers(CharSequence s) {
        if (filteredMembers == null || allMembers == null) {
            return;
        }
        filteredMembers.clear();
        for (MemberItem member : allMembers) {
            if (member.name.contains(s)) {
                filteredMembers.add(member);
            }
        }
        adapter.refresh();
    }


    /**
     * Queries the team's member list asynchronously. On code 200 each member becomes a MemberItem
     * whose name and avatar come from the user service's getUserInfo, which returns its value
     * directly. A missing user or name gives an empty name, which bind shows as a placeholder
     * label, and a missing user also gives the default photo. Any other code leaves both lists
     * null, so getItemCount reports 0.
     */
    private void loadMembers() {

        NIMClient.getService(TeamService.class).queryMemberList(sessionId)
                .setCallback(new RequestCallbackWrapper<List<TeamMember>>() {
                    @Override
                    public void onResult(int code, List<TeamMember> result, Throwable exception) {
                        if (code == 200) {
                            if (allMembers == null) {
                                allMembers = new ArrayList<MemberItem>();
                            }
                            if (filteredMembers == null) {
                                filteredMembers = new ArrayList<MemberItem>();
                            }
                            for (TeamMember member : result) {
                                MemberItem item = new MemberItem();
                                item.account = member.getAccount();
                                NimUserInfo user = NIMClient.getService(UserService.class).getUserInfo(member.getAccount());
                                item.name = user != null && user.getName() != null ? user.getName() : "";
                                item.avatarUrl = user != null ? user.getAvatar() : null;
                                allMembers.add(item);
                            }
                            // The filtered list starts out as the full list, matching an empty
                            // search.
                            filteredMembers.addAll(allMembers);

                            adapter.refresh();
                        }
                    }
                });

    }
    /**
     * Home closes the screen and the done action submits; both items still reach the superclass
     * handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(android.R.id.home==item.getItemId())
            finish();
        if (item.getItemId() == R.id.action_done) {
            submitManagers();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Data for one row. The selected flag records only ticks made on this screen; existing
     * managers are shown from managerAccounts instead.
     */
    static class MemberItem {
        public String account;
        public String name;
        public String avatarUrl;
        public boolean selected;
    }

    /**
     * A raw adapter. Every holder it creates is a MemberViewHolder, so the cast in
     * onBindViewHolder holds.
     */
    class MemberAdapter extends RecyclerView.Adapter {
        Context context = SearchMemberActivity.this;
        final SearchMemberActivity activity = SearchMemberActivity.this;


        /**
         * The list is sorted before the redraw so that adapter positions match the order shown,
         * and the empty view is updated from the same list.
         */
        void refresh() {
            sortMembers(activity.filteredMembers);
            updateEmptyState(activity.filteredMembers.size() == 0);
            notifyDataSetChanged();
        }

        public MemberViewHolder createMemberViewHolder(ViewGroup parent, int type) {
            View view = LayoutInflater.from(context).inflate(
                    R.layout.item_memberadapter,
                    parent,
                    false);
            MemberViewHolder holder = activity.new MemberViewHolder(view);
            return holder;
        }

        /**
         * The listener is detached before the checkbox state is set. Without this, binding a
         * recycled view would fire onCheckedChanged and change selectedAccounts; the listener is
         * reattached at the end. Existing managers are shown ticked and disabled, so they cannot
         * be added to selectedAccounts from this screen.
         */
        public void bindMemberViewHolder(MemberViewHolder holder, int position) {
            MemberItem item = activity.filteredMembers.get(position);
            // The MemberItem goes into both tags; onCheckedChanged reads the checkbox tag to know
            // which member was toggled.
            holder.itemView.setTag(item);
            holder.checkBox.setTag(item);
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(item.selected);
            if (managerAccounts.contains(item.account)) {
                holder.checkBox.setChecked(true);
                holder.checkBox.setEnabled(false);
            } else {
                holder.checkBox.setChecked(item.selected);
                holder.checkBox.setEnabled(true);
            }

            holder.checkBox.setOnCheckedChangeListener(holder);
            if (TextUtils.isEmpty(item.name)) {
                holder.nameView.setText("陌生人");
            } else {
                holder.nameView.setText(item.name);
            }
            if (TextUtils.isEmpty(item.avatarUrl)) {
                Picasso.with(context).load(R.drawable.defphoto).into(holder.avatarView);
            } else {
                Picasso.with(context).load(item.avatarUrl).into(holder.avatarView);
            }
        }

        MemberAdapter() {

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindMemberViewHolder((MemberViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createMemberViewHolder(parent, viewType);
        }

        @Override
        public int getItemCount() {
            // Zero until the first successful load creates filteredMembers.
            return activity.filteredMembers == null ? 0 : activity.filteredMembers.size();
        }
    }

    /**
     * Holds one row's views and also acts as that row's checkbox listener.
     */
    class MemberViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {
        ImageView avatarView;
        TextView nameView;
        CheckBox checkBox;

        MemberViewHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.member_img);
            nameView = (TextView) itemView.findViewById(R.id.member_name);
            checkBox = (CheckBox) itemView.findViewById(R.id.checked);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Object tag = buttonView.getTag();
            if (tag instanceof MemberItem) {
                MemberItem item = (MemberItem) tag;
                if (isChecked) {
                    selectedAccounts.add(item.account);
                    item.selected = true;

                } else {
                    item.selected = false;
                    selectedAccounts.remove(item.account);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the no-result view in place of the list when there are no rows, and the list
     * otherwise.
     */
    private void updateEmptyState(boolean noData) {
        if (noData) {
            noResultView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            noResultView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sorts in place by comparing the sort keys PinyinHelper produces for each name, computing
     * them anew on each comparison. Collections.sort is stable, so members with equal keys keep
     * their load order. It runs on filteredMembers at every refresh.
     */
    private void sortMembers(List<MemberItem> members) {
        final PinyinHelper helper = PinyinHelper.getInstance();
        Collections.sort(members, new Comparator() {

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareMembers((MemberItem) lhs, (MemberItem) rhs);
            }

            public int compareMembers(MemberItem lhs, MemberItem rhs) {
                return helper.toSortKey(lhs.name).compareTo(helper.toSortKey(rhs.name));
            }
        });



    }
}
