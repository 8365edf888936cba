package com.lanberio.video;

import com.lanberio.account.AccountSettings;

import java.util.Vector;

/**
 * Model of the video channel browser: a stack of channel levels over PlaylistManager, the channels
 * and videos of the current level, and their thumbnails.
 */
public final class VideoPager {
    private Selection[] stack = new Selection[30];
    private int[] ids = new int[30];
    private int depth = 0;
    private Channel current;
    private Vector items = new Vector();
    private ThumbnailCache thumbnails;

    public VideoPager(AccountSettings account) {
        thumbnails = new ThumbnailCache(account);
        current = PlaylistManager.get(-1);
        if (current != null) {
            ids[0] = current.channelId;
            loadItems();
        }
    }

    public String getTitle() {
        return current != null ? current.name : "Videos";
    }

    /**
     * The sub-channels of the current level.
     */
    public Vector getItems() {
        return items;
    }

    /**
     * Steps into a channel, remembering the row and page of this level.
     */
    public void select(int channelId, int index, int page) {
        Selection s = new Selection();
        s.index = index;
        s.page = page;
        stack[depth] = s;
        depth++;
        ids[depth] = channelId;
        current = PlaylistManager.get(channelId);
        loadItems();
    }

    /**
     * True when the level stepped into has sub-channels to list.
     */
    public boolean hasSubChannels() {
        return current != null && current.categoryIds != null;
    }

    /**
     * Steps out one level; returns where that level stood, or null at the top.
     */
    public Selection back() {
        if (depth <= 0) {
            return null;
        }
        depth--;
        current = PlaylistManager.get(ids[depth]);
        loadItems();
        return stack[depth];
    }

    /**
     * Stops the thumbnail loading.
     */
    public void stopThumbnails() {
        thumbnails.save();
    }

    public int getCount() {
        return getList().size();
    }

    /**
     * The videos of the current channel.
     */
    public Vector getList() {
        return current != null ? PlaylistManager.getVideos(current.channelId) : new Vector();
    }

    /**
     * Loads count thumbnails: on a level of sub-channels the first videos of the channel at index,
     * otherwise the current channel's videos from index on.
     */
    public void loadThumbnails(ThumbnailListener listener, int index, int count, int width, int height) {
        if (hasSubChannels()) {
            if (index < items.size()) {
                Vector videos = PlaylistManager.getVideos(((Channel) items.elementAt(index)).channelId);
                thumbnails.enqueue(listener, videos, 0, count, width, height);
            }
        } else {
            thumbnails.enqueue(listener, getList(), index, count, width, height);
        }
    }

    private void loadItems() {
        items = new Vector();
        if (current != null && current.categoryIds != null) {
            for (int i = 0; i < current.categoryIds.length; i++) {
                Channel c = PlaylistManager.get(current.categoryIds[i]);
                if (c != null) {
                    items.addElement(c);
                }
            }
        }
    }
}
