/*
 * Shows photos as one horizontal row of thumbnails, each with a check mark, and enables a confirm
 * view only while exactly one photo has been checked through this adapter. When the adapter is
 * attached it installs its own one-row horizontal grid layout manager, so the RecyclerView it is
 * set on takes that layout. Binding sizes each thumbnail from the screen width and the photo's
 * aspect ratio, then loads the compressed file with Picasso. Tapping the picture opens an image
 * editor when the context is a MessageListActivity and records the tapped position for
 * getSelectedPosition.
 */
package net.torvonia.app.xstapp.activity.photoalbum.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.activity.photoalbum.model.PhotoItem;
import net.torvonia.app.xstapp.messagelist.MessageListActivity;
import net.torvonia.app.xstapp.messagelist.imageedit.ImageEditActivity;

public class SelectPhotoAdapter extends RecyclerView.Adapter {
    private List<PhotoItem> photos;
    private Context context;
    private int screenWidth;
    private View confirmView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Starts at zero and changes only when a check mark is tapped in this adapter, so checks
     * already set on the items when the adapter is built are not counted.
     */
    private int checkedCount = 0;

    /**
     * Index of the last photo sent to the editor, found with indexOf, so it matches by id through
     * PhotoItem.equals and is -1 if the item is not in the list.
     */
    int selectedPosition;

    public SelectPhotoAdapter(List<PhotoItem> data, Context ctx, int screenWidth) {
        this.photos = data;
        this.context = ctx;
        this.screenWidth = screenWidth;
        // One row laid out horizontally, so items scroll sideways; it is applied to the
        // RecyclerView in onAttachedToRecyclerView.
        layoutManager = new GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false);
    }

    public void setConfirmView(View v) {
        confirmView = v;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((PhotoViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public PhotoViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(context).inflate(R.layout.item_selectphoto, parent, false);


        return new PhotoViewHolder(convertView);
    }

    public void bindItemViewHolder(PhotoViewHolder holder, int position) {
        PhotoItem item = photos.get(position);
        holder.photoView.setTag(item);
        holder.checkView.setTag(item);
        holder.checkView.setVisibility(View.VISIBLE);

        holder.checkView.setImageResource(item.isChecked() ? R.drawable.cloudfile_checked : R.drawable.cloudfile_unchecked);

        final int w;
        final int h;
        final int rw;
        final int rh;

        // The displayed height is a quarter of the screen width, while the decode size passed to
        // Picasso uses a third; a 1080 px screen gives h = 270 and rh = 360.
        h = screenWidth / 4;
        rh = screenWidth / 3;

        // keep the aspect ratio of the compressed image when there is one, else of the original
        if (item.compressHeight == 0) {
            // Integer math multiplies before dividing; a 4000x3000 original on a 1080 px screen
            // gives w = 4000*270/3000 = 360 and rw = 480.
            w = item.width * h / item.height;
            rw = item.width * rh / item.height;
        } else {
            w = item.compressWidth * h / item.compressHeight;
            rw = item.compressWidth * rh / item.compressHeight;
        }

        // cap very wide originals
        int newW = w;
        if (item.compressHeight==0) {
            // Runs at most once: a 3000x1000 original gives w = 810 and ratio 3.0, so newW becomes
            // 270*1.5 = 405, the ratio drops to 1.5 and the loop ends. Compressed images are never
            // capped.
            while ((float) newW / h > 2.2) {
                newW = (int) (h * 1.5);
            }
        }
        // Assumes the item layout places photoView inside a FrameLayout, since the cast needs
        // FrameLayout params.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.photoView.getLayoutParams();
        params.leftMargin = 10;
        params.topMargin = 5;
        params.bottomMargin = 5;
        params.width = newW;
        params.height = h;
        holder.photoView.setLayoutParams(params);
        // The file is always read from compressPath, decoded at rw x rh and then shown in the newW
        // x h view.
        Picasso.with(context).load(new File(item.compressPath)).resize(rw, rh).into(holder.photoView);
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return photos == null ? 0 : photos.size();
    }

    /**
     * Both image views share this listener, and each carries the bound PhotoItem as its tag, set
     * in bindItemViewHolder.
     */
    class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView photoView;
        ImageView checkView;

        PhotoViewHolder(View itemView) {
            super(itemView);

            photoView = (ImageView) itemView.findViewById(R.id.imageView);
            checkView = (ImageView) itemView.findViewById(R.id.tag);

            photoView.setOnClickListener(this);
            checkView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            // Ignores taps on a view that has not yet been bound to a PhotoItem.
            if (!(tag instanceof PhotoItem)) return;
            PhotoItem item = (PhotoItem) tag;
            if (v == photoView) {

                openImageEditor(item, checkView);
            } else if (v == checkView) {
                item.toggle();
                checkView.setImageResource(item.isChecked() ? R.drawable.cloudfile_checked : R.drawable.cloudfile_unchecked);
                if (item.isChecked()) {
                    checkedCount++;
                    Log.e("======","+++（"+checkedCount+"）");
                } else {
                    checkedCount--;
                    Log.e("======","---（"+checkedCount+"）");
                }
                if (confirmView != null) {
                    // Enabled only with exactly one checked photo; zero, or two or more, disable
                    // it.
                    confirmView.setEnabled(checkedCount == 1);
                }
            }
            // Rebinds every row after either kind of tap, which redraws all check icons.
            notifyDataSetChanged();
        }
    }

    private void openImageEditor(PhotoItem item, ImageView imageView) {
        // Only a MessageListActivity host can open the editor; in any other context the tap does
        // nothing here.
        if (context instanceof MessageListActivity) {
            selectedPosition = photos.indexOf(item);
            // Builds the media store content URI from the photo's id.
            Uri uri = Uri.parse("content://media/external/images/media/"+item.id);
            ImageEditActivity.start((MessageListActivity) context, uri);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }
}
