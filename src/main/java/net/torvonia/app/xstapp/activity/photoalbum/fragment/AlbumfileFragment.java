/*
 * Groups loaded photos into folders by parent directory, shows the folders as a vertical list, and
 * opens a tapped folder's photos as a three-column grid of square cells. The shared viewMode field
 * (2 for folders, 1 for photos) is read when view holders are created, bound and counted, so every
 * mode change installs a new AlbumAdapter along with the matching layout manager. Taps on check
 * marks and on unchecked photos go to the listener given by setListener. Tapping a checked photo
 * starts CompressActivity with request code 3, and a result of 2016 writes the compressed path and
 * size onto that photo and redraws.
 */
package net.torvonia.app.xstapp.activity.photoalbum.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.torvonia.app.xstapp.R;
import net.torvonia.app.xstapp.XSTApp;
import net.torvonia.app.xstapp.activity.CompressActivity;
import net.torvonia.app.xstapp.activity.photoalbum.NewAlbumActivity;
import net.torvonia.app.xstapp.activity.photoalbum.model.PhotoFolder;
import net.torvonia.app.xstapp.activity.photoalbum.model.PhotoItem;

public class AlbumfileFragment extends Fragment {
    RecyclerView recyclerView;
    RecyclerView.Adapter adapter;
    List<PhotoItem> currentPhotos;
    LinearLayoutManager listLayoutManager;
    GridLayoutManager gridLayoutManager;
    /**
     * Position in currentPhotos of the checked photo tapped last, read back in onActivityResult.
     */
    int clickedIndex;
    int itemWidth;
    int itemHeight;

    // 2: folder list, 1: photos of the opened folder
    private int viewMode = 2;
    /**
     * Never cleared, so each groupIntoFolders call adds to the folders already found.
     */
    ArrayList<PhotoFolder> folders = new ArrayList<>();
    /**
     * Receives taps on unchecked photos and on check marks; it must be set before any such tap.
     */
    PhotoFragment.OnPhotoClickListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Point size = new Point();
        getActivity().getWindow().getWindowManager()
                .getDefaultDisplay().getSize(size);
        // Three square cells across from the screen width less 20 px; a 1080 px screen gives
        // (1080-20)/3 = 353.
        itemWidth = (size.x - 20) / 3;
        itemHeight = itemWidth;

