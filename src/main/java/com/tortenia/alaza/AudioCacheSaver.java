/*
 * Persists a registered AudioCacheMap to the app-private file named in the request and reports the
 * outcome as a local broadcast. The service goes to the foreground in onCreate, before its first
 * request, through a helper that AudioCacheUpdater shares, so both use the same notification id.
 */
package com.tortenia.alaza;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under EXTRA_FILENAME to the app's file of that name, and replies
 * SAVED or ERROR with EXTRA_FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Apart from AudioCacheService's download notification, which must outlive these services.
     */
    private static final int FOREGROUND_NOTIFICATION = 2;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must go to the foreground at once.
     */
    static void showForegroundNotification(Service service)
    {
        // Uses the "audio_cache" notification channel with the system download icon; setOngoing
        // keeps the user from dismissing the notification while the service runs.
        service.startForeground(FOREGROUND_NOTIFICATION, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Runs before any request is handled, so the foreground requirement is met even when the
        // first request fails.
        showForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // A name with no registered map ends in ERROR without touching the file.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";

        if (cache != null)
        {
            // MODE_PRIVATE replaces any earlier contents, and writeTo holds the map's lock while
            // writing, so changes made during the write wait until it ends.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE))
            {
                cache.writeTo(out);
                // Set only after writeTo returns; an exception keeps the ERROR result.
                result = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        Intent reply = new Intent("com.tortenia.alaza.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
