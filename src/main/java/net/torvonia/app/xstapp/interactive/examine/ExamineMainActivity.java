/*
 * Shows the approval forms a user can start, in a three-column grid for one school, plus entry
 * points to items waiting on the user, items the user started and items copied to the user.
 * onCreate first draws the grid from a cached JSON copy, then fetches the server's form config. A
 * successful response is written back to the cache and parsed the same way. parseExamineList
 * groups items by schoolId, and switchSchool points currentItems at the current school's group
 * before the shared adapter redraws. Tapping a form opens ExamineSubmitActivity with that form's
 * JSON, the type and the school.
 */
package net.torvonia.app.xstapp.interactive.examine;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.activity.examine.CarbonActivity;
import net.torvonia.app.xstapp.activity.examine.ExamineTomeActivity;
import net.torvonia.app.xstapp.manager.ActionTracker;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 类描述：审批
 */
public class ExamineMainActivity extends CenterTitleActivity  implements View.OnClickListener{
    private RecyclerView listView;
    private List<JSONObject> currentItems = new ArrayList<>();
    private ExamineItemAdapter adapter;
    /**
     * Keyed by type and user: type 906 gives "906_Examine_cache_v2" followed by the user id, so
     * cached lists are not shared between users or types.
     */
    private String cacheKey;
    /**
     * Read from the intent, with 906 as the default.
     */
    private int interactiveType;
    private View tomeView, carbonView, tipView;
    /**
     * School id to its forms in the server's order, rebuilt on each parse.
     */
    private Map<String, List<JSONObject>> itemsBySchool = new HashMap<>();

