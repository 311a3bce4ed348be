/*
 * Feeds a four-column grid of app tiles grouped under section headers, with one full-width top
 * header view always at position 0. Any adapter position p above 0 maps to items[p - 1], so
 * getItemCount, getItemViewType and onBindViewHolder all apply the same offset of one. The adapter
 * builds and owns its GridLayoutManager and installs it when attached, so the span rule comes with
 * the adapter. Callers fill the list from getItems and then call a notify method. Each tile's view
 * carries its ItemData as tag plus the click listener stored in that data.
 */
package net.torvonia.app.xstapp.interactive;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.model.XSTMessageSession;
import net.torvonia.app.xstapp.utils.CommonUtils;

public class InteractiveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows after the top header, in display order. This list object is only assigned here, so
     * callers change it through getItems and must notify the adapter afterwards.
     */
    private List<ItemData> items = new ArrayList<>();

    /**
     * View type ids are the enum ordinals, so getItemViewType, onCreateViewHolder and the span
     * lookup all compare against ordinal values.
     */
    public enum ViewType {
        HEADER, //汇总头
        CONTENT,
        TOPHEADER,

    }

    protected Context context;

    public InteractiveAdapter(Context ctx) {

        this.context = ctx;
        // Four spans per row. The lookup below gives each header and the top header all four spans
        // and each tile one, so tiles fill rows of four and every header starts a new row.
        layoutManager = new GridLayoutManager(context, 4);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Reuses getItemViewType, so the span rule follows the same position-minus-one
                // mapping as binding.
                int viewType = getItemViewType(position);
                if (viewType == ViewType.HEADER.ordinal() || viewType == ViewType.TOPHEADER.ordinal()) {
                    return layoutManager.getSpanCount();
                }
                return 1;
            }
        });
    }

    private GridLayoutManager layoutManager;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Installing the adapter's own grid manager means the RecyclerView needs no separate
        // layout setup, and it replaces any manager set earlier.
        recyclerView.setLayoutManager(layoutManager);

    }

    public List<ItemData> getItems() {
        return items;
    }

    private View headerView;

    /**
     * This view is used as-is for position 0 and is not inflated by the adapter, so it must be set
     * before the RecyclerView first creates the top header holder.
     */
    public void setHeaderView(View header) {
        this.headerView = header;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ViewType.HEADER.ordinal()) {

            View view = LayoutInflater.from(context).inflate(R.layout.header_interactive, parent, false);

            return new HeaderHolder(view);
        } else if (viewType == ViewType.TOPHEADER.ordinal()) {

            // Wraps the caller's view instead of inflating one, so the top header shows whatever
            // content the caller put in it.
            return new TopHeaderHolder(headerView);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_interactive, parent, false);
            return new ItemHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Position 0 is the top header and has no data to bind; every later position binds
        // items[position - 1].
        if (position > 0) {
            ((BaseHolder) holder).bind(items.get(position - 1));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With items [header A, tile x], positions map 0 to TOPHEADER, 1 to HEADER and 2 to
        // CONTENT.
        if (position == 0) {
            return ViewType.TOPHEADER.ordinal();
        }
        else if (items.get(position - 1).isHeader) {
            return ViewType.HEADER.ordinal();
        } else {
            return ViewType.CONTENT.ordinal();
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the top header, so an empty items list still shows one row.
        return items.size() + 1;
    }

    abstract class BaseHolder extends RecyclerView.ViewHolder {
        public BaseHolder(View itemView) {
            super(itemView);
        }

        /**
         * Copies one row's data into the holder's views; TopHeaderHolder ignores it.
         */
        public abstract void bind(ItemData itemData);
    }

    class TopHeaderHolder extends BaseHolder {

        public TopHeaderHolder(View itemView) {
            super(itemView);

        }

        @Override
        public void bind(ItemData itemData) {
        }
    }

    class HeaderHolder extends BaseHolder {

        public final TextView title;

        public HeaderHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.textView);
        }

        @Override
        public void bind(ItemData itemData) {
            title.setText(itemData.title);
        }
    }


    class ItemHolder extends BaseHolder {

        public final ImageView badge;
        public final TextView title;
        public final ImageView icon;

        public ItemHolder(View view) {
            super(view);
            badge = (ImageView) view.findViewById(R.id.has_new_content);
            title = (TextView) view.findViewById(R.id.textView);
            icon = (ImageView) view.findViewById(R.id.imageView);
        }

        @Override
        public void bind(ItemData itemData) {

            this.title.setText(itemData.title);
            // A recycled holder may still have a Picasso load pending from its previous item.
            // Cancelling first keeps that image off this tile, and the default drawable shows
            // until any new load finishes.
            Picasso.with(context).cancelRequest(this.icon);
            this.icon.setImageResource(itemData.iconRes);
            if (itemData.appId == 904) {


            } else if (itemData.appId == 906) {
                //小圆点显示
                XSTMessageSession xstsession = XSTMessageSession.findExamineSession(false);
                // For appId 906 and 105 the badge also turns on when the matching session has
                // unread messages. The flag is stored on the ItemData and is never turned off
                // here; the fragment's click handler resets it.
                if (xstsession != null && xstsession.newmsgCount > 0) {
                    itemData.hasNew = true;

                }
            } else if (itemData.appId == 105) {
                //小圆点显示
                XSTMessageSession xstsession = XSTMessageSession.findFormSession(false);
                if (xstsession != null && xstsession.newmsgCount > 0) {
                    itemData.hasNew = true;

                }
            }

            if (itemData.hasNew) {
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.GONE);
            }
            // One listener serves every tile, so the tag is how it finds which ItemData was
            // tapped.
            itemView.setOnClickListener(itemData.clickListener);
            itemView.setTag(itemData);
            // A non-blank remote icon URL replaces the default drawable, which stays visible as
            // the placeholder while loading.
            if (!CommonUtils.isBlank(itemData.iconUrl)) {
                Picasso.with(context).load(itemData.iconUrl).placeholder(itemData.iconRes).into(icon);
            }

        }
    }

    /**
     * Mutable record for one row. Header rows use only isHeader and title, and tiles use the rest.
     * count is a per-app counter that the fragment loads and saves, and hasNew drives the badge.
     */
    public static class ItemData {
        public boolean isHeader;
        public String title;
        public int appId;
        public String iconUrl;
        public String url;
        public String schoolId = "";
        public String schoolName = "";

        @DrawableRes
        public int iconRes = R.drawable.interactive_def;

        public boolean hasNew = false;

        public int count;

        public View.OnClickListener clickListener;
        public int order;
        public String typeName;
        public String typeId;

        /**
         * Builds a header row carrying only a title; every other field keeps its default.
         */
        public static ItemData createHeader(String title) {
            ItemData itemData = new ItemData();
            itemData.isHeader = true;
            itemData.title = title;
            return itemData;
        }
    }
}
