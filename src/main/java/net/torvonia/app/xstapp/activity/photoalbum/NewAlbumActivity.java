/*
 * Lets the user pick images from two tabs, a flat photo grid and an album view. onCreate reads an
 * optional selection limit and toast text from the intent and wires both fragments to one click
 * handler. It then starts a background thread that queries MediaStore for existing images, newest
 * first. When the query finishes, a Handler passes the list on the UI thread to each registered
 * OnPhotosLoadedListener. onPhotoChecked keeps selectedPhotos in step with each item's checked
 * state and refreshes both fragments. The done action returns the selection as a JSON array string
 * under "_select_photo".
 */
package net.torvonia.app.xstapp.activity.photoalbum;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.CenterTitleActivity;
import net.torvonia.app.xstapp.activity.photoalbum.fragment.AlbumfileFragment;
import net.torvonia.app.xstapp.activity.photoalbum.fragment.PhotoFragment;
import net.torvonia.app.xstapp.activity.photoalbum.model.PhotoItem;
import net.torvonia.app.xstapp.utils.ImageUtils;

import org.json.JSONArray;

public class NewAlbumActivity extends CenterTitleActivity {
    public final int tabPhoto=1;
    public final int tabAlbum=2;
    ViewPager viewPager;
    /**
     * The initial 5 is overwritten in onCreate, where a missing "limitCount" extra gives 0, which
     * onPhotoChecked treats as no limit.
     */
    int maxCount=5;//最多能选择几张
    ArrayList<PhotoItem> photos=new ArrayList<>();
    AlbumfileFragment albumFragment;
    PhotoFragment photoFragment;
    /**
     * Created as a field, so it is bound to the looper of the thread that builds the activity, the
     * UI thread. This lets the loader thread hand off the photos with message 1.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what==1){
                for (OnPhotosLoadedListener listener:loadedListeners){
                    listener.onPhotosLoaded(photos);
                }
            }
        }
    };
    /**
     * Holds the PhotoItem objects in the order they were checked; this order is the order of the
     * returned JSON array.
     */
    ArrayList<PhotoItem> selectedPhotos=new ArrayList<>();
    String toastMessage;
    /**
     * Starts the picker for a result, with a selection limit and the text to show when that limit
     * is reached.
     */
    public static void startWithLimit(Activity activity,int reqCode,int limit,String title){
        Intent intent=new Intent(activity,NewAlbumActivity.class);
        intent.putExtra("limitCount",limit);
        intent.putExtra("toast_message",title);
        activity.startActivityForResult(intent,reqCode);
    }

    /**
     * Sets no extras, so maxCount becomes 0 and selection is unlimited.
     */
    public static void start(Activity activity,int reqCode){
        Intent intent=new Intent(activity,NewAlbumActivity.class);
        activity.startActivityForResult(intent,reqCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_album);
        setupToolbar();
        setToolbarTitle("选择图片");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TabLayout tabLayout=(TabLayout)findViewById(R.id.tabLayout);
        maxCount=getIntent().getIntExtra("limitCount",0);
        toastMessage=getIntent().getStringExtra("toast_message");
        albumFragment=new AlbumfileFragment();
        photoFragment=new PhotoFragment();
        photoFragment.setOnPhotoClickListener(photoCheckListener);
        albumFragment.setListener(albumCheckListener);

        viewPager=(ViewPager)findViewById(R.id.viewpager);
        AlbumPagerAdapter pagerAdapter=new AlbumPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        loadAlbumPhotos();

    }