    private Map<String, String> schoolNames = new HashMap<>();
    /**
     * Selected school. A null or empty value is replaced by the first parsed item's school.
     */
    private String schoolId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_examine_main);
        setupToolbar();
        String title = getIntent().getStringExtra("title");
        setToolbarTitle(title);
        schoolId = getIntent().getStringExtra("schoolid");
        interactiveType = getIntent().getIntExtra("interactive_type", 906);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //缓存key
        cacheKey = interactiveType + "_Examine_cache_v2" + XSTApp.instance.getCurrentUserId();
        listView = (RecyclerView) findViewById(R.id.list);
        tomeView = findViewById(R.id.tome);
        carbonView = findViewById(R.id.mycc);
        tipView = findViewById(R.id.tip);
        // A zero change duration makes changed rows redraw at once instead of cross-fading.
        listView.getItemAnimator().setChangeDuration(0);
        gridLayoutManager = new GridLayoutManager(this, 3);
        adapter = new ExamineItemAdapter();
        listView.setAdapter(adapter);
        listView.setLayoutManager(gridLayoutManager);

        // A missing or malformed cache is caught and printed, which leaves the grid empty until
        // the request returns.
        try {
            //读取缓存
            String cacheString = XSTApp.instance.getNotifier().readCacheFile(cacheKey);
            JSONObject json = new JSONObject(cacheString);
            parseExamineList(json);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //控制发起、待我审批、抄送给我的显示
        if (interactiveType == 911) {
            tomeView.setVisibility(View.GONE);
            carbonView.setVisibility(View.GONE);
        } else {
            tipView.setVisibility(View.GONE);
        }



        loadExamineList();
        findViewById(R.id.tome).setOnClickListener(this);
        findViewById(R.id.fromme).setOnClickListener(this);
        findViewById(R.id.mycc).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each entry records its action with ActionTracker before opening its screen. Only the
        // copied-to-me screen takes the school id instead of the type.
        if(v.getId() == R.id.tome){
            ActionTracker.getInstance().track(ActionTracker.ActionType.待我审批);
            Intent intent = new Intent(this, ExamineTomeActivity.class);
            intent.putExtra("interactive_type", interactiveType);
            startActivity(intent);
        }else if(v.getId() == R.id.fromme){
            ActionTracker.getInstance().track(ActionTracker.ActionType.我发起的);
            Intent intent = new Intent(this, MyExamineActivity.class);
            intent.putExtra("interactive_type", interactiveType);
            startActivity(intent);
        }else if(v.getId() == R.id.mycc){
            ActionTracker.getInstance().track(ActionTracker.ActionType.抄送给我);
            CarbonActivity.start(this,schoolId);
        }
    }

    /**
     * 初始化及加载审批列表数据
     */
    private void loadExamineList() {
        // Unlike onCreate, a missing extra reads as 0 here. Only 911 maps to config type "2";
        // every other value maps to "0".
        int typeInt = getIntent().getIntExtra("interactive_type", 0);
        String type = typeInt == 911 ? "2" : "0";
        XSTApp.instance.getRequestManager().fetchModeConfig(type, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean isSuccess, String what, JSONObject result, int retcode) {
                if (isSuccess) {
                    // The raw response is cached before parsing, so the next launch draws it
                    // first.
                    XSTApp.instance.getNotifier().writeCacheFile(cacheKey, result.toString());
                    parseExamineList(result);
                } else {
                    Toast.makeText(ExamineMainActivity.this, what, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 构建审批列表模型数据
     */
    private void parseExamineList(JSONObject json) {
        // The null check in the loop condition lets a missing "data" array produce an empty grid.
        JSONArray jarr = json.optJSONArray("data");
        // switchSchool assigns the map's lists to currentItems, so this also empties the previous
        // school's list before the map is cleared.
        currentItems.clear();
        itemsBySchool.clear();
        for (int i = 0; jarr != null && i < jarr.length(); i++) {
            JSONObject item = jarr.optJSONObject(i);
            String sId = item.optString("schoolId");
            if (TextUtils.isEmpty(schoolId)) {
                schoolId = sId;
            }
            schoolNames.put(sId, item.optString("schoolName"));
            List<JSONObject> itemList = itemsBySchool.get(sId);
            if (itemList == null) {
                itemList = new ArrayList<>();
                itemsBySchool.put(sId, itemList);
            }
            itemList.add(item);
        }

        // Reapplies the kept selection, so a school chosen earlier stays chosen after the network
        // refresh.
        switchSchool(schoolId);
    }

    /**
     * An id with no group shows an empty grid instead of failing on a null list.
     */
    private void switchSchool(String schoolId) {

        Timber.d("switchSchool:" + schoolId);
        this.schoolId = schoolId;
        currentItems = itemsBySchool.get(this.schoolId);
        if (currentItems == null) {
            currentItems = new ArrayList<>();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads currentItems on every call, so switchSchool's assignment plus a notify is enough to
     * redraw.
     */
    class ExamineItemAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent,viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ExamineItemHolder) holder,position);
        }

        @Override
        public int getItemCount() {
            return currentItems.size();
        }


        public ExamineItemHolder createItemHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ExamineMainActivity.this).inflate(R.layout.item_examineitem, parent, false);
            return new ExamineItemHolder(view);
        }

        public void bindItem(ExamineItemHolder holder, int position) {
            JSONObject item = currentItems.get(position);
            holder.bind(item);
        }
    }


    class ExamineItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public final TextView titleView;
        public final ImageView iconView;
        /**
         * The bound form, read by onClick and replaced on each bind.
         */
        private JSONObject item;

        public ExamineItemHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView
                    .findViewById(R.id.textView);
            iconView = (ImageView) itemView
                    .findViewById(R.id.imageView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ExamineMainActivity.this,
                    ExamineSubmitActivity.class);
            intent.putExtra("data", item.toString());
            // Passes the same type that onCreate resolved, including its 906 default.
            intent.putExtra("interactive_type", interactiveType);
            intent.putExtra("schoolid", schoolId);
            startActivity(intent);
        }

        public void bind(JSONObject item)
        {
            this.item = item;
            titleView.setText(item.optString("title"));
            String iconUrl = item.optString("icoUrl");
            // Cancelling first stops an earlier load for this recycled view from landing after the
            // new item is bound.
            Picasso.with(ExamineMainActivity.this).cancelRequest(iconView);
            if (!CommonUtils.isBlank(iconUrl))
                Picasso.with(ExamineMainActivity.this).load(iconUrl)
                        .placeholder(R.drawable.interactive_def).into(iconView);
            else
                iconView.setImageResource(R.drawable.interactive_def);
        }
    }

    /**
     * Set in onCreate to a three-column grid.
     */
    private GridLayoutManager gridLayoutManager;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_attachment, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            this.finish();
        } else if (itemId == R.id.attachment) {
            // Passes only the current school's forms.
            AttachmentManagerActivity.startWithJsonList(this, currentItems);
        }
        return super.onOptionsItemSelected(item);
    }

}
