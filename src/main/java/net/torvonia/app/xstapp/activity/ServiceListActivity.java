/*
 * Shows the list of service windows in a ListView that can be refreshed by swiping down. onCreate
 * reads the current user from the app's stored user-info JSON, attaches the adapter to an
 * initially empty list and triggers the first load with the loading dialog. Each swipe calls the
 * same loader without the dialog. The loader posts to the service-list URL with a bearer token and
 * a generated sign header. When the reply's status is 1, it converts the data array into
 * ServiceInfo objects, hands them to the adapter and refreshes it; every outcome, including having
 * no network, ends by clearing the swipe spinner.
 */
package net.torvonia.app.xstapp.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.adapter.ServiceListAdapter;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.ServiceInfo;
import net.torvonia.app.xstapp.ui.LoadingDialog;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;
import net.torvonia.app.xstapp.utils.NetworkUtil;

import timber.log.Timber;

// 服务窗口列表
public class ServiceListActivity extends CenterTitleActivity {

    private ListView listView;
    /**
     * Starts empty and is the list the adapter is built with; after a successful load it is
     * replaced by the parsed list, which is also assigned to the adapter directly.
     */
    ArrayList<ServiceInfo> serviceList;
    ServiceListAdapter adapter;
    private LoadingDialog loadingDialog;
    XSTApp app = null;
    CurrentInfo currentInfo = null;
    SwipeRefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_list);
        setupToolbar();
        setToolbarTitle("服务窗");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        app = XSTApp.instance;
        Gson gson = new Gson();
        currentInfo = gson.fromJson(app.getUserInfoJson(), new TypeToken<CurrentInfo>() {}.getType());
        loadingDialog = new LoadingDialog(this);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.list_container);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Swipe refresh already shows its own spinner, so the modal dialog is skipped
                // here.
                loadServices(false);
            }
        });
        listView = (ListView) findViewById(R.id.list);
        serviceList = new ArrayList<ServiceInfo>();
        adapter = new ServiceListAdapter(ServiceListActivity.this, serviceList, app);
        listView.setAdapter(adapter);
        // The first load runs only after the adapter is attached, so its results can go straight
        // into it.
        loadServices(true);
        initLeftButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initLeftButton() {
        ImageButton btnLeft = (ImageButton) findViewById(R.id.btnLeft);
    }

    /**
     * 加载服务号列表
     */
    void loadServices(boolean isShowDialog) {
        // Checked before any request; when offline, only a toast is shown and the spinner is
        // stopped.
        if (NetworkUtil.isNetworkAvailable(ServiceListActivity.this)) {
            if (isShowDialog) loadingDialog.show();
            Ion.with(getApplication())
                    .load(ApiUrls.serviceListUrl)
                    .setHeader("Authorization", "Bearer " + app.getToken())
                    .setHeader("sign", CommonUtils.generateToken())
                    .setBodyParameter("p", "0")
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // Dismissed on every completion, success or not, even though it was
                            // shown only when isShowDialog was true.
                            loadingDialog.dismiss();
                            try {
                                // If result is null or lacks a status field, this throws and the
                                // catch branch shows the contact-admin toast; a status other than
                                // 1 shows the retry toast instead.
                                if (result.get("status").getAsInt() == 1) {
                                    Gson gson = new Gson();
                                    // The data array is serialized back to a string and parsed
                                    // again, so that Gson can build typed ServiceInfo objects
                                    // through the TypeToken.
                                    List<ServiceInfo> data = gson.fromJson(
                                            gson.toJson(result.getAsJsonArray("data")),
                                            new TypeToken<ArrayList<ServiceInfo>>() {}.getType());
                                    adapter.services = data;
                                    // The cast holds because the TypeToken asks Gson for an
                                    // ArrayList.
                                    serviceList = (ArrayList<ServiceInfo>) data;
                                    adapter.notifyDataSetChanged();
                                } else {
                                    Timber.d(e + "");
                                    Timber.d(result + "");
                                    Toast.makeText(ServiceListActivity.this, "获取服务失败，请重试", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e1) {
                                Timber.d(e + "");
                                Timber.d(result + "");
                                Toast.makeText(ServiceListActivity.this, "获取服务异常，请联系管理员", Toast.LENGTH_LONG).show();
                            } finally {
                                // Runs after both branches and after exceptions, so the
                                // pull-to-refresh spinner does not stay on once a reply has
                                // arrived.
                                refreshLayout.setRefreshing(false);
                            }
                        }
                    });
        } else {
            Toast.makeText(ServiceListActivity.this, "无法连接网络", Toast.LENGTH_LONG).show();
            refreshLayout.setRefreshing(false);
        }
    }
}
