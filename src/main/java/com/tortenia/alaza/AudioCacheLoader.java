/*
 * Loads one saved cache file into a fresh AudioCacheMap on the IntentService worker thread. The
 * map is registered with AudioCacheService only when every line parsed. Every request is answered
 * with a local broadcast whose action suffix names the outcome, and the request's merge flag is
 * echoed back untouched so the receiver can decide what to do with the registered map.
 */
package com.tortenia.alaza;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's file EXTRA_FILENAME into a new map and registers it with AudioCacheService.
 * Replies LOADED, FILE_NOT_FOUND or ERROR with EXTRA_FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA_MERGE_AND_DELETE = "com.tortenia.alaza.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;

        // FileNotFoundException must be caught before IOException, its superclass. A missing file
        // gives FILE_NOT_FOUND, while a malformed line, which readFrom turns into an IOException,
        // gives ERROR and leaves nothing registered.
        try (InputStream in = openFileInput(filename))
        {
            // No delete listener, so items evicted while reading a file longer than the default
            // size have their files deleted without any report.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cache.readFrom(in);
            AudioCacheService.registerCache(filename, cache);
            result = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent reply = new Intent("com.tortenia.alaza.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // Defaults to false when the request carried no flag.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
