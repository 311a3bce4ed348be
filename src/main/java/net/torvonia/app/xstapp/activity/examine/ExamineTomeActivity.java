/*
 * Shows two server-backed lists of approval items, one for items waiting on the user and one for
 * items already handled, switched by two header tabs. Each tab keeps its own page number and
 * backing list. loadExamines posts the selected tab's page request, and updateList parses the
 * reply, then either replaces or extends that tab's list depending on loadMode before pointing
 * currentList and the adapter at it. Pull-to-refresh resets the page, while scrolling to the
 * bottom asks for the next page only when the list exactly fills every page loaded so far. Tapping
 * a row opens the detail screen, and an OK result from a launch made on the pending tab reloads
 * from page one.
 */
package net.torvonia.app.xstapp.activity.examine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.model.XSTContact;
import net.torvonia.app.xstapp.model.examine.Examine;
import net.torvonia.app.xstapp.ui.LoadingDialog;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamineTomeActivity extends CenterTitleActivity {


    /**
     * The tab constants are also sent as the hadShenpi request value and used as the request code
     * for the detail screen.
     */
    private final int TAB_PENDING = 1;

    private final int TAB_REVIEWED = 2;

    private final int TAB_ALL = 3;

    /**
     * LOAD_REFRESH makes updateList replace the tab's list and LOAD_MORE makes it append. After
     * each successful reply updateList sets loadMode to 3, and only then does the scroll listener
     * start paging, because it ignores scroll-idle while the mode is LOAD_REFRESH.
     */
    private final int LOAD_REFRESH = 1;

    private final int LOAD_MORE = 2;

    private int loadMode = LOAD_REFRESH;

    private int selectedTab = TAB_PENDING;

    /**
     * Page numbers start at 1. With a size of 20, page n has been fully loaded when the list holds
     * 20 * n rows.
     */
    private int approvedPage = 1;

    private int approvedPageSize = 20;

    private int pendingPage = 1;

    private int pendingPageSize = 20;

    LoadingDialog loadingDialog;

    RecyclerView listView;

    ExamineAdapter adapter;

    RelativeLayout yesExamineLayout, notExamineLayout;

    TextView yesExamineText, notExamineText;

    View yesExamineLine, notExamineLine;

    /**
     * Scratch list that updateList refills with only the rows of the latest reply before copying
     * them into a tab's list.
     */
    ArrayList<Examine> examines = new ArrayList<>();

    /**
     * Rows of the reviewed tab.
     */
    ArrayList<Examine> allExamines = new ArrayList<>();

    /**
     * Rows of the pending tab; its size also goes into the pending tab label.
     */
    ArrayList<Examine> pendingExamines = new ArrayList<>();

    private SwipeRefreshLayout refreshLayout;

    /**
     * Always one of allExamines or pendingExamines, never a copy, so in-place changes to those
     * lists show up here and in the adapter.
     */
    ArrayList<Examine> currentList;

    /**
     * Placeholder shown instead of the list while currentList is empty.
     */
    View empty;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_examine_tome);// 布局
        setupToolbar();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setToolbarTitle("审批");

        // Must run before updateTabColors and before any load, since both use the views it looks
        // up.
        initViews();

        updateTabColors();

        // Created before loadExamines, which shows the dialog at once.
        loadingDialog = new LoadingDialog(this);

        // The first load uses the initial pending tab and LOAD_REFRESH.
        loadExamines();
    }


    private void initViews() {
        yesExamineLine = findViewById(R.id.has_examine_line);
        notExamineLine = findViewById(R.id.no_examine_line);
        yesExamineLayout = (RelativeLayout) findViewById(R.id.has_examine);
        notExamineLayout = (RelativeLayout) findViewById(R.id.no_examine);
        yesExamineText = (TextView) findViewById(R.id.has_examine_tv);
        notExamineText = (TextView) findViewById(R.id.no_examine_tv);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.recycler_root);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        empty = findViewById(R.id.layout_noexamine);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resets only the selected tab's paging; any tab other than reviewed counts as
                // pending.
                if (selectedTab == TAB_REVIEWED) {
                    approvedPage = 1;
                    approvedPageSize = 20;
                }
                else {
                    pendingPage = 1;
                    pendingPageSize = 20;
                }
                loadMode = LOAD_REFRESH;
                loadExamines();
            }
        });

        yesExamineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the tab that is already selected does nothing.
                if (selectedTab == TAB_PENDING) {

                    selectedTab = TAB_REVIEWED;
                    currentList = allExamines;
                    // The reviewed list is fetched only when it is empty: the first time it is
                    // shown, or after onActivityResult cleared it. Otherwise the cached rows are
                    // shown as they are.
                    if (currentList.size() == 0)
                    {
                        loadMode = LOAD_REFRESH;
                        loadExamines();
                    }
                    // Set from the cached list before any request returns; updateList sets it
                    // again once rows arrive.
                    updateEmptyState();
                    // A new adapter is built because each adapter keeps the list object it was
                    // created with.
                    adapter = new ExamineAdapter(ExamineTomeActivity.this, currentList);
                    listView.setAdapter(adapter);
                    updateTabColors();
                }
            }
        });

        notExamineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedTab == TAB_REVIEWED) {
                    selectedTab = TAB_PENDING;
                    currentList = pendingExamines;
                    if (currentList.size() == 0)
                    {
                        loadMode = LOAD_REFRESH;
                        loadExamines();
                    }
                    updateEmptyState();
                    adapter = new ExamineAdapter(ExamineTomeActivity.this, currentList);
                    listView.setAdapter(adapter);
                    updateTabColors();
                }
            }
        });

        listView = (RecyclerView) findViewById(R.id.recy_examine);
        listView.setItemAnimator(new DefaultItemAnimator());

        LinearLayoutManager mgr = new LinearLayoutManager(this);
        listView.setLayoutManager(mgr);


        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE: {

                        // Paging stays off until a refresh has succeeded, which also blocks it
                        // before the first reply.
                        if (loadMode == LOAD_REFRESH) return;

                        // 获取到最后一个item
                        View lastChild = recyclerView.getChildAt(recyclerView.getLayoutManager().getChildCount()-1);
                        // The last attached child's adapter position is compared with the last
                        // item index, so the bottom row must actually be on screen.
                        int lastPos = recyclerView.getChildLayoutPosition(lastChild);
                        // 判断是否到底
                        if (lastPos == recyclerView.getAdapter().getItemCount() - 1) {
                            // 数据恰好填满已加载的页时才加载下一页
                            if (selectedTab == TAB_REVIEWED)
                            {

                                // Example: page 1 holding 20 rows gives 20 == 20 * 1, so page 2 is
                                // requested. If that reply brings 13 rows, 33 != 40, and the next
                                // scroll to the bottom only shows the toast.
                                if (currentList.size() == approvedPageSize * approvedPage)
                                {
                                    loadMode = LOAD_MORE;
                                    // The page is raised before the request because loadExamines
                                    // reads it; a failed reply lowers it back.
                                    approvedPage += 1;
                                    loadExamines();
                                }
                                else
                                {
                                    Toast.makeText(ExamineTomeActivity.this, "没有更多", Toast.LENGTH_SHORT).show();
                                }
                            }
                            else
                            {
                                if (currentList.size() == pendingPageSize * pendingPage)
                                {
                                    loadMode = LOAD_MORE;
                                    pendingPage += 1;
                                    loadExamines();
                                }
                                else
                                {
                                    Toast.makeText(ExamineTomeActivity.this, "没有更多", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        break;
                    }
                    case RecyclerView.SCROLL_STATE_DRAGGING: {
                        break;
                    }
                    default:
                        break;
                }
            }
        });
    }


    private void loadExamines() {
        HashMap<String, Object> params = new HashMap();
        int pageIndex;
        int pageSize;
        // Anything other than the pending tab uses the reviewed paging values.
        if (selectedTab == TAB_PENDING) {
            pageIndex = pendingPage;
            pageSize = pendingPageSize;
        }
        else {
            pageIndex = approvedPage;
            pageSize = approvedPageSize;
        }
        params.put("pageIndex", pageIndex + "");
        params.put("pageSize", pageSize + "");
        // The tab constant itself is sent: 1 for pending, 2 for reviewed.
        params.put("hadShenpi", selectedTab + "");

        loadingDialog.show();


        XSTApp.instance.getRequestManager().sendRequest("POST", ApiUrls.getToMeExamineListUrl, params, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, String msg, JSONObject data, int rspStaus) {

                // The dialog and the refresh spinner are cleared on both success and failure.
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                refreshLayout.setRefreshing(false);
                if (success) {
                    // The rows arrive as a JSON array string under the reply's data key.
                    updateList(data.optString("data"));
                }
                else {
                    // Undoes the page step taken by the scroll listener so the same page is asked
                    // for next time. loadMode stays LOAD_MORE, so paging remains open. After a
                    // failed refresh loadMode stays LOAD_REFRESH, and paging stays blocked until a
                    // refresh succeeds.
                    if (loadMode == LOAD_MORE) {
                        if (selectedTab == TAB_REVIEWED) {
                            approvedPage -= 1;
                        }
                        else {
                            pendingPage -= 1;
                        }
                    }
                    Toast.makeText(ExamineTomeActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // requestCode is the tab that was selected at launch, so only detail screens opened from
        // the pending tab lead here.
        if (resultCode == RESULT_OK && requestCode == TAB_PENDING) {
            loadMode = LOAD_REFRESH;
            // Clearing the reviewed list makes the next switch to that tab fetch it again. The
            // current tab is reloaded now from page one.
            allExamines.clear();
            approvedPage = 1;
            pendingPage = 1;
            loadExamines();
        }
    }

    private void updateTabColors() {
        // The selected tab gets the titlebar color for its text and underline. The other tab gets
        // a common_bg4 underline and black or gray text.
        if (selectedTab == TAB_PENDING) {
            notExamineText.setTextColor(getResources().getColor(R.color.titlebar));
            yesExamineLine.setBackgroundColor(getResources().getColor(R.color.common_bg4));
            notExamineLine.setBackgroundColor(getResources().getColor(R.color.titlebar));
            yesExamineText.setTextColor(getResources().getColor(R.color.text_black));
        }
        else {
            yesExamineText.setTextColor(getResources().getColor(R.color.titlebar));
            notExamineLine.setBackgroundColor(getResources().getColor(R.color.common_bg4));
            yesExamineLine.setBackgroundColor(getResources().getColor(R.color.titlebar));
            notExamineText.setTextColor(getResources().getColor(R.color.text_gray));
        }
    }

    private void updateList(String listString) {

        examines.clear();

        try {
            // A value that does not parse as an array is caught below. examines is then left empty
            // or holding the rows parsed before the error, and the method goes on with those.
            JSONArray array = new JSONArray(listString);
            for (int i =0; i < array.length(); i ++) {
                Examine examine = new Examine(array.optJSONObject(i));
                examines.add(examine);
            }

        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // The tab and mode read here are the ones current when the reply arrives, not when it was
        // requested.
        if (selectedTab == TAB_REVIEWED && loadMode == LOAD_REFRESH) {
            allExamines.clear();
            allExamines.addAll(examines);
        }
        if (selectedTab == TAB_PENDING && loadMode == LOAD_REFRESH) {
            pendingExamines.clear();
            pendingExamines.addAll(examines);
        }
        // 加载更多时追加到当前列表
        if (selectedTab == TAB_REVIEWED && loadMode == LOAD_MORE) {
            allExamines.addAll(examines);
        }
        if (selectedTab == TAB_PENDING && loadMode == LOAD_MORE) {
            pendingExamines.addAll(examines);
        }

        // 3 is neither LOAD_REFRESH nor LOAD_MORE, which lets the scroll listener page again.
        loadMode = 3;

        // The count counts only the pending rows loaded so far.
        if (pendingExamines.size()>0) {
            notExamineText.setText("待我审批("+pendingExamines.size()+")");
        }
        else {
            notExamineText.setText("待我审批");
        }

        if (selectedTab == TAB_PENDING)
        {
            currentList = pendingExamines;
        }
        else
        {
            currentList = allExamines;
        }

        // The first reply creates the adapter. Later replies rely on currentList being the same
        // list object the adapter already holds, so a notify is enough.
        if (adapter == null)
        {
            adapter = new ExamineAdapter(this, currentList);
            listView.setAdapter(adapter);
        }
        else {
            adapter.notifyDataSetChanged();
        }

        updateEmptyState();
    }

    void updateEmptyState()
    {
        if (currentList.size() == 0)
        {
            empty.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        else
        {
            empty.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }else{
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the activity directly instead of passing to the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Keeps characters 5 to 9 and 11 to 15, joined by two spaces. A string laid out as yyyy-MM-dd
     * HH:mm:ss becomes MM-dd  HH:mm. A string shorter than 16 characters throws
     * StringIndexOutOfBoundsException.
     */
    String formatTime(String str) {

        String timeStr = str.substring(5, 10);
        timeStr += ("  "+ str.substring(11, 16));
        return timeStr;
    }



    /**
     * Holds the views of one item_examine row; the divider is made visible on every row.
     */
    static  class ExamineViewHolder extends RecyclerView.ViewHolder {
        public TextView contentText;
        public TextView nameText;
        public TextView timeText;
        public TextView stateText;
        public ImageView imageView;

        public ExamineViewHolder(View itemView) {
            super(itemView);

            contentText = (TextView)itemView.findViewById(R.id.examine_content);
            nameText = (TextView)itemView.findViewById(R.id.examine_name);
            timeText = (TextView)itemView.findViewById(R.id.examine_time);
            stateText = (TextView)itemView.findViewById(R.id.examine_state);
            imageView = (ImageView)itemView.findViewById(R.id.examiner_image);
            View divider = itemView.findViewById(R.id.divider_line);
            divider.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Reads rows straight from the list it was given, so the activity's in-place edits followed by
     * notifyDataSetChanged refresh it. It is an inner class because binding reads selectedTab and
     * starts the detail activity.
     */
    class ExamineAdapter extends RecyclerView.Adapter<ExamineViewHolder> {

        Context context;
        ArrayList<Examine> examines;

        public ExamineAdapter(Context context, ArrayList<Examine> examines) {
            this.context = context;
            this.examines = examines;
        }

        public ExamineViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

            return new ExamineViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.item_examine, parent, false));
        }

        public void bindExamine(ExamineViewHolder vh, int position) {
            final Examine examine = examines.get(position);
            // The sender's name and avatar come from the contact lookup by fromUserId. With no
            // match, the name falls back to fixed text and the avatar to ic_avater2.
            XSTContact contact = XSTContact.findContact(examine.fromUserId);

            vh.contentText.setText(examine.title);
            vh.timeText.setText(formatTime(examine.inTime));
            if (contact != null)
                vh.nameText.setText(contact.name);
            else
                vh.nameText.setText("未知姓名");

            String stateText = "";
            // state must be a numeric string or parseInt throws NumberFormatException. Codes 1 to
            // 5 map to labels, and any other code leaves the label blank.
            switch (Integer.parseInt(examine.state)) {
                case 1:
                    stateText = "流转中";
                    break;
                case 2:
                    stateText = "审批完成(同意)";
                    break;
                case 3:
                    stateText = "撤回";
                    break;
                case 4:
                    stateText = "审批完成(拒绝)";
                    break;
                case 5:
                    stateText = "已转交";
                    break;
                default:
                    break;
            }

            if (contact != null && !CommonUtils.isBlank(contact.imageUrl)) {
                Picasso.with(context).load(contact.imageUrl).into(vh.imageView);
            }
            else {
                vh.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_avater2));
            }

            vh.stateText.setText(stateText);

            // The state label shows only on the reviewed tab.
            if (selectedTab == TAB_PENDING) {
                vh.stateText.setVisibility(View.GONE);
            }
            else {
                vh.stateText.setVisibility(View.VISIBLE);
            }

            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(context, ExamineDetailActivity.class);
                    // The detail screen gets the row as its string form. The sender id is added
                    // only when the row is opened from a tab other than reviewed.
                    intent.putExtra("data", examine.toString());
                    if (selectedTab != TAB_REVIEWED) {
                        intent.putExtra("id", examine.fromUserId);
                    }

                    // Using the tab as request code lets onActivityResult reload only after
                    // launches from the pending tab.
                    startActivityForResult(intent, selectedTab);
                }
            });
        }

        @Override
        public int getItemCount() {
            return examines.size();
        }

        @Override
        public void onBindViewHolder(ExamineViewHolder vh, int position) {
            bindExamine(vh, position);
        }

        @Override
        public ExamineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }
    }
}
