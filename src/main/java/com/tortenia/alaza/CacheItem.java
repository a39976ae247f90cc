/*
 * Plain mutable record of one tracked url. AudioCacheMap changes these fields only under its lock
 * and hands out copies made by the copy constructor.
 */
package com.tortenia.alaza;

import java.io.File;

/**
 * One url tracked by an AudioCacheMap: where its file lies, how far its download got, whether the
 * file is complete, and its state.
 */
public class CacheItem
{
    public enum CacheItemState
    {
        /**
         * Names are written to cache files and read back with valueOf, so renaming a constant
         * makes existing files fail to load.
         */
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String url;
    public String filePath = "";
    public int progress;
    public boolean complete;
    public CacheItemState state = CacheItemState.READY;

    CacheItem(String url)
    {
        this.url = url;
    }

    /**
     * Copies every field, so the copy no longer follows later changes to the original.
     */
    CacheItem(CacheItem other)
    {
        this(other.url);
        filePath = other.filePath;
        progress = other.progress;
        complete = other.complete;
        state = other.state;
    }

    /**
     * The item of an untracked url: no url, no file, READY.
     */
    public static CacheItem empty()
    {
        return new CacheItem("");
    }

    public final String getFilename()
    {
        // The last path element, so an item whose path ends in "audio/a.mp3" gives "a.mp3".
        return new File(filePath).getName();
    }
}
