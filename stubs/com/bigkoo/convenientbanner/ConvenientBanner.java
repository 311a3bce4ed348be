// Stand-in for ConvenientBanner: pages over a ViewPager with page dots, turned on a timer.
package com.bigkoo.convenientbanner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;

import java.util.List;

public class ConvenientBanner<T> extends FrameLayout {
    private final ViewPager pager;
    private final LinearLayout indicator;
    private int[] indicatorIds;
    private boolean turning;
    private long turningTime;

    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            int count = pager.getAdapter().getCount();
            if (count > 0) {
                // After the last page this jumps back to page 0, whereas ConvenientBanner by
                // default loops on through a wrapping pager, so the turn keeps going forward.
                pager.setCurrentItem((pager.getCurrentItem() + 1) % count);
            }
            postDelayed(this, turningTime);
        }
    };

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new LinearLayout(context);
        addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator();
            }
        });
    }

    /** Each page gets its own holder from the creator, filled with the page's item of data. */
    public ConvenientBanner<T> setPages(final CBViewHolderCreator creator, final List<T> data) {
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return data.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            @SuppressWarnings("unchecked")
            public Object instantiateItem(ViewGroup container, int position) {
                Holder<T> holder = (Holder<T>) creator.createHolder();
                View view = holder.createView(getContext());
                holder.UpdateUI(getContext(), position, data.get(position));
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        return this;
    }

    /** One dot per page: indicatorIds[0] for the others, indicatorIds[1] for the page shown. */
    public ConvenientBanner<T> setPageIndicator(int[] indicatorIds) {
        this.indicatorIds = indicatorIds;
        indicator.removeAllViews();
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            ImageView dot = new ImageView(getContext());
            dot.setPadding(padding, padding, padding, padding);
            indicator.addView(dot);
        }
        showIndicator();
        return this;
    }

    private void showIndicator() {
        for (int i = 0; i < indicator.getChildCount(); i++) {
            ((ImageView) indicator.getChildAt(i)).setImageResource(indicatorIds[i == pager.getCurrentItem() ? 1 : 0]);
        }
    }

    /**
     * A touch on the banner does not pause turning here, whereas ConvenientBanner stops turning on
     * touch-down and starts again on release while turning is on.
     */
    public void startTurning(long turningTime) {
        this.turningTime = turningTime;
        turning = true;
        removeCallbacks(turn);
        postDelayed(turn, turningTime);
    }

    public void stopTurning() {
        turning = false;
        removeCallbacks(turn);
    }

    public boolean isTurning() {
        return turning;
    }
}
