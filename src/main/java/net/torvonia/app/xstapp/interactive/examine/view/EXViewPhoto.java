/*
 * A photo field that holds a row of thumbnails, each keeping the path of one image. The select
 * button only reports action code 1 to the listener, and images enter through addPhoto. Tapping a
 * thumbnail opens it full screen, and its delete control removes the row. The image container's
 * children are the only state: the count, the JSON value and the validity check all read them.
 */
package net.torvonia.app.xstapp.interactive.examine.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.ImageViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class EXViewPhoto
	extends EXView
	implements View.OnClickListener
{
	public View selectButton;

	private LinearLayout imageContainer;
	private View rootView;
	private TextView titleView;

	public EXViewPhoto(Context context, ViewOptions opt) {

		super(context, opt);
	}


	@Override
	protected void init() {
		rootView = LayoutInflater.from(getContext()).inflate(R.layout.exview_photo, null);
		imageContainer = (LinearLayout) rootView.findViewById(R.id.images);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		addView(rootView, params);
		selectButton = rootView.findViewById(R.id.select);
		selectButton.setOnClickListener(this);

		String title=options.title;
		if (options.required) {
			title += "<font color=\"#aa2222\">*</font>";
		}
		titleView = (TextView) rootView.findViewById(R.id.title);
		titleView.setText(Html.fromHtml(title));
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.select) {
			if(listener!=null){
				// Passes this view with code 1; choosing images and calling addPhoto is left to
				// the listener.
				listener.onAction(this,1);
			}
		}
	}

	/*获取选中图片个数*/
	public int getSelectImageCount() {
		// Counts child rows, that is, the photos added and not yet deleted.
		return imageContainer.getChildCount();
	}


	/**
	 * Holds one row's path and handles its taps; it is stored as the row's tag so getValue can
	 * find the path again.
	 */
	private class PhotoHolder
			implements  View.OnClickListener
	{
		private View itemView;
		private String imagePath;
		public PhotoHolder(View v){
			itemView=v;
			itemView.findViewById(R.id.del).setOnClickListener(this);
			itemView.setOnClickListener(this);
		}
		@Override
		public void onClick(View view) {
			if(view.getId()==R.id.del){
				imageContainer.removeView(itemView);
			}else if(view==itemView){
				// Casts the context to Activity, so this view must be created with an Activity
				// context.
				ImageViewActivity.start((Activity)getContext(),imagePath,new Point(0,0));
			}
		}
	}

	/*添加图片*/
	public void addPhoto(String imgPath) {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.item_imageselect, null);
		PhotoHolder holder=new PhotoHolder(view);
		Timber.d("addphoto:%s", imgPath);
		ImageView img = (ImageView) view.findViewById(R.id.imageView);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Picasso loads asynchronously, so the thumbnail may appear after the row is already in
		// the container.
		Picasso.with(getContext()).load(imgPath).into(img);
		holder.imagePath=imgPath;
		view.setTag(holder);
		imageContainer.addView(view,params);
	}

	@Override
	public List<JSONObject> getValue()
	{
		try {
			JSONArray arr=new JSONArray();
			for(int i = 0;i < imageContainer.getChildCount();i++){
				View v= imageContainer.getChildAt(i);
				// Rows without a PhotoHolder tag are skipped. With two photos, the result is
				// options [{value:path1},{value:path2}].
				if(v.getTag() instanceof PhotoHolder){
					PhotoHolder holder=(PhotoHolder)v.getTag();
					JSONObject obj=new JSONObject();
					obj.put("value",holder.imagePath);
					arr.put(obj);
				}
			}
			// Written into options.json in place, and that object is returned as the
			// single-element list.
			options.json.put("options", arr);
		} catch (Exception e) {
			e.printStackTrace();
		}

		List<JSONObject> objectList=new ArrayList<>();
		objectList.add(options.json);
		return objectList;
	}


	@Override
	public boolean isValid() {
		if (!options.required) {
			return true;
		}

		// A required field needs at least one photo, and an optional one is always valid.
		return imageContainer.getChildCount() > 0;
	}
}
