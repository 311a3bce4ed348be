/*
 * Shows services in a RecyclerView, one reusable icon-and-name cell per entry. Each cell loads its
 * icon with Picasso, or a default drawable when there is none. Tapping a cell records a click
 * event with ActionTracker and then opens WapActivity with the service's index URL and the current
 * app token. The onCreate and onBind callbacks only pass their work on to the typed create and
 * bind methods below.
 */
package net.torvonia.app.xstapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.WapActivity;
import net.torvonia.app.xstapp.manager.ActionTracker;
import net.torvonia.app.xstapp.model.ServiceInfo;

public class ServiceRecyclerAdapter extends RecyclerView.Adapter {
    /**
     * Looks up the icon and name views once per inflated cell, so binding does not search the view
     * tree again.
     */
    static class ServiceViewHolder extends RecyclerView.ViewHolder{
        ImageView icon;
        TextView name;
        public ServiceViewHolder(View itemView) {
            super(itemView);
            this.icon = (ImageView) itemView.findViewById(R.id.imageView);
            this.name = (TextView) itemView.findViewById(R.id.textView);
        }
    }
    Context context;
    ArrayList<ServiceInfo> services;

    public ServiceRecyclerAdapter(Context context, ArrayList<ServiceInfo> services){
        this.context=context;
        this.services=services;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createServiceViewHolder(parent,viewType);
    }

    public  ServiceViewHolder createServiceViewHolder(ViewGroup parent, int viewType){
        // Passing the parent with attachToRoot false gives the cell the parent's layout params,
        // and RecyclerView attaches the cell itself.
        View itemView= LayoutInflater.from(context).inflate(R.layout.item_examineitem,parent,false);
        return new ServiceViewHolder(itemView);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
       // The cast holds because every holder comes from createServiceViewHolder.
       bindServiceViewHolder((ServiceViewHolder)holder,position);
    }

    public void bindServiceViewHolder(ServiceViewHolder holder,final int position){
        final ServiceInfo service = services.get(position);
        holder.name.setText(service.serviceName);
        // Holders are reused, so both branches load an image; this replaces any icon left over
        // from the cell's previous service.
        if(TextUtils.isEmpty(service.imgIcon)){
            Picasso.with(context).load(R.drawable.interactive_def).into(holder.icon);
        }else {
            Picasso.with(context).load(service.imgIcon).into(holder.icon);
        }
        // A new listener is set on each bind so that it captures the service now at this position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click is tracked before the activity starts, so it is recorded even if the
                // launch fails.
                ActionTracker.getInstance().track(ActionTracker.ActionType.点击各应用);
                Intent i = new Intent(context, WapActivity.class);
                // The token is read from the static app instance when the cell is tapped.
                i.putExtra("url",service.indexUrl + "?token=" + XSTApp.instance.getToken());
                context.startActivity(i);
            }
        });

    }


    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter works before any data is given.
        return services==null?0:services.size();
    }

}
