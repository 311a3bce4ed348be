/*
 * Holds the single text view of a system row inflated from the system layout, and create builds it
 * for a parent. It is a plain RecyclerView holder rather than a MessageViewHolder, so it has no
 * bind or listener.
 */
package net.torvonia.app.xstapp.messagelist;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.torvonia.app.xstapp.R;

public class SystemViewHolder extends RecyclerView.ViewHolder {
    /**
     * This differs from the incoming 1 and outgoing 2, which keeps the three row kinds apart.
     */
    public static int viewType = 3;
    public final TextView textView;

    public static SystemViewHolder create(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_message_system, parent, false);
        return new SystemViewHolder(v);
    }

    public SystemViewHolder(View itemView) {
        super(itemView);

        textView = (TextView) itemView.findViewById(R.id.textView);
    }
}
