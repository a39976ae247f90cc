/*
 * Marks one download as finished in a named cache file. It works on the registered map when there
 * is one, so the in-memory state stays in step, and otherwise on a map read from disk. The item
 * gets its path, complete flag and DOWNLOADED state in that order, and then the whole map is
 * rewritten to the file. Like AudioCacheSaver, it runs in the foreground and replies with a local
 * broadcast.
 */
package com.tortenia.alaza;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one: KEY becomes complete
 * and DOWNLOADED at PATH in AUDIO_CACHE_FILENAME (its registered map, else what the file holds),
 * and the file is written. Replies SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.showForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action is dropped without a reply.
        if (!"com.tortenia.alaza.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }

        String filename = intent.getStringExtra("com.tortenia.alaza.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.tortenia.alaza.extra.KEY");
        String result = "ERROR";

        try
        {
            // A registered map is changed in place, so its listeners see the state change as well.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null)
            {
                // A map read here is not registered and has no listeners, so its changes reach
                // only the file.
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try (InputStream in = openFileInput(filename))
                {
                    cache.readFrom(in);
                }
                catch (FileNotFoundException e)
                {
                    // A file not written yet starts empty.
                }
            }
            cache.setFilePath(key, intent.getStringExtra("com.tortenia.alaza.extra.PATH"));
            cache.markComplete(key, true);
            // setState comes last, so a status listener that hears DOWNLOADED finds the path and
            // complete flag already set; the three updates each take the map's lock separately.
            cache.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            // Writes the entire map, not just the changed item.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE))
            {
                cache.writeTo(out);
            }
            // Reached only after the write finished; a read or write IOException skips it and
            // keeps ERROR.
            result = "SAVED";
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        Intent reply = new Intent("com.tortenia.alaza.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so receivers can match the reply to the KEY and filename
        // they asked about.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