    PhotoFragment.OnPhotoClickListener photoCheckListener=new PhotoFragment.OnPhotoClickListener() {
        @Override
        public void onItemClick(PhotoItem item, RecyclerView.Adapter adapter) {
            onPhotoChecked(item,adapter);
        }
    };
    PhotoFragment.OnPhotoClickListener albumCheckListener=new PhotoFragment.OnPhotoClickListener() {
        @Override
        public void onItemClick(PhotoItem item, RecyclerView.Adapter adapter) {
            onPhotoChecked(item,adapter);
        }
    };
    private void onPhotoChecked(PhotoItem item,RecyclerView.Adapter adapter){
        // The limit only stops checking new items; unchecking is always allowed. With maxCount 5
        // and 5 selected, tapping an unchecked photo shows the toast and changes nothing, while
        // tapping a checked one unchecks it.
        if (maxCount>0&&!item.isChecked()&&selectedPhotos.size()>=maxCount){
            if (TextUtils.isEmpty(toastMessage)){
                Toast.makeText(this,"所选图片已超过"+maxCount+"张",Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(this,toastMessage,Toast.LENGTH_SHORT).show();
            }
            return;
        }
        item.toggle();
        if (item.isChecked()){
            selectedPhotos.add(item);
        }else {
            selectedPhotos.remove(item);
        }
        // Both fragments are refreshed so a photo's checked state shows the same in either tab.
        photoFragment.refreshGrid();
        albumFragment.refreshAdapter();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cs,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Page index 1 is the album tab, so Back goes to the fragment's own handling instead of
        // closing the picker.
        if (keyCode==KeyEvent.KEYCODE_BACK&&viewPager.getCurrentItem()==1){
            //在相册页时返回键交给相册页处理
            albumFragment.handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==android.R.id.home){
            // Finishing here sets no result, so the caller gets RESULT_CANCELED.
            finish();
        }else if (item.getItemId()==R.id.action_done){
            finishWithSelection();
        }
        return super.onOptionsItemSelected(item);
    }


    private void finishWithSelection(){
        // With nothing selected no result is set before finishing, so the caller sees
        // RESULT_CANCELED.
        if (selectedPhotos!=null&&selectedPhotos.size()>0){
            JSONArray jsonArray=new JSONArray();
            for (PhotoItem item:selectedPhotos){
                // Each item is stored as its toString() text, and the caller must parse that form
                // back.
                jsonArray.put(item.toString());
            }
            Intent intent=new Intent();
            intent.putExtra("_select_photo",jsonArray.toString());
            setResult(RESULT_OK,intent);
        }
        finish();
    }

    class AlbumPagerAdapter extends FragmentPagerAdapter{

        AlbumPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position==0){
                return photoFragment;
            }
            return albumFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation the pager reuses the restored fragments, so track those and give
            // them the listeners.
            Fragment fragment=(Fragment)super.instantiateItem(container,position);
            if (position==0){
                photoFragment=(PhotoFragment)fragment;
                photoFragment.setOnPhotoClickListener(photoCheckListener);
            }else {
                albumFragment=(AlbumfileFragment)fragment;
                albumFragment.setListener(albumCheckListener);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Two pages: position 0 is the photo grid and position 1 is the album view.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position==0){
                return "照片";
            }
            return "相册";
        }
    }

    private void loadAlbumPhotos(){
        new Thread(){
            @Override
            public void run() {
                Uri imageUri=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                String[] projection=new String[]{
                        MediaStore.Images.ImageColumns._ID,
                        MediaStore.Images.ImageColumns.DATA,
                        MediaStore.Images.ImageColumns.WIDTH,
                        MediaStore.Images.ImageColumns.HEIGHT,
                        MediaStore.Images.ImageColumns.DISPLAY_NAME,
                };
                // Sorting by DATE_ADDED descending puts the newest images first in the list sent
                // to listeners.
                Cursor cursor=getContentResolver().query(imageUri,projection,null,null,MediaStore.Images.ImageColumns.DATE_ADDED +" DESC");
                // With a null cursor the thread ends without sending the message, so listeners are
                // never notified.
                if (cursor==null)return;
                // A fresh list is assigned from the background thread and read by the handler only
                // after message 1.
                photos=new ArrayList<>();
                while (cursor.moveToNext()){
                    String filePath=cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                    if (TextUtils.isEmpty(filePath))continue;
                    File file=new File(filePath);
                    // Rows whose path is empty or whose file no longer exists are skipped.
                    if (!file.exists())continue;
                    PhotoItem albumFile=new PhotoItem();

                    albumFile.displayName=cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                    albumFile.id=cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                    albumFile.path=filePath;
                    // compressPath starts as the original path.
                    albumFile.compressPath=albumFile.path;
                    int widthIndex=cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH);
                    int heightIndex=cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT);
                    // If the width or height column is missing from the cursor, the size is read
                    // from the image file itself.
                    if (widthIndex==-1||heightIndex==-1){
                        int[] imageSize= ImageUtils.getImageSize(albumFile.path);
                        albumFile.width=imageSize[0];
                        albumFile.height=imageSize[1];
                    }else {
                        albumFile.width=cursor.getInt(widthIndex);
                        albumFile.height=cursor.getInt(heightIndex);
                    }
                    // Images with zero width or height are left out.
                    if (albumFile.width==0||albumFile.height==0){
                        continue;
                    }

                    photos.add(albumFile);
                }
                cursor.close();
                // Sent only after the cursor is closed and the list is complete.
                handler.sendEmptyMessage(1);
            }
        }.start();

    }

    /**
     * Listeners registered before loading ends all receive the same photos list.
     */
    List<OnPhotosLoadedListener> loadedListeners=new ArrayList<>(2);
    public void addLoadedListener(OnPhotosLoadedListener listener){
        loadedListeners.add(listener);
    }

    public interface OnPhotosLoadedListener{
        void onPhotosLoaded(ArrayList<PhotoItem> albumFiles);
    }
}
