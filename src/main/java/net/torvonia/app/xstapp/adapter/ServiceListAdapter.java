/*
 * Shows services in a plain list, one row per entry. Each row is built from scratch on every call
 * and shows the service name and, when one is given, an icon loaded by Picasso. Tapping a row
 * opens WapActivity with the service's index URL plus the app token. The list is held by
 * reference, so changes to it show up after the adapter is notified.
 */
package net.torvonia.app.xstapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.WapActivity;
import net.torvonia.app.xstapp.model.ServiceInfo;

public class ServiceListAdapter extends BaseAdapter{
    /**
     * Public and used without a null check: getCount and getItem fail if this is null.
     */
    public List<ServiceInfo> services=null;  
    private Context context=null;  
    private LayoutInflater inflater=null;
    private XSTApp app;
    public ServiceListAdapter(Context context, List<ServiceInfo> services,XSTApp app) {
        this.services = services;
        this.context=context;
        this.app = app;
        this.inflater=LayoutInflater.from(context);
    }  
  
    @Override  
    public int getCount() {  
        return services.size();  
    }  
  
    @Override  
    public Object getItem(int position) {  
        return services.get(position);  
    }  
  
    @Override  
    public long getItemId(int position) {  
        // The row id is just its position, so it shifts when items are inserted or removed.
        return position;  
    }  
  
    @Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
        // The holder only groups this row's views for this call and is never stored as a tag; each
        // call inflates a fresh row and does not reuse convertView.
        final ServiceListViewHolder servicelist = new ServiceListViewHolder();;  
          final ServiceInfo item=(ServiceInfo)getItem(position);  
  
          convertView=inflater.inflate(R.layout.servicelist_item, null);  
          servicelist.title=(TextView)convertView.findViewById(R.id.c_item_groupname);
          servicelist.avatar = (ImageView)convertView.findViewById(R.id.c_item_avater);
          servicelist.layout = (ViewGroup)convertView.findViewById(R.id.c_classitem_layout);
          servicelist.title.setText(item.serviceName);  
          // The avatar is made visible only when an icon URL exists; otherwise it keeps the
          // visibility set in the layout.
          if(item.imgIcon != null && !TextUtils.isEmpty(item.imgIcon)){

              Picasso.with(context).load(item.imgIcon).into(servicelist.avatar);
              servicelist.avatar.setVisibility(View.VISIBLE);
          }
          servicelist.layout.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  Intent i = new Intent(context, WapActivity.class);
                  // The token is added as a query string, e.g. indexUrl "/svc/home" with token "T"
                  // gives "/svc/home?token=T"; the token is read at tap time, not at bind time.
                  i.putExtra("url",item.indexUrl + "?token=" + app.getToken());
                  context.startActivity(i);
              }
          });
        return convertView;  
    }  
  
    final class ServiceListViewHolder{
        public TextView title;
        public ImageView avatar;
        public ViewGroup layout;
    }  
}
