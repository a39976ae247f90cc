/*
 * Tracks cached audio downloads per url in an access-ordered LinkedHashMap guarded by the instance
 * lock. Each lookup or update moves an item to the newest end, and inserting past maxSize evicts
 * the oldest item and deletes its file. Mutators create items on demand through track, while
 * readers return copies or default values so callers never hold a live item. writeTo and readFrom
 * turn the map into tab-separated lines and back in iteration order, which keeps recency across a
 * save and reload; listeners are volatile fields that may be set after construction.
 */
package com.tortenia.alaza;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one cache file, by url, least recently used first. At most maxSize items are kept;
 * the file of an item dropped for room is deleted here and reported to deleteListener. Every state
 * change is reported to statusListener. In its file form each item is one line of tab-separated
 * url, path, progress, completeness and state.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onFileDeleted(String url, String path, boolean success);
    }

    /**
     * The shared placeholder for "no cache"; nothing is to be written into it.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Read without the lock; each use copies the field into a local first, so a concurrent change
     * cannot turn it null between the check and the call.
     */
    volatile CacheManager.CacheStatusListener statusListener;
    volatile DeleteListener deleteListener;

    /**
     * Guarded by this; every access to it sits inside a synchronized method or block.
     */
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        // The third constructor argument, true, selects access order, so get and put both move the
        // entry to the tail and iteration starts with the least recently used item.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Called by put after inserting. With maxSize 2 and items a and b present, putting
                // c makes size 3, so a is dropped; with maxSize 0, as in EMPTY_CACHE, every new
                // item is dropped at once.
                if (size() <= maxSize)
                {
                    return false;
                }
                // The file is deleted while the caller still holds the map's lock, and the delete
                // listener also runs under that lock.
                dropFile(eldest.getValue());
                return true;
            }
        };
    }

    private void dropFile(CacheItem item)
    {
        File file = new File(item.filePath);
        // Only an item with a path whose file exists is deleted and reported; a failed delete is
        // still reported, with success false.
        if ((item.filePath.length() > 0) && file.exists())
        {
            boolean success = file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null)
            {
                listener.onFileDeleted(item.url, item.filePath, success);
            }
        }
    }

    /**
     * The item of the key, tracked from now on if it was not.
     */
    private CacheItem track(String key)
    {
        // Counts as an access, so even an existing item moves to the newest end.
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem(key);
            // May evict the oldest item and delete its file.
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isTracked(String key)
    {
        // containsKey is not an access, so asking leaves the order alone.
        return items.containsKey(key);
    }

    /**
     * True when the key is tracked and its file is complete.
     */
    public synchronized boolean isCached(String key)
    {
        // Unlike isTracked, this get moves a tracked key to the newest end.
        CacheItem item = items.get(key);
        return (item != null) && item.complete;
    }

    /**
     * A copy of the key's item, or an empty item when the key is not tracked.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // The copy keeps callers from changing the stored item outside the lock.
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    public void setState(String key, CacheItem.CacheItemState state)
    {
        synchronized (this)
        {
            track(key).state = state;
        }
        // The listener is called after the lock is released, so it runs without holding this map's
        // lock.
        CacheManager.CacheStatusListener listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized void setProgress(String key, int progress)
    {
        track(key).progress = progress;
    }

    /**
     * Two separately locked steps; another thread can read the new progress together with the old
     * state between them.
     */
    public void setProgressState(String key, int progress, CacheItem.CacheItemState state)
    {
        setProgress(key, progress);
        setState(key, state);
    }

    public synchronized void markComplete(String key, boolean complete)
    {
        track(key).complete = complete;
    }

    public synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        // An untracked key gives an empty path; for a tracked key the lookup still counts as an
        // access.
        return (item != null) ? item.filePath : "";
    }

    public synchronized void setFilePath(String key, String path)
    {
        track(key).filePath = path;
    }

    public synchronized String getFilename(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item.getFilename() : "";
    }

    /**
     * The folder of every cached file: the app's own folder on external storage.
     */
    public String getFolder()
    {
        // The path is only built here; nothing creates the folder.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.tortenia.alaza/files/audio").getPath();
    }

    /**
     * A path in the folder that is the same for the same url and, with the url's extension kept,
     * tells players the file's type.
     */
    public String generateFilePath(String url)
    {
        // getFileExtensionFromUrl returns an empty string when the url has no extension, which
        // selects the bare name.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // nameUUIDFromBytes hashes the url's UTF-8 bytes, so the same url always maps to the same
        // name and downloading it again targets the same file.
        String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getFolder(), (extension.length() > 0) ? (name + "." + extension) : name).getPath();
    }

    /**
     * Takes a copy of every item of other, replacing this map's item of the same url.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        // Copies are taken under other's lock, and that lock is released before this one is taken,
        // so the method never holds both locks at once.
        List<CacheItem> copies = new ArrayList<>();
        synchronized (other)
        {
            for (CacheItem item : other.items.values())
            {
                copies.add(new CacheItem(item));
            }
        }
        synchronized (this)
        {
            for (CacheItem item : copies)
            {
                // Each put replaces an item with the same url and may evict older items, deleting
                // their files, when the merged count exceeds maxSize.
                items.put(item.url, item);
            }
        }
    }

    public synchronized void writeTo(OutputStream out) throws IOException
    {
        // The writer is flushed but not closed, so the caller keeps ownership of the stream and
        // closes it.
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (CacheItem item : items.values())
        {
            // Fields are tab-separated and items newline-ended, so a url or path holding a tab or
            // newline would not read back as the same item.
            writer.write(item.url + "\t" + item.filePath + "\t" + item.progress + "\t" + item.complete + "\t" + item.state.name() + "\n");
        }
        writer.flush();
    }

    public synchronized void readFrom(InputStream in) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null)
        {
            // The limit -1 keeps trailing empty fields, so "u\t\t0\tfalse\tREADY" splits into five
            // fields with an empty path instead of failing.
            String[] fields = line.split("\t", -1);
            try
            {
                // The item is tracked before its fields parse, so a bad line leaves it tracked
                // with whatever fields were set before the failure. Lines come in file order,
                // which rebuilds the least-recent-first order that writeTo saved.
                CacheItem item = track(fields[0]);
                item.filePath = fields[1];
                item.progress = Integer.parseInt(fields[2]);
                item.complete = Boolean.parseBoolean(fields[3]);
                item.state = CacheItem.CacheItemState.valueOf(fields[4]);
            }
            catch (RuntimeException e)
            {
                // A short line's ArrayIndexOutOfBoundsException, a bad number's
                // NumberFormatException and an unknown state's IllegalArgumentException all become
                // one IOException.
                throw new IOException("Not a cache line: " + line, e);
            }
        }
    }
}
