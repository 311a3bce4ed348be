/*
 * A bottom popup for choosing photos. show2 loads the six newest gallery images as selectable
 * thumbnails next to the take, pick and cancel actions. Tapping a thumbnail toggles its selection,
 * up to maxCount. updateSendButtons then swaps the default action bar for a send bar that shows
 * the count and total file size. The send buttons pass either compressed copies or the original
 * paths to onPhotosSelected, while take and pick only forward to the listener.
 */
package net.torvonia.app.xstapp.interactive.examine.view;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.utils.CommonUtils;

import timber.log.Timber;

public class PhotoSelectPopup
		implements View.OnClickListener
{
	private Context context;
	private PopupWindow popupWindow;
	private View popupView;
	private LinearLayout imageContainer;
	private PhotoSelectListener listener;
	private List<PhotoItem> items=new ArrayList<>();
	/**
	 * Upper limit on selected thumbnails, checked in PhotoItem.onClick whenever an item is
	 * selected.
	 */
	public int maxCount=9;
	public PhotoSelectPopup(Context ctx){
		this.context=ctx;
		popupView= LayoutInflater.from(ctx).inflate(R.layout.popup_selectphoto,null);
		popupWindow = new PopupWindow(popupView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(R.style.anim_menu_bottombar);
		popupWindow.getContentView().setFocusableInTouchMode(true);
		popupWindow.getContentView().setFocusable(true);

		BitmapDrawable bmp = new BitmapDrawable(ctx.getResources(), (Bitmap) null);
		// 设置弹出窗体的背景
		popupWindow.setBackgroundDrawable(bmp);
		popupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// A first menu key press, not a repeat, closes the popup and is consumed; every
				// other key is passed on.
				if ((keyCode == KeyEvent.KEYCODE_MENU)
						&& (event.getRepeatCount() == 0)
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					if (popupWindow != null && popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
					return true;
				}
				return false;
			}
		});
		popupView.findViewById(R.id.take).setOnClickListener(this);
		popupView.findViewById(R.id.pick).setOnClickListener(this);
		popupView.findViewById(R.id.cancel).setOnClickListener(this);
		popupView.findViewById(R.id.upphoto).setOnClickListener(this);
		popupView.findViewById(R.id.uprawphoto).setOnClickListener(this);
		imageContainer=(LinearLayout)popupView.findViewById(R.id.images);
	}

	public void setListener(PhotoSelectListener l){
		listener=l;
	}



