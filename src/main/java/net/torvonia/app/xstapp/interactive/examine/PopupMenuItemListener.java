/*
 * Sends the gallery and camera menu items to the activity's pickImage and takePhoto and reports
 * them as handled, returning false for any other item; the activity field must be set before a
 * click arrives.
 */
package net.torvonia.app.xstapp.interactive.examine;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import net.torvonia.app.xstapp.R;

class PopupMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    ExamineSubmitActivity activity;

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_pick) {
            activity.pickImage();
            return true;
        }
        if (item.getItemId() == R.id.action_take) {
            activity.takePhoto();
            return true;
        }
        return false;
    }
}
