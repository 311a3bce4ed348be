/*
 * Shows a five-column grid of every image under the xst_emoji asset folder, one instance per pager
 * page. onCreate builds the list of asset Uris, onCreateView hands that list to an inner adapter,
 * and each bound item view carries its Uri as a tag. Clicks go to the host context when it
 * implements View.OnClickListener, so the host reads the tag to learn which emoji was picked. With
 * any other host, items get a null listener and clicks do nothing.
 */
package net.torvonia.app.xstapp.messagelist.imageedit.express;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.torvonia.app.xstapp.R;

public class ExpressFragment extends Fragment {

    private int position = -1;

    private RecyclerView recyclerView;
    private List<Uri> emojiUris;

    private View.OnClickListener itemClickListener;

    /**
     * Stores the page index in the arguments bundle so it survives fragment re-creation; onAttach
     * reads it back, falling back to -1 if the key is missing.
     */
    public static ExpressFragment newInstance(int position) {
        Bundle arguments = new Bundle();
        arguments.putInt("position", position);
        ExpressFragment fragment = new ExpressFragment();

        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        position = getArguments().getInt("position", -1);

        // The listener is captured here, before onCreate and onCreateView run, so every
        // ExpressHolder built later gets it; it stays null when the host is not a listener.
        if (context instanceof View.OnClickListener) {
            itemClickListener = (View.OnClickListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadEmojis();
    }

    private void loadEmojis() {
        if (emojiUris == null) {
            emojiUris = new ArrayList<>();
        }

        AssetManager assets = getContext().getAssets();
        String[] files = null;
        try {
            files = assets.list("xst_emoji");
            Uri uri = null;
            for (String name : files) {
                uri = Uri.parse(String.format(Locale.CHINA, "file:///android_asset/xst_emoji/%s", name));
                emojiUris.add(uri);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_express, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 5));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new ExpressAdapter());

        return rootView;
    }

    private View createItemView() {
        FrameLayout rootView = new FrameLayout(getContext());
        rootView.setBackgroundColor(Color.TRANSPARENT);
        // The height is in raw pixels, as LayoutParams takes pixel values; the MATCH_PARENT width
        // fills the grid cell.
        int height = 160;
        rootView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, height));

        ImageView imageView = new ImageView(getContext());
        // The id lets ExpressHolder find this ImageView again with findViewById.
        imageView.setId(R.id.iv_item);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        rootView.addView(imageView, layoutParams);

        return rootView;
    }

    class ExpressAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ExpressHolder) holder, position);
        }

        public ExpressHolder createHolder(ViewGroup parent, int viewType) {
            View itemView = createItemView();
            return new ExpressHolder(itemView);
        }

        /**
         * Picasso loads the asset image asynchronously. The same Uri is stored as the item view's
         * tag, and the click listener receives it from there.
         */
        public void bindHolder(ExpressHolder holder, int position) {
            Picasso.with(getContext()).load(emojiUris.get(position)).into(holder.imageView);
            holder.itemView.setTag(emojiUris.get(position));
        }

        @Override
        public int getItemCount() {
            return emojiUris.size();
        }

    }

    class ExpressHolder extends RecyclerView.ViewHolder {

        ImageView imageView;

        ExpressHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.iv_item);
            itemView.setOnClickListener(itemClickListener);
        }
    }
}
