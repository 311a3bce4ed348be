/*
 * Shows every loaded photo in a three-column grid of square cells, each with a check mark. When
 * NewAlbumActivity delivers the photo list, it replaces photos and a new PhotoAdapter is attached;
 * the adapter made in onCreateView is not set on the RecyclerView. Taps on a check mark or on an
 * unchecked photo pass the photo and adapter to the OnPhotoClickListener. Tapping a checked photo
 * opens CompressActivity, and on result code 2016 its compressed path and size are stored on that
 * photo and the grid redraws.
 */
package net.torvonia.app.xstapp.activity.photoalbum.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CompressActivity;
import net.torvonia.app.xstapp.activity.photoalbum.NewAlbumActivity;
import net.torvonia.app.xstapp.activity.photoalbum.model.PhotoItem;

public class PhotoFragment extends Fragment {
    RecyclerView recyclerView;
    PhotoAdapter adapter;
    ArrayList<PhotoItem> photos = new ArrayList<>();

    /**
     * The adapter is passed so the receiver can refresh the grid after changing the photo.
     */
    public interface OnPhotoClickListener {
        void onItemClick(PhotoItem photo, RecyclerView.Adapter adapter);
    }

    OnPhotoClickListener listener;
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

        }
    };
    /**
     * Position in photos of the checked photo tapped last, read in onActivityResult.
     */
    int clickedIndex;
    int itemWidth;
    int itemHeight;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Point size = new Point();
        getActivity().getWindow().getWindowManager()
                .getDefaultDisplay().getSize(size);
        // Three square cells per row from the screen width less 20 px, e.g. 353 px on a 1080 px
        // screen.
        itemWidth = (size.x - 20) / 3;
        itemHeight = itemWidth;

        if (context instanceof NewAlbumActivity) {
            ((NewAlbumActivity) context).addLoadedListener(new NewAlbumActivity.OnPhotosLoadedListener() {
                @Override
                public void onPhotosLoaded(ArrayList<PhotoItem> photoItems) {
                    // Keeps a reference to the caller's list, so check and compress changes land
                    // on the same PhotoItem objects.
                    photos = photoItems;
                    // Needs onCreateView to have run, since recyclerView is set there.
                    adapter = new PhotoAdapter();
                    recyclerView.setAdapter(adapter);
                }
            });
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_photo, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new PhotoAdapter();

        return root;
    }

    public void setOnPhotoClickListener(OnPhotoClickListener listener) {
        this.listener = listener;
    }


    /**
     * Gives photoView a fixed itemWidth square, whatever size the layout gives it.
     */
    class PhotoGridViewHolder extends RecyclerView.ViewHolder {
        ImageView photoView;
        ImageView checkState;

        public PhotoGridViewHolder(View itemView) {
            super(itemView);
            photoView = (ImageView) itemView.findViewById(R.id.photoView);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
            photoView.setLayoutParams(layoutParams);

            checkState = (ImageView) itemView.findViewById(R.id.photo_checkstate);

        }
    }

    class PhotoAdapter extends RecyclerView.Adapter {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemViewHolder((PhotoGridViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        public PhotoGridViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            // Inflated with no parent, so the cell's size comes from the params set in the holder.
            View convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_padapter, null, false);
            return new PhotoGridViewHolder(convertView);
        }

        public void bindItemViewHolder(PhotoGridViewHolder holder, final int position) {
            final PhotoItem photo = photos.get(position);
            holder.checkState.setImageResource(photo.isChecked() ?
                    net.torvonia.app.xstapp.R.drawable.cloudfile_checked :
                    net.torvonia.app.xstapp.R.drawable.cloudfile_unchecked);

            // A photo with an empty path gets no image and no tap handler on the picture, but its
            // check mark still works.
            if (!TextUtils.isEmpty(photo.path)) {
                int width = itemWidth;
                int height = (int) (1.0f * photo.compressHeight / photo.compressWidth * itemWidth);
                // divide the item size until the width drops below 240
                int n = 1;
                // Divides the cell width by 1, 2, 3 and so on until it is under 240, e.g.
                // itemWidth 800 goes 800, 400, 266, 200; height keeps the compressed aspect ratio
                // at each step.
                while (width >= 240) {
                    width = itemWidth / n;
                    height = (int) (1.0f * photo.compressHeight / photo.compressWidth * itemWidth) / n;
                    n++;
                }
                Picasso.with(XSTApp.instance)
                        .load(new File(photo.compressPath))
                        .resize(width, height)
                        .into(holder.photoView);
                holder.photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A checked photo opens the compress screen and saves its position; an
                        // unchecked one goes to the listener.
                        if (photo.isChecked()) {
                            clickedIndex = position;
                            openCompress(photo.id);
                        } else {
                            listener.onItemClick(photo, adapter);
                        }
                    }
                });

            }

            // Check-mark taps always go to the listener, which must be set by then.
            holder.checkState.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(photo, adapter);
                }
            });
        }

        @Override
        public int getItemCount() {
            return photos.size();
        }
    }

    /**
     * Starting from the fragment routes the result to this fragment's onActivityResult with
     * request code 3.
     */
    public void openCompress(long id) {
        Uri uri = Uri.parse("content://media/external/images/media/" + id);
        Intent intent = new Intent(getActivity(), CompressActivity.class);
        intent.setData(uri);
        startActivityForResult(intent, 3);
    }

    /**
     * Redraws through the adapter field, which is replaced each time photos load.
     */
    public void refreshGrid() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3 comes from openCompress, and 2016 is the only result code acted on.
        if (requestCode == 3 && resultCode == 2016) {
            PhotoItem item = photos.get(clickedIndex);
            item.compressPath = data.getStringExtra("path");
            item.compressWidth = data.getIntExtra("w", itemWidth);
            // A missing height falls back to the original aspect ratio at the cell width, e.g. a
            // 4000x3000 photo with itemWidth 353 gives 264.
            item.compressHeight = data.getIntExtra("y", (int) (1.0f * item.height / item.width * itemWidth));
            adapter.notifyDataSetChanged();
        }
    }
}
