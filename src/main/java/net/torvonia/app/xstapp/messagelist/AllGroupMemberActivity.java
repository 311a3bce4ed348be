/*
 * Shows every member of a group chat in a four-column grid, and lets the group owner or a manager
 * add or remove members. loadMembers queries the team's members from the NIM SDK. It works out the
 * current user's role and which accounts they may not remove, puts the owner first, and rebuilds
 * the grid through showMembers and addMemberView. In admin mode the grid ends with an add tile and
 * a remove tile: the remove tile toggles a delete mode that shows badges on removable members.
 * Adds arrive through onNewIntent with the selected ids. Both adds and removals go through the app
 * store, then refresh the group and reload the grid.
 */
package net.torvonia.app.xstapp.messagelist;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.constant.TeamMemberType;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.activity.ContactSelectMainActivity;
import net.torvonia.app.xstapp.manager.MessageManager;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTMessageSession;
import net.torvonia.app.xstapp.utils.CommonUtils;
import net.torvonia.app.xstapp.utils.ContactNavigator;

public class AllGroupMemberActivity extends CenterTitleActivity implements View.OnClickListener {

    private GridLayout gridLayout;
    /**
     * Member accounts in display order, rebuilt on each successful load and passed to the contact
     * selector as "memberlist".
     */
    private ArrayList<String> memberAccounts;
    private XSTMessageSession session;

    private ViewGroup addButton;
    private ViewGroup removeButton;
    /**
     * Set by the remove tile; addMemberView also reads it so members rebuilt during delete mode
     * keep their badges.
     */
    private boolean deleteMode = false;
    /**
     * Set when the current user is a Manager or the Owner; only then are the add and remove tiles
     * placed in the grid.
     */
    private boolean adminMode = false;
    // accounts the current user may not remove
    private Set<String> protectedAccounts = new HashSet<>();

