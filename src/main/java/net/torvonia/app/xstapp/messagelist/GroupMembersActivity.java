/*
 * Shows a group chat's settings screen: switches for feedback, pinning, silencing and notification
 * muting, rows for the group name, notice and the user's own card name, and a grid of the group's
 * owner and managers with add and remove cells. onCreate binds views from the local session found
 * through the "sid" extra, then loadTeamInfo queries the team from the NIM TeamService and chains
 * into loadMemberList, which rebuilds memberAccounts, managers and isCurrentUserManager before
 * drawing the grid. Changes that go to a server show a loading dialog and update the local session
 * only on success, while pinning and clearing history change the local record directly. SDK calls
 * pass session.sessionId, the settings, rename, card and add-member store calls pass
 * session.groupId, and local message and screen lookups pass session.getId().
 */
package net.torvonia.app.xstapp.messagelist;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.constant.TeamMemberType;
import com.netease.nimlib.sdk.team.constant.TeamMessageNotifyTypeEnum;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.manager.MessageManager;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.model.XSTMessageSession;
import net.torvonia.app.xstapp.utils.ContactNavigator;
import net.torvonia.app.xstapp.utils.CommonUtils;
import net.torvonia.app.xstapp.utils.JsonWrapper;
import net.torvonia.app.xstapp.utils.RxBus;

/**
 * Serves as the click listener for the rows and grid cells and as the change listener for all four
 * switches, dispatching on view id, tag or switch identity.
 */
public class GroupMembersActivity extends CenterTitleActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener  {
    /**
     * Local record for the group, loaded once in onCreate; its flags seed the switches and it is
     * saved after each accepted change.
     */
    private XSTMessageSession session;
    private TextView groupNameView;
    private TextView quitGroupView;
    private TextView memberCountView;
    private GridLayout gridLayout;
    private SwitchCompat topSwitch;
    private SwitchCompat silencedSwitch;
    private SwitchCompat muteSwitch;
    private SwitchCompat feedBackSwitch;
    private List<View> itemViews;
    /**
     * Fixed add and remove cells reused across grid rebuilds; they share the member cell id and
     * are told apart by their string tags.
     */
    private ViewGroup addItemView;
    private ViewGroup removeItemView;
    /**
     * Accounts of all members, owner first, from the latest member load; drives the member count
     * text and is passed to the notice screen.
     */
    private ArrayList<String> memberAccounts;
    private TextView cardNameView;
    private TextView noticeView;
    /**
     * Set from the team type in loadTeamInfo; only advanced teams show the card row and the add
     * and remove cells.
     */
    private boolean isAdvancedTeam;
    /**
     * Request codes matched in onActivityResult to route results from the card and member search
     * screens.
     */
    private final int requestCodeCard = 1001;
    private final int requestCodeAddManager = 1011;
    /**
     * True while a tap on a member cell offers to revoke that member's manager role; toggled by
     * the remove cell.
     */
    private boolean deleteMode = false;
    /**
     * Flipped by the show-all row and read by showMemberGrid to pick the arrow icon or hide that
     * row.
     */
    private boolean showAllMembers = false;
    /**
     * Owner and managers drawn in the grid, rebuilt on every member load and handed to the member
     * search screen.
     */
    private List<TeamMember> managers = new ArrayList<>();;

    /**
     * Whether the current user is owner or manager, known only after a member load finishes; until
     * then non-owners are refused group-wide edits.
     */
    private boolean isCurrentUserManager = false;

