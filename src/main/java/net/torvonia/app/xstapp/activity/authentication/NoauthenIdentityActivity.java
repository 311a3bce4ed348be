/*
 * Lists the schools where the user holds an identity, fetched from the identity-list endpoint, and
 * lets the user start confirming any unconfirmed one. onCreate binds the views, then
 * requestSchools sends the user's mobile in a GET request. Its callback passes the "data" text to
 * showSchools, which parses it, flags any unconfirmed entry, sorts the list by isconfirm and
 * installs AuthenSchoolAdapter. Each unconfirmed row's button opens IdentityActivity with the
 * school and type 1, then closes this screen. The views must be bound before the request is sent,
 * because the callback writes to tipView and listView.
 */
package net.torvonia.app.xstapp.activity.authentication;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.manager.ActionTracker;
import net.torvonia.app.xstapp.manager.ApiClient;
import net.torvonia.app.xstapp.model.CurrentInfo;
import net.torvonia.app.xstapp.model.authenidentity.AuthenSchool;
import net.torvonia.app.xstapp.ui.LoadingDialog;
import net.torvonia.app.xstapp.utils.ApiUrls;

import org.json.JSONObject;

public class NoauthenIdentityActivity extends CenterTitleActivity {

    /**
     * Re-read from the stored user-info JSON on each request; when it comes out null, the pending
     * authentication mobile is sent instead.
     */
    CurrentInfo currentInfo;
    ArrayList<AuthenSchool> schools;
    ListView listView;
    View tipView;
    /**
     * Set only in showSchools and never set back to false in this class, so once the tip is shown
     * it stays shown.
     */
    boolean hasUnconfirmed = false;
    LoadingDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noauthen_identity);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle("待认证身份");
        // Must come before requestSchools, because the response callback uses tipView and
        // listView.
        initViews();
        requestSchools();
        //行为
        ActionTracker.getInstance().track(ActionTracker.ActionType.身份认证);
    }

    private void requestSchools() {
        Gson gson=new Gson();
        currentInfo=gson.fromJson(XSTApp.instance.getUserInfoJson(),new TypeToken<CurrentInfo>(){}.getType());
        HashMap<String,Object> params=new HashMap<>();
        if(currentInfo!=null){
            params.put("mobile",currentInfo.mobile);
        }else{
            params.put("mobile", XSTApp.instance.getAuthenMobile());
        }
        // Created on the first call and reused on later calls.
        if(progressDialog==null)
            progressDialog=new LoadingDialog(this);
        progressDialog.show();
        XSTApp.instance.getRequestManager().sendRequest("GET", ApiUrls.identityListUrl, params, new ApiClient.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, String message, JSONObject response, int status) {
                // Dismissed before the branch, so the dialog closes on both success and failure.
                progressDialog.dismiss();
                if(success){
                    showSchools(response.optString("data"));
                }else{
                    Toast.makeText(NoauthenIdentityActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void showSchools(String data) {
        Gson gson=new Gson();
        // Gson yields null for empty input, and an empty list replaces it, so the adapter shows
        // zero rows instead of failing.
        schools=gson.fromJson(data,new TypeToken<ArrayList<AuthenSchool>>(){}.getType());
        if(schools==null){
            schools=new ArrayList<>();
        }
        for(AuthenSchool schoolInfo:schools){
            //至少有一个没认证
            if(Integer.parseInt(schoolInfo.isconfirm)==0){
                hasUnconfirmed=true;
                break;
            }
        }
        Collections.sort(schools, new Comparator<AuthenSchool>() {
            @Override
            public int compare(AuthenSchool lhs, AuthenSchool rhs) {
                // Sorts in descending order of isconfirm, so with values 0 and 1 the 1 entries
                // come first and the 0 entries (unconfirmed) come last.
                return (Integer.parseInt(rhs.isconfirm)-Integer.parseInt(lhs.isconfirm));
            }
        });
        // The tip is only ever made visible here; initViews is what hides it at start.
        if(hasUnconfirmed){
            tipView.setVisibility(View.VISIBLE);
        }
        AuthenSchoolAdapter adapter=new AuthenSchoolAdapter(NoauthenIdentityActivity.this,schools);
        listView.setAdapter(adapter);
    }
    private void initViews() {
        tipView=findViewById(R.id.has_noauthenIdentity);
        listView= (ListView) findViewById(R.id.lv_noauthen_identity);
        tipView.setVisibility(View.GONE);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id==android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



    /**
     * Binds the sorted list to numbered rows, one per school.
     */
    class AuthenSchoolAdapter extends BaseAdapter{

        Context context;
        ArrayList<AuthenSchool> schools;

        public AuthenSchoolAdapter(Context context, ArrayList<AuthenSchool> schools) {
            this.context = context;
            this.schools=schools;
        }

        @Override
        public int getCount() {
            return schools.size();
        }

        @Override
        public Object getItem(int position) {
            return schools.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id because entries carry no stable id here.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final AuthenSchool school=schools.get(position);
            ViewHolder holder;
            // A new row inflates its views and caches them in a ViewHolder tag, and a recycled row
            // reads them back from that tag.
            if(convertView==null){
                holder=new ViewHolder();
                convertView=View.inflate(context, R.layout.item_noauthened_adapter,null);
                holder.userTypeView= (TextView) convertView.findViewById(R.id.user_type);
                holder.schoolNameView= (TextView) convertView.findViewById(R.id.school_name);
                holder.numberView= (TextView) convertView.findViewById(R.id.item_number);
                holder.actionButton= (Button)convertView.findViewById(R.id.authen_btn);
                convertView.setTag(holder);
            }else{
                holder=(ViewHolder)convertView.getTag();
            }
            holder.schoolNameView.setText(school.school_name);
            // Numbering is 1-based, so position 0 shows "1".
            holder.numberView.setText((position+1)+"");
            // usertype 0 means a teacher, and any other number is shown as a parent.
            if(Integer.parseInt(school.usertype)==0){
                //老师
                holder.userTypeView.setText("老师身份");
            }else{
                //家长
                holder.userTypeView.setText("家长身份");
            }
            // Recycled rows keep their old state, so each branch sets the text, background, colour
            // and listener.
            if(Integer.parseInt(school.isconfirm)==0){
                //未认证
                holder.actionButton.setText("认证");
                holder.actionButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.radius_yellow_white));
                holder.actionButton.setTextColor(getResources().getColor(R.color.yellow_white));
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent(context,IdentityActivity.class);
                        // The school goes across as its toString() text, and type 1 is sent with
                        // it.
                        intent.putExtra("authenSchool",school.toString());
                        intent.putExtra("type",1);
                        context.startActivity(intent);
                        //行为
                        ActionTracker.getInstance().track(ActionTracker.ActionType.点击认证);
                        // This list closes after starting the identity screen, so it does not stay
                        // under that screen in the back stack.
                        finish();
                    }
                });
            }else{
                //已认证
                holder.actionButton.setText("已认证");
                // Clears any click handler that a recycled row kept from an unconfirmed school.
                holder.actionButton.setOnClickListener(null);
                holder.actionButton.setBackgroundColor(Color.TRANSPARENT);
                holder.actionButton.setTextColor(getResources().getColor(R.color.gray));
            }
            return convertView;
        }

    }
    /**
     * Holds one row's views so getView skips findViewById for recycled rows.
     */
    static class ViewHolder{
        TextView userTypeView;
        TextView schoolNameView;
        TextView numberView;
        Button actionButton;

    }
}
