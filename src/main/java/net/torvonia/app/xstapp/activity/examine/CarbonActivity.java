/*
 * Shows the current user's carbon-copy list in two swipeable tabs, each backed by its own fragment
 * that loads pages of data through the request manager. CarbonPagerAdapter creates one
 * CarbonFragment per tab and tells it whether that tab holds completed items. Each fragment
 * fetches pages of ten JSON objects and appends them to its list, and its RecyclerView adapter
 * asks for the next page when the last row is bound. Pull-to-refresh and an OK result from the
 * detail screen both reset paging to the first page.
 */
package net.torvonia.app.xstapp.activity.examine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class CarbonActivity extends CenterTitleActivity {
    private CarbonPagerAdapter pagerAdapter;//分页适配
    private ViewPager viewPager;//ViewPager
    private TabLayout tabLayout;//标签

    /**
     * Builds the launching intent with the school id as the schoolId_xst extra and starts the
     * activity from the given context.
     */
    public static void start(Context context, String schoolId) {
        Intent starter = new Intent(context, CarbonActivity.class);
        starter.putExtra("schoolId_xst", schoolId);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carbon);
        setupToolbar();
        //显示返回键
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle("抄送给我");
        //初始化分页视图
        viewPager = (ViewPager) findViewById(R.id.container);
        //初始化标签
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        //分页适配器
        pagerAdapter = new CarbonPagerAdapter(getSupportFragmentManager());
        // The adapter must be set before the TabLayout is linked below, because setupWithViewPager
        // builds its tabs from the adapter's page count and page titles.
        viewPager.setAdapter(pagerAdapter);
        //自动关联ViewPager
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the activity directly, the same as the toolbar Up button, instead of
        // going through the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * One tab's list. page is the last requested page number, items holds every row loaded so far
     * across pages, and noMoreData stops further page loads once a short page arrives; page and
     * noMoreData are reset together on refresh.
     */
    public static class CarbonFragment extends Fragment {
        private RecyclerView recyclerView;
        private CarbonListAdapter adapter;
        private SwipeRefreshLayout swipeRefresh;
        /**
         * Pages are 1-based, and loadData reads page when it is called, so callers set page before
         * calling it.
         */
        private int page = 1;
        private int pageSize = 10;
        private List<JSONObject> items = new ArrayList<>();
        private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
        /**
         * Read from the fragment arguments in onCreateView and sent with every request to choose
         * which data set this tab shows.
         */
        private boolean isComplete;//抄送 已完成 未完成
        private boolean noMoreData = false;//是否到底
        private View emptyLayout;//空数据
        private String avatarUrl;//当前用户头像地址
        private String userName;//当前用户姓名


        /**
         * Fragment arguments survive fragment recreation, so the flag is passed through a Bundle
         * rather than a constructor.
         */
        public static CarbonFragment newInstance(boolean isComplete) {
            Bundle args = new Bundle();
            args.putBoolean("ARGS_IS_COMPLETE", isComplete);
            CarbonFragment carbonFragment = new CarbonFragment();
            carbonFragment.setArguments(args);
            return carbonFragment;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_cclist, null);
            //获取当前用户姓名和头像地址
            userName = XSTApp.instance.getName();
            // The stored user-info JSON is parsed into CurrentInfo only for its image field;
            // userName and avatarUrl are then used for every row, so each row shows the current
            // user rather than data from the item.
            CurrentInfo currentInfo = new Gson().fromJson(XSTApp.instance.getUserInfoJson(), new TypeToken<CurrentInfo>() {
            }.getType());
            avatarUrl = currentInfo.image;
            //标识已完成/未完成
            isComplete = getArguments().getBoolean("ARGS_IS_COMPLETE");
            recyclerView = (RecyclerView) root.findViewById(R.id.list);
            swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh);
            adapter = new CarbonListAdapter();
            //设置adapter
            recyclerView.setAdapter(adapter);
            //空数据
            emptyLayout = root.findViewById(R.id.emptylayout);
            swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
            // Refreshing restarts from page 1 and clears noMoreData so that end-of-list paging in
            // onBindViewHolder works again; the old items are cleared only when the first page
            // answers successfully.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    page = 1;
                    noMoreData = false;
                    loadData();
                }
            });
            loadData();
            return root;
        }

        /**
         * Sends one page request and merges the reply into items. The spinner is turned on here
         * and off in the callback, and onBindViewHolder checks it, so no second page load starts
         * while one is in flight.
         */
        private void loadData() {
            //刷新
            swipeRefresh.setRefreshing(true);
            Timber.d("load:%s", Boolean.valueOf(isComplete));
            // Arguments in order: page size, page number, completed flag, then the callback.
            XSTApp.instance.getRequestManager().fetchChaoSongList(pageSize, page, isComplete, new ApiClient.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(boolean ok, String message, JSONObject obj, int xhr) {
                    swipeRefresh.setRefreshing(false);
                    if (ok) {
                        //抄送列表
                        JSONArray array = obj.optJSONArray("data");
                        //重置数据
                        if (page == 1) {
                            // The first page replaces the list and later pages append to it.
                            // Example: page 1 returns 10 rows and page 2 returns 4, leaving 14
                            // items.
                            items.clear();
                        }
                        //合并数据
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject o = array.optJSONObject(i);
                            items.add(o);
                        }
                        //判断是否是最后一页
                        if (array.length() < pageSize) {
                            // A page shorter than pageSize is taken as the last one. In the
                            // example above, page 2 returns 4 < 10, so noMoreData is set and the
                            // toast shows because 14 >= 10; a first page of only 4 rows sets
                            // noMoreData without a toast.
                            noMoreData = true;
                            //列表超过一页时才提示“没有更多”
                            if (items.size() >= pageSize)
                                Toast.makeText(getActivity(), "没有更多", Toast.LENGTH_SHORT).show();
                        }
                    } else if (page > 1) {
                        //加载失败，回退页码
                        page--;
                        // A failed later page moves page back, so the next scroll to the bottom
                        // retries the same number, and returns before the list or empty view is
                        // touched; a failed first page falls through and shows whatever items
                        // already holds, or the empty layout if it holds nothing.
                        return;
                    }
                    adapter.notifyDataSetChanged();
                    //判断当前列表是否为空
                    if (items.size() > 0) {
                        //列表不为空，展示列表隐藏空数据布局
                        emptyLayout.setVisibility(View.GONE);
                        // The empty layout and the SwipeRefreshLayout swap visibility, so with
                        // zero items the list and its pull gesture are both hidden.
                        swipeRefresh.setVisibility(View.VISIBLE);
                    } else {
                        //列表为空，隐藏列表展示空数据布局
                        emptyLayout.setVisibility(View.VISIBLE);
                        swipeRefresh.setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            //抄送详情返回
            if (resultCode == Activity.RESULT_OK) {
                // An OK result from the detail screen reloads from the first page; any other
                // result leaves the list as it is.
                page = 1;
                noMoreData = false;
                loadData();
            }
        }

        private class CarbonListAdapter extends RecyclerView.Adapter<CarbonViewHolder> {

            /**
             * Fills a row and also drives paging: binding the last row requests the next page
             * unless a load is running or the end was reached. holder.item keeps the row's JSON
             * for the click handler.
             */
            @Override
            public void onBindViewHolder(CarbonViewHolder holder, int position) {
                //绑定视图
                //当前条目数据
                holder.item = items.get(position);
                //申请人,抄送节目默认是本人
                holder.nameView.setText(userName);
                //设置头像
                if (!CommonUtils.isBlank(avatarUrl)) {
                    // With a non-blank avatar URL, the default photo is a placeholder until
                    // loading finishes; otherwise the default photo is loaded directly.
                    Picasso.with(getActivity()).load(avatarUrl).placeholder(R.drawable.defphoto).into(holder.faceView);
                } else {
                    Picasso.with(getActivity()).load(R.drawable.defphoto).into(holder.faceView);
                }
                //填充条目日期
                String date = holder.item.optString("inTime");
                // inTime is parsed by CommonUtils.parseIsoDate and shown as month-day hour:minute,
                // for example 03-15 09:30.
                holder.dateView.setText(dateFormat.format(CommonUtils.parseIsoDate(date)));
                //填充条目标题
                holder.titleView.setText(holder.item.optString("title"));

                //判断是否获取下一页
                if (position >= items.size() - 1 && !swipeRefresh.isRefreshing() && !noMoreData) {
                    // page is bumped before loadData because loadData sends the current value.
                    page++;
                    loadData();
                }
            }

            @Override
            public CarbonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                //获取视图
                View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_carbonlist, parent, false);
                return new CarbonViewHolder(root);
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        }

        private class CarbonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final TextView dateView;
            public final TextView nameView;
            public final TextView titleView;
            public final TextView statusView;
            public final ImageView faceView;
            public JSONObject item;
            public String tag = "";


            public CarbonViewHolder(View view) {
                super(view);
                dateView = (TextView) view.findViewById(R.id.date);
                nameView = (TextView) view.findViewById(R.id.name);
                titleView = (TextView) view.findViewById(R.id.title);
                statusView = (TextView) view.findViewById(R.id.status);
                faceView = (ImageView) view.findViewById(R.id.face);
                // The whole row is clickable, and the holder is its own listener.
                view.setOnClickListener(this);
            }

            /**
             * Opens the detail screen, passing this fragment and the row's JSON text produced by
             * toString.
             */
            @Override
            public void onClick(View v) {
                //跳转到详情页
                ExamineDetailActivity.startForResult(CarbonFragment.this, item.toString(), Activity.RESULT_OK, 0);
            }
        }
    }


    private class CarbonPagerAdapter extends FragmentPagerAdapter {
        public CarbonPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gets isComplete false and position 1 gets true. FragmentPagerAdapter
            // calls getItem only when the FragmentManager does not already hold the fragment for
            // that position.
            return CarbonFragment.newInstance(position != 0);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The titles line up with getItem: position 0 is the not-completed tab.
            return position == 0 ? "抄送中的" : "抄送结束";
        }
    }
}
