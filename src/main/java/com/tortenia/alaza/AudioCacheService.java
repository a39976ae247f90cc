/*
 * Keeps a map of cached audio items keyed by URL and runs the download, save, load and update work
 * for it by starting separate worker services and reacting to their local broadcasts. Requests
 * arrive as intents in onStartCommand or as direct calls from bound clients. Each worker's replies
 * reach an inner receiver that updates the map, the pending-download set and the active-download
 * count, then rebroadcasts this service's own events. State shared across these paths: the current
 * map and its file name, the in-flight save and load names, a deferred load, change and save times
 * that mark the map dirty, and a static registry that hands maps between file names and workers.
 * While any download is under way the service stays in the foreground; when the count falls to
 * zero it saves the map if dirty and leaves the foreground.
 */
package com.tortenia.alaza;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheManager by forwarding each item query or update to the current map, falling back
 * to empty values when no map is set.
 */
public class AudioCacheService extends Service implements CacheManager
{
    /**
     * Actions handled by onStartCommand; START and SET_ITEM only start the service and do no
     * further work.
     */
    public static final String ACTION_START = "com.tortenia.alaza.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.tortenia.alaza.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.tortenia.alaza.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.tortenia.alaza.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.tortenia.alaza.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.tortenia.alaza.AudioCache.action.DELETE";

    /**
     * Events sent through LocalBroadcastManager, so only receivers in this process get them.
     */
    public static final String BROADCAST_LOADED = "com.tortenia.alaza.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.tortenia.alaza.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.tortenia.alaza.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADED = "com.tortenia.alaza.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.tortenia.alaza.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.tortenia.alaza.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_SAVED = "com.tortenia.alaza.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_STATUS_CHANGE = "com.tortenia.alaza.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DELETED = "com.tortenia.alaza.AudioCache.broadcast.DELETED";

    /**
     * Extras shared with the worker services and with listeners; FROM_URI carries the URL that
     * keys a cache item, FILENAME names a cache file.
     */
    public static final String EXTRA_FROM_URI = "com.tortenia.alaza.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.tortenia.alaza.extra.TO_PATH";
    public static final String EXTRA_STATUS = "com.tortenia.alaza.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.tortenia.alaza.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.tortenia.alaza.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_OVERWRITE = "com.tortenia.alaza.extra.OVERWRITE";
    public static final String EXTRA_FILE = "com.tortenia.alaza.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.tortenia.alaza.extra.ERROR_MESSAGE";

    /**
     * Passed as the first constructor argument to every AudioCacheMap this class creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Name of the cache file whose save is in flight, "" when none; startSaving refuses a second
     * save of this name, and the saver receiver ignores replies for any other name.
     */
    private String savingFile;
    /**
     * Name of the cache file whose load is in flight, "" when none; startLoading drops repeat
     * requests for it, and the loader receiver reports cancel and error only for this name.
     */
    private String loadingFile;

    /**
     * Each receiver is null until onCreate registers it and again after onDestroy unregisters it,
     * so the null checks keep each one registered at most once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Dirty tracking: lastChangeTime is set on each status change and each applied load;
     * lastSaveTime takes saveStartTime when a save is confirmed. Example: a change at 1000, a save
     * started at 1200, another change at 1300, then SAVED arrives; lastSaveTime becomes 1200,
     * still below 1300, so the map stays unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * A load asked for while the same file was being saved; replayed by the saver receiver once
     * that save ends, whatever its outcome.
     */
    private String pendingLoadFile = "";
    /**
     * Name of the cache file whose map is in cache; "" until setCurrentCache runs, and sent with
     * each download so replies can be matched to it.
     */
    String currentFile = "";

    /**
     * URLs whose downloader is in flight; created on first use and set back to null when it
     * empties, so null means none.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once for each downloader started and lowered once for each final reply counted;
     * clamped at zero so extra replies cannot push it negative.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Additional callback told of each status change after the broadcast, when it is set.
     */
    private CacheManager.CacheStatusListener statusListener;

