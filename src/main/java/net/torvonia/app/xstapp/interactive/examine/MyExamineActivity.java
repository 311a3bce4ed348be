/*
 * Shows a paged list of examine records fetched from the request manager, ten per page, with the
 * signed-in user's name and avatar on every row. Pull-to-refresh, the first load and a RESULT_OK
 * return from the detail screen all reset page to 1 and call loadData. Binding the last row asks
 * for the next page. The fields page, lastPage and items, together with the refresh spinner's
 * state, are shared by the refresh listener, the network callback and the adapter. The spinner's
 * refreshing flag doubles as the guard against starting a second load.
 */
package net.torvonia.app.xstapp.interactive.examine;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.activity.examine.ExamineDetailActivity;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyExamineActivity extends CenterTitleActivity {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    private ExamineAdapter adapter;

    /**
     * Raw JSON rows in server order. A page-1 response replaces the contents and later pages are
     * appended.
     */
    private List<JSONObject> items = new ArrayList<>();
    private int pageSize = 10;
    /**
     * One-based page counter. It is bumped by the adapter before a load-more and stepped back if
     * that load fails.
     */
    private int page = 1;
    /**
     * Set once a response brings fewer than pageSize rows, which stops further load-more until a
     * reset.
     */
    private boolean lastPage = false;

    /**
     * Row timestamps are shown as month-day and hour:minute, without the year.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

    /**
     * Taken once in onCreate and drawn on every row, rather than read from each item.
     */
    private String userName, avatarUrl;

    /**
     * Read from the launching intent, with 906 when the extra is absent, and passed on unchanged
     * to the detail screen.
     */
    private int interactiveType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_examine);
        setupToolbar();
        setToolbarTitle("我发起的");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        userName = XSTApp.instance.getName();

        // The stored user-info JSON is parsed only to get the avatar image URL.
        CurrentInfo current = new Gson().fromJson(XSTApp.instance.getUserInfoJson(), new TypeToken<CurrentInfo>() {}.getType());
        interactiveType = getIntent().getIntExtra("interactive_type", 906);

        avatarUrl = current.image;

        adapter = new ExamineAdapter();

        recyclerView = (RecyclerView) findViewById(R.id.list);

        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting page and lastPage before loading makes the callback clear items
                // instead of appending to them.
                page = 1;
                lastPage = false;
                loadData();
            }
        });

        recyclerView.setAdapter(adapter);

        loadData();
    }

    /**
     * Shows the spinner and requests the current page. On success, page 1 clears items and the new
     * rows are appended. The list is then redrawn, and the empty layout is swapped with the list
     * when there are no rows. For example, with pageSize 10, page 3 returning 4 rows sets lastPage
     * and shows the no-more toast, because items now holds 24 rows. Page 1 returning 4 rows also
     * sets lastPage but shows no toast, since 4 is less than 10.
     */
    private void loadData () {
        // Posted to the view's queue instead of being set directly, so the spinner is turned on
        // from a queued UI-thread task after the current pass.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        XSTApp.instance.getRequestManager().fetchPagedList(page, pageSize, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, String message, JSONObject json, int total) {
                // The spinner is cleared on failure as well as success, which lets a later
                // load-more pass the isRefreshing guard.
                refreshLayout.setRefreshing(false);
                if (success) {
                    JSONArray arr = json.optJSONArray("data");
                    if (page == 1) {
                        items.clear();
                    }
                    for (int i = 0; i < arr.length(); i ++) {
                        items.add(arr.optJSONObject(i));
                    }

                    // A short page marks the end. The toast appears only once the list has grown
                    // past a single page.
                    if (arr.length() < pageSize) {
                        lastPage = true;
                        if (items.size() >= pageSize) {
                            Toast.makeText(MyExamineActivity.this, "没有更多", Toast.LENGTH_SHORT).show();
                        }
                    }

                    adapter.notifyDataSetChanged();

                    // With no rows, the swipe layout itself is hidden in favour of the empty
                    // layout, so a pull-to-refresh gesture is not available until rows appear.
                    if (items.size() == 0) {
                        findViewById(R.id.emptylayout).setVisibility(View.VISIBLE);
                        refreshLayout.setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.emptylayout).setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.VISIBLE);
                    }
                } else if (page > 1) {
                    // A failed load-more steps the counter back so the same page is requested again.
                    page--;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, so any OK result reloads from page 1.
        if (resultCode == RESULT_OK) {
            page = 1;
            lastPage = false;
            loadData();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds one row's views plus the item it was last bound to. bindHolder sets data and userId
     * before any click can read them.
     */
    class ExamineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView dateView, nameView, titleView, statusView;
        public final ImageView faceView;
        public JSONObject data;
        public String userId = "";

        public ExamineViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.date);
            nameView = (TextView) itemView.findViewById(R.id.name);
            titleView = (TextView) itemView.findViewById(R.id.title);
            statusView = (TextView)itemView.findViewById(R.id.status);
            faceView = (ImageView) itemView.findViewById(R.id.face);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The detail screen gets the whole item as a JSON string, the item's toUserId, a fixed
            // type of 1 and the interactive type.
            Intent intent = new Intent(MyExamineActivity.this, ExamineDetailActivity.class);
            intent.putExtra("data", data.toString());
            intent.putExtra("id", userId);
            intent.putExtra("type", 1);
            intent.putExtra("interactive_type", interactiveType);
            // Started for a result so that onActivityResult can reload the list when the detail
            // screen reports OK.
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Reads the activity's items list directly, so every change to items must be followed by
     * notifyDataSetChanged, as loadData does.
     */
    class ExamineAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ExamineViewHolder)holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        public ExamineViewHolder inflateHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_myexamine, parent, false);
            return new ExamineViewHolder(view);
        }

        public void bindHolder(ExamineViewHolder holder, int position) {
            JSONObject item = items.get(position);
            holder.data = item;
            // optString yields an empty string when toUserId is absent, which matches the holder's
            // default.
            holder.userId = item.optString("toUserId");

            holder.nameView.setText(userName);

            // With no avatar URL the default photo is loaded directly. Otherwise the same drawable
            // serves as a placeholder while the URL loads.
            if (!CommonUtils.isBlank(avatarUrl)) {
                Picasso.with(MyExamineActivity.this).load(avatarUrl).placeholder(R.drawable.defphoto).into(holder.faceView);
            } else {
                Picasso.with(MyExamineActivity.this).load(R.drawable.defphoto).into(holder.faceView);
            }

            // States 1 to 5 map to fixed labels. Any other value, including a missing state read
            // as 0, leaves the status text empty.
            int state = item.optInt("state");
            String stateStr = "";
            switch (state) {
                case 1:
                    stateStr = "流转中";
                    break;
                case 2:
                    stateStr = "审批完成(同意)";
                    break;
                case 3:
                    stateStr = "撤回";
                    break;
                case 4:
                    stateStr = "审批完成(拒绝)";
                    break;
                case 5:
                    stateStr = "已转交";
                    break;
            }
            holder.statusView.setText(stateStr);

            String dateStr = item.optString("inTime");
            // inTime is parsed by CommonUtils.parseIsoDate and then re-formatted with dateFormat.
            holder.dateView.setText(dateFormat.format(CommonUtils.parseIsoDate(dateStr)));

            holder.titleView.setText(item.optString("title"));

            // 滑到最后一项时加载下一页
            if (position >= items.size() - 1) {
                // The load is skipped while a request has the spinner on or after the last page.
                // For example, with 10 rows, binding position 9 moves page to 2 and loads it.
                if (!refreshLayout.isRefreshing() && !lastPage) {
                    page ++;
                    loadData();
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
