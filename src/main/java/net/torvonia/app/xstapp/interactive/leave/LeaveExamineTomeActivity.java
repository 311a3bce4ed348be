/*
 * Shows leave approvals in a three-tab pager, where each tab is a CarbonFragment that receives its
 * tab index and sends it as the list type to fetchListByType. Each fragment keeps its own page
 * counter, a noMore flag and a list of JSON rows. The request callback fills that list and
 * ExamineListAdapter renders it. Starting the fragment or pulling to refresh resets paging to page
 * one. Binding the last row requests the next page, unless a request is running or the end was
 * reached. Tapping a row opens the detail screen with that row's examId, and the toolbar's create
 * item opens CreateLeaveExamineActivity.
 */
package net.torvonia.app.xstapp.interactive.leave;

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
import android.view.Menu;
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
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Hosts the tab pager and toolbar; both the action bar's home item and the back key simply finish
 * the screen.
 */
public class LeaveExamineTomeActivity extends CenterTitleActivity {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TabPagerAdapter pagerAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaveexamine_tome);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setToolbarTitle("审批");
       viewPager= (ViewPager)findViewById(R.id.container);
        tabLayout=(TabLayout)findViewById(R.id.tabLayout);
        pagerAdapter=new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager builds one tab per page of the adapter already set on the pager and
        // takes the labels from its getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabTextColors(getResources().getColor(R.color.text_black),getResources().getColor(R.color.colorAccent));
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()== android.R.id.home){
            finish();
            return true;
        }else if(item.getItemId()==R.id.action_create){
            CreateLeaveExamineActivity.start(this,1);
            return true;
        }else{

            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen directly and returns true so the default key handling does not
        // also run.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            finish();
            return true;
        }else{
            return super.onKeyDown(keyCode,event);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_create,menu);
        return true;
    }

    private class TabPagerAdapter extends FragmentPagerAdapter{
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The tab position, 0 to 2, becomes the fragment's ARGS_IS_COMPLETE argument and is
            // later sent as the list type.
            return CarbonFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Must match the cases in getPageTitle; the empty default title is only reached for a
            // position beyond these three.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position){
                case 0:
                    return "待我审批";
                case 1:
                    return "我已审批";
                case 2:
                    return "我发起的";
                default:
                    return "";
            }
        }
    }
    public static class CarbonFragment extends Fragment {
        private static final String ARGS_IS_COMPLETE = "ARGS_IS_COMPLETE";
        private RecyclerView recyclerView;
        private SwipeRefreshLayout refreshLayout;
        /**
         * The 1-based page for the next request; it rises when the last row binds and drops back
         * after a failed later page.
         */
        private int page = 1;
        /**
         * pageSize is not sent with the request; it only decides that a page shorter than 10 rows
         * was the last one.
         */
        private int pageSize = 10;
        private ExamineListAdapter adapter;
        private  int isComplete;
        /**
         * Shared between the request callback, which clears or appends rows, and the adapter,
         * which reads it for the row count and binding.
         */
        private List<JSONObject> items=new ArrayList<JSONObject>();
        private String userId;
        private String avatarUrl;
        private SimpleDateFormat dateFormat=new SimpleDateFormat("MM-dd HH:mm");
        private View emptyView;
        /**
         * Set once a short page arrives; it blocks further next-page loads until a refresh or
         * onStart clears it.
         */
        private boolean noMore=false;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view =inflater.inflate(R.layout.fragment_leaveexttome,null);
            userId= XSTApp.instance.getName();
            // The stored user info JSON is parsed into CurrentInfo here only to read the avatar
            // image URL.
            CurrentInfo currentInfo=new Gson().fromJson(XSTApp.instance.getUserInfoJson(),new TypeToken<CurrentInfo>(){}.getType());
            avatarUrl=currentInfo.image;
            // The arguments bundle is only set by newInstance, so the fragment must be created
            // through it.
            isComplete=getArguments().getInt(ARGS_IS_COMPLETE);
            recyclerView=(RecyclerView)view.findViewById(R.id.list);
            refreshLayout=(SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
            recyclerView.setAdapter(adapter=new ExamineListAdapter());
            this.emptyView=view.findViewById(R.id.emptylayout);
            refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh starts over: page one replaces the list and the end flag is
                    // cleared.
                    page=1;
                    noMore=false;
                    loadData();
                }
            });

            return view;

        }

        /**
         * Packs the tab index into the arguments bundle so it stays with the fragment when the
         * framework recreates it.
         */
        public static CarbonFragment newInstance(int index) {
            Bundle args = new Bundle();
            args.putInt(ARGS_IS_COMPLETE, index);
            CarbonFragment fragment = new CarbonFragment();
            fragment.setArguments(args);
            return fragment;
        }

        private void loadData(){
            // The refreshing state doubles as the in-flight flag that bindItemViewHolder checks
            // before asking for another page.
            refreshLayout.setRefreshing(true);
            XSTApp.instance.getRequestManager().fetchListByType(page, isComplete, XSTApp.instance.account, new ApiClient.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(boolean ok, String msg, JSONObject res, int totalCount) {
                    refreshLayout.setRefreshing(false);
                    if(ok){
                        JSONArray dataList=res.optJSONArray("data");
                        // Page one replaces the list; later pages append to it.
                        if(page==1){
                            items.clear();
                        }
                        for(int i=0;i<dataList.length();i++){
                            items.add(dataList.optJSONObject(i));
                        }
                        // With pageSize 10, a third page of 4 rows sets noMore and shows the
                        // no-more toast, because items already holds 24 rows. A first page of 7
                        // rows sets noMore silently, because items holds fewer than 10.
                        if(dataList.length()<pageSize){
                            noMore=true;
                            if(items.size()>=pageSize){
                                Toast.makeText(getActivity(),"没有更多",Toast.LENGTH_SHORT).show();
                            }
                        }
                    }else if(page>1){
                        // Rolling page back means the next scroll to the end asks for the same
                        // failed page again.
                        page--;
                        return;
                    }
                    // This runs on failure too, except for a failed later page, which returns
                    // above; a failed request keeps the rows already shown and still updates the
                    // empty view.
                    adapter.notifyDataSetChanged();
                    if(items.size()>0){
                        emptyView.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.VISIBLE);
                    }else{
                        emptyView.setVisibility(View.VISIBLE);
                        refreshLayout.setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public void onStart() {
            super.onStart();
            // Every start, including a return from the detail screen, reloads from page one;
            // loadData also sets the refreshing state itself.
            page=1;
            noMore=false;
            refreshLayout.setRefreshing(true);
            loadData();
            Timber.d("fragment onstart");
        }

        private class ExamineListAdapter extends RecyclerView.Adapter{
            /**
             * Leave times are shown as month-day and 24-hour time, for example 03-05 14:30.
             */
            SimpleDateFormat dateFormat=new SimpleDateFormat("MM-dd HH:mm");

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
               bindItemViewHolder((ExamineViewHolder)holder,position);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createItemViewHolder(parent,viewType);
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
            public ExamineViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
                View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_leaveextome,parent,false);
                return new ExamineViewHolder(view);
            }
            public void bindItemViewHolder(final ExamineViewHolder holder, final int position) {
                // The row's JSON is kept on the holder so onClick can read its examId.
                holder.data=items.get(position);
                holder.reasonView.setText(holder.data.optString("leaveReason"));
                holder.timeView.setText(dateFormat.format(CommonUtils.parseDate(holder.data.optString("leaveTime"))));
                holder.nameView.setText(holder.data.optString("name"));

                String status="";
                // An unknown or missing state leaves the status text empty.
                switch (holder.data.optInt("state")){
                    case 1:
                        status="流转中";
                        break;
                    case 2:
                        status="审批完成(同意)";
                        break;
                    case 3:
                        status="撤回";
                        break;
                    case 4:
                        status="审批完成(拒绝)";
                        break;
                    case 5:
                        status="已转交";
                        break;
                }

                String photoUrl=holder.data.optString("photo");
                // A blank photo URL falls back to the bundled default avatar.
                if(!CommonUtils.isBlank(photoUrl)) {
                    Picasso.with(getActivity()).load(photoUrl).into(holder.avatarView);
                }else{
                    holder.avatarView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_avater2));
                }
                holder.stateView.setText(status);// State 1:流转中 2:审批完成(同意)3:撤回4:审批完成(拒绝)5:已转交
                // The first tab, awaiting my approval, hides the state label; the other two tabs
                // show it.
                if(isComplete==0){
                    holder.stateView.setVisibility(View.GONE);
                }else{
                    holder.stateView.setVisibility(View.VISIBLE);
                }
                // reaching the last item loads the next page
                if(position>= items.size()-1&&!refreshLayout.isRefreshing()&&!noMore){
                    // With 10 rows loaded, binding position 9 while idle and not at the end raises
                    // page to 2 and fetches it.
                    page++;
                    loadData();
                }
            }
        }

        private class ExamineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public JSONObject data;
            public String remark = "";
            public TextView reasonView;
            public TextView nameView;
            public TextView timeView;
            public TextView stateView;
            public ImageView avatarView;

            public ExamineViewHolder(View itemView) {
                super(itemView);
                reasonView=(TextView)itemView.findViewById(R.id.examine_content);
                nameView=(TextView)itemView.findViewById(R.id.examine_name);
                timeView=(TextView)itemView.findViewById(R.id.examine_time);
                stateView=(TextView)itemView.findViewById(R.id.examine_state);
                avatarView=(ImageView)itemView.findViewById(R.id.examiner_image);
                itemView.findViewById(R.id.divider_line).setVisibility(View.VISIBLE);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Opens the detail screen with the examId as a string and request code 1; when
                // that screen returns, onStart reloads this list from page one.
                LeaveExamineDetailActivity.startForResult(CarbonFragment.this,data.optInt("examId")+"",1);
            }
        }
    }
}
