/*
 * Flattens sections of items into one RecyclerView list, with a header row before each shown
 * section. getItemCount rebuilds the map from header positions to section indexes and the list of
 * section ranges. getItemViewType and onBindViewHolder only read that state, so they depend on
 * getItemCount having run since the section data last changed.
 */
package net.torvonia.app.xstapp.utils.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SectionedAdapter<VH extends RecyclerView.ViewHolder, SVH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter {
    private boolean showEmptySections = false;
    private final Map<Integer, Integer> headerPositions = new HashMap<>();
    private final List<Section> sections = new ArrayList<>();

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        if (i == 1)
            return onCreateSectionHeader(viewGroup);

        return onCreateItemViewHolder(viewGroup);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Header rows bind with their section index; other rows are matched to the section whose
        // range holds them and bound with their offset from that section's first item.
        if (headerPositions.containsKey(i)) {
            onBindSectionHeader((SVH) viewHolder, headerPositions.get(i));
            return;
        }

        for (Section section : sections) {
            if (section.contains(i))
                onBindItem((VH) viewHolder, section.sectionIndex, i - section.startPosition);
        }
    }

    @Override
    public final int getItemViewType(int position) {
        return headerPositions.containsKey(position) ? 1 : 0;
    }

    @Override
    public final int getItemCount() {
        headerPositions.clear();
        sections.clear();

        int sections = getSectionCount();

        int position = 0;
        for (int section = 0; section < sections; section++) {
            int itemCount = getItemCountInSection(section);

            // A section with no items gets no header unless showEmptySections is set, and its
            // range matches no position.
            if (itemCount > 0 || showEmptySections) {
                headerPositions.put(position, section);
                position++;
            }

            // Arguments evaluate left to right, so the range runs from the current position to
            // position plus itemCount. For counts 2, 0, 3: header 0, items 1-2, section 1 range
            // 3-3, header 3, items 4-6, total 7; position 5 binds section 2 item 1.
            this.sections.add(new Section(section, position, position += itemCount));
        }

        return position;
    }

    public abstract int getSectionCount();

    public abstract int getItemCountInSection(int sectionIndex);

    public abstract VH onCreateItemViewHolder(ViewGroup viewGroup);

    public abstract SVH onCreateSectionHeader(ViewGroup viewGroup);

    public abstract void onBindItem(VH viewHolder, int sectionIndex, int itemIndex);

    public abstract void onBindSectionHeader(SVH viewHolder, int sectionIndex);


    private final class Section {
        public final int sectionIndex;
        public final int startPosition;
        public final int endPosition;

        public Section(int sectionIndex, int startPosition, int endPosition) {
            this.sectionIndex = sectionIndex;
            this.startPosition = startPosition;
            this.endPosition = endPosition;
        }

        public boolean contains(int position) {
            return position >= startPosition && position < endPosition;
        }
    }
}
