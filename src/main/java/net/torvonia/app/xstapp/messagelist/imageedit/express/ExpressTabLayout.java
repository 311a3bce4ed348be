/*
 * A horizontal RecyclerView that acts as a tab strip for a ViewPager whose adapter is an
 * ExpressPagerAdapter. setupWithViewPager checks the adapter, sets the tab width once from the
 * screen width, installs the tab adapter and registers this view as a page-change listener.
 * Selecting a page records its index, rebinds all tabs so the accent background moves, and scrolls
 * to that tab. Tapping a tab reads its position tag and sets the pager's current item, which in
 * turn fires onPageSelected. Each tab's icon comes from the pager adapter.
 */
package net.torvonia.app.xstapp.messagelist.imageedit.express;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Locale;

import net.torvonia.app.xstapp.R;

public class ExpressTabLayout extends RecyclerView implements ViewPager.OnPageChangeListener{

    private ViewPager viewPager;
    ExpressPagerAdapter pagerAdapter;

    private TabAdapter tabAdapter;
    private LinearLayoutManager layoutManager;

    /**
     * Index of the highlighted tab; bindHolder compares it with each position to choose the accent
     * or black background.
     */
    private int selectedPosition = 0;
    int itemWidth = 0; // tab 的宽度

    public ExpressTabLayout(Context context) {
        super(context);
        init(context);
    }

    public ExpressTabLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        layoutManager = new LinearLayoutManager(context, LinearLayout.HORIZONTAL, false);
        setLayoutManager(layoutManager);
        setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Must be called after the ViewPager has its adapter, or it throws. The tab width is computed
     * only here, so a later change in page count keeps the old width.
     */
    public void setupWithViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        if (viewPager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager的adapter为null");
        }

        if (! (viewPager.getAdapter() instanceof ExpressPagerAdapter)) {
            throw new IllegalStateException("必须使用 ExpressPagerAdapter");
        }

        this.pagerAdapter = (ExpressPagerAdapter) viewPager.getAdapter();
        getItemWidth();
        tabAdapter = new TabAdapter();
        setAdapter(tabAdapter);

        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        selectedPosition = position;
        tabAdapter.notifyDataSetChanged();
        layoutManager.scrollToPosition(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void getItemWidth() {
        // With no pages, itemWidth stays 0, and the division below is never reached, so it cannot
        // divide by zero.
        if (pagerAdapter.getCount() == 0) {
            return;
        }
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point windowSize = new Point();
        wm.getDefaultDisplay().getSize(windowSize);
        // With more than five pages, each tab is a sixth of the screen width and the strip
        // scrolls; otherwise the pages share the width evenly. On a 1080-pixel-wide display, 8
        // pages give 180 pixels per tab and 3 pages give 360.
        if (pagerAdapter.getCount() > 5) {
            itemWidth = windowSize.x / 6;
        } else { // 不多于5个，正常排开
            itemWidth = windowSize.x / pagerAdapter.getCount();
        }
    }

    class TabAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((TabHolder) holder, position);
        }

        public TabHolder createHolder(ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(parent.getContext());

            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                    itemWidth, RecyclerView.LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(layoutParams);
            // A 20-pixel padding on every side insets the icon within its tab.
            imageView.setPadding(20, 20, 20, 20);

            return new TabHolder(imageView);
        }

        public void bindHolder(TabHolder holder, int position) {
            // Sources are tried in order: a resource id other than -1, then a non-empty file path,
            // then a non-empty asset name. The base adapter returns -1 and empty strings, so a
            // subclass overrides one of these to supply icons.
            if (pagerAdapter.getIconRes(position) != -1) {
                holder.imageView.setImageResource(pagerAdapter.getIconRes(position));
            } else if (! TextUtils.isEmpty(pagerAdapter.getFilePath(position))) {
                File file = new File(pagerAdapter.getFilePath(position));
                // An existing local file is loaded as a File; otherwise the path string goes to
                // Picasso unchanged, and Picasso parses it as a Uri.
                if (file.exists()) {
                    Picasso.with(getContext()).load(file).into(holder.imageView);
                } else {
                    Picasso.with(getContext()).load(pagerAdapter.getFilePath(position)).into(holder.imageView);
                }

            } else if (! TextUtils.isEmpty(pagerAdapter.getAssetName(position))) {
                String url = String.format(Locale.CHINA, "file:///android_asset/%s", pagerAdapter.getAssetName(position));
                Picasso.with(getContext()).load(url).into(holder.imageView);
            }
            if (selectedPosition == position) {
                holder.itemView.setBackgroundColor(ExpressTabLayout.this.getResources().getColor(R.color.colorAccent));
            } else {
                holder.itemView.setBackgroundColor(Color.BLACK);
            }
            // The position tag is what TabHolder.onClick reads to switch pages.
            holder.itemView.setTag(position);
        }

        @Override
        public int getItemCount() {
            return pagerAdapter.getCount();
        }

    }

    class TabHolder extends RecyclerView.ViewHolder implements OnClickListener {

        ImageView imageView;

        TabHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Only Integer tags switch pages; setCurrentItem triggers onPageSelected, which then
            // moves the highlight.
            Object position = v.getTag();
            if (position instanceof Integer) {
                viewPager.setCurrentItem((Integer) position);
            }
        }
    }
}
