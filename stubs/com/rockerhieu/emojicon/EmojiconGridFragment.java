// Stand-in for the emojicon library's EmojiconGridFragment: one page of emoji in a grid, delete key last.
package com.rockerhieu.emojicon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.rockerhieu.emojicon.emoji.Emojicon;

import java.util.ArrayList;
import java.util.List;

/** Taps go to the activity's OnEmojiconClickedListener and OnEmojiconBackspaceClickedListener. */
public class EmojiconGridFragment extends Fragment {
    private static final String BACKSPACE = "\u232B";

    private EmojiconRecents recents;

    public static EmojiconGridFragment newInstance(Emojicon[] emojicons, EmojiconRecents recents) {
        EmojiconGridFragment fragment = new EmojiconGridFragment();
        Bundle args = new Bundle();
        args.putSerializable("emojicons", emojicons);
        fragment.setArguments(args);
        fragment.recents = recents;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Emojicon[] emojicons = (Emojicon[]) getArguments().getSerializable("emojicons");
        List<String> keys = new ArrayList<>();
        for (Emojicon emojicon : emojicons) {
            keys.add(emojicon.getEmoji());
        }
        // Unlike the emojicon library, whose delete key sits in EmojiconsFragment outside the
        // grids, this stub adds it as the last cell of every page, so a tap at index
        // emojicons.length means delete.
        keys.add(BACKSPACE);
        GridView grid = new GridView(getActivity());
        grid.setNumColumns(7);
        grid.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, keys) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView key = (TextView) super.getView(position, convertView, parent);
                key.setGravity(Gravity.CENTER);
                key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                return key;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == emojicons.length) {
                    if (getActivity() instanceof EmojiconsFragment.OnEmojiconBackspaceClickedListener) {
                        ((EmojiconsFragment.OnEmojiconBackspaceClickedListener) getActivity()).onEmojiconBackspaceClicked(view);
                    }
                    return;
                }
                if (recents != null) {
                    recents.addRecentEmoji(getActivity(), emojicons[position]);
                }
                if (getActivity() instanceof OnEmojiconClickedListener) {
                    ((OnEmojiconClickedListener) getActivity()).onEmojiconClicked(emojicons[position]);
                }
            }
        });
        return grid;
    }

    /** Implemented by the activity holding the grids; told which emoji was tapped. */
    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }
}
