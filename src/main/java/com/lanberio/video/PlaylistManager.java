package com.lanberio.video;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Static registry of the video catalogue: channels keyed by id, each with the videos listed after
 * it. The first channel added since the last clear() is the root.
 */
public final class PlaylistManager {
    private static int rootId = -1;
    private static Channel lastChannel = null;
    private static Hashtable channels = new Hashtable();
    private static Hashtable videos = new Hashtable();

    public static void clear() {
        channels.clear();
        videos.clear();
        rootId = -1;
        lastChannel = null;
    }

    public static void addChannel(Channel channel) {
        if (rootId == -1) {
            rootId = channel.channelId;
        }
        channels.put(new Integer(channel.channelId), channel);
        videos.put(new Integer(channel.channelId), new Vector());
        lastChannel = channel;
    }

    /**
     * Adds a video to the channel added last; a video before any channel is dropped.
     */
    public static void addVideo(VideoDescriptor video) {
        if (lastChannel != null) {
            getVideos(lastChannel.channelId).addElement(video);
        }
    }

    /**
     * Returns the channel, or the root for -1.
     */
    public static Channel get(int id) {
        return (Channel) channels.get(new Integer(id == -1 ? rootId : id));
    }

    /**
     * Returns the videos of a channel, empty for an unknown one.
     */
    public static Vector getVideos(int channelId) {
        Vector list = (Vector) videos.get(new Integer(channelId));
        return list == null ? new Vector() : list;
    }
}
