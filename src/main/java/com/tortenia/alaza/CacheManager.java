/*
 * The cache operations that callers use, all keyed by url; it mirrors AudioCacheMap's accessors
 * and adds downloads and deletion.
 */
package com.tortenia.alaza;

import android.app.PendingIntent;

/**
 * The audio cache calls that AudioCacheService offers to bound clients.
 */
public interface CacheManager
{
    interface CacheStatusListener
    {
        /**
         * AudioCacheMap.setState calls this with the item's key, a url, as the first argument,
         * after releasing its lock.
         */
        void onStatusChanged(String filename, CacheItem.CacheItemState status);
    }

    boolean queueDownload(String url);

    boolean startDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean deleteCachedFile(String url);

    String getCacheFolder();

    CacheItem getItem(String key);

    boolean isTracked(String key);

    boolean isInCache(String key);

    void setComplete(String key, boolean complete);

    void setProgress(String key, int progress);

    void setState(String key, CacheItem.CacheItemState state);

    void setProgressState(String key, int progress, CacheItem.CacheItemState state);

    String getFilePath(String key);

    String getFilename(String key);
}
