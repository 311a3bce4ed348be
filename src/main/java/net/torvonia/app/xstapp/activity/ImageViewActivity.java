/*
 * Shows images full-screen in a swipeable pager, one zoomable page each. onCreate fills the shared
 * images list from one of three intent inputs: a message uuid, whose session's image messages are
 * collected and the pager opened on that message; a single path with width and height; or an
 * "images" JSON array of path/w/h objects. ImagePagerAdapter reads that list to build an
 * ImageViewFrgment for each position, passing path and size through fragment arguments. Each
 * fragment loads its picture with Picasso, shrinking very large ones, and adds pinch zoom via
 * PhotoViewAttacher. A tap closes the activity, and a long press opens a context menu when the
 * static flag allows it.
 */
package net.torvonia.app.xstapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.manager.FileHelper;
import net.torvonia.app.xstapp.model.XSTMessage;
import net.torvonia.app.xstapp.model.XSTMessageSession;
import net.torvonia.app.xstapp.utils.CommonUtils;
import net.torvonia.app.xstapp.utils.FileHashUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewActivity extends AppCompatActivity implements View.OnCreateContextMenuListener {
  
  /**
   * Opens the viewer on one image. p carries its pixel width in x and height in y, which the page
   * later uses to decide whether to downscale. A blank path starts nothing.
   */
  public static void start(Activity context,String path,Point p){
    if (CommonUtils.isBlank(path))return;
    Intent intent = new Intent(context, ImageViewActivity.class);
    intent.putExtra("path", path);
    intent.putExtra("w", p.x);
    intent.putExtra("h", p.y);
    context.startActivity(intent);
  }

  /**
   * Opens the viewer on the image of the message with this uuid, so the user can swipe through the
   * other images of its session.
   */
  public static void start(Activity context,String uuid){
    Intent intent = new Intent(context, ImageViewActivity.class);
    intent.putExtra("uuid", uuid);
    context.startActivity(intent);
  }

  // Context menu actions are only offered when images were opened from a message
  private static boolean enableContextMenu;
  private ViewPager viewPager;
  /**
   * Backing list read live by the adapter and the page counter; each intent branch appends to it
   * before calling setAdapter.
   */
  private List<ImageInfo> images;
  private ImagePagerAdapter adapter;
  /**
   * Shows the one-based current page over the total, e.g. "3/5".
   */
  private TextView countView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_image_view);
    images=new ArrayList<>();
    viewPager=(ViewPager)findViewById(R.id.pager);
    adapter=new ImagePagerAdapter(getSupportFragmentManager());
    countView=(TextView)findViewById(R.id.count);
    String uuid=getIntent().getStringExtra("uuid");
    // Reset on every creation because the flag is static and shared with the nested fragment
    // class; only the uuid branch turns it on.
    enableContextMenu=false;
    if (uuid!=null){
      XSTMessage msg=XSTMessage.findByUUID(uuid);
      enableContextMenu=true;
      List<XSTMessage> imgMsgs;
      if (msg.sessionType==XSTMessageSession.TYPE_NOTICE||msg.sessionType==XSTMessageSession.TYPE_ATTEND){
        imgMsgs=XSTMessage.findImageNotification(msg.xstSessionId);
      }else {
        imgMsgs= XSTMessage.findByMessageType(msg.xstSessionId,XSTMessage.TYPE_IMAGE);
      }
      ImageInfo current=null;
      for (XSTMessage xstMessage:imgMsgs){
        // Messages with neither a local file path nor a URL are skipped, so positions in images
        // need not match positions in imgMsgs.
        if (!CommonUtils.isBlank(getImagePath(xstMessage))){
          ImageInfo info=new ImageInfo(getImagePath(xstMessage),new Point(xstMessage.imageWidth,xstMessage.imageHeight));
          images.add(info);
          // The opened message's entry becomes the starting page; its position is looked up after
          // the loop.
          if (uuid.equals(xstMessage.uuid)){
            current=info;
          }
        }
      }
      viewPager.setAdapter(adapter);
      int index = images.indexOf(current);
      // Passing false skips the scroll animation, so the pager appears already on the opened
      // image. For example, index 2 of 5 images shows "3/5".
      viewPager.setCurrentItem(index,false);
      countView.setText((index+1)+"/"+images.size());
    }
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageSelected(int position) {
        // position is zero-based, so the first page reads "1/n".
        countView.setText((position+1)+"/"+images.size());
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });
    String path=getIntent().getStringExtra("path");
    int w=getIntent().getIntExtra("w",0);
    int h=getIntent().getIntExtra("h",0);
    if (path!=null){
      // Hides the view with id top for a single-image launch.
      findViewById(R.id.top).setVisibility(View.GONE);
      images.add(new ImageInfo(path,new Point(w,h)));
      viewPager.setAdapter(adapter);
    }
    // This local String shadows the images field, which is why the loop below writes through
    // this.images.
    String images=getIntent().getStringExtra("images");
    if (!TextUtils.isEmpty(images)){
      try {
        JSONArray array=new JSONArray(images);
        for (int i=0;i<array.length();i++){
          JSONObject o=array.optJSONObject(i);
          path=o.optString("path");
          // optInt returns 0 for a missing key, so an entry without w or h counts as small and is
          // later loaded without resizing.
          w=o.optInt("w");
          h=o.optInt("h");
          this.images.add(new ImageInfo(path,new Point(w,h)));
        }
        viewPager.setAdapter(adapter);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Prefers the local file path, falls back to the remote URL, and returns null when both are
   * blank.
   */
  public String getImagePath(XSTMessage msg){
    return !CommonUtils.isBlank(msg.filePath)?msg.filePath:!CommonUtils.isBlank(msg.fileUrl)?msg.fileUrl:null;
  }

  public static class ImageViewFrgment extends Fragment {
    private ImageView photoView;
    private PhotoViewAttacher attacher;

    /**
     * Values go through the arguments bundle rather than fields so the framework can restore them
     * when it recreates the fragment.
     */
    public static ImageViewFrgment newInstance(ImageInfo info){
      ImageViewFrgment fragment=new ImageViewFrgment();
      Bundle bundle=new Bundle();
      bundle.putString("path",info.path);
      bundle.putInt("w",info.size.x);
      bundle.putInt("h",info.size.y);
      fragment.setArguments(bundle);
      return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view=inflater.inflate(R.layout.fragment_imageview,container,false);
      photoView=(ImageView)view.findViewById(R.id.iv_photo);
      attacher = new PhotoViewAttacher(photoView);
      // Minimum, medium and maximum zoom factors used by double-tap and pinch.
      attacher.setScaleLevels(0.5f,1f,4f);
      attacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
        @Override
        public void onViewTap(View view, float v, float v1) {
          // Any single tap on the image closes the whole viewer, not just this page.
          getActivity().finish();
        }
      });
      attacher.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          // Showing the menu from the image walks up to the root view registered below, so
          // onCreateContextMenu receives that root.
          getActivity().openContextMenu(v);
          return false;
        }
      });

      registerForContextMenu(view);

      String path=getArguments().getString("path");
      String url=path;
      // Picasso needs a URI, so a plain file path gets a file: scheme while http and https URLs
      // pass through unchanged.
      if (!path.startsWith("http")){
        url="file:"+path;
      }
      int w=getArguments().getInt("w",0);
      int h=getArguments().getInt("h",0);
      // The tag sits on the root because that is the view registered for the context menu, which
      // reads the path back from it.
      view.setTag(new ImageInfo(path,new Point(w,h)));
      Timber.d("%s:%s", "ImageViewActivity", "w:"+w+"  h:"+h);

      // Images under 2048 on both sides load at full size; a size of 0 (unknown) also lands here.
      if (w<2048&&h<2048){
        Picasso.with(getActivity()).load(url).placeholder(R.drawable.load_default).error(R.drawable.ic_delete_forever_white_36dp).into(photoView, new Callback() {
          @Override
          public void onSuccess() {
            // update() recomputes the zoom matrix for the newly set drawable so it fits the view.
            attacher.update();
          }

          @Override
          public void onError() {

          }
        });
      }else {
        // Scale the longer side down to 2048 and keep the aspect ratio
        final int MAX=2048;
        // Trace: 4000x3000 takes w>=h, giving scaledH=2048/4000*3000=1536 and w1=2048, then
        // h1=1536. 3000x4000 takes the else branch, then w1=1536 while h1 stays 2048. A square
        // 3000x3000 gives 2048x2048.
        int w1;
        int h1=MAX;
        int scaledH;
        if (w>=h){
          scaledH=(int)((float)MAX/(float)w*h);
          w1=MAX;
        }else {
          w1=0;
          scaledH=0;
        }
        if (h>w){
          w1=(int)((float)MAX/(float)h*w);
        }else {
          h1=scaledH;
        }
        Timber.d("w:%d h:%d", w1, h1);
        // onlyScaleDown keeps Picasso from enlarging a decoded bitmap that is already smaller than
        // the target.
        Picasso.with(getActivity()).load(url).placeholder(R.drawable.load_default).error(R.drawable.ic_delete_forever_white_36dp).resize(w1,h1).onlyScaleDown().into(photoView, new Callback() {
          @Override
          public void onSuccess() {
            attacher.update();
          }

          @Override
          public void onError() {

          }
        });
      }

      return view;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      // The flag is read as a static because this static nested class has no reference to the
      // activity instance.
      if (!enableContextMenu)return;
      if (v.getTag() instanceof ImageInfo){
        final ImageInfo info=(ImageInfo)v.getTag();
        menu.add(Menu.NONE, 1, Menu.NONE, "转发").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            // Forwarding needs the stored message, found again by its file path, to hand to the
            // contact picker.
            XSTMessage msg=XSTMessage.findByFile(info.path);
            ContactSelectMainActivity.sendMessage(getActivity(),msg);
            return false;
          }
        });
        menu.add(Menu.NONE, 2, Menu.NONE, "分享").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            XSTApp.instance.getNotifier().shareImage(getActivity(),info.path,null);
            return false;
          }
        });
        menu.add(Menu.NONE, 3, Menu.NONE, "保存到相册").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            // If nothing exists at the path (for example a remote URL), the notifier first saves
            // the message's image and the callback registers the resulting file. An existing local
            // file is registered with the gallery directly.
            File f=new File(info.path);
            if (!f.exists()){
              XSTMessage msg=XSTMessage.findByFile(info.path);
              XSTApp.instance.getNotifier().saveToGallery(msg, new FileHelper.FileCallback() {
                @Override
                public void onFinished(boolean isSuccess, String path, Exception e) {
                  if (isSuccess) {
                    FileHashUtils.addToGallery(new File(path));
                    Toast.makeText(getActivity(), "已保存到系统相册", Toast.LENGTH_SHORT).show();
                  } else {
                    Toast.makeText(getContext(), "保存到系统相册失败:" + e, Toast.LENGTH_SHORT).show();
                  }
                }
              });
            }else {
              FileHashUtils.addToGallery(f);
              Toast.makeText(getActivity(), "已保存到系统相册", Toast.LENGTH_SHORT).show();
            }

            return false;
          }
        });
      }
    }

    @Override
    public void onDestroyView() {
      super.onDestroyView();
      // Releases the attacher's hold on the destroyed view; the next onCreateView creates a new
      // one.
      attacher.cleanup();
      Timber.d("onDestroyView");
    }
  }

  /**
   * Builds pages on demand from the activity's images list, so its count tracks that list.
   */
  public class ImagePagerAdapter extends FragmentPagerAdapter{

    public ImagePagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      return ImageViewFrgment.newInstance(images.get(position));
    }

    @Override
    public int getCount() {
      return images.size();
    }

  }

  /**
   * Path or URL of an image plus its pixel size, with x the width and y the height.
   */
  static class ImageInfo{
    public String path;
    public Point size;
    public ImageInfo(String path, Point size) {
      this.path = path;
      this.size = size;
    }
  }
}
