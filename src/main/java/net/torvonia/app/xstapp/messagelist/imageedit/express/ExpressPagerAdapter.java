package net.torvonia.app.xstapp.messagelist.imageedit.express;

import android.support.annotation.DrawableRes;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * A pager adapter that also supplies a tab icon for each page. Subclasses override one getter. The
 * defaults, -1 and "", mean "no source", so ExpressTabLayout moves on to the next getter.
 */
public abstract class ExpressPagerAdapter extends FragmentPagerAdapter {

    public ExpressPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * 返回每个item的res资源id
     * @param position item的位置
     * @return drawable 的res id
     */
    @DrawableRes
    public int getIconRes(int position) {
        return -1;
    }

    /**
     * 返回每个item的file path
     * @param position item位置
     * @return file path
     */
    public String getFilePath(int position) {
        return "";
    }

    /**
     * 返回每个item的 asset name
     * @param position item位置
     * @return asset name
     */
    public String getAssetName(int position) {
        return "";
    }
}
