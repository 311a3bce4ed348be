/*
 * Shows the caller's free-call balance and a list that holds either recent calls or contacts
 * matching the search box. loadRecentCalls and searchContacts both refill the same recentCalls
 * list, set searchMode, and then call refreshViews, which toggles the empty-state views and
 * updates RecentCallAdapter. The adapter reads recentCalls and searchMode when each row is bound,
 * so the two fields must change together before a refresh. loadRemainingTime stores the balance in
 * remainingMinutes, and confirmCall reads it to block a call or show it in the confirmation
 * dialog.
 */
package net.torvonia.app.xstapp.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.ContactInfoActivity;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.activity.WaittingCallActivity;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.XSTRecentCall;
import net.torvonia.app.xstapp.ui.wave.WaveAnimator;
import net.torvonia.app.xstapp.ui.wave.WaveView;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneFragment extends Fragment {

    public interface LevelListener {
        void onLevelChanged(int level);
    }

    WaveView waveView;
    WaveAnimator waveHelper;

    View contentView, titleLayout;

    private RecyclerView recyclerView;
    private EditText searchEdit;
    private TextView noRecordText, totalTimeText, leastTimeText, lastTimeText;

    /**
     * Kept as a single instance once created, because the adapter reads this field directly;
     * refills use clear/addAll instead of replacing the list.
     */
    private List<XSTRecentCall> recentCalls;
    private RecentCallAdapter adapter;
    /**
     * Whole minutes only, 0 until the balance request succeeds, so calls stay blocked until then.
     */
    private int remainingMinutes;
    /**
     * Empty means "show recent calls"; any other text switches the list to contact search.
     */
    String keyword = "";

    // 1：显示按关键字搜索到的联系人； 2：显示通话记录
    // 初次加载显示全部通话记录
    int searchMode = 2;

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every edit, including clearing the box from code, re-runs the search at once with
            // the full current text.
            keyword = String.valueOf(s);
            searchContacts();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a MainActivity host gets the callbacks; any other host skips registration.
        if (context instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) context;
            mainActivity.addResumeCallback(new MainActivity.ResumeCallback() {
                @Override
                public void onResumed() {

                }
            });
            mainActivity.setPhoneCallback(new LevelListener() {
                @Override
                public void onLevelChanged(int level) {
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restores whichever list the keyword implies, so a pending search survives a stop/start
        // cycle.
        if (TextUtils.isEmpty(keyword)) {
            loadRecentCalls();
        } else {
            searchContacts();
        }
        loadRemainingTime();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * 拉取电话剩余时间
     */
    private void loadRemainingTime() {
        // Stays empty if the stored user info is not valid JSON or has no "mobile" key; the
        // request is still sent.
        String account = "";
        try {
            account = new JSONObject(XSTApp.instance.getUserInfoJson()).optString("mobile", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        XSTApp.instance.getRequestManager().fetchByCaller(account, new ApiClient.ToastCallback<JSONObject>(getActivity()) {

            @Override
            public void onSuccess(JSONObject result) {
                // The "data" value is treated as seconds, e.g. 3725 gives 62 minutes and 5
                // seconds, shown as "剩余\n62分5秒"; any value under 60 leaves remainingMinutes at 0.
                remainingMinutes = result.optInt("data", 0);
                int seconds = remainingMinutes % 60;
                remainingMinutes = remainingMinutes / 60;
                String string = String.format(Locale.CHINA, "剩余\n%d分%d秒", remainingMinutes, seconds);
                SpannableString ss = new SpannableString(string);
                int endIndex = string.indexOf("分");
                // Index 3 skips the two leading characters and the newline, so the span enlarges
                // only the minute digits up to the minute character; the next span enlarges the
                // seconds digits.
                ss.setSpan(new RelativeSizeSpan(1.4f), 3, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new RelativeSizeSpan(1.4f), endIndex + 1, string.indexOf("秒"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                leastTimeText.setText(ss);

                string = String.format("截止：%s", dateFormat.format(System.currentTimeMillis()));
                lastTimeText.setText(string);

                // The level is the minutes out of the 100 shown as the total, e.g. 62 minutes
                // gives 0.62.
                waveView.setWaterLevelRatio(1.0f * (remainingMinutes) / 100);
            }

            @Override
            public void showError(String error) {
                super.showError(error);
            }
        });
    }

    /**
     * Initialised when the fragment is constructed, so it is ready before onCreateView and the
     * balance callback use it.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_phone, container, false);

        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);

        noRecordText = (TextView) root.findViewById(R.id.noRecentCall);

        leastTimeText = (TextView) root.findViewById(R.id.leastTime);
        totalTimeText = (TextView) root.findViewById(R.id.totalTime);
        lastTimeText = (TextView) root.findViewById(R.id.lastTime);

        waveView = (WaveView) root.findViewById(R.id.waveView);
        waveView.setWaveColor(-14933, -14933);
        waveView.setBorder(5, -154481);
        waveHelper = new WaveAnimator(waveView);
        waveHelper.start();


        contentView = root.findViewById(R.id.content);
        titleLayout = root.findViewById(R.id.callTitleLayout);

        // Fixed total text; index 3 starts the span just after the three-character prefix and the
        // span ends before the minute character.
        String string = "总共：100分钟";
        SpannableString ss = new SpannableString(string);
        int endIndex = string.indexOf("分");
        ss.setSpan(new RelativeSizeSpan(1.4f), 3, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        totalTimeText.setText(ss);

        // Placeholder balance until loadRemainingTime succeeds; the same span positions apply as
        // in the live text.
        string = "剩余\n--分--秒";
        ss = new SpannableString(string);
        endIndex = string.indexOf("分");
        ss.setSpan(new RelativeSizeSpan(1.4f), 3, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(1.4f), endIndex + 1, string.indexOf("秒"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        leastTimeText.setText(ss);

        string = String.format("截止：%s", dateFormat.format(System.currentTimeMillis()));
        lastTimeText.setText(string);

        searchEdit = (EditText) root.findViewById(R.id.search);
        // The watcher is added before the first load, but it only fires on later text changes, by
        // which point loadRecentCalls has created recentCalls.
        searchEdit.addTextChangedListener(textWatcher);

        loadRecentCalls();
        return root;
    }


    public void loadRecentCalls() {
        if (recentCalls == null) {
            recentCalls = new ArrayList<>();
        } else {
            recentCalls.clear();
        }
        // A null result is treated like an empty one and leads to the "no call records" message.
        List<XSTRecentCall> list = XSTRecentCall.findAllLastWithSingleUser();
        if (list != null) {
            recentCalls.addAll(list);
        }
        refreshViews();
    }

    private void refreshViews() {
        // The title row is shown only for the recent-call list.
        if (searchMode == 1) {
            titleLayout.setVisibility(View.GONE);
        } else {
            titleLayout.setVisibility(View.VISIBLE);
        }
        if (recentCalls != null && recentCalls.size() > 0) {
            noRecordText.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        } else {
            noRecordText.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
            if (searchMode == 2) {
                noRecordText.setText("无通话记录");
            } else {
                // Builds the empty-search message around the current keyword.
                noRecordText.setText("无 " + keyword + " 电话");
            }

        }
        if (adapter == null) {
            adapter = new RecentCallAdapter();
        }
        // A RecyclerView newly inflated by onCreateView has no adapter yet, so the kept adapter is
        // attached to it; otherwise only a data refresh is needed.
        if (recyclerView.getAdapter() != adapter) {
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void searchContacts() {
        if (TextUtils.isEmpty(keyword)) {
            searchMode = 2;
            loadRecentCalls();
        } else {
            searchMode = 1;
            // Relies on recentCalls already existing; every matching contact is copied into a new
            // XSTRecentCall so the adapter can show both kinds of entry, with callTime left unset.
            recentCalls.clear();
            List<XSTContact> contacts = XSTContact.findByKeyword(keyword);
            XSTRecentCall recentCall;
            for (XSTContact contact : contacts) {
                recentCall = new XSTRecentCall();
                recentCall.contactDb_id = contact.getId();
                recentCall.groupId = contact.groupId;
                recentCall.imageUrl = contact.imageUrl;
                recentCall.name = contact.name;
                recentCall.phone = contact.phone;
                recentCall.schoolId = contact.schoolId;
                recentCall.schoolName = contact.schoolName;
                recentCall.userId = contact.userId;
                recentCalls.add(recentCall);
            }
            // Reached only for a non-empty keyword; the empty case refreshes inside
            // loadRecentCalls.
            refreshViews();
        }
    }

    class RecentCallAdapter extends RecyclerView.Adapter<RecentCallHolder> {

        @Override
        public void onBindViewHolder(RecentCallHolder holder, int position) {
            bindRecentCall(holder, position);
        }

        @Override
        public RecentCallHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createRecentCallHolder(parent, viewType);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // Runs each time the adapter is attached, so each new RecyclerView gets a fresh layout
            // manager and animator.
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
        }

        public RecentCallHolder createRecentCallHolder(ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(getActivity()).inflate(R.layout.item_rcadapter, parent, false);
            RecentCallHolder holder = new RecentCallHolder(item);
            return holder;
        }

        public void bindRecentCall(RecentCallHolder holder, int position) {
            XSTRecentCall recentCall = recentCalls.get(position);
            // The row and its call button both carry the record, so RecentCallHolder.onClick can
            // recover it from whichever view was tapped.
            holder.itemView.setTag(recentCall);
            holder.callButton.setTag(recentCall);
            holder.nameText.setText(recentCall.name);
            // Recent calls show the call time and the school in brackets in these two views;
            // search results show the school name and the phone number instead.
            if (searchMode == 2) {
                holder.classText.setText(formatDate(recentCall.callTime));
                holder.schoolText.setText("(" + recentCall.schoolName + ")");
            } else {
                holder.classText.setText(recentCall.schoolName);
                holder.schoolText.setText(recentCall.phone);
            }
            // Rows without an image URL get the default photo, and it also stands in while a
            // remote image loads.
            if (TextUtils.isEmpty(recentCall.imageUrl)) {
                Picasso.with(getActivity()).load(R.drawable.defphoto).into(holder.photoView);
            } else {
                Picasso.with(getActivity()).load(recentCall.imageUrl).placeholder(R.drawable.defphoto).into(holder.photoView);
            }
        }

        @Override
        public int getItemCount() {
            return recentCalls == null ? 0 : recentCalls.size();
        }
    }

    class RecentCallHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView callButton, photoView;
        TextView nameText, schoolText, classText;

        RecentCallHolder(View item) {
            super(item);
            callButton = (ImageView) item.findViewById(R.id.call);
            photoView = (ImageView) item.findViewById(R.id.photo);
            nameText = (TextView) item.findViewById(R.id.txt_user_name);
            classText = (TextView) item.findViewById(R.id.className);
            schoolText = (TextView) item.findViewById(R.id.txt_school_name);

            item.setOnClickListener(this);
            callButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Views without a record tag are ignored; the row opens the contact by its database
            // id, and the button goes through the balance check.
            if (v.getTag() instanceof XSTRecentCall) {
                final XSTRecentCall call = (XSTRecentCall) v.getTag();
                if (v == itemView) {
                    ContactInfoActivity.startByDbId(getActivity(), call.contactDb_id);
                } else if (v == callButton) {
                    confirmCall(call);
                }
            }
        }

    }

    private void confirmCall(final XSTRecentCall call) {
        // Blocks the call with a SIM-card hint when under one full minute is left or the balance
        // has not loaded.
        if (remainingMinutes == 0) {
            Toast.makeText(getActivity(), "免费通话时间不足,请使用SIM卡拨打电话", Toast.LENGTH_SHORT).show();
            return;
        }
        CommonUtils.createConfirmDialog(getActivity(), "确定", "取消", new CommonUtils.DialogCallback() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                WaittingCallActivity.start(getActivity(), call.phone, call.contactDb_id);
                // Clearing the box fires the watcher with an empty keyword, which switches back to
                // the recent-call list.
                searchEdit.setText(null);
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {

            }
        }).setMessage(String.format(Locale.CHINA, "剩余%d分钟免费通话时间\n是否确认拨出?", remainingMinutes)).show();
    }

    private String formatDate(long timeInMills) {
        // Creates a new formatter with the default locale on every call; the argument is epoch
        // milliseconds.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timeInMills));
    }

}
