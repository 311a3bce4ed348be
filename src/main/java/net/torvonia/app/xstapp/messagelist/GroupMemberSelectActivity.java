/*
 * Lets the user pick one member of a chat group and hands that member's account and display name
 * back to the calling activity. onCreate wires the adapter and the hint overlay, then loadMembers
 * asks the NIM team service for the member list. Its callback fills the shared members list,
 * leaving out the signed-in account, and sorts it by the pinyin of each name's first character. It
 * then marks the first member of each initial letter and builds the side index bar from those
 * marks. Touching the bar scrolls to that letter's first member and shows the letter in the
 * overlay; tapping a row returns the MemberItem stored in the row's tag.
 */
package net.torvonia.app.xstapp.messagelist;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.utils.RecyclerViewActivity;
import net.torvonia.app.xstapp.utils.CommonUtils;
import net.torvonia.app.xstapp.utils.NameResolver;
import net.torvonia.app.xstapp.utils.PinyinHelper;

import timber.log.Timber;

public class GroupMemberSelectActivity extends RecyclerViewActivity implements View.OnClickListener {

    private String groupId;
    private List<MemberItem> members = new ArrayList<>();
    private MemberAdapter memberAdapter;
    private NameResolver nameResolver = new NameResolver();
    private Map<String, MemberItem> memberMap = new HashMap<>();

