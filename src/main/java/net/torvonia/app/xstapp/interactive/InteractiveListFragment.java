/*
 * Shows the current user's school apps as a grid of tiles under a rotating banner, lets the user
 * switch schools, and opens the matching screen when a tile is tapped. The app list comes from
 * fetchExtraList, and each successful response is cached per user in preferences and then
 * rendered. onCreateView renders that cache first, so tiles can appear before the request returns.
 * renderData splits entries by school and groups each school's tiles by typeId behind headers,
 * then switchSchool copies one school's rows into the adapter. While resumed, the fragment also
 * listens for new messages to set tile badges.
 */
package net.torvonia.app.xstapp.interactive;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.Holder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.MainActivity;
import net.torvonia.app.xstapp.activity.WapActivity;
import net.torvonia.app.xstapp.activity.caipu.CaipuActivity;
import net.torvonia.app.xstapp.activity.clouddisk.CloudDiskActivity;
import net.torvonia.app.xstapp.activity.homework.newversion.EditHomeworkActivity;
import net.torvonia.app.xstapp.activity.homework.newversion.ParentHostpageActivity;
import net.torvonia.app.xstapp.activity.scandoc.ScanListActivity;
import net.torvonia.app.xstapp.activity.schedule.StudentScheduleActivity;
import net.torvonia.app.xstapp.activity.schedule.TeacherScheduleActivity;
import net.torvonia.app.xstapp.interactive.examine.ExamineMainActivity;
import net.torvonia.app.xstapp.interactive.leave.CreateLeaveExamineActivity;
import net.torvonia.app.xstapp.interactive.leave.LeaveExamineTomeActivity;
import net.torvonia.app.xstapp.interactive.leave.MyLeaveExamineActivity;
import net.torvonia.app.xstapp.interactive.scoreinput.ScoreSettingActivity;
import net.torvonia.app.xstapp.manager.ActionTracker;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.manager.MessageManager;
import net.torvonia.app.xstapp.messagelist.NoticeListActivity;
import net.torvonia.app.xstapp.messagelist.NotificationActivity;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.model.XSTMessageSession;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class InteractiveListFragment extends Fragment implements View.OnClickListener, MessageManager.MessageAddListener {
    private RecyclerView recyclerView;
    private InteractiveAdapter adapter;
    private View headerView;
    private SharedPreferences prefs;
    private ConvenientBanner banner;
    /**
     * Key for the cached app-list JSON. It includes the current user id, so each user's last
     * response is stored separately.
     */
    private String cacheKey;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Per-app click counters live in their own private preferences file, which is opened only
        // when user info JSON is present.
        if (!TextUtils.isEmpty(XSTApp.instance.getUserInfoJson())) {
            prefs = XSTApp.instance.getSharedPreferences("_InteractiveListFragment", Context.MODE_PRIVATE);
        }
    }

    /**
     * Reads the counter stored under "count_<appId>", for example "count_901", defaulting to 0
     * when never saved.
     */
    public int getCount(int appId) {
        return prefs.getInt("count_" + appId, 0);
    }

    public void setCount(int appId, int count) {
        // commit writes to disk synchronously on the calling thread before returning.
        prefs.edit().putInt("count_" + appId, count).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_interactive_list, container, false);
        // Inflated without a parent because the adapter places it as the grid's first row.
        headerView = inflater.inflate(R.layout.header_interactivetop, null, false);
        cacheKey = "_Interactive_cachev3" + XSTApp.instance.getCurrentUserId();

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        banner = (ConvenientBanner) headerView.findViewById(R.id.convenientBanner);
        adapter = new InteractiveAdapter(getActivity());
        adapter.setHeaderView(headerView);
        recyclerView.setAdapter(adapter);
        recyclerView.setFocusable(false);
        // With no data yet, the grid holds just the top header row.
        adapter.notifyDataSetChanged();
        Timber.d("onCreateView");
        //get cache data and render
        try {
            // Renders the cached response first for an immediate list. If nothing is cached or
            // parsing fails, the exception is dropped and the list waits for fetchData in
            // onResume.
            JSONObject cache = new JSONObject(XSTApp.instance.getPrefs().getString(cacheKey, ""));
            renderData(cache);
        } catch (Exception e) {

        }

        //banner view width multi height proportion 750:379

        float displayBannerHeight = ((float) XSTApp.instance.displayMetrics.widthPixels / (float) 750) * (float) 379;
        // Height follows screen width at that ratio. For example, a width of 1080 px gives 1080 /
        // 750 × 379 = 545.76, which truncates to 545 px.
        banner.getLayoutParams().height = (int) displayBannerHeight;

        List<Integer> bannerResources = new ArrayList<>();
        bannerResources.add(R.drawable.banner_1);
        bannerResources.add(R.drawable.banner_2);
        bannerResources.add(R.drawable.banner_3);

        // Each page is an ImageView from BannerHolder showing one of the three drawables. The
        // indicator pair is given as the unfocused dot, then the focused dot.
        banner.setPages(new com.bigkoo.convenientbanner.holder.CBViewHolderCreator() {
            @Override
            public Object createHolder() {
                return new BannerHolder();
            }
        }, bannerResources).setPageIndicator(new int[]{
                R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused
        });
        // Pages advance every 3000 ms. onPause stops the rotation and onResume restarts it.
        banner.startTurning(3000L);
        return view;
    }

    /**
     * Adapts one banner page. createView builds a center-cropped ImageView and keeps it, and
     * UpdateUI loads the drawable resource id into that same view with Picasso.
     */
    class BannerHolder implements Holder<Integer> {

        private ImageView imageView;

        @Override
        public View createView(Context context) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return imageView;
        }

        @Override
        public void UpdateUI(Context context, int position, Integer data) {
            Picasso.with(getActivity()).load(data.intValue()).into(imageView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.d("onResume");
        // Refreshes from the server on every resume. The listener registered below is removed
        // again in onPause, so no badge updates arrive while paused.
        fetchData();
        if (!banner.isTurning()) {
            banner.startTurning(3000L);
        }

        XSTApp.instance.getStore().messageAddListeners.add(this);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Replaces MainActivity's shared click callback so its clicks open this fragment's school
        // menu. getMainActivity casts the host to MainActivity.
        getMainActivity().clickCallback = new MainActivity.ViewClickCallback() {
            @Override
            public void onViewClicked(View v) {
                showSchoolMenu(v);
            }
        };
    }


    private void fetchData() {
        XSTApp.instance.getRequestManager().fetchExtraList(new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, String errmsg, JSONObject result, int account) {
                // On failure nothing changes, and the cached or last rendered list stays on
                // screen.
                if (!success) {

                    return;
                }

                // The raw response is cached before rendering, so the next onCreateView starts
                // from it.
                XSTApp.instance.getPrefs().edit().putString(cacheKey, result.toString()).commit();

                renderData(result);
            }
        });

    }

    /**
     * Maps each school id to its grouped rows (headers plus tiles), cleared and rebuilt on each
     * render. The school names below are read by the menu and the title and are not cleared
     * between renders.
     */
    private Map<String, List<InteractiveAdapter.ItemData>> schoolItems = new HashMap<>();
    private Map<String, String> schoolNames = new HashMap<>();

    private void renderData(JSONObject result) {

        JSONArray arr = result.optJSONArray("data");

        schoolItems.clear();

        for (int i = 0; i < arr.length(); i++) {
            JSONObject json = arr.optJSONObject(i);
            String schoold = json.optString("schoolId");
            // The first school in the response becomes current only while none is selected, so a
            // school picked from the menu stays selected through later renders.
            if (TextUtils.isEmpty(currentSchoolId)) {
                currentSchoolId = schoold;
            }
            // Names and list entries are created before the state filter below. A school whose
            // apps are all filtered out still appears in the menu, with an empty list.
            schoolNames.put(schoold, json.optString("schoolName"));
            List<InteractiveAdapter.ItemData> itemDatas = schoolItems.get(schoold);
            if (itemDatas == null) {
                itemDatas = new ArrayList<>();
                schoolItems.put(schoold, itemDatas);
            }
            InteractiveAdapter.ItemData itemData = new InteractiveAdapter.ItemData();
            itemData.clickListener = this;
            itemData.appId = json.optInt("appId");
            itemData.iconUrl = json.optString("imgIcon");
            itemData.title = json.optString("appName");
            itemData.schoolId = json.optString("schoolId");
            // Appends the school id as a query parameter; for example, url "page?a=1" with
            // schoolId "12" gives "page?a=1&schoolid=12".
            itemData.url = String.format("%s&schoolid=%s", json.optString("url"), itemData.schoolId);
            itemData.schoolName = json.optString("schoolName");
            itemData.order = json.optInt("orderId");
            itemData.typeId = json.optString("typeId");
            itemData.typeName = json.optString("typeName");
            // Restores the saved counter, so increments in onClick continue from the stored value.
            itemData.count = getCount(itemData.appId);
            // Only entries whose state is 1 become tiles.
            if (json.optInt("state", 0) == 1) {
                itemDatas.add(itemData);
            }

        }

        //分组
        for (String key : schoolItems.keySet()) {

            /**
             * itemData.typeId
             * itemData.typeName
             */
            List<InteractiveAdapter.ItemData> datas = schoolItems.get(key);

            // Groups by typeId while keeping first-seen order, with positionMap giving each typeId
            // its index in categories. For example, tiles of types A, B, A become [[A1, A2],
            // [B1]].
            Map<String, Integer> positionMap = new HashMap<>();
            List<List<InteractiveAdapter.ItemData>> categories = new ArrayList<>();
            for (InteractiveAdapter.ItemData item : datas) {
                if (positionMap.containsKey(item.typeId)) {
                    categories.get(positionMap.get(item.typeId)).add(item);
                } else {
                    positionMap.put(item.typeId, categories.size());
                    categories.add(new ArrayList<InteractiveAdapter.ItemData>());
                    categories.get(positionMap.get(item.typeId)).add(item);
                }
            }

            // The same list object is refilled in place, so the map entry needs no update. Each
            // category becomes a header titled with its first item's typeName followed by its
            // tiles, e.g. [header A, A1, A2, header B, B1].
            datas.clear();

            for (List<InteractiveAdapter.ItemData> category : categories) {
                datas.add(InteractiveAdapter.ItemData.createHeader(category.get(0).typeName));
                datas.addAll(category);
            }
        }

        //switch
        switchSchool(currentSchoolId);

    }

    /**
     * Id of the selected school, empty until renderData or the menu sets it.
     */
    private String currentSchoolId="";

    private void showSchoolMenu(View view) {
        PopupMenu menu = new PopupMenu(getActivity(), view);
        Menu menuItems = menu.getMenu();
        for (String key : schoolItems.keySet()) {
            // The school id string becomes the integer menu item id and is turned back into a
            // string on click, e.g. "1203" to 1203 and back to "1203". Every item uses Menu.FIRST
            // as both group and order.
            menuItems.add(Menu.FIRST, Integer.parseInt(key), Menu.FIRST, schoolNames.get(key));
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switchSchool("" + item.getItemId());
                return false;
            }
        });
        menu.show();
    }

    /**
     * Makes a school current. It stores the id in XSTApp.instance.account, shows the school's name
     * in MainActivity when attached, and replaces the adapter rows with that school's grouped
     * list. An id with no entry leaves only the top header.
     */
    private void switchSchool(String schoold) {
        XSTApp.instance.account = schoold;
        Timber.d("switchSchool:" + schoold);
        if (getMainActivity() != null) {
            getMainActivity().setCurrentSchool(schoolNames.get(schoold));
        }

        currentSchoolId = schoold;
        adapter.getItems().clear();
        List<InteractiveAdapter.ItemData> items = schoolItems.get(currentSchoolId);
        if (items != null) {
            // addAll copies the references into the adapter's own list, so the clear above never
            // empties schoolItems. The ItemData objects themselves are shared between both lists.
            adapter.getItems().addAll(items);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        Timber.d("onPause");
        // Mirrors onResume: stops banner rotation, then unregisters from message notifications.
        if (banner.isTurning()) {
            banner.stopTurning();
        }
        XSTApp.instance.getStore().messageAddListeners.remove(this);
    }

    @Override
    public void onClick(View view) {
        Timber.d("%s", "onClick");
        // Only tiles carry an ItemData tag (set in the adapter's bind), so clicks on other views
        // are ignored.
        if (view.getTag() instanceof InteractiveAdapter.ItemData) {
            InteractiveAdapter.ItemData itemData = (InteractiveAdapter.ItemData) view.getTag();
            // The badge flag is cleared at once, but the tile only redraws on its next bind or a
            // notify.
            itemData.hasNew = false;
            // Dispatch is by appId in the order written. Specific ids are checked before the 900
            // to 999 catch-all below, so a new id in that range must be placed above it to be
            // reached.
            if (itemData.appId == 901) {
                // The counter is raised and saved only for 901 and 902. The final web branch saves
                // the loaded value without raising it.
                itemData.count++;
                Intent intent = new Intent(getActivity(),
                        NotificationActivity.class);
                intent.putExtra("schoolid", itemData.schoolId);
                intent.putExtra("schoolname",itemData.schoolName);
                startActivity(intent);
                setCount(itemData.appId, itemData.count);
            } else if (itemData.appId == 902) {
                itemData.count++;
                setCount(itemData.appId, itemData.count);
                // Without an attendance session there is nothing to open, so a short toast is
                // shown instead.
                XSTMessageSession xstsession = XSTMessageSession.findAttendSession(false);
                if (xstsession == null) {
                    Toast.makeText(getActivity(), R.string.no_attend_message,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(getActivity(), NoticeListActivity.class);
                    intent.putExtra("xstsession", xstsession.getId());
                    intent.putExtra("schoolid",itemData.schoolId);
                    intent.putExtra("schoolname",itemData.schoolName);
                    getActivity().startActivity(intent);

                }
            }
            else if (itemData.appId == 998) {
                Intent intent=new Intent(getActivity(),ClassScheduleActivity.class);
                intent.putExtra("schoolid",itemData.schoolId);
                intent.putExtra("schoolname",itemData.schoolName);
                getActivity().startActivity(intent);
            }else if (itemData.appId == 905) {
                ActionTracker.report(ActionTracker.ActionType.学生成绩);
                Intent intent = new Intent(getActivity(), ScoreSettingActivity.class);
                intent.putExtra("schoolid", itemData.schoolId);
                intent.putExtra("schoolname", itemData.schoolName);
                getActivity().startActivity(intent);
            } else if (itemData.appId == 903) {//作业
                Intent intent = new Intent(getActivity(), EditHomeworkActivity.class);
                intent.putExtra("schoolid", itemData.schoolId);
                intent.putExtra("schoolname", itemData.schoolName);
                startActivity(intent);
            } else if (itemData.appId == 904) {
                Intent intent = new Intent(getActivity(), ParentHostpageActivity.class);
                intent.putExtra("schoolid", itemData.schoolId);
                intent.putExtra("schoolname", itemData.schoolName);
                startActivity(intent);
            } else if (itemData.appId == 906) {
                // Opening the examine screen also resets that session's unread count and saves it.
                // The adapter's bind then no longer finds unread messages for the 906 badge.
                XSTMessageSession xstsession = XSTMessageSession.findExamineSession(false);
                if (xstsession != null) {
                    xstsession.newmsgCount = 0;
                    xstsession.save();
                }
                Intent intent = new Intent(getActivity(),
                        ExamineMainActivity.class);
                intent.putExtra("title", itemData.title);
                intent.putExtra("schoolid", itemData.schoolId);
                intent.putExtra("schoolname", itemData.schoolName);
                intent.putExtra("interactive_type", itemData.appId);
                startActivity(intent);
            } else if (itemData.appId == 911) {
                // Opens the same screen as 906, told apart by the interactive_type extra.
                Intent intent = new Intent(getActivity(),
                        ExamineMainActivity.class);
                intent.putExtra("title", itemData.title);
                intent.putExtra("schoolid", itemData.schoolId);
                intent.putExtra("schoolname", itemData.schoolName);
                intent.putExtra("interactive_type", itemData.appId);
                startActivity(intent);
            } else if (itemData.appId == 907) {
                Intent intent = new Intent(getActivity(),
                        CaipuActivity.class);
                intent.putExtra("schoolid", itemData.schoolId);
                intent.putExtra("schoolname", itemData.schoolName);
                startActivity(intent);
            } else if (itemData.appId == 10086) 
            {
            	// When no score session exists, a toast is shown instead of opening the list.
            	XSTMessageSession session = XSTMessageSession.findScoreSession(false);
                if (session != null) {
                    NoticeListActivity.openSessionWithFilter(getActivity(),
                            session.getId(), 3);
                } else {
                    Toast.makeText(getActivity(),"暂无成绩",Toast.LENGTH_SHORT).show();
                }
            } else if (itemData.appId == 908) {
                //网盘，直接跳转到网盘
                ActionTracker.report(ActionTracker.ActionType.访问云盘);
                // Only the school id is passed; no school name is sent to this screen.
                CloudDiskActivity.start(getActivity(), itemData.schoolId);
            }
            //员工请假审批
            else if(itemData.appId==393903){
            	//跳转到审批界面
            	startActivity(new Intent(getActivity(),LeaveExamineTomeActivity.class));
            }
            //发起请假审批
            else if(itemData.appId==393902){
            	CreateLeaveExamineActivity.start(getContext(), 1);
            }
            //文档扫描
            else if(itemData.appId==912){
            	ScanListActivity.start(getActivity());
            }
            //老师课程表
            else if(itemData.appId==910){
            	// The two schedule screens get no school extras, unlike most other branches.
            	Intent intent = new Intent(getActivity(),
            			TeacherScheduleActivity.class);
            	getActivity().startActivity(intent);
            }
          //学生课程表
            else if(itemData.appId==909){
            	Intent intent = new Intent(getActivity(),
            			StudentScheduleActivity.class);
            	getActivity().startActivity(intent);
            }
            
            //我审批的
            else if(itemData.appId==914){
            	// Opens the same screen as appId 393903 above.
            	startActivity(new Intent(getActivity(),LeaveExamineTomeActivity.class));
            }
            //我发起的（假条记录）
            else if(itemData.appId==913){
            	startActivity(new Intent(getActivity(),MyLeaveExamineActivity.class));
            }
            //不支持
            else if (itemData.appId >= 900 && itemData.appId < 1000) {
                // Any other id from 900 to 999 gets only a toast and opens nothing.
                Toast.makeText(getActivity(), "此版本暂不支持", Toast.LENGTH_SHORT).show();
            } else {
                // Every remaining id, including 105 and ids outside 900 to 999, opens as a web
                // page at the url built in renderData. For 105, the form session's unread count is
                // reset first, matching the badge check in the adapter.
                if (itemData.appId == 105) {
                    XSTMessageSession xstsession = XSTMessageSession.findFormSession(false);
                    if (xstsession != null) {
                        xstsession.newmsgCount = 0;
                        xstsession.save();
                    }
                }
                Intent intent = new Intent(getActivity(), WapActivity.class);
                intent.putExtra("url", itemData.url);
                setCount(itemData.appId, itemData.count);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onMessageAdded(XSTMessage message) {
        // Messages with isReceive false never change a badge.
        if (!message.isReceive) {
            return;
        }
        // Scans the current school's rows and flags at most the first matching tile per message:
        // examine messages flag appId 906 and form messages flag appId 105. Score and homework
        // messages set no flag.
        for (InteractiveAdapter.ItemData itemData : adapter.getItems()) {
            if (message.sessionType == XSTMessageSession.TYPE_SCORE) {
                break;
            } else if (message.sessionType == XSTMessageSession.TYPE_HOMEWORK) {
                if (itemData.appId == 904) {
                    break;
                }
            } else if (message.sessionType == XSTMessageSession.TYPE_EXAMINE) {
                if (itemData.appId == 906) {
                    itemData.hasNew = true;
                    break;
                }
            } else if (message.sessionType == XSTMessageSession.TYPE_FORM) {
                // the first form item gets the badge
                if (itemData.appId == 105) {
                    itemData.hasNew = true;
                    break;
                }
            }
        }
        // Redraws every row even when nothing was flagged. Each bind also recomputes the 906 and
        // 105 badges from session counts.
        adapter.notifyDataSetChanged();
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

}