    /**
     * The session id is the only input; onCreate resolves it to a session.
     */
    public static void start(Activity activity, long sid) {
        Intent intent = new Intent(activity, AllGroupMemberActivity.class);
        intent.putExtra("sid", sid);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_group_member);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        memberAccounts = new ArrayList<>();
        setToolbarTitle("全部群成员");
        gridLayout = (GridLayout) findViewById(R.id.grid);
        // The add and remove tiles are inflated once and reused on every reload. They share the
        // member tile id, so their "+" and "-" tags are what tell them apart in onClick.
        addButton = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.view_memberitem, null);
        ((TextView) addButton.findViewById(R.id.textView)).setText("");
        ((ImageView) addButton.findViewById(R.id.imageView)).setImageResource(R.drawable.add);
        addButton.setTag("+");
        addButton.setId(R.id.memberitem);
        addButton.setOnClickListener(this);

        removeButton = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.view_memberitem, null);
        ((TextView) removeButton.findViewById(R.id.textView)).setText("");
        ((ImageView) removeButton.findViewById(R.id.imageView)).setImageResource(R.drawable.jian);
        removeButton.setTag("-");
        removeButton.setId(R.id.memberitem);
        removeButton.setOnClickListener(this);
        // A missing extra defaults to 0. With no session the activity finishes before loadMembers,
        // which needs session ids.
        session = XSTMessageSession.findById(getIntent().getLongExtra("sid", 0));
        if (session == null) {
            finish();
            return;
        }
        loadMembers();

    }

    private void loadMembers() {
        // The query is asynchronous; the grid is built only in the callback.
        NIMClient.getService(TeamService.class).queryMemberList(session.sessionId).setCallback(new RequestCallbackWrapper<List<TeamMember>>() {
            @Override
            public void onResult(int i, List<TeamMember> teamMembers, Throwable throwable) {
                handleMembers(i, teamMembers, throwable);
            }

            public void handleMembers(int i, List<TeamMember> teamMembers, Throwable throwable) {
                if (teamMembers == null) {
                    Toast.makeText(AllGroupMemberActivity.this, "无法获取成员信息", Toast.LENGTH_SHORT).show();
                    return;
                }
                // One pass finds the current user's member entry and the owner's entry.
                TeamMember currentMember = null;
                TeamMember admin = null;
                for (TeamMember m : teamMembers) {
                    if (XSTApp.instance.currentAccount.equals(m.getAccount()))
                        currentMember = m;
                    if (m.getType() == TeamMemberType.Owner)
                        admin = m;
                }
                if (currentMember != null && (currentMember.getType() == TeamMemberType.Manager || currentMember.getType() == TeamMemberType.Owner))
                    adminMode = true;
                // Rebuilt on each load. The current account is always protected, and if the
                // current user is a Manager, every Manager and the Owner are protected too, so a
                // manager can only remove plain members. An owner protects only themselves.
                protectedAccounts.clear();
                protectedAccounts.add(XSTApp.instance.currentAccount);
                if (currentMember != null && currentMember.getType() == TeamMemberType.Manager)
                    for (TeamMember m : teamMembers) {
                        if (m.getType() == TeamMemberType.Manager || m.getType() == TeamMemberType.Owner)
                            protectedAccounts.add(m.getAccount());
                    }
                // the owner is always shown first
                teamMembers.remove(admin);
                // Removing the owner and inserting at index 0 moves them to the front without
                // duplicating them; for example [A, Owner, B] becomes [Owner, A, B].
                teamMembers.add(0, admin);
                // 200 is the success code. The role and protection state above is updated even
                // when this check fails.
                if (i == 200) {
                    memberAccounts.clear();
                    for (TeamMember m : teamMembers) {
                        memberAccounts.add(m.getAccount());
                    }
                    // Clearing the grid also detaches the reused add and remove tiles; adding them
                    // back while they still had a parent would throw.
                    gridLayout.removeAllViews();
                    showMembers(teamMembers, teamMembers.size());
                } else
                    Toast.makeText(AllGroupMemberActivity.this, "无法获取成员信息", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(final View view) {
        // The tile tags are checked before the id because the add and remove tiles share the
        // member tile id.
        if ("+".equals(view.getTag())) {
            openAddMember();
        } else if ("-".equals(view.getTag())) {
            toggleDeleteMode();
        } else if (view.getId() == R.id.memberitem && (view.getTag() instanceof XSTContact || view.getTag() instanceof TeamMember)) {
            if (deleteMode) {
                // The tile carries either a local contact or a raw team member, depending on what
                // addMemberView found.
                String account = view.getTag() instanceof XSTContact ? ((XSTContact) view.getTag()).userId : ((TeamMember) view.getTag()).getAccount();
                // This is the same rule that decides where badges appear, so tapping an unbadged
                // tile in delete mode does nothing.
                if (XSTApp.instance.currentAccount.equals(account) || protectedAccounts.contains(account))
                    return;
                CommonUtils.createAlertBuilder(this).setTitle("确认").setMessage("您是否要删除该成员?").setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (view.getTag() instanceof XSTContact) removeMember(((XSTContact) view.getTag()).userId);
                        if (view.getTag() instanceof TeamMember) removeMember(((TeamMember) view.getTag()).getAccount());
                    }
                }).show();
                return;
            }
            // Outside delete mode, only tiles backed by a local contact open a detail screen;
            // tiles tagged with a TeamMember do nothing.
            if (view.getTag() instanceof XSTContact) {
                ContactNavigator.openContactDetail(this, (XSTContact) view.getTag(), session);
            }
        }
    }

    private void openAddMember() {
        timber.log.Timber.d("%s", "addMember");
        Intent intent = new Intent(this, ContactSelectMainActivity.class);
        intent.putStringArrayListExtra("memberlist", memberAccounts);
        // The selector is opened in mode 3 with the current members. The chosen ids are expected
        // back as the "ids" extra in onNewIntent.
        intent.putExtra("mode", 3);
        startActivity(intent);
    }

    private void toggleDeleteMode() {
        timber.log.Timber.d("%s", "removeMember");
        if (deleteMode)
            exitDeleteMode();
        else
            enterDeleteMode();
    }

    private void removeMember(String account) {
        // The loading dialog stays until the group refresh finishes. loadMembers starts right away
        // instead of waiting for that refresh.
        final Dialog dialog = CommonUtils.showLoading(this);
        dialog.show();

        XSTApp.instance.getStore().removeMember2(account, session.groupId, new MessageManager.ResultCallback<Void>() {
            @Override
            public void onResult2(boolean success, String message, Void resultObj) {
                if (success) {
                    XSTApp.instance.getStore().refreshGroupMembers(session, new MessageManager.ResultCallback<Void>() {
                        @Override
                        public void onResult2(boolean success, String message, Void resultObj) {
                            dialog.dismiss();
                        }
                    });
                    loadMembers();
                } else {
                    dialog.dismiss();
                    Toast.makeText(AllGroupMemberActivity.this, "移除失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void enterDeleteMode() {
        deleteMode = true;
        ((ImageView) removeButton.findViewById(R.id.imageView)).setImageResource(R.drawable.cancel);
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            View item = gridLayout.getChildAt(i);
            if (item.getTag() instanceof XSTContact) {
                XSTContact c = (XSTContact) item.getTag();
                if (!XSTApp.instance.currentAccount.equals(c.userId) && !protectedAccounts.contains(c.userId))
                    item.findViewById(R.id.badge).setVisibility(View.VISIBLE);
            } else if (item.getTag() instanceof TeamMember) {
                TeamMember c = (TeamMember) item.getTag();
                if (!XSTApp.instance.currentAccount.equals(c.getAccount()) && !protectedAccounts.contains(c.getAccount()))
                    item.findViewById(R.id.badge).setVisibility(View.VISIBLE);
            }
        }
    }

    private void exitDeleteMode() {
        deleteMode = false;
        ((ImageView) removeButton.findViewById(R.id.imageView)).setImageResource(R.drawable.jian);
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            View item = gridLayout.getChildAt(i);
            if (item.getTag() instanceof XSTContact || item.getTag() instanceof TeamMember)
                item.findViewById(R.id.badge).setVisibility(View.GONE);
        }
    }

    private void showMembers(List<TeamMember> users, int count) {
        // For example, 6 members plus two tiles gives (6+2)/4+1 = 3 rows, one more than the two
        // rows actually filled.
        gridLayout.setRowCount((count + 2) / 4 + 1);

        int col = 0;
        int row = 0;
        // Slots run to count+2: slot count is the add tile and slot count+1 the remove tile, both
        // placed only in admin mode. The column wraps after 4; with 6 members, members fill (0,0)
        // through (1,1), add sits at (2,1) and remove at (3,1).
        for (int i = 0; i < count + 2; i++) {
            if (col == 4) {
                col = 0;
                row++;
            }

            if (i < count)
                addMemberView(users.get(i), col, row);
            else if (i == count && adminMode) {
                GridLayout.LayoutParams param = new GridLayout.LayoutParams();
                // Each tile is a quarter of the screen width and 1.1 times as tall; on a
                // 1080-pixel-wide screen that is 270×297.
                param.width = XSTApp.instance.displayMetrics.widthPixels / 4;
                param.height = (int) (param.width * 1.1);
                param.setGravity(Gravity.CENTER);
                param.columnSpec = GridLayout.spec(col);
                param.rowSpec = GridLayout.spec(row);
                addButton.setLayoutParams(param);
                gridLayout.addView(addButton);
            } else if (adminMode) {
                GridLayout.LayoutParams param = new GridLayout.LayoutParams();
                param.width = XSTApp.instance.displayMetrics.widthPixels / 4;
                param.height = (int) (param.width * 1.1);
                param.setGravity(Gravity.CENTER);
                param.columnSpec = GridLayout.spec(col);
                param.rowSpec = GridLayout.spec(row);
                removeButton.setLayoutParams(param);
                gridLayout.addView(removeButton);
            }
            col++;
        }
    }

    private void addMemberView(TeamMember user, int col, int row) {
        final View view = LayoutInflater.from(this).inflate(R.layout.view_memberitem, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        imageView.setImageResource(R.drawable.defphoto);
        // The badge is set when the tile is built, so a reload during delete mode keeps badges on
        // removable members.
        if (deleteMode && !XSTApp.instance.currentAccount.equals(user.getAccount()) && !protectedAccounts.contains(user.getAccount()))
            view.findViewById(R.id.badge).setVisibility(View.VISIBLE);
        TextView textView = (TextView) view.findViewById(R.id.textView);
        ImageView admin = (ImageView) view.findViewById(R.id.admin);
        // The owner and managers each get a different role badge; everyone else has none.
        if (user.getType() == TeamMemberType.Owner) {
            admin.setImageResource(R.drawable.qunzhu);
            admin.setVisibility(View.VISIBLE);
        } else if (user.getType() == TeamMemberType.Manager) {
            admin.setImageResource(R.drawable.manager);
            admin.setVisibility(View.VISIBLE);
        } else {
            admin.setVisibility(View.GONE);
        }
        textView.setText("");
        // A local contact takes priority: its name and avatar are used, and tagging the tile with
        // it enables the detail screen.
        XSTContact contact = XSTContact.findContact(user.getAccount());
        if (contact == null)
            contact = XSTContact.findContact(user.getAccount());
        if (contact != null) {
            textView.setText(contact.name);
            if (!CommonUtils.isBlank(contact.imageUrl))
                Picasso.with(this).load(contact.imageUrl).placeholder(R.drawable.defphoto).into(imageView);
            view.setTag(contact);

            view.setId(R.id.memberitem);
            view.setOnClickListener(this);
        } else {
            // With no local contact, the tile is tagged with the TeamMember. It shows the
            // anonymous label and default photo, which NIM user info replaces when available.
            view.setTag(user);
            textView.setText(getResources().getString(R.string.anonymous));
            view.setId(R.id.memberitem);
            view.setOnClickListener(this);

            Picasso.with(this).load(R.drawable.defphoto).into(imageView);
            NimUserInfo userInfo = NIMClient.getService(UserService.class).getUserInfo(user.getAccount());
            if (userInfo != null) {
                textView.setText(userInfo.getName());
                if (!TextUtils.isEmpty(userInfo.getAvatar()))
                    Picasso.with(this).load(userInfo.getAvatar()).into(imageView);
            }
        }
        // A non-empty team nickname overrides any name set above.
        if (!TextUtils.isEmpty(user.getTeamNick())) {
            textView.setText(user.getTeamNick());
        }

        GridLayout.LayoutParams param = new GridLayout.LayoutParams();
        param.width = XSTApp.instance.displayMetrics.widthPixels / 4;
        param.height = (int) (param.width * 1.1);
        param.setGravity(Gravity.CENTER);
        param.columnSpec = GridLayout.spec(col);
        param.rowSpec = GridLayout.spec(row);
        view.setLayoutParams(param);
        gridLayout.addView(view);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Ids come back from the contact selector; a missing or empty list does nothing.
        ArrayList<String> ids = intent.getStringArrayListExtra("ids");
        if (ids != null && ids.size() > 0) {
            final Dialog dialog = CommonUtils.showLoading(this);
            dialog.show();
            // Follows the same flow as removeMember: loading dialog, store call, then a group
            // refresh and a reload, with the dialog dismissed after the refresh.
            XSTApp.instance.getStore().addMembers2(ids, session.groupId, new MessageManager.ResultCallback<Void>() {
                @Override
                public void onResult2(boolean success, String message, Void resultObj) {
                    if (success) {
                        XSTApp.instance.getStore().refreshGroupMembers(session, new MessageManager.ResultCallback<Void>() {
                            @Override
                            public void onResult2(boolean success, String message, Void resultObj) {
                                dialog.dismiss();
                            }
                        });
                        loadMembers();
                    } else {
                        dialog.dismiss();
                        Toast.makeText(AllGroupMemberActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes directly; every other item returns false without calling super.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

}
