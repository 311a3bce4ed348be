/*
 * Shows a four-page swipeable guide on first launch, and otherwise forwards straight to login or
 * the main screen. onCreate checks the application's first-launch flag before building any pages.
 * GuidePagerAdapter adds and removes the page views as the ViewPager asks, and wires a click on
 * the last page that clears the flag and opens LoginActivity.
 */
package net.torvonia.app.xstapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;

public class GuiderActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private GuidePagerAdapter pagerAdapter;
    private int currentPage;
    private List<View> pages;
    private int screenWidth = 0;
    private int screenHeight = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guider);
        timber.log.Timber.e("onCreate");
        // Set before the first-launch check; the adapter's click handler later uses it to clear
        // the flag.
        app = (XSTApp) getApplication();
        // the guide is shown only on first start
        if(!app.isFirst()){
            // Returning users go to the main screen only when already logged in. This activity
            // then finishes and returns before any page is built, so pages stays null.
            if (!app.isLoggedIn()) {
                startActivity(new Intent(this,LoginActivity.class));
            } else {
                startActivity(new Intent(this,MainActivity.class));
            }
            finish();
            return;
        }
        Display display = getWindowManager().getDefaultDisplay();
        (getWindow().getAttributes()).width = display.getWidth() * 1;

        initPages();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    private void initPages(){
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Page order here is swipe order; the last entry is the one whose image ends the guide.
        pages = new ArrayList<View>();
        pages.add(layoutInflater.inflate(R.layout.ad1, null));
        pages.add(layoutInflater.inflate(R.layout.ad2, null));
        pages.add(layoutInflater.inflate(R.layout.ad3, null));
        pages.add(layoutInflater.inflate(R.layout.ad4, null));

        pagerAdapter = new GuidePagerAdapter(pages,this);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        highlightPage(position);
    }

    private void highlightPage(int index) {
        if(index >= 0 && index <= pages.size() - 1 && currentPage != index){
            return;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    List<ImageView> imageViews = new ArrayList<>();
    class GuidePagerAdapter extends PagerAdapter{
        //界面列表
        public List<View> pages;
        private Activity con;

        public GuidePagerAdapter(List<View> pages,Activity con) {
            this.pages = pages;
            this.con = con;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            // The page view is only detached, so the same view from the list is reattached when
            // the pager asks for that position again.
            container.removeView(pages.get(position));
        }

        @Override
        public int getCount() {

            if (pages != null) {
                return pages.size();
            }
            return 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // The view is inserted at index 0 of the container and returned as its own key, which
            // isViewFromObject compares by identity.
            container.addView(pages.get(position), 0);
            // When the last page is created, its image is found by searching the whole container
            // for imgPage and given the click that ends the guide.
            if (position == pages.size() - 1) {
                ImageView imageView = (ImageView) container.findViewById(R.id.imgPage);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is cleared before leaving, so the next launch skips the guide
                        // and goes to login or main.
                        markGuideShown();
                        Intent intent = new Intent(GuiderActivity.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        GuiderActivity.this.startActivity(intent);
                        GuiderActivity.this.finish();
                    }

                });
            }
            return pages.get(position);
        }

        private void markGuideShown(){
            app.setIsFirst(false);
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {

            return view == object;
        }

    }

    /**
     * Application instance, set in onCreate before any page exists.
     */
    XSTApp app = null;

}
