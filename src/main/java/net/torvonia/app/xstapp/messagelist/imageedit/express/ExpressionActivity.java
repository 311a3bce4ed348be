/*
 * Full-screen emoji picker started for a result: a ViewPager of ExpressFragment pages, one per
 * name in fileNames, with a fade transition on entry and exit. ExpressFragment sends item clicks
 * to this activity as its OnClickListener. A click whose view carries a Uri tag returns that Uri
 * as the result data with RESULT_OK, while back(View) returns RESULT_CANCELED.
 */
package net.torvonia.app.xstapp.messagelist.imageedit.express;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.torvonia.app.xstapp.R;

/**
 * 表情对话框，可以自定义表情，表情放到asset 中，
 * 文件名一定要为 emoji.png, emoji_1.png, emoji_2.png
 */
public class ExpressionActivity extends AppCompatActivity implements View.OnClickListener{

    private ViewPager viewPager;
    private ExpressTabLayout tabLayout;
    private ImageView backButton;
    private ExpressionPagerAdapter pagerAdapter;
    private List<String> fileNames;

    /**
     * The caller gets the picked emoji Uri in onActivityResult under requestCode; the fade
     * transition is applied right after launch.
     */
    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ExpressionActivity.class), requestCode);
        activity.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so these calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_expression);

        // fileNames is filled before the adapter is created, because getCount and getAssetName
        // read it.
        initFileNames();

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabLayout = (ExpressTabLayout) findViewById(R.id.expressTabLayout);
        backButton = (ImageView) findViewById(R.id.iv_back);
        pagerAdapter = new ExpressionPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        backButton.setColorFilter(Color.WHITE);
    }

    private void initFileNames() {
        if (fileNames == null) {
            fileNames = new ArrayList<>();
        }

        // With a bound of 1, only emoji.png is added; a higher bound would add emoji_1.png,
        // emoji_2.png and so on, one per extra page.
        for (int i = 0; i < 1; i++) {
            if (i == 0) {
                fileNames.add("emoji.png");
            } else {
                fileNames.add(String.format(Locale.CHINA, "emoji_%d.png", i));
            }
        }
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // Views without a Uri tag are ignored and the picker stays open.
        if (tag instanceof Uri) {
            Uri data = (Uri) tag;
            Intent intent = new Intent();
            intent.setData(data);
            setResult(RESULT_OK, intent);
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // When no result was set before finishing, the caller receives RESULT_CANCELED.
        finish();
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    public void back(View view) {
        setResult(RESULT_CANCELED);
        onBackPressed();
    }

    class ExpressionPagerAdapter extends ExpressPagerAdapter {

        ExpressionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public String getAssetName(int position) {
            return fileNames.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return super.getPageTitle(position);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets its own index, but every fragment fills its grid from the same
            // xst_emoji folder.
            return ExpressFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return fileNames.size();
        }
    }

}