    /**
     * Starts this screen for a result, so the caller gets the picked member back in
     * onActivityResult with request code 2 and the extras "uid" and "name".
     */
    public static void start(Activity activity, String groupId) {
        Intent intent = new Intent(activity, GroupMemberSelectActivity.class);
        intent.putExtra("gid", groupId);
        activity.startActivityForResult(intent, 2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inherited confirm button stays disabled because a tap on a row returns the result
        // directly through onClick.
        confirmButton.setEnabled(false);
        setToolbarTitle("选择回复的人");
        groupId = getIntent().getStringExtra("gid");
        memberAdapter = new MemberAdapter();
        recyclerView.setAdapter(memberAdapter);
        // The member query reports back through a callback, and the index bar that shows the hint
        // view is built only inside that callback.
        loadMembers();
        setupHintView();
    }

    private void loadMembers() {
        TeamService teamService = NIMClient.getService(TeamService.class);

        teamService.queryMemberList(groupId).setCallback(new RequestCallbackWrapper<List<TeamMember>>() {

            @Override
            public void onResult(int code, List<TeamMember> result, Throwable exception) {
                // Only result code 200 is treated as success; any other code shows a toast and
                // leaves the current list untouched.
                if(code == 200) {
                    // Clearing first keeps a repeated load from duplicating entries.
                    members.clear();
                    for(TeamMember member : result) {

                        // The signed-in account is skipped so the user can never select
                        // themselves.
                        if(XSTApp.instance.currentAccount.equals(member.getAccount()))
                            continue;

                        List<XSTContact> contacts = XSTContact.findContacts(member.getAccount());
                        MemberItem item = new MemberItem();
                        // Members with no local contact take name and avatar from NIM's user info.
                        // A missing user or name becomes an empty name, which leaves pinyin as "".
                        if(contacts.size() == 0) {

                            NimUserInfo user = NIMClient.getService(UserService.class).getUserInfo(member.getAccount());
                            item.account = member.getAccount();
                            item.setName(user != null && user.getName() != null ? user.getName() : "");
                            item.avatarUrl = user != null ? user.getAvatar() : null;
                        }
                        else {
                            // Known contacts get their name from the NameResolver and their avatar
                            // from the first matching contact record.
                            item.account = member.getAccount();
                            item.setName(nameResolver.resolveName(item.account));
                            item.avatarUrl = contacts.get(0).imageUrl;
                        }
                        members.add(item);
                    }

                    // Only the first character's pinyin is compared, and "" sorts before
                    // everything. Collections.sort is stable, so members with equal pinyin keep
                    // their loading order.
                    Collections.sort(members, new Comparator<MemberItem>() {
                        @Override
                        public int compare(MemberItem lhs, MemberItem rhs) {
                            return lhs.pinyin.compareTo(rhs.pinyin);
                        }
                    });

                    // Only the first member of each initial letter carries the index header
                    String lastIndexLetter = "";
                    // Example: sorted pinyin "an", "ao", "bei" gives indexLetter "A" to the first
                    // item, none to the second and "B" to the third. Items with empty pinyin are
                    // skipped and get no letter.
                    for(MemberItem item : members) {

                        if(TextUtils.isEmpty(item.pinyin))
                            continue;

                        // Upper-casing makes the letters match what the index bar displays.
                        String letter = item.pinyin.substring(0, 1).toUpperCase();
                        Timber.d("index:%s", letter);
                        if(!letter.equals(lastIndexLetter)) {

                            Timber.d("setindex:%s %s", letter, lastIndexLetter);
                            item.indexLetter = letter;
                        }
                        lastIndexLetter = letter;
                    }
                    // setupIndexBar reads the indexLetter values, so it must run after the marking
                    // loop; the adapter refresh then draws the headers.
                    setupIndexBar();
                    memberAdapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(GroupMemberSelectActivity.this, "无法获取成员信息", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private FrameLayout hintContainer;
    private TextView hintView;
    private void setupHintView() {
        hintContainer = new FrameLayout(this);

        // R.dimen.dp is the pixel size of one dp. The hint box is 60 dp square, centred in the
        // content area and pushed 60 dp upward by its bottom margin.
        float dp = getResources().getDimension(R.dimen.dp);
        int hintSize = (int) (dp * 60);
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params1.gravity = Gravity.CENTER;
        hintView = new TextView(this);
        hintView.setTextColor(getResources().getColor(R.color.colorAccent));
        hintContainer.addView(hintView, params1);
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(hintSize, hintSize);
        params.gravity = Gravity.CENTER;
        params.setMargins(0, 0, 0, (int) (60 * dp));
        // A mostly transparent black backdrop behind the large letter.
        hintContainer.setBackgroundColor(0x25000000);
        contentContainer.addView(hintContainer, params);
        // It stays hidden until the index bar's touch listener shows it.
        hintContainer.setVisibility(View.GONE);
    }

    private void setupIndexBar() {
        indexContainer.setBackgroundColor(0x22666666);
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // getDimensionPixelSize rounds to whole pixels, so the bar is 18 times that integer wide.
        int dp = getResources().getDimensionPixelSize(R.dimen.dp);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                18 * dp,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        indexContainer.addView(layout, layoutParams);

        // Each letter is added once, because only the first member of a letter carries it.
        // letterMap maps the letter to that member's adapter position, e.g. A to 0 and B to 2 for
        // the example above.
        List<String> indexLetters = new ArrayList<>();
        final Map<String, Integer> letterMap = new HashMap<>();
        for(int i = 0; i < members.size(); i++) {
            MemberItem member = this.members.get(i);
            if(TextUtils.isEmpty(member.indexLetter))
                continue;
            indexLetters.add(member.indexLetter);
            letterMap.put(member.indexLetter, i);
        }

        for(String letter : indexLetters) {

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView view = new TextView(this);
            view.setText(letter);
            view.setTextColor(getResources().getColor(R.color.colorAccent));
            view.setGravity(Gravity.CENTER);
            int padding = 1 * dp;
            view.setPadding(padding, padding, padding, padding);
            // The tag holds the list position that the touch listener scrolls to.
            view.setTag(letterMap.get(letter));
            layout.addView(view, params);
        }

        // One listener on the whole column lets a finger slide across letters. Every touch event
        // is hit-tested against each letter's rectangle.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();
                boolean in = false;
                for(int i = 0; i < layout.getChildCount(); i++) {
                    TextView child = (TextView) layout.getChildAt(i);
                    Rect cr = new Rect();
                    child.getHitRect(cr);
                    // getHitRect gives the child's bounds in the column's coordinates, the same
                    // space as the event's x and y.
                    if(cr.contains((int)x, (int)y)) {
                        Timber.d("in:%s", child.getText());
                        in = true;
                        int tag = (int) child.getTag();
                        // Offset 0 puts the letter's first member at the top of the list.
                        layoutManager.scrollToPositionWithOffset(tag, 0);
                        hintView.setText(child.getText());
                        hintContainer.setVisibility(View.VISIBLE);
                        break;
                    }
                }
                // The hint hides when the finger is over no letter or lifts off.
                if(!in || event.getAction() == MotionEvent.ACTION_UP) {
                    hintContainer.setVisibility(View.GONE);
                }
                // Returning true claims the whole gesture, so move and up events keep arriving
                // here.
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only rows carry a MemberItem tag, set in onBindViewHolder.
        if(v.getTag() instanceof MemberItem) {
            MemberItem item = (MemberItem) v.getTag();

            // A member without an account is ignored and the screen stays open.
            if(TextUtils.isEmpty(item.account))
                return;

            Intent intent = new Intent();
            intent.putExtra("uid", item.account);
            intent.putExtra("name", item.name);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private class MemberViewHolder extends RecyclerView.ViewHolder{

        public final ImageView avatar;
        public final TextView nameView;
        public final TextView indexView;
        public final View topDivider;

        public MemberViewHolder(View itemView) {
            super(itemView);

            // All rows share the activity as click listener; the tapped member is read from the
            // row's tag, not its position.
            itemView.setOnClickListener(GroupMemberSelectActivity.this);

            avatar = (ImageView) itemView.findViewById(R.id.image);
            nameView = (TextView) itemView.findViewById(R.id.text);
            indexView = (TextView) itemView.findViewById(R.id.index);
            topDivider = itemView.findViewById(R.id.top);
        }
    }

    private class MemberAdapter extends RecyclerView.Adapter<MemberViewHolder>{

        @Override
        public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_memberselect,  parent, false);
            MemberViewHolder holder = new MemberViewHolder(root);
            return holder;
        }

        @Override
        public void onBindViewHolder(MemberViewHolder holder, int position) {

            MemberItem item = members.get(position);
            holder.itemView.setTag(item);
            holder.nameView.setText(item.name);

            // A blank URL loads the default photo explicitly, so a recycled row doesn't keep the
            // previous member's avatar.
            if(!CommonUtils.isBlank(item.avatarUrl)) {
                Picasso.with(GroupMemberSelectActivity.this).load(item.avatarUrl).placeholder(R.drawable.defphoto).into(holder.avatar);
            }
            else {
                Picasso.with(GroupMemberSelectActivity.this).load(R.drawable.defphoto).into(holder.avatar);
            }

            // The divider shows only on the first member of each letter group; every other row
            // hides it.
            if(!TextUtils.isEmpty(item.indexLetter)) {
                Timber.d("show index:%s  %s", item.indexLetter, item.name);
                holder.topDivider.setVisibility(View.VISIBLE);
                holder.indexView.setText(item.indexLetter);
            }
            else {
                holder.topDivider.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return members.size();
        }
    }

    /**
     * Row model built in the load callback; pinyin starts as "" so sorting never meets null.
     */
    private class MemberItem {
        public String account;
        public String name;
        public String avatarUrl;
        public String indexLetter;
        public String pinyin = "";

        /**
         * Pinyin comes from the first character only; an empty name leaves it at "".
         */
        public void setName(String name) {
            this.name = name;
            if(name.length() > 0) {
                pinyin = PinyinHelper.getInstance().toPinyin(name.substring(0, 1));
            }
            Timber.d("py:%s", pinyin);
        }
    }
}