    /**
     * The extra carries the local session id, the same key onCreate and the notice row read back.
     */
    public static Intent createIntent(Context context, long sessionId) {
        Intent intent = new Intent(context, GroupMembersActivity.class);
        intent.putExtra("sid", sessionId);
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timber.log.Timber.d("%s", "onCreate");
        setContentView(R.layout.activity_group_members);

        itemViews = new ArrayList<>();
        memberAccounts = new ArrayList<>();
        feedBackSwitch = (SwitchCompat)findViewById(R.id.switch_efc);
        topSwitch = (SwitchCompat)findViewById(R.id.switch_top);
        muteSwitch = (SwitchCompat)findViewById(R.id.switch_interrupt);
        silencedSwitch = (SwitchCompat)findViewById(R.id.switch_silenced);
        cardNameView = (TextView) findViewById(R.id.card_name);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle("群设置");
        // A missing extra falls back to id 0; when no session is found the screen closes before
        // any view is filled.
        session = XSTMessageSession.findById(getIntent().getLongExtra("sid", 0));
        if (session == null) {
            finish();
            return;
        }

        // The switches are set before their listeners are attached, so these initial values send
        // no update.
        feedBackSwitch.setChecked(session.enableFeedBack);
        topSwitch.setChecked(session.isTop);
        silencedSwitch.setChecked(session.isSilenced);
        feedBackSwitch.setOnCheckedChangeListener(this);
        topSwitch.setOnCheckedChangeListener(this);
        silencedSwitch.setOnCheckedChangeListener(this);
        muteSwitch.setOnCheckedChangeListener(this);
        // Inflated without a parent because showMemberGrid assigns GridLayout params to it on each
        // rebuild.
        addItemView = (ViewGroup)LayoutInflater.from(this).inflate(R.layout.view_memberitem, null);
        ((TextView)addItemView.findViewById(R.id.textView)).setText("");
        ((ImageView)addItemView.findViewById(R.id.imageView)).setImageResource(R.drawable.add);
        addItemView.setTag("+");
        // Same id as the member cells so onClick takes one branch for the whole grid, where the
        // tag picks add, remove or member.
        addItemView.setId(R.id.memberitem);
        addItemView.setOnClickListener(this);

        removeItemView = (ViewGroup)LayoutInflater.from(this).inflate(R.layout.view_memberitem, null);
        ((TextView)removeItemView.findViewById(R.id.textView)).setText("");
        ((ImageView)removeItemView.findViewById(R.id.imageView)).setImageResource(R.drawable.jian);
        removeItemView.setTag("-");
        removeItemView.setId(R.id.memberitem);
        removeItemView.setOnClickListener(this);
        // Non-owners lose the add and remove cells and the edit arrows; updateArrowVisibility
        // shows the arrows again if the member load finds the user is a manager.
        if (!session.isMyGroup) {
            removeItemView.setVisibility(View.GONE);
            addItemView.setVisibility(View.GONE);
            findViewById(R.id.arrowname).setVisibility(View.GONE);
            findViewById(R.id.arrowImage).setVisibility(View.GONE);
            findViewById(R.id.arrowGroupNotice).setVisibility(View.GONE);
        }
        findViewById(R.id.group_name_layout).setOnClickListener(this);
        gridLayout = (GridLayout)this.findViewById(R.id.grid);
        groupNameView = (TextView) findViewById(R.id.groupname);
        quitGroupView = (TextView) findViewById(R.id.delgroup);
        memberCountView = (TextView) findViewById(R.id.membercount);
        noticeView = (TextView) findViewById(R.id.group_notice);
        groupNameView.setText(session.fromTitle);

        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.group_image_layout).setOnClickListener(this);
        findViewById(R.id.mycard_layout).setOnClickListener(this);
        findViewById(R.id.bottom).setOnClickListener(this);
        findViewById(R.id.showall).setOnClickListener(this);
        findViewById(R.id.allmember).setOnClickListener(this);
        findViewById(R.id.groupnotice_layout).setOnClickListener(this);
        findViewById(R.id.message_image).setOnClickListener(this);
        findViewById(R.id.yunpanfiles).setOnClickListener(this);
        // Owners and other members get different labels for the bottom action, matching
        // deleteGroup's dismiss and quit paths.
        if (session.isMyGroup) {
            quitGroupView.setText("退出并解散群组");
        } else {
            quitGroupView.setText("退出群组");

        }
        // Runs last so every view the team and member callbacks touch is already bound.
        loadTeamInfo();
    }

    /**
     * Fetches the team asynchronously; the announcement and mute flag are read only on code 200,
     * and the member load starts only after isAdvancedTeam is set because showMemberGrid reads it.
     */
    private void loadTeamInfo() {
        NIMClient.getService(TeamService.class).queryTeam(session.sessionId)
                .setCallback(new RequestCallbackWrapper<Team>() {
                    @Override
                    public void onResult(int code, Team team, Throwable exception) {
                        String notice = null;
                        if (code == 200) {
                            notice = team.getAnnouncement();
                            muteSwitch.setChecked(team.mute());
                        }
                        // A null or empty announcement is replaced by placeholder text.
                        if (TextUtils.isEmpty(notice)) {
                            notice = "未设置";
                        }
                        noticeView.setText(notice);
                        // When no team came back, isAdvancedTeam keeps its previous value, false
                        // on first load.
                        if (team != null) {
                            isAdvancedTeam = team.getType() == TeamTypeEnum.Advanced;
                        }
                        if (isAdvancedTeam) {
                            findViewById(R.id.mycard_layout).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.mycard_layout).setVisibility(View.GONE);
                        }
                        loadMemberList();
                    }
                });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        if (buttonView == feedBackSwitch) {
            // A refused change is flipped back on the switch and a toast explains why.
            if (!session.isMyGroup && !isCurrentUserManager) {
                buttonView.setChecked(!isChecked);
                Toast.makeText(this, R.string.you_are_not_manager, Toast.LENGTH_SHORT).show();
                return;
            }
            // When a failed request later resets the switch to the stored flag, this listener
            // fires again with isChecked equal to that flag, so this check keeps a second request
            // from being sent.
            if (isChecked != session.enableFeedBack) {
                // Starts from the session and sets only the feedback flag before it is serialized
                // for the team extension.
                JsonWrapper.SessionSettings sessionSettings = new JsonWrapper.SessionSettings(session);
                sessionSettings.setFeedback(isChecked);
                final Dialog dialog = CommonUtils.showLoading(this);
                dialog.show();
                XSTApp.instance.getStore().updateTeamExtension(session.groupId, sessionSettings.toJsonString(), new MessageManager.ResultCallback<Void>() {
                    @Override
                    public void onResult2(boolean success, String result, Void data) {
                        dialog.dismiss();
                        // The local flag is written and saved only after the store reports
                        // success.
                        if (success) {
                            session.enableFeedBack = isChecked;
                            session.save();
                        } else {
                            // Reverts the switch to the saved value; the equality check above
                            // makes the resulting callback send nothing.
                            feedBackSwitch.setChecked(session.enableFeedBack);
                            Toast.makeText(GroupMembersActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } else if (buttonView == silencedSwitch) {
            if (!session.isMyGroup && !isCurrentUserManager) {
                buttonView.setChecked(!isChecked);
                Toast.makeText(this, R.string.you_are_not_manager, Toast.LENGTH_SHORT).show();
                return;
            }
            // Same guard as feedback: a switch reverted after failure matches the stored flag and
            // is ignored.
            if (isChecked != session.isSilenced) {
                JsonWrapper.SessionSettings sessionSettings = new JsonWrapper.SessionSettings(session);
                sessionSettings.setSilenced(isChecked);
                final Dialog dialog = CommonUtils.showLoading(this);
                dialog.show();
                XSTApp.instance.getStore().updateTeamExtension(session.groupId, sessionSettings.toJsonString(), new MessageManager.ResultCallback<Void>() {
                    @Override
                    public void onResult2(boolean success, String result, Void data) {
                        dialog.dismiss();
                        if (success) {
                            session.isSilenced = isChecked;
                            session.save();
                        } else {
                            silencedSwitch.setChecked(session.isSilenced);
                            Toast.makeText(GroupMembersActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } else if (buttonView == topSwitch) {
            // Pinning is a local preference only, so it needs neither a rights check nor a server
            // call.
            session.isTop = isChecked;
            session.save();
        } else if (buttonView == muteSwitch) {
            // Checked maps to Mute and unchecked to All notifications; the call is made without
            // waiting for a result.
            NIMClient.getService(TeamService.class).muteTeam(session.sessionId, isChecked ? TeamMessageNotifyTypeEnum.Mute : TeamMessageNotifyTypeEnum.All);

        }
    }

    /**
     * Queries all team members, puts the owner first, collects every account into memberAccounts
     * and owners and managers into managers, updates the manager flag and the user's card name,
     * then redraws the grid from managers only.
     */
    private void loadMemberList() {
        NIMClient.getService(TeamService.class).queryMemberList(session.sessionId)
                .setCallback(new RequestCallbackWrapper<List<TeamMember>>() {
                    @Override
                    public void onResult(int code, List<TeamMember> members, Throwable exception) {
                        TeamMember owner = null;
                        if (code == 200) {
                            for (TeamMember member : members) {
                                if (member.getType() == TeamMemberType.Owner) {
                                    owner = member;
                                    break;
                                }
                            }
                            // Moves the owner to index 0 so it is listed first. This runs only
                            // after the result code is checked.
                            members.remove(owner);
                            members.add(0, owner);
                            memberAccounts.clear();
                            managers.clear();
                            // Becomes true only if the current user appears as owner or manager in
                            // this result.
                            boolean isMangerOrOwner = false;
                            for (TeamMember teamMember : members) {
                                // The current user's team nickname, when not empty, becomes the
                                // card name shown.
                                if (teamMember.getAccount().equals(XSTApp.instance.getCurrentUserId())) {
                                    String nick = teamMember.getTeamNick();
                                    showCardName(nick);
                                }
                                if (teamMember.getType() == TeamMemberType.Manager || teamMember.getType() == TeamMemberType.Owner) {
                                    if (teamMember.getAccount().equals(XSTApp.instance.getCurrentUserId())) {
                                        isMangerOrOwner = true;
                                    }
                                    managers.add(teamMember);
                                }
                                memberAccounts.add(teamMember.getAccount());
                            }
                            // XOR is true only when the flag changed, so the arrows are refreshed
                            // just on a change: false ^ true updates, true ^ true skips.
                            if (isCurrentUserManager ^ isMangerOrOwner) {
                                isCurrentUserManager = isMangerOrOwner;
                                updateArrowVisibility();
                            }
                            // Keeps the owner at the head of managers; with one entry there is
                            // nothing to reorder.
                            if (managers.size() > 1) {
                                managers.remove(owner);
                                managers.add(0, owner);
                            }
                            // The grid is emptied first because showMembers adds every cell again,
                            // including the shared add and remove cells.
                            gridLayout.removeAllViews();
                            showMembers(managers);
                        } else {
                            // On failure the grid and both lists stay as they were.
                            Toast.makeText(GroupMembersActivity.this, "无法获取成员信息", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * The arrows mark the name, image and notice rows as editable and follow isCurrentUserManager.
     */
    private void updateArrowVisibility() {
        if (isCurrentUserManager) {
            findViewById(R.id.arrowname).setVisibility(View.VISIBLE);
            findViewById(R.id.arrowImage).setVisibility(View.VISIBLE);
            findViewById(R.id.arrowGroupNotice).setVisibility(View.VISIBLE);

        } else {
            findViewById(R.id.arrowname).setVisibility(View.GONE);
            findViewById(R.id.arrowImage).setVisibility(View.GONE);
            findViewById(R.id.arrowGroupNotice).setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the minus icon for a cancel icon and shows the remove badge on each member cell except
     * the current user's, reading the account from whichever tag type the cell holds.
     */
    private void enterDeleteMode() {
        deleteMode = true;
        ((ImageView)removeItemView.findViewById(R.id.imageView)).setImageResource(R.drawable.cancel);
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            View chidlView = gridLayout.getChildAt(i);
            // The add and remove cells carry string tags and fall through both type checks.
            if (chidlView.getTag() instanceof XSTContact) {
                XSTContact contact = (XSTContact) chidlView.getTag();
                if (!XSTApp.instance.currentAccount.equals(contact.userId)) {
                    chidlView.findViewById(R.id.badge).setVisibility(View.VISIBLE);
                }
            } else if (chidlView.getTag() instanceof TeamMember){
                TeamMember contact = (TeamMember) chidlView.getTag();
                if (!XSTApp.instance.currentAccount.equals(contact.getAccount())) {
                    chidlView.findViewById(R.id.badge).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Restores the minus icon and hides the badge on all member cells.
     */
    private void exitDeleteMode() {
        deleteMode = false;
        ((ImageView)removeItemView.findViewById(R.id.imageView)).setImageResource(R.drawable.jian);
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            View childView = gridLayout.getChildAt(i);
            if (childView.getTag() instanceof XSTContact || childView.getTag() instanceof TeamMember) {
                childView.findViewById(R.id.badge).setVisibility(View.GONE);
            }
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ArrayList<String> selectedMembers = intent.getStringArrayListExtra("ids");
        if (selectedMembers != null && selectedMembers.size()  > 0) {
            final Dialog dialog = CommonUtils.showLoading(this);
            dialog.show();
            XSTApp.instance.getStore().addMembers2(selectedMembers, session.groupId, new MessageManager.ResultCallback<Void>() {
                @Override
                public void onResult2(boolean success, String result, Void data) {
                    if (success) {
                        // On success the store refreshes its members and the loading dialog closes
                        // when that refresh ends, while the grid reloads at once without waiting
                        // for it.
                        XSTApp.instance.getStore().refreshGroupMembers(session, new MessageManager.ResultCallback<Void>() {
                            @Override
                            public void onResult2(boolean success, String result, Void data) {
                                dialog.dismiss();
                            }
                        });
                        loadMemberList();
                    } else {
                        dialog.dismiss();
                        Toast.makeText(GroupMembersActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Draws every entry, so from this path showMemberGrid's count always equals the list size.
     */
    private void showMembers(List<TeamMember> members) {
        showMemberGrid(members, members.size());
    }

    /**
     * Lays out count member cells followed by the add and remove cells, four per row, left to
     * right. Example: count 5 gives seven cells, members at row 0 columns 0 to 3 and row 1 column
     * 0, add at row 1 column 1, remove at row 1 column 2, and (5+2)/4+1 = 2 rows.
     */
    private void showMemberGrid(List<TeamMember> members, int count) {
        ImageView arrowView = (ImageView)findViewById(R.id.arrowshowall);
        // The arrow points down when fewer cells than members are drawn and up when more; with
        // equal counts it points up only in show-all mode, otherwise the show-all row is hidden.
        if (count < members.size()) {
            arrowView.setImageResource(R.drawable.ic_arrow_gray_bottom);
        } else if (count > members.size()) {
            arrowView.setImageResource(R.drawable.ic_arrow_gray_top);
        } else {
            if (showAllMembers) {
                arrowView.setImageResource(R.drawable.ic_arrow_gray_top);
            } else {
                findViewById(R.id.showall).setVisibility(View.GONE);
            }
        }
        int receiveType = session.receiveType;
        gridLayout.setRowCount((count + 2) / 4 + 1);
        int row = 0, column = 0;
        for (int i = 0; i < count + 2; i++) {
            // After four columns the next cell starts a new row at column 0.
            if (column == 4) {
                row++;
                column = 0;
            }
            if (i < count) {
                addMemberView(members.get(i), column, row);
            } else if (i == count) {
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                // Each cell is a quarter of the screen width and 1.1 times as tall, e.g. 1080 px
                // wide gives 270 by 297.
                params.width = XSTApp.instance.displayMetrics.widthPixels / 4;
                params.height = (int) (params.width * 1.1);
                params.setGravity(Gravity.CENTER);
                params.columnSpec = GridLayout.spec(column);
                params.rowSpec = GridLayout.spec(row);
                addItemView.setLayoutParams(params);
                gridLayout.addView(addItemView);
            } else {
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.width = XSTApp.instance.displayMetrics.widthPixels / 4;
                params.height = (int) (params.width * 1.1);
                params.setGravity(Gravity.CENTER);
                params.columnSpec = GridLayout.spec(column);
                params.rowSpec = GridLayout.spec(row);
                removeItemView.setLayoutParams(params);
                gridLayout.addView(removeItemView);
            }
            column++;
        }
        // Only advanced teams get the add and remove cells; removal also needs the owner and more
        // than one entry in managers, since the owner alone has no manager role to revoke.
        if (!isAdvancedTeam) {
            addItemView.setVisibility(View.GONE);
            removeItemView.setVisibility(View.GONE);
        } else {
            if (!session.isMyGroup || managers.size() <= 1) {
                removeItemView.setVisibility(View.GONE);
            } else {
                removeItemView.setVisibility(View.VISIBLE);
            }
        }
        // The count covers all members in memberAccounts, not just the managers drawn above.
        memberCountView.setText("全部成员" + "(" + memberAccounts.size() + "人" + ")");
    }

    /**
     * Builds one cell: default photo, a remove badge in delete mode unless it is the current user,
     * a role icon, and a name and avatar from the local contact or else from SDK user info.
     */
    private void addMemberView(TeamMember member, int column, int row) {
        View view = LayoutInflater.from(this).inflate(R.layout.view_memberitem, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        imageView.setImageResource(R.drawable.defphoto);
        if (deleteMode && !XSTApp.instance.currentAccount.equals(member.getAccount())) {
            view.findViewById(R.id.badge).setVisibility(View.VISIBLE);
        }
        TextView textView = (TextView) view.findViewById(R.id.textView);
        ImageView adminImageView = (ImageView) view.findViewById(R.id.admin);
        // Owners keep the layout's admin icon; managers get the manager drawable instead.
        if (member.getType() == TeamMemberType.Owner) {
            adminImageView.setVisibility(View.VISIBLE);
        } else if (member.getType() == TeamMemberType.Manager) {
            adminImageView.setVisibility(View.VISIBLE);
            adminImageView.setImageResource(R.drawable.manager);
        }
        textView.setText("");
        XSTContact xstContact = XSTContact.findContact(member.getAccount());
        if (xstContact == null) {
            xstContact = XSTContact.findContact(member.getAccount());
        }
        // A known contact becomes the tag, so tapping outside delete mode opens its detail screen.
        if (xstContact != null) {
            textView.setText(xstContact.name);
            if (!CommonUtils.isBlank(xstContact.imageUrl)) {
                Picasso.with(this).load(xstContact.imageUrl).placeholder(R.drawable.defphoto).into(imageView);
            }
            view.setTag(xstContact);
            view.setId(R.id.memberitem);
            view.setOnClickListener(this);
        } else {
            // Unknown members keep the TeamMember as tag and show the anonymous label and default
            // photo until SDK user info, if present, supplies a name and avatar.
            view.setTag(member);
            textView.setText(getResources().getString(R.string.anonymous));
            view.setId(R.id.memberitem);
            view.setOnClickListener(this);
            Picasso.with(this).load(R.drawable.defphoto).into(imageView);
            NimUserInfo userInfo = NIMClient.getService(UserService.class).getUserInfo(member.getAccount());
            if (userInfo != null) {
                textView.setText(userInfo.getName());
                if (!TextUtils.isEmpty(userInfo.getAvatar())) {
                    Picasso.with(this).load(userInfo.getAvatar()).into(imageView);
                }
            }
        }

        // Position comes from explicit row and column specs rather than add order.
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = XSTApp.instance.displayMetrics.widthPixels / 4;
        params.height = (int) (params.width * 1.1);
        params.setGravity(Gravity.CENTER);
        params.columnSpec = GridLayout.spec(column);
        params.rowSpec = GridLayout.spec(row);
        view.setLayoutParams(params);
        gridLayout.addView(view);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.clear) {
            // Clearing history asks for confirmation first; the cancel button only closes the
            // dialog.
            CommonUtils.createAlertBuilder(this)
                    .setTitle("确认")
                    .setMessage("聊天记录删除后不可恢复,确认删除吗?")
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).setPositiveButton("删除", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clearMessages();
                }
            })
                    .show();
        } else if (v.getId() == R.id.bottom) {
            // Confirming leads to deleteGroup, which removes locally, dismisses or quits depending
            // on the session.
            CommonUtils.createAlertBuilder(this)
                    .setTitle("确认")
                    .setMessage("确定要删除该群组吗?")
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).setPositiveButton("删除", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteGroup();
                }
            })
                    .show();
        } else if (v.getId() == R.id.memberitem) {
            // String tags mark the add and remove cells, which are handled here and never reach
            // the member branch.
            if (!(v.getTag() instanceof XSTContact) && !(v.getTag() instanceof TeamMember)) {
                if ("+".equals(v.getTag())) {
                    addManager();
                } else if ("-".equals(v.getTag())) {
                    removeMember();
                }
                return;
            }
            // In delete mode a tap asks to revoke that member's manager role, naming them from the
            // contact or SDK user info, with the anonymous label as fallback.
            if (deleteMode) {
                final String account;
                final String name;
                if (v.getTag() instanceof XSTContact) {
                    account = ((XSTContact) v.getTag()).userId;
                    name = ((XSTContact) v.getTag()).name;

                } else {
                    account = ((TeamMember) v.getTag()).getAccount();
                    NimUserInfo userInfo = NIMClient.getService(UserService.class).getUserInfo(((TeamMember) v.getTag()).getAccount());
                    name = userInfo != null ? userInfo.getName() : getResources().getString(R.string.anonymous);
                }
                CommonUtils.createAlertBuilder(this)
                        .setTitle("确认")
                        .setMessage("您是否要删除 " + name + " 管理员身份?")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeManager(account);
                    }
                })
                        .show();
            } else if (v.getTag() instanceof XSTContact) {
                ContactNavigator.openContactDetail(this, (XSTContact) v.getTag(), this.session);
            }
        } else if (v.getId() == R.id.group_name_layout) {
            editGroupName();
        } else if (v.getId() == R.id.showall) {
            // Toggles the flag and reloads the members so the grid and arrow are drawn again.
            showAllMembers = !showAllMembers;
            loadMemberList();
        } else if (v.getId() == R.id.allmember) {
            AllGroupMemberActivity.start(this, session.getId());
        } else if (v.getId() == R.id.groupnotice_layout) {
            // Editing the notice needs owner or manager rights; the current notice text, member
            // accounts and both ids go to the editing screen.
            if (!session.isMyGroup && !isCurrentUserManager) {
                Toast.makeText(this, "您非群管理员，没有修改权限", Toast.LENGTH_SHORT).show();
            } else {
                SendGroupnoticeActivity.start(this, session.sessionId, getIntent().getLongExtra("sid", 0), memberAccounts, noticeView.getText().toString().trim());
            }
        } else if (v.getId() == R.id.message_image) {
            GroupFilesActivity.start(this, session.getId());
        } else if (v.getId() == R.id.yunpanfiles) {
            GroupYunpanFilesActivity.start(this, session.getId());
        } else if (v.getId() == R.id.group_image_layout) {
            // tapping the group image does nothing
        } else if (v.getId() == R.id.mycard_layout) {
            // The result comes back through onActivityResult under requestCodeCard.
            GroupCardActivity.startForResult(this, requestCodeCard);
        }
    }

    /**
     * Leaves delete mode first, then opens the member search with the current managers;
     * onActivityResult reloads members when it returns.
     */
    private void addManager() {
        timber.log.Timber.d("%s", "addManager");
        exitDeleteMode();
        SearchMemberActivity.startForResult(this, session.sessionId, managers, requestCodeAddManager);
    }

    /**
     * Toggles delete mode rather than removing anyone directly; the actual revoke happens when a
     * badged cell is tapped.
     */
    private void removeMember() {
        timber.log.Timber.d("%s", "removeMember");
        if (deleteMode) {
            exitDeleteMode();
        } else {
            enterDeleteMode();
        }
    }

    /**
     * Revokes the manager role of one account through the SDK and reloads the members whatever the
     * result, so the grid follows the server's state.
     */
    private void removeManager(String account) {
        // This local list hides the managers field; only the single account is sent.
        List<String> managers = new ArrayList<String>();
        managers.add(account);
        final Dialog dialog = CommonUtils.showLoading(GroupMembersActivity.this);
        dialog.show();
        NIMClient.getService(TeamService.class).removeManagers(session.sessionId,
                managers).setCallback(new RequestCallbackWrapper<List<TeamMember>>() {
            @Override
            public void onResult(int code, List<TeamMember> result, Throwable exception) {
                dialog.dismiss();
                if (code != 200) {
                    Toast.makeText(GroupMembersActivity.this, "移除管理员身份失败", Toast.LENGTH_SHORT).show();
                }
                loadMemberList();
            }
        });
    }

    /**
     * Deletes this session's stored messages, resets its preview text and counters, saves it and
     * posts the session id on RxBus so subscribers can refresh.
     */
    private void clearMessages() {
        XSTMessage.deleteByXSTSessionId(session.getId());
        session.messageText = "";
        session.newmsgCount = 0;
        session.msgcount = 0;
        session.save();
        RxBus.getInstance().post(new RxBus.LongEvent(session.getId()));
        Toast.makeText(this, "清空成功", Toast.LENGTH_SHORT).show();
    }

    private void deleteGroup() {
        if (session.sessionType == XSTMessageSession.TYPE_SINGLE) {
            // sessionType 3 is removed locally without a server request
            XSTMessage.deleteByXSTSessionId(session.getId());
            session.delete();
            navigateToMain();
        } else {
            // Owners dismiss the team and others quit it; on success both paths delete local
            // messages and the session and open MainActivity, on failure only a toast shows.
            if (session.isMyGroup) {
                final Dialog dialog = CommonUtils.showLoading(this);
                dialog.show();
                XSTApp.instance.getStore().dismissTeam2(session.sessionId, new MessageManager.ResultCallback<Void>() {
                    @Override
                    public void onResult2(boolean success, String result, Void data) {
                        dialog.dismiss();
                        if (success) {
                            XSTMessage.deleteByXSTSessionId(session.getId());
                            session.delete();
                            navigateToMain();
                        } else {
                            Toast.makeText(GroupMembersActivity.this, R.string.fail_to_delete_group, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                final Dialog dialog = CommonUtils.showLoading(this);
                dialog.show();
                XSTApp.instance.getStore().quitTeam2(session.sessionId, new MessageManager.ResultCallback<Void>() {
                    @Override
                    public void onResult2(boolean success, String result, Void data) {
                        dialog.dismiss();
                        if (success) {
                            XSTMessage.deleteByXSTSessionId(session.getId());
                            session.delete();
                            navigateToMain();
                        } else {
                            Toast.makeText(GroupMembersActivity.this, R.string.fail_to_delete_group, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Opens MainActivity with a plain intent after the session is gone.
     */
    private void navigateToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button closes this screen; other items are left unhandled.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * Refuses users without owner or manager rights, then asks for a name in a dialog; blank input
     * only shows a toast.
     */
    private void editGroupName() {
        if (!session.isMyGroup && !isCurrentUserManager) {
            Toast.makeText(this, R.string.you_are_not_manager, Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = CommonUtils.createAlertBuilder(this);
        builder.setTitle("编辑");
        View view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_input, null, false);
        final EditText input = (EditText) view.findViewById(R.id.input);
        input.setHint("输入群名称");
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (CommonUtils.isBlank(input.getText().toString())) {
                    Toast.makeText(GroupMembersActivity.this, "不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    updateGroupName(input.getText().toString());
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Sends the rename with the group id; the title view and saved session title change only on
     * success.
     */
    private void updateGroupName(final String groupName) {
        final Dialog dialog = CommonUtils.showLoading(this);
        XSTApp.instance.getStore().renameTeam(session.groupId, groupName, new MessageManager.ResultCallback<Void>() {
            @Override
            public void onResult2(boolean success, String result, Void data) {
                dialog.dismiss();
                if (success) {
                    session.fromTitle = groupName;
                    groupNameView.setText(groupName);
                    session.save();
                } else {
                    Toast.makeText(GroupMembersActivity.this, R.string.fail_to_change_groupName, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Empty nicknames leave the current card text in place.
     */
    private void showCardName(String cardName) {
        if (TextUtils.isEmpty(cardName)) {
            return;
        } else {
            cardNameView.setText(cardName);
        }
    }

    /**
     * Sends the new card name for the current user; on success the row shows it, on failure the
     * store's message is appended to the toast.
     */
    private void updateCardName(final String cardName) {
        final Dialog dialog = CommonUtils.showLoading(this);
        XSTApp.instance.getStore().updateTeamNick(cardName, session.groupId, new MessageManager.ResultCallback<Void>() {
            @Override
            public void onResult2(boolean success, String msg, Void data) {
                dialog.dismiss();
                if (success) {
                    cardNameView.setText(cardName);
                } else {
                    Toast.makeText(GroupMembersActivity.this, "设置群名片失败" + msg, Toast.LENGTH_SHORT).show();
                }
            }
        });


    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1024) {
            // A null intent or an empty notice leaves the current text unchanged.
            if (data != null) {
                String groupNotice = data.getStringExtra("group_notice_key_");
                if (!TextUtils.isEmpty(groupNotice)) {
                    noticeView.setText(groupNotice);
                }
            }
        } else if (requestCode == requestCodeCard) {
            if (resultCode == RESULT_OK) {
                String cardName = data.getStringExtra("cardName");
                if (!TextUtils.isEmpty(cardName)) {
                    updateCardName(cardName);
                }
            }
        } else if (requestCode == requestCodeAddManager) {
            loadMemberList();
        }
    }
}
