/*
 * Shows the service list in a three-column grid, first from the JSON cached on XSTApp and then
 * from a fresh server request. A successful response is cached again and re-rendered through the
 * same list and adapter. The adapter keeps the list it was built with, so renderServices refills
 * that list in place instead of replacing it.
 */
package net.torvonia.app.xstapp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.adapter.ServiceRecyclerAdapter;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.ServiceInfo;
import net.torvonia.app.xstapp.utils.ApiUrls;
import net.torvonia.app.xstapp.utils.CommonUtils;
import net.torvonia.app.xstapp.utils.NetworkUtil;

public class ServiceFragment extends Fragment {

    ArrayList<ServiceInfo> services;

    RecyclerView recyclerView;
    ServiceRecyclerAdapter serviceAdapter;
    XSTApp app = null;
    CurrentInfo currentInfo = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = XSTApp.instance;
        // Parses the stored user-info JSON into a CurrentInfo when the fragment is created.
        currentInfo = new Gson().fromJson(app.getUserInfoJson(), new com.google.gson.reflect.TypeToken<CurrentInfo>() {
        }.getType());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_service, container, false);

        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        // Cleared because a new RecyclerView was just inflated, so the next render builds an
        // adapter for it instead of notifying one bound to an old view.
        serviceAdapter = null;

        // Renders the cached list at once; the network reply below replaces it if it succeeds.
        renderServices(XSTApp.instance.getServiceList());
        loadServices();
        return root;
    }


    /**
     * 拉取服务大厅列表
     */
    void loadServices() {
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            // The request sends a bearer token and a generated sign header, plus the body
            // parameter p=0.
            Ion.with(XSTApp.instance).load(ApiUrls.serviceListUrl)
                    .setHeader("Authorization", "Bearer " + app.getToken())
                    .setHeader("sign", CommonUtils.generateToken())
                    .setBodyParameter("p", "0")
                    .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    try {
                        // A failed request can leave result null; the NullPointerException that
                        // causes, or a missing field, ends in the catch below and nothing changes
                        // on screen.
                        if (result.get("status").getAsInt() == 1) {
                            // The "data" array is turned back into a JSON string so it can be
                            // cached and parsed the same way as the cached copy.
                            String data = new Gson().toJson(result.getAsJsonArray("data"));
                            XSTApp.instance.setServiceList(data);
                            renderServices(data);
                        } else {
                            timber.log.Timber.e(e + "");
                            timber.log.Timber.e(result + "");
                            Toast.makeText(getActivity(), result.get("message").getAsString(),
                                    Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), "无法连接网络", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 界面展示服务大厅列表
     */
    void renderServices(String responseJson) {
        // An empty string leaves the current list and adapter as they are.
        if (TextUtils.isEmpty(responseJson)) return;
        ArrayList<ServiceInfo> list = new Gson().fromJson(responseJson, new com.google.gson.reflect.TypeToken<ArrayList<ServiceInfo>>() {
        }.getType());
        if (services == null) {
            services = new ArrayList<ServiceInfo>();
        } else {
            services.clear();
        }
        // Same list instance as the adapter holds, so notifyDataSetChanged below sees the new
        // items.
        services.addAll(list);
        if (serviceAdapter == null) {
            serviceAdapter = new ServiceRecyclerAdapter(getActivity(), services);
            recyclerView.setAdapter(serviceAdapter);
        } else {
            serviceAdapter.notifyDataSetChanged();
        }
    }
}
