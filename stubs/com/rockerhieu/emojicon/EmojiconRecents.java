// Stand-in for the emojicon library's EmojiconRecents: told of each emoji picked from a grid.
package com.rockerhieu.emojicon;

import android.content.Context;

import com.rockerhieu.emojicon.emoji.Emojicon;

public interface EmojiconRecents {
    void addRecentEmoji(Context context, Emojicon emojicon);
}