        // Registers for the loaded photo list only under NewAlbumActivity; with any other host,
        // folders stays empty.
        if (context instanceof NewAlbumActivity) {
            ((NewAlbumActivity) context).addLoadedListener(new NewAlbumActivity.OnPhotosLoadedListener() {
                @Override
                public void onPhotosLoaded(ArrayList<PhotoItem> photoItems) {
                    groupIntoFolders(photoItems);
                }
            });
        }
    }

    /**
     * Walks the photos in the order given, so the first photo seen in a directory becomes that
     * folder's cover. Photos whose parent is null or not on disk are skipped. It ends by showing
     * the list, so recyclerView and listLayoutManager from onCreateView must already exist.
     */
    void groupIntoFolders(ArrayList<PhotoItem> photoItems) {

        for (PhotoItem item : photoItems) {
            File parent = new File(item.path).getParentFile();
            if (parent==null || !parent.exists()) continue;
            String parentPath = parent.getAbsolutePath();
            // A linear search, so grouping n photos into f folders costs about n*f path
            // comparisons.
            PhotoFolder folder = findFolderByPath(parentPath);
            if (folder == null) {
                folder = new PhotoFolder();
                folder.name = parent.getName();
                folder.path = parentPath;
                folder.cover = item;
                List<PhotoItem> value = new ArrayList<>();
                value.add(item);
                folder.photos = value;
                folders.add(folder);
            } else {
                folder.photos.add(item);
            }
        }
        setupRecyclerView();
    }

    private void setupRecyclerView() {

        recyclerView.setLayoutManager(listLayoutManager);
        // A fresh AlbumAdapter builds its rows for the current viewMode.
        adapter = new AlbumAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_albumfle, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
        listLayoutManager = new LinearLayoutManager(getActivity());
        // Both managers are kept so updateLayoutManager can swap between them as viewMode changes.
        gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        return root;
    }

    /**
     * Each mode change sets a new AlbumAdapter so that holders are created again for the current
     * mode, since AlbumViewHolder looks up its views by viewMode when constructed.
     */
    public void updateLayoutManager() {
        if (viewMode == 2) {

            recyclerView.setLayoutManager(listLayoutManager);
            adapter = new AlbumAdapter();
            recyclerView.setAdapter(adapter);
        } else if (viewMode == 1) {
            recyclerView.setLayoutManager(gridLayoutManager);
            adapter = new AlbumAdapter();
            recyclerView.setAdapter(adapter);
        }
    }

    //相册返回键处理
    public boolean handleBack() {
        // From a folder's photos it returns to the folder list and reports false; from the folder
        // list it finishes the host activity and reports true.
        if (viewMode == 1) {
            viewMode = 2;
            updateLayoutManager();
            return false;
        } else {
            getActivity().finish();
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on the compress screen started by openCompress with request code 3, and only
        // when it returns result code 2016.
        if (requestCode == 3 && resultCode == 2016) {
            // Uses the position saved when the checked photo was tapped.
            PhotoItem item = currentPhotos.get(clickedIndex);
            item.compressPath = data.getStringExtra("path");
            // Missing extras fall back to the cell width and to the original aspect ratio at that
            // width; a 4000x3000 photo with itemWidth 353 gives 3000/4000*353 = 264.
            item.compressWidth = data.getIntExtra("w", itemWidth);
            item.compressHeight = data.getIntExtra("y", (int) (1.0f * item.height / item.width * itemWidth));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Fields are filled by mode: folder rows get the icon, name and count views, photo cells get
     * photoView and checkState, and the rest stay null.
     */
    class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView folderName;
        TextView selectedCount;
        ImageView folderIcon;
        ImageView photoView;
        ImageView checkState;


        AlbumViewHolder(View itemView) {
            super(itemView);
            if (viewMode == 2) {
                folderIcon = (ImageView) itemView.findViewById(R.id.icon_folder);
                folderName = (TextView) itemView.findViewById(R.id.folder_name);
                selectedCount = (TextView) itemView.findViewById(R.id.selected_num);

                // Only folder rows are clickable as a whole; photo cells get their listeners in
                // bindItemViewHolder.
                itemView.setOnClickListener(this);
            } else if (viewMode == 1) {
                photoView = (ImageView) itemView.findViewById(R.id.photoView);

                // Forces a square itemWidth cell, whatever size the layout gives the view.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
                photoView.setLayoutParams(layoutParams);

                checkState = (ImageView) itemView.findViewById(R.id.photo_checkstate);

            }
        }

        @Override
        public void onClick(View view) {
            if (viewMode == 2 && view == itemView) {
                try {
                    // The tag is the PhotoFolder set during binding; a tag of another type is
                    // caught, printed and the tap ignored.
                    PhotoFolder folder = (PhotoFolder) view.getTag();
                    // Shares the folder's own list, so compress results written later change that
                    // folder's items directly.
                    currentPhotos = folder.photos;
                    viewMode = 1;
                    updateLayoutManager();
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Compares with TextUtils.equals, which treats two nulls as equal; returns null when no folder
     * matches.
     */
    private PhotoFolder findFolderByPath(String parentPath) {
        if (folders != null) {
            for (PhotoFolder f : folders) {
                if (TextUtils.equals(f.path, parentPath)) return f;
            }
        }
        return null;
    }

    class AlbumAdapter extends RecyclerView.Adapter {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemViewHolder((AlbumViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        /**
         * Folder rows inflate against the parent, while photo cells inflate with no parent and get
         * their photoView size in the holder. Returns null if viewMode is neither 1 nor 2.
         */
        public AlbumViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            if (viewMode == 2) {
                View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_afadapter, parent, false);
                return new AlbumViewHolder(convertView);
            } else if (viewMode == 1) {
                View convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_padapter, null, false);
                return new AlbumViewHolder(convertView);
            }
            return null;
        }

        public void bindItemViewHolder(AlbumViewHolder holder, final int position) {
            if (viewMode == 2) {
                final PhotoFolder folder = folders.get(position);
                holder.folderName.setText(folder.name);
                int width = folder.cover.width;
                int height = folder.cover.height;
                // shrink the cover size until its area is at most 2048 pixels
                while (width * height > 2048) {
                    // Each pass truncates both sides: 64x48 (3072) becomes 57x43 (2451), then
                    // 51x38 (1938), and the loop stops.
                    width = (int) (width * 0.9);
                    height = (int) (height * 0.9);
                }
                // Counts checked photos on every bind; with none the label is cleared, so a
                // recycled row does not keep an old count.
                if (folder.photos != null) {
                    int count = 0;
                    for (PhotoItem item : folder.photos) {
                        if (item.isChecked()) count++;
                    }
                    if (count > 0) {
                        String value = String.format("已选%s张", count);
                        holder.selectedCount.setText(value);
                    } else {
                        holder.selectedCount.setText(null);
                    }
                }
                // onClick reads this tag to open the folder.
                holder.itemView.setTag(folder);
                Picasso.with(getActivity())
                        .load(new File(folder.cover.path))
                        .resize(width, height)
                        .into(holder.folderIcon);
            } else if (viewMode == 1) {
                final PhotoItem photo = currentPhotos.get(position);
                holder.checkState.setImageResource(photo.isChecked() ?
                        net.torvonia.app.xstapp.R.drawable.cloudfile_checked :
                        net.torvonia.app.xstapp.R.drawable.cloudfile_unchecked);

                // A photo with an empty path gets no image and no tap handler on the picture; its
                // check mark still works.
                if (!TextUtils.isEmpty(photo.path)) {

                    int width = itemWidth;
                    int height = (int) (1.0f * photo.compressHeight / photo.compressWidth * itemWidth);
                    // divide the item size until the width drops below 240
                    int n = 1;
                    // With itemWidth 353 and a 600x800 compressed image, height starts at
                    // 800/600*353 = 470; the first pass keeps 353, the second gives 353/2 = 176
                    // and 470/2 = 235, and the loop ends. If itemWidth is under 240 the loop never
                    // runs.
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
                holder.checkState.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(photo, adapter);
                    }
                });

            }
        }

        @Override
        public int getItemCount() {
            // The count follows the current mode; any other mode gives zero rows.
            if (viewMode == 2) return folders.size();
            else if (viewMode == 1) {
                return currentPhotos.size();
            }
            return 0;
        }
    }

    /**
     * Needs an adapter, which exists only after the photos have been grouped or the mode has
     * changed.
     */
    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    public void setListener(PhotoFragment.OnPhotoClickListener listener) {
        this.listener = listener;
    }

    /**
     * Starting from the fragment sends the result back to this fragment's onActivityResult with
     * request code 3.
     */
    public void openCompress(long id) {
        Uri uri = Uri.parse("content://media/external/images/media/" + id);
        Intent intent = new Intent(getActivity(), CompressActivity.class);
        intent.setData(uri);
        startActivityForResult(intent, 3);
    }
}
