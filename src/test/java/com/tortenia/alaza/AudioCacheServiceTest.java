/*
 * Robolectric tests that drive AudioCacheService through start intents, direct calls and a bound
 * CacheManager, then check the broadcasts, cache files and notification it leaves behind. Before
 * each test a loopback HttpServer serves a real audio body and an HTML body under an .mp3 name,
 * and ServiceHost starts the service. start sends an intent and waits, while deliver and settle
 * split sending from letting the work run, so a test can act in between. Cache files are lines of
 * tab-separated URL, file path, progress, complete flag and state.
 */
package com.tortenia.alaza;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix for extras the tests spell out by name (AUTOPLAY, AUTOPLAY_INTENT, MERGE_AND_DELETE)
     * instead of taking them from constants.
     */
    private static final String PREFIX = "com.tortenia.alaza.extra.";
    /**
     * JUnit 4 makes a new instance for each test, so every test gets its own host and service.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * The download test compares the saved file to this array byte for byte, and its length of
     * 100000 is the expected final notification progress.
     */
    private final byte[] audio = new byte[100000];
    private AudioCacheService service;
    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception
    {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local
        // to the test.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/song.mp3", "audio/mpeg", audio);
        // HTML under an .mp3 path, so a refusal must come from the content type rather than the
        // file extension.
        serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes(StandardCharsets.UTF_8));
        server.start();
        // Built from the port actually bound, because it was chosen at run time.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The service has to be started before host.service can return its instance.
        host.start(intent(AudioCacheService.ACTION_START));
        service = host.service(AudioCacheService.class);
    }

    @After
    public void stop()
    {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private void serve(String path, String type, byte[] body)
    {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // Passing the body length fixes Content-Length; closing the stream in the try block
            // ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
    }

    private Intent intent(String action)
    {
        // Names the service class explicitly and passes no data URI, so the action alone selects
        // the work.
        return new Intent(action, null, app, AudioCacheService.class);
    }

    private Intent load(String file)
    {
        // Most tests load a cache file first so that downloads, deletes and merges have a current
        // file to record into.
        return intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, file);
    }

    /**
     * A cache file of one complete item whose file exists.
     */
    private File writeCacheFile(String name, String url) throws Exception
    {
        // The audio file goes in the cache directory while the record goes in the app files
        // directory; the record says progress 100, complete and DOWNLOADED.
        File audioFile = new File(app.getCacheDir(), name + ".mp3");
        Files.write(audioFile.toPath(), audio);
        Files.write(app.getFileStreamPath(name).toPath(),
                (url + "\t" + audioFile + "\t100\ttrue\tDOWNLOADED\n").getBytes(StandardCharsets.UTF_8));
        return audioFile;
    }

    private List<String> statuses(String url)
    {
        List<String> found = new ArrayList<>();
        // Keeps the order of the status broadcasts, so a test can assert the whole sequence one
        // URL went through.
        for (Intent change : host.received(AudioCacheService.BROADCAST_STATUS_CHANGE))
        {
            if (url.equals(change.getStringExtra(AudioCacheService.EXTRA_FILE)))
            {
                found.add(change.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return found;
    }

    @Test
    public void startCreatesChannelAndRegistersFourReceivers()
    {
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        // Reads LocalBroadcastManager's private receiver map by reflection and compares by class,
        // so receivers registered by other code don't affect the result.
        Map<BroadcastReceiver, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mReceivers");
        Set<Class<?>> types = new HashSet<>();
        for (BroadcastReceiver receiver : receivers.keySet())
        {
            types.add(receiver.getClass());
        }
        assertTrue(types.containsAll(List.of(AudioCacheService.FileDownloaderReceiver.class, AudioCacheService.AudioCacheSaverReceiver.class,
                AudioCacheService.AudioCacheLoaderReceiver.class, AudioCacheService.AudioCacheUpdaterReceiver.class)));
    }

    @Test
    public void downloadFetchesFileRefusesHtmlAndSavesCurrentFile() throws Exception
    {
        // Loading "downloads" first makes it the file the finished download is saved to, as
        // checked by the SAVED broadcast below.
        host.start(load("downloads"));
        String url = base + "/song.mp3";
        // Autoplay should send this intent when the download finishes; it appears below as the
        // first broadcast the application recorded.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.start(intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(PREFIX + "AUTOPLAY", true).putExtra(PREFIX + "AUTOPLAY_INTENT", play));

        // Expects exactly three statuses for the URL, in this order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        String path = host.received(AudioCacheService.BROADCAST_DOWNLOADED).get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isInCache(url));
        // Builds the service's private notification builder to read its last state: progress
        // equals the byte count and the text is the downloaded file's name.
        Notification progress = ReflectionHelpers.<NotificationCompat.Builder>getField(service, "notificationBuilder").build();
        assertEquals(audio.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(new File(path).getName(), progress.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The last download ended: the notification went and the change was saved.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("downloads", host.received(AudioCacheService.BROADCAST_SAVED).get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // The saved record starts with the URL and the path the DOWNLOADED broadcast reported.
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("downloads").toPath()), StandardCharsets.UTF_8).startsWith(url + "\t" + path + "\t"));

        // queueDownload returns true for a URL already cached; the answer comes as
        // ALREADY_IN_CACHE rather than as new statuses, and the service stays out of the
        // foreground.
        assertTrue(service.queueDownload(url));
        host.settle();
        assertEquals(url, host.received(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertTrue(shadowOf(service).isForegroundStopped());

        String page = base + "/page.mp3";
        // Queued like any download, but the HTML content type ends it in ERROR, and DOWNLOADED is
        // still counted only once.
        assertTrue(service.queueDownload(page));
        host.settle();
        assertEquals(List.of("QUEUED", "ERROR"), statuses(page));
        assertEquals(1, host.received(AudioCacheService.BROADCAST_DOWNLOADED).size());

        // With no active network queueDownload returns false and never enters the foreground.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.queueDownload(base + "/other.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileOrReportsError() throws Exception
    {
        File audioFile = writeCacheFile("deletes", "http://a/1.mp3");
        host.start(load("deletes"));
        host.start(intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, "http://a/1.mp3"));

        assertEquals(audioFile.getPath(), host.received(AudioCacheService.BROADCAST_DELETED).get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(audioFile.exists());
        // Deleting leaves the URL tracked but reset to READY and not complete.
        CacheItem item = service.getItem("http://a/1.mp3");
        assertEquals(CacheItem.CacheItemState.READY, item.state);
        assertFalse(item.complete);

        // A folder that is not empty cannot be deleted.
        File folder = writeCacheFile("undeletable", "http://a/2.mp3");
        // The record still names this path; replacing the file with a directory that holds a child
        // makes the delete fail.
        folder.delete();
        new File(folder, "inside").mkdirs();
        host.start(load("undeletable"));
        // Returns true because the delete is only queued; the failure arrives later as an ERROR
        // broadcast whose message is formatted with the path.
        assertTrue(service.deleteCachedFile("http://a/2.mp3"));
        host.settle();
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                host.received(AudioCacheService.BROADCAST_ERROR).get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void saveWritesItemsOnlyIfChangedWhenAsked() throws Exception
    {
        // Setting a state on an untracked URL adds it with no path, progress 0 and not complete,
        // as the saved line below shows.
        service.setState("http://a/3.mp3", CacheItem.CacheItemState.QUEUED);
        Intent save = intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "saved");
        host.start(save);
        assertEquals(1, host.received(AudioCacheService.BROADCAST_SAVED).size());
        assertEquals("http://a/3.mp3\t\t0\tfalse\tQUEUED\n", new String(Files.readAllBytes(app.getFileStreamPath("saved").toPath()), StandardCharsets.UTF_8));

        // Nothing changed since the previous save, so no second SAVED broadcast is sent.
        host.start(new Intent(save).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        assertEquals(1, host.received(AudioCacheService.BROADCAST_SAVED).size());

        // A change made after a save began is still unsaved when that save replies.
        host.deliver(save);
        // The short pause makes the change that follows come after the delivered save has begun.
        Thread.sleep(2);
        service.setState("http://a/10.mp3", CacheItem.CacheItemState.READY);
        host.settle();
        host.start(new Intent(save).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        // Three saves: the first, the delivered one, and the only-if-changed save, which still
        // writes because the later change was unsaved.
        assertEquals(3, host.received(AudioCacheService.BROADCAST_SAVED).size());
    }

    @Test
    public void loadGivesSavedItemsInNewServiceOrErrorForMissingFile() throws Exception
    {
        service.setComplete("http://a/4.mp3", true);
        service.setProgressState("http://a/4.mp3", 100, CacheItem.CacheItemState.DOWNLOADED);
        host.start(intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "loaded"));
        // As in a new process: nothing registered, a new service.
        AudioCacheService.registerCache("loaded", null);
        ServiceHost next = new ServiceHost();
        next.start(load("loaded"));
        AudioCacheService loaded = next.service(AudioCacheService.class);

        assertEquals("loaded", next.received(AudioCacheService.BROADCAST_LOADED).get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        CacheItem item = loaded.getItem("http://a/4.mp3");
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        assertEquals(100, item.progress);
        assertTrue(loaded.isInCache("http://a/4.mp3"));

        next.start(load("missing"));
        // A missing file gives one ERROR broadcast.
        assertEquals(1, next.received(AudioCacheService.BROADCAST_ERROR).size());

        // A load of a file that is being saved waits for the save. Its reply comes when the file
        // is no longer current, and a later load of it still runs.
        next.deliver(intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "later"));
        next.deliver(load("later"));
        // The only pending started service is the saver, so the load of "later" has not been sent
        // on while its save is pending.
        Intent saving = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saving.getComponent().getClassName());
        assertNull(shadowOf(app).peekNextStartedService());
        next.deliver(saving);
        // Loading "elsewhere" makes "later" no longer current before the held load gets its reply.
        next.deliver(load("elsewhere"));
        next.settle();
        next.start(load("later"));
        assertEquals("later", next.received(AudioCacheService.BROADCAST_LOADED).get(1).getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    @Test
    public void mergeFoldsOtherFileIntoCurrentAndDeletesIt() throws Exception
    {
        host.start(load("current"));
        service.setState("http://a/5.mp3", CacheItem.CacheItemState.READY);
        writeCacheFile("other", "http://a/6.mp3");
        // Starts AudioCacheLoader directly; with MERGE_AND_DELETE the items of "other" join the
        // current file and "other" is removed from disk.
        host.start(new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "other").putExtra(PREFIX + "MERGE_AND_DELETE", true));

        assertEquals("other", host.received(AudioCacheService.BROADCAST_LOADED).get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // The item already in the current file survives the merge.
        assertTrue(service.isTracked("http://a/5.mp3"));
        assertTrue(service.isInCache("http://a/6.mp3"));
        assertFalse(app.getFileStreamPath("other").exists());
        // The static registry of the current file holds the merged item as well as the service.
        assertTrue(AudioCacheService.getCache("current").isTracked("http://a/6.mp3"));
    }

    @Test
    public void downloadForFileNoLongerCurrentIsRecordedThere() throws Exception
    {
        host.start(load("first"));
        String url = base + "/song.mp3";
        // The download is only delivered, so the switch to "second" happens before it completes.
        host.deliver(intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        host.deliver(load("second"));
        host.settle();

        assertEquals(url, host.received(AudioCacheService.BROADCAST_DOWNLOADED).get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // The finished download is recorded in "first", the file current when it was queued, not
        // in the service's current items.
        assertFalse(service.isTracked(url));
        assertTrue(AudioCacheService.getCache("first").isCached(url));
        // The rewrite of "first" records the item as complete and DOWNLOADED.
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("first").toPath()), StandardCharsets.UTF_8).contains("\ttrue\tDOWNLOADED"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientSetsAndReadsItemsAndSizeBoundDropsFiles() throws Exception
    {
        File audioFile = writeCacheFile("bound", "http://a/7.mp3");
        host.start(load("bound"));
        // onBind returns a ServiceBinder; the unchecked cast is why the method suppresses
        // warnings.
        CacheManager manager = ((ServiceBinder<AudioCacheService>) service.onBind(intent(AudioCacheService.ACTION_START))).getService();

        manager.setProgressState("http://a/8.mp3", 40, CacheItem.CacheItemState.DOWNLOADING);
        manager.setComplete("http://a/8.mp3", true);
        host.settle();
        // Only setProgressState sends a status broadcast; setComplete sends none.
        assertEquals(List.of("DOWNLOADING"), statuses("http://a/8.mp3"));
        assertEquals(40, manager.getItem("http://a/8.mp3").progress);
        assertTrue(manager.isInCache("http://a/8.mp3"));
        // Gives the file name only, not its full path.
        assertEquals(audioFile.getName(), manager.getFilename("http://a/7.mp3"));
        assertFalse(manager.isTracked("http://a/9.mp3"));

        // The loaded item is the least recently used when the map grows past its bound.
        for (int ndx = 0; ndx < AudioCacheService.getDefaultCacheSize(); ndx++)
        {
            manager.setState("http://b/" + ndx, CacheItem.CacheItemState.READY);
        }
        host.settle();
        // Dropping the loaded item deletes its file and sends DELETED with its path.
        assertFalse(audioFile.exists());
        assertFalse(manager.isTracked("http://a/7.mp3"));
        assertEquals(audioFile.getPath(), host.received(AudioCacheService.BROADCAST_DELETED).get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }
}