/**
 *	 load gallery image and thumbnail
 */
	private void loadGalleryImages(){
		// Clears the old thumbnails and selections together, so each show starts with nothing
		// selected.
		imageContainer.removeAllViews();
		items.clear();
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
				MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.HEIGHT };
		ContentResolver cr = context.getContentResolver();
		// Sorted newest first by date added.
		Cursor cursor = cr.query(uri, projection, null,
				null, "date_added DESC");
		ArrayList<String> list=new ArrayList<>();

		if(cursor != null) {
			int count=0;
			while(cursor.moveToNext()) {

				// Columns are looked up by name on every row.
				String path=cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				int width=cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
				int height=cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
				addImageItem(path,width,height);
				Timber.d("path:%s", path);
				count++;
				// count reaches 6 after the sixth image, so at most six thumbnails are loaded.
				if (count>5)
					break;
			}
			cursor.close();
		}

	}

	private void addImageItem(String path,int width,int height){
		View view = LayoutInflater.from(context).inflate(R.layout.item_selectphoto, null);
		PhotoItem holder=new PhotoItem(view);
		holder.path=path;
		holder.height=height;
		holder.width=width;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		int tw=256;
		// Width is fixed at 256 px and height keeps the aspect ratio, so a 1024x768 image gives
		// 256x192. When the stored width is 0, a height of 0 is passed.
		Picasso.with(context).load(new File(path)).resize(tw,width>0?(int)((1.0f*tw/width)*height):0).into(holder.thumbnail);
		imageContainer.addView(view,params);
		items.add(holder);
		Timber.d("%s",path);

	}

	public void show2(View view){
		loadGalleryImages();
		popupView.findViewById(R.id.layout_sys).setVisibility(View.VISIBLE);
		popupView.findViewById(R.id.layout_gal).setVisibility(View.GONE);
		popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Recounts the selection from items on every call instead of keeping a running counter.
	 */
	void updateSendButtons()
	{
		int count=0;
		for(PhotoItem i:items){
			if(i.selected){
				count++;
			}
		}

		// With any selection, the send bar replaces the default bar; with none, the default bar
		// comes back.
		if(count>0){
			popupView.findViewById(R.id.layout_sys).setVisibility(View.GONE);
			popupView.findViewById(R.id.layout_gal).setVisibility(View.VISIBLE);
			TextView upButton=(TextView)popupView.findViewById(R.id.tv_photo);
			TextView upRawButton=(TextView)popupView.findViewById(R.id.tv_rawphoto);
			upButton.setText("发送" + count + "张图片");
			upRawButton.setText("发送" + count + "张原图");

			// Sums the original files' lengths. The raw button first shows only the count, and the
			// size is appended only if this sum and its formatting succeed.
			long fileLength=0;

			try {
				//换算文件大小
				for(PhotoItem i:items){
					if(i.selected){
						File f=new File(i.path);
						fileLength+=f.length();
					}
				}
				String fs= CommonUtils.formatFileSize(fileLength);
				upRawButton.setText("发送" + count + "张原图(" + fs + ")");
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
		else{
			popupView.findViewById(R.id.layout_sys).setVisibility(View.VISIBLE);
			popupView.findViewById(R.id.layout_gal).setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View view) {
		if(view.getId()==R.id.take){
			if (listener!=null)
				listener.onTakePhoto();
			if (popupWindow.isShowing())
				popupWindow.dismiss();
		}else if (view.getId()==R.id.pick){
			if (listener!=null)
				listener.onPickFromGallery();
			if (popupWindow.isShowing())
				popupWindow.dismiss();
		}
		//compressed image
		else if (view.getId()==R.id.upphoto){
			// Each selected image is saved through the notifier with its recorded width and
			// height; any save that returns null is left out of the list.
			popupWindow.dismiss();
			List<String> list=new ArrayList<>();
			for (PhotoItem item:items){
				if (item.selected){
					Uri uri=Uri.fromFile(new File(item.path));
					String p= XSTApp.instance.getNotifier().saveImage(uri,1024,null,true,new Point(item.width,item.height));
					if (p!=null)
						list.add(p);
				}
			}
			if (listener!=null)
				listener.onPhotosSelected(list);
		}
		//original image
		else if (view.getId()==R.id.uprawphoto){
			popupWindow.dismiss();
			List<String> list=new ArrayList<>();
			for (PhotoItem item:items){
				if (item.selected){
					// Original file paths are passed unchanged, with no copying.
					list.add(item.path);
				}
			}
			if (listener!=null)
				listener.onPhotosSelected(list);
		}
		//cancel
		else if (view.getId()==R.id.cancel){
			if (popupWindow.isShowing())
				popupWindow.dismiss();
		}
	}

	private class PhotoItem implements View.OnClickListener{
		private View itemView;
		private ImageView thumbnail;
		/**
		 * Marker shown on the thumbnail while the item is selected.
		 */
		public View tagView;

		public String path;
		public int width;
		public int height;
		public boolean selected=false;
		public PhotoItem(View view){
			itemView=view;
			itemView.setOnClickListener(this);
			thumbnail=(ImageView)itemView.findViewById(R.id.imageView);
			tagView=itemView.findViewById(R.id.tag);
		}

		@Override
		public void onClick(View view) {
			// The limit is checked only when selecting, and deselecting is always allowed. With
			// maxCount 9 and nine selected, another tap shows a toast and changes nothing.
			if(!selected){
				int count=0;
				for(PhotoItem i:items){
					if(i.selected){
						count++;
					}
				}
				Timber.d("count:%d  max:%d",count,maxCount);
				if(count>=maxCount){
					Toast.makeText(context,"图片已到达上限",Toast.LENGTH_SHORT).show();
					return;
				}
			}
			selected=!selected;
			if(selected){
				tagView.setVisibility(View.VISIBLE);
			}else{
				tagView.setVisibility(View.GONE);
			}
			// Refreshes the send bar after every toggle so its count and size stay current.
			updateSendButtons();
		}
	}

	public interface PhotoSelectListener{
		void onTakePhoto();
		void onPickFromGallery();
		void onPhotosSelected(List<String> list);
	}
}