    /**
     * Static, so maps registered here outlive a service instance; created on first registration.
     * ConcurrentHashMap rejects null keys and values, which is why registerCache checks both.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any receiver below is registered and before any map reports a change.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the "audio_cache" id must match the one
        // given to the builder in getNotificationBuilder. The channel is quiet: low importance, no
        // lights, vibration or badge, hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already builds a map, so a new one is made only if the field is
        // null or holds the shared EMPTY_CACHE instance.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY_CACHE))
        {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }

        // Routes the map's status changes to cacheStatusListener, which marks the map dirty and
        // broadcasts the change.
        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null)
        {
            // These action strings must match the ones FileDownloader sends, or its replies never
            // reach FileDownloaderReceiver.
            IntentFilter downloaderFilter = new IntentFilter("com.tortenia.alaza.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.tortenia.alaza.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.tortenia.alaza.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.tortenia.alaza.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.tortenia.alaza.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.tortenia.alaza.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.tortenia.alaza.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.tortenia.alaza.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Starts with no save in flight so the first startSaving is not refused.
            savingFile = "";
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.tortenia.alaza.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.tortenia.alaza.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.tortenia.alaza.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.tortenia.alaza.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            // Starts with no load in flight so the first startLoading is not dropped.
            loadingFile = "";
        }

        if (updaterReceiver == null)
        {
            // Replies from AudioCacheUpdater, which writes downloads that belong to a cache file
            // other than the current one.
            IntentFilter updaterFilter = new IntentFilter("com.tortenia.alaza.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.tortenia.alaza.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.tortenia.alaza.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String file;

        // The intent is used without a null check; START_NOT_STICKY below means the system does
        // not restart the service with a null intent after killing it.
        String action = intent.getAction();
        if (action.equals(ACTION_START))
        {
            // No work for this action
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            // A missing or empty name falls back to currentFile; when both are empty, startSaving
            // ignores the request.
            file = intent.getStringExtra(EXTRA_FILENAME);
            if (((file == null) || (file.length() == 0)) && (currentFile != null) && (currentFile.length() > 0))
            {
                file = currentFile;
            }
            // Without ONLY_IF_CHANGED the save always starts; with it, only when lastChangeTime is
            // later than lastSaveTime.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges())
            {
                saveCache(file);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            // Same fallback as for saving. A named file that is not current is made current first.
            // If no map is registered for it, setCurrentCache itself calls startLoading, which
            // sets loadingFile, so the call below is dropped as a repeat; if one is registered,
            // the map is swapped in and the call below starts the loader.
            file = intent.getStringExtra(EXTRA_FILENAME);
            if (((file == null) || (file.length() == 0)) && (currentFile != null) && (currentFile.length() > 0))
            {
                file = currentFile;
            }
            else if ((file != null) && !file.equals(currentFile))
            {
                // Makes the named file current, so that the loader's LOADED reply is applied.
                setCurrentCache(file, false);
            }
            startLoading(file);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
            // No work for this action
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            // Overwrite and autoplay flags and the autoplay PendingIntent are read from the intent
            // and passed straight to startDownload.
            startDownload(
                    intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra("com.tortenia.alaza.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.tortenia.alaza.extra.AUTOPLAY_INTENT")
            );
        }
        else if (action.equals(ACTION_DELETE))
        {
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // Not sticky: after the process is killed the service is not recreated until another
        // intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder wrapping this service, through which bound clients
        // call its public methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Every call counts one more active download; the same notification id is reused by the
     * PROGRESS handler, so progress updates replace this notification.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current map under currentFile only when it is dirty; an empty currentFile makes
     * startSaving ignore it.
     */
    private void saveCacheIfNeeded()
    {
        if (hasUnsavedChanges())
        {
            startSaving(currentFile, cache);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, before cache is set to null below, so no late worker
        // reply runs against a missing map.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cache is cleared, since it passes the current map to startSaving; the
        // map stays reachable through the static registry for the saver.
        saveCacheIfNeeded();
        if (cache != null)
        {
            // Detaching the listeners stops the map from calling back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
            cache = null;
        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    final void saveCache(String file)
    {
        // Saves the current map under the given name, subject to the checks in startSaving.
        startSaving(file, cache);
    }

    private void startSaving(String file, AudioCacheMap items)
    {
        // Ignores a null or empty name, a null map, and a save of the name already in flight.
        if ((file != null) && (file.length() > 0) && (items != null) && !file.equals(savingFile))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the file name, so the map is handed over by
            // registering it under that name first.
            registerCache(file, items);
            intent.putExtra(EXTRA_FILENAME, file);
            savingFile = file;
            // Recorded so a confirmed save marks only changes made before this moment as saved.
            saveStartTime = System.currentTimeMillis();
            // Started as a foreground service so it may run while the app is in the background; on
            // API 26 and later the saver must then call startForeground itself.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoading(String file)
    {
        // A second request for the file already in loadingFile is dropped. loadingFile is cleared
        // by the loader's replies. A load of the file being saved waits for the saver's reply.
        if ((file != null) && (file.length() > 0) && file.equals(savingFile))
        {
            pendingLoadFile = file;
        }
        else if ((file != null) && (file.length() > 0) && !file.equals(loadingFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, file);
            loadingFile = file;
            startService(intent);
            // A deferred load that is now started clears its marker, so the saver receiver does
            // not start it again.
            if (file.equals(pendingLoadFile))
            {
                pendingLoadFile = "";
            }
        }
    }

    /**
     * Adds or replaces the map for a file name, or removes the entry when the map is null; a null
     * or empty name is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            if (cacheRegistry == null)
            {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cache != null)
            {
                cacheRegistry.put(filename, cache);
            }
            else
            {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when no map is registered
     * under the name.
     */
    public static AudioCacheMap getCache(String file)
    {
        if ((file != null) && (file.length() > 0) && (cacheRegistry != null))
        {
            return cacheRegistry.get(file);
        }

        return null;
    }

    /**
     * Makes the named file current. With no registered map a new empty map is registered and its
     * load started; the merge flag is not used on that path and the previous map's items are not
     * carried over. With a registered map its listeners are reattached and, if merge is set and it
     * is a different object, the previous current map is merged into it before it replaces cache.
     */
    final void setCurrentCache(String file, boolean merge)
    {
        AudioCacheMap cached = getCache(file);

        if (cached == null)
        {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(file, cache);
            startLoading(file);
        }
        else
        {
            cached.deleteListener = deleteListener;
            cached.statusListener = cacheStatusListener;
            if (merge && (cache != null) && (cached != cache))
            {
                cached.mergeFrom(cache);
            }
            cache = cached;
        }
        currentFile = file;
    }

    final void broadcastLoaded(String file)
    {
        // Each broadcast carries CATEGORY_DEFAULT to match the filters this service and its
        // workers use.
        Intent intent = new Intent();

        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty EXTRA_FILE and no message, for failures not tied to one item.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers in this file pass the item's URL as file, so listeners can tell which item failed.
     */
    final void broadcastErrorMessage(String file, String errorMessage)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners the URL now has a local file at path; also sent when the updater finishes
     * writing a download into another cache file.
     */
    final void broadcastDownloaded(String url, String path)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the item is cached and its file still exists.
     */
    private void broadcastAlreadyInCache(String url, String path)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    private boolean hasUnsavedChanges()
    {
        // Strictly later; a change stamped with the same millisecond as the save start counts as
        // saved.
        return (lastChangeTime > lastSaveTime);
    }

    private void markPending(String url)
    {
        // The set holds each URL once, so marking an already pending URL changes nothing.
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(url);
    }

    final boolean isPending(String url)
    {
        // False for a null URL or when nothing is pending.
        return (pendingDownloads != null) && (url != null) && pendingDownloads.contains(url);
    }

    /**
     * Static, so it takes a Context; records a "notfound_" flag for the file name in this
     * service's private preferences. apply writes the value to disk in the background.
     */
    private static void markNotFound(Context context, String file)
    {
        if ((file != null) && (file.length() > 0))
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    public final boolean queueDownload(String url)
    {
        // Plain download request: no overwrite, no autoplay and no PendingIntent.
        return startDownload(url, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused; each caller overwrites content text and progress before building,
        // so values left by one download show until replaced.
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already pending, is cached with its file still on disk, or has
     * just had a downloader started. Returns false with no map, a null or empty URL, or no
     * network. A cached entry whose file is gone falls through and is downloaded again.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
    {
        if (isPending(url))
        {
            return true;
        }

        if ((cache != null) && (url != null) && (url.length() > 0))
        {
            if (!overwrite && cache.isCached(url))
            {
                String path = cache.getFilePath(url);
                if (new File(path).exists())
                {
                    // The existing file is reused: the item is set READY and the caller is told
                    // where it lies.
                    cache.setState(url, CacheItem.CacheItemState.READY);
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }

            if (NetworkUtils.isNetworkAvailable())
            {
                // Raised only here, where a downloader is started whose reply lowers it again.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                cache.setState(url, CacheItem.CacheItemState.QUEUED);

                (new File(cache.getFolder())).mkdirs();

                String filePath = cache.generateFilePath(url);
                // The generated path is stored in the map first, and the downloader receives the
                // path read back from the map.
                cache.setFilePath(url, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, url);
                intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(url));
                intent.putExtra("com.tortenia.alaza.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.tortenia.alaza.extra.AUTOPLAY", autoPlay);
                // Tags the request with the current cache file; the receiver compares this tag
                // with currentFile to pick where the result is written.
                intent.putExtra("com.tortenia.alaza.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.tortenia.alaza.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                {
                    intent.putExtra("com.tortenia.alaza.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.tortenia.alaza.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // Marked after the downloader is started; a repeat request for the URL now returns
                // true at the top without starting another.
                markPending(url);

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when the URL is cached, even if it has no path or its file is already gone;
     * false with no map, an empty URL, no network, or an uncached URL.
     */
    public final boolean deleteCachedFile(final String url)
    {
        if ((cache != null) && (url != null) && (url.length() > 0))
        {
            if (NetworkUtils.isNetworkAvailable())
            {
                if (cache.isCached(url))
                {
                    final String path = cache.getFilePath(url);

                    if ((path != null) && (path.length() > 0))
                    {
                        if ((new File(path)).exists())
                        {
                            (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success)
                                    {
                                        cache.markComplete(url, false);
                                        cache.setState(url, CacheItem.CacheItemState.READY);
                                        broadcastDeleted(url, path);
                                    }
                                    else
                                    {
                                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            })).execute(path);
                        }
                        else
                        {
                            // The file is already gone, so the item is reset without deleting or
                            // broadcasting.
                            cache.markComplete(url, false);
                            cache.setState(url, CacheItem.CacheItemState.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    static int getDefaultCacheSize()
    {
        // Lets other classes build maps of the same size as this service.
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * These accessors forward to the current map; with no map, getters return "", false or
     * CacheItem.empty() and setters do nothing.
     */
    public final String getCacheFolder()
    {
        if (cache != null)
        {
            return cache.getFolder();
        }

        return "";
    }

    public final CacheItem getItem(String key)
    {
        if (cache != null)
        {
            return cache.getItem(key);
        }

        return CacheItem.empty();
    }

    public final boolean isTracked(String key)
    {
        if (cache != null)
        {
            return cache.isTracked(key);
        }

        return false;
    }

    public final boolean isInCache(String key)
    {
        if (cache != null)
        {
            return cache.isCached(key);
        }

        return false;
    }

    public final void setComplete(String key, boolean complete)
    {
        if (cache != null)
        {
            cache.markComplete(key, complete);
        }
    }

    public final void setProgress(String key, int progress)
    {
        if (cache != null)
        {
            cache.setProgress(key, progress);
        }
    }

    public final void setState(String key, CacheItem.CacheItemState state)
    {
        if (cache != null)
        {
            cache.setState(key, state);
        }
    }

    public final void setProgressState(String key, int progress, CacheItem.CacheItemState state)
    {
        if (cache != null)
        {
            cache.setProgressState(key, progress, state);
        }
    }

    public final String getFilePath(String key)
    {
        if (cache != null)
        {
            return cache.getFilePath(key);
        }

        return "";
    }

    public final String getFilename(String key)
    {
        if (cache != null)
        {
            return cache.getFilename(key);
        }

        return "";
    }

    /**
     * Handles FileDownloader replies. Each reply is applied to the current map when it is tagged
     * with currentFile or when the map tracks its URL; cache is used without a null check since
     * onDestroy unregisters this receiver before clearing it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String file = intent.getStringExtra("com.tortenia.alaza.extra.AUDIO_CACHE_FILENAME");
            // False when the tag is missing or names another cache file.
            final boolean currentCache = ((file != null) && file.equals(currentFile));

            if ("com.tortenia.alaza.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String url = intent.getStringExtra(EXTRA_FROM_URI);

                if ((url != null) && (url.length() > 0) && (currentCache || cache.isTracked(url)))
                {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    cache.setState(url, CacheItem.CacheItemState.DOWNLOADING);
                    // Marks the URL pending again, so later replies for it count against
                    // activeDownloads.
                    markPending(url);

                    Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, url);
                    broadcast.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.tortenia.alaza.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if ((url != null) && (url.length() > 0))
                {
                    // The map is updated only when the reply matches as described above; the
                    // updater step further down can also run for the same reply.
                    if (currentCache || cache.isTracked(url))
                    {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        cache.markComplete(url, true);
                        cache.setState(url, CacheItem.CacheItemState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.tortenia.alaza.extra.AUTOPLAY", false))
                        {
                            PendingIntent playIntent = intent.getParcelableExtra("com.tortenia.alaza.extra.AUTOPLAY_INTENT");

                            if (playIntent != null)
                            {
                                try
                                {
                                    // A cancelled PendingIntent throws CanceledException, which is
                                    // swallowed so the rest of the reply is still handled.
                                    playIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored)
                                {

                                }
                            }
                        }

                        // Read before the URL is removed below, since afterwards isPending would
                        // be false.
                        boolean wasPending = currentCache || isPending(url);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(url, path);

                        // At zero the map is saved if dirty, then the foreground state ends and
                        // stopForeground(true) removes the notification.
                        if (wasPending)
                        {
                            activeDownloads--;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCacheIfNeeded();
                                stopForeground(true);
                            }
                        }
                    }

                    // A reply tagged with another cache file is handed to AudioCacheUpdater with
                    // all its extras plus KEY and PATH. If the URL was counted above, it is no
                    // longer pending, so the updater's reply only rebroadcasts; otherwise that
                    // reply lowers the count.
                    if (!currentCache)
                    {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        if ((file != null) && !file.isEmpty() && (url != null) && !url.isEmpty() && (path != null) && !path.isEmpty())
                        {
                            Intent updaterIntent = new Intent("com.tortenia.alaza.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.tortenia.alaza.extra.AUDIO_CACHE_FILENAME", file);
                            updaterIntent.putExtra("com.tortenia.alaza.extra.KEY", url);
                            updaterIntent.putExtra("com.tortenia.alaza.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.tortenia.alaza.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if ((url != null) && (url.length() > 0) && (currentCache || cache.isTracked(url)))
                {
                    long currentValue = intent.getLongExtra("com.tortenia.alaza.extra.PROGRESS_BYTES", 0L);
                    long totalValue = intent.getLongExtra("com.tortenia.alaza.extra.TOTAL_BYTES", 0L);
                    String filename = "";
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    if (path != null)
                    {
                        // Takes the part after the last '/' or, failing that, the last '\\'.
                        // Example: "/data/cache/a.mp3" gives "a.mp3"; a path with neither
                        // separator is used whole.
                        int i = path.lastIndexOf('/');
                        if (i < 0)
                        {
                            i = path.lastIndexOf('\\');
                        }

                        filename = (i >= 0) ? path.substring(i + 1) : path;
                    }

                    Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int) totalValue, (int) currentValue, false).build();
                    // Uses the foreground notification's id, so the progress bar replaces the
                    // notification posted by startDownload.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.tortenia.alaza.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra(EXTRA_FROM_URI);

                if ((url != null) && (url.length() > 0) && (currentCache || cache.isTracked(url)))
                {
                    // The state changes for every matching reply; pending removal and the count
                    // drop happen only for current-cache or pending URLs.
                    cache.setState(url, CacheItem.CacheItemState.CANCELLED);

                    boolean wasPending = currentCache || isPending(url);

                    if (wasPending)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCacheIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.tortenia.alaza.FileDownloader.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra(EXTRA_FROM_URI);

                if ((url != null) && (url.length() > 0) && (currentCache || cache.isTracked(url)))
                {
                    cache.setState(url, CacheItem.CacheItemState.ERROR);

                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    // With a message, the rebroadcast carries it but no EXTRA_FILE; without one,
                    // broadcastError sends an empty EXTRA_FILE.
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else
                    {
                        broadcastError();
                    }

                    boolean wasPending = currentCache || isPending(url);

                    if (wasPending)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCacheIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies; any reply naming a file other than savingFile is ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.tortenia.alaza.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if ((filename != null) && filename.equals(savingFile))
                {
                    // Only a confirmed save counts. CANCELLED and ERROR leave lastSaveTime alone,
                    // so the changes stay unsaved and are written on the next try. Changes made
                    // after the save began stay unsaved.
                    lastSaveTime = saveStartTime;

                    Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);

                    savingFile = "";

                    // savingFile was cleared just above, so startLoading starts the loader rather
                    // than deferring again. The marker is cleared afterwards as well, in case
                    // startLoading dropped the request because the file was already loading.
                    if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0))
                    {
                        startLoading(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("com.tortenia.alaza.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if ((filename != null) && filename.equals(savingFile))
                {
                    // Unlike SAVED, lastSaveTime is left alone, so the map stays dirty.
                    broadcastCancelled(filename);
                    savingFile = "";

                    if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0))
                    {
                        startLoading(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("com.tortenia.alaza.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";

                    if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0))
                    {
                        startLoading(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies, in two modes set by the MERGE_AND_DELETE extra: a plain
     * load of the current file, or absorbing another cache file into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.tortenia.alaza.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if ((filename != null) && (filename.length() > 0))
                {
                    // Cleared for any LOADED of this name, even when the reply is not applied
                    // below.
                    if (filename.equals(loadingFile))
                    {
                        loadingFile = "";
                    }
                    if (intent.getBooleanExtra("com.tortenia.alaza.extra.MERGE_AND_DELETE", false))
                    {
                        boolean doBroadcast = false;

                        // Merge the current cache into the loaded one, then drop the loaded file
                        if (!filename.equals(currentFile))
                        {
                            // Runs only when the registry holds a map for the loaded name;
                            // otherwise nothing changes and nothing is broadcast.
                            AudioCacheMap otherCache = getCache(filename);

                            if (otherCache != null)
                            {
                                otherCache.deleteListener = deleteListener;
                                otherCache.statusListener = cacheStatusListener;
                                if ((otherCache != cache) && (cache != null))
                                {
                                    otherCache.mergeFrom(cache);
                                }
                                // currentFile is left unchanged: the merged map becomes current
                                // and is registered under the current name, replacing the old
                                // entry there.
                                cache = otherCache;
                                registerCache(currentFile, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the file is deleted there and flagged as not
                                // found, and its registry entry is removed.
                                File cacheFile = getFileStreamPath(filename);
                                String path = cacheFile.getAbsolutePath();

                                if (cacheFile.exists())
                                {
                                    (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        // The delete result is not used.
                                        @Override
                                        public void onResult(boolean success) {}
                                    })).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0) && (cacheRegistry != null))
                                {
                                    cacheRegistry.remove(filename);
                                }
                                doBroadcast = true;
                            }
                        }

                        if (doBroadcast)
                        {
                            // Marked changed so the next save writes the merged map under
                            // currentFile; LOADED names the absorbed file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A load finishing for a file that is no longer current is ignored apart
                        // from clearing loadingFile above.
                        if (filename.equals(currentFile))
                        {
                            // merge true: if the registry holds a different map under this name,
                            // items in the map used until now are merged into it before it becomes
                            // current.
                            setCurrentCache(filename, true);

                            if (filename.equals(pendingLoadFile))
                            {
                                pendingLoadFile = "";
                            }

                            // The freshly loaded, possibly merged map is marked dirty so it is
                            // saved back later.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.tortenia.alaza.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Cancellations for loads other than the one in flight are ignored.
                if ((filename != null) && (filename.equals(loadingFile)))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.tortenia.alaza.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // In merge mode a missing file is only recorded as not found: no broadcast, and
                // loadingFile is left as it is.
                if (intent.getBooleanExtra("com.tortenia.alaza.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if ((filename != null) && (filename.equals(loadingFile)))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.tortenia.alaza.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Errors from merge-mode loads are not reported.
                if (!intent.getBooleanExtra("com.tortenia.alaza.extra.MERGE_AND_DELETE", false))
                {
                    if ((filename != null) && filename.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }


    /**
     * Handles AudioCacheUpdater replies for downloads written into a cache file other than the
     * current one; the current map is not touched here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.tortenia.alaza.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.tortenia.alaza.extra.KEY");

                if ((key != null) && (key.length() > 0))
                {
                    String path = intent.getStringExtra("com.tortenia.alaza.extra.PATH");

                    if (intent.getBooleanExtra("com.tortenia.alaza.extra.AUTOPLAY", false))
                    {
                        PendingIntent playIntent = intent.getParcelableExtra("com.tortenia.alaza.extra.AUTOPLAY_INTENT");

                        if (playIntent != null)
                        {
                            try
                            {
                                playIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored)
                            {

                            }
                        }
                    }

                    // A URL still pending was not counted by FileDownloaderReceiver, so the count
                    // drops here; otherwise the download was already counted and only the
                    // DOWNLOADED event is sent.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCacheIfNeeded();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.tortenia.alaza.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // Cancellation only releases the pending URL and its count; no event is broadcast.
                String key = intent.getStringExtra("com.tortenia.alaza.extra.KEY");

                if ((key != null) && (key.length() > 0))
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCacheIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.tortenia.alaza.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // Same as CANCELLED: the pending URL and its count are released, with no error
                // broadcast.
                String key = intent.getStringExtra("com.tortenia.alaza.extra.KEY");

                if ((key != null) && (key.length() > 0))
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCacheIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Attached to every map made current; each change marks the map dirty, broadcasts the state's
     * enum name with the item key, then calls statusListener when set.
     */
    private CacheManager.CacheStatusListener cacheStatusListener = new CacheManager.CacheStatusListener()
    {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheItemState status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();

            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, filename);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null)
            {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Reports deletions started by the map itself: DELETED on success, an error naming the path on
     * failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onFileDeleted(String url, String path, boolean success)
        {
            if (success)
            {
                broadcastDeleted(url, path);
            }
            else
            {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Java runs field initializers in text order, so deleteListener above is already set when this
     * map is built; its statusListener is attached in onCreate.
     */
    AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    /**
     * Null until onCreate sets it; the broadcast helpers and listeners use it without a check.
     */
    LocalBroadcastManager broadcastManager;
}
