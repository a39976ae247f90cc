/*
 * Drives PlaylistManager through ServiceHost with action intents, then checks three things: the
 * local broadcasts it sends back, the playlist it holds afterwards and the status it records. Each
 * test first writes a playlist file with Playlist.PlaylistFile, then starts one or more actions in
 * order, then looks up broadcasts by action name. Because host.start runs everything until idle,
 * results are ready as soon as it returns. JUnit makes a new instance per test, so each test gets
 * its own host and sees no broadcasts from an earlier one.
 */
package com.tortenia.alaza;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Action names are PREFIX + "action." + NAME and broadcast names are PREFIX + "broadcast." +
     * NAME, as intent and lastStatus build them; extra keys are spelled out in full from EXTRA.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.tortenia.alaza.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();

    private Intent intent(String action, String filename)
    {
        // The explicit component is required: ServiceHost.deliver finds the service class from
        // intent.getComponent().
        return new Intent(PREFIX + "action." + action, null, app, PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private String lastStatus(String broadcast)
    {
        // Reads the first broadcast of that action, so it fits only where that first one is the
        // one wanted; the second NOT_LOADED below is read by index instead.
        return host.received(PREFIX + "broadcast." + broadcast).get(0).getStringExtra(EXTRA + "STATUS");
    }

    private void savePlaylist(String filename) throws Exception
    {
        // A one-track playlist whose fields the later assertions compare against, saved under the
        // given name in the app's files folder.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.playlistId = "p1";
        file.playlistName = "Morning";
        file.albumArt = "art.png";
        file.tracks.add(new Playlist.Track("http://a/1.mp3", "One", "First", "audio"));
        file.save(app, filename);
    }

    @Test
    public void loadGivesPlaylistOrTellsWhyNot() throws Exception
    {
        savePlaylist("morning");
        host.start(PlaylistManager.createLoadIntent(app, "morning"));

        assertEquals("p1", host.received(PREFIX + "broadcast.PLAYLIST_LOADED").get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("Morning", playlist.playlistName);
        assertEquals("http://a/1.mp3", playlist.tracks.get(0).uri);
        // The loaded playlist is the very object AudioService hands out, not an equal copy.
        assertSame(playlist, AudioService.getPlaylist());
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));

        // The default maximum age is a day.
        Files.write(app.getFileStreamPath("old").toPath(), "id=old\ndate=1\n".getBytes(StandardCharsets.UTF_8));
        // The two loads run in this order, so NOT_LOADED broadcast 0 comes from the STALE file and
        // broadcast 1 from the missing one.
        host.start(intent("LOAD", "old"));
        host.start(intent("LOAD", "missing"));
        assertEquals("STALE", lastStatus("PLAYLIST_NOT_LOADED"));
        assertEquals("NOT_FOUND", host.received(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").get(1).getStringExtra(EXTRA + "STATUS"));

        // An empty file name brings an ERROR broadcast rather than a NOT_LOADED one.
        host.start(intent("LOAD", ""));
        assertEquals("ERROR_LOADING", lastStatus("ERROR"));
    }

    @Test
    public void expandBuildsTrackPerEntryAndSavesWhenAsked() throws Exception
    {
        savePlaylist("expand");
        // Expanding works on the loaded playlist: the result keeps its id p1 and its album art.
        host.start(PlaylistManager.createLoadIntent(app, "expand"));
        // Each array gives one field per track, entry by entry. With SAVE_AFTER_EXPANDING the
        // result is also saved under FILENAME, which is what brings the PLAYLIST_SAVED broadcast
        // and the SAVED status checked below.
        host.start(intent("EXPAND", "expanded")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.organizationTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals("p1", host.received(PREFIX + "broadcast.PLAYLIST_EXPANDED").get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        String[] uris = app.getResources().getStringArray(android.R.array.phoneTypes);
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals(uris.length, expanded.tracks.size());
        assertEquals(uris[1], expanded.tracks.get(1).uri);
        assertEquals(app.getResources().getStringArray(android.R.array.emailAddressTypes)[1], expanded.tracks.get(1).title);
        assertEquals("art.png", expanded.albumArt);
        assertEquals("expanded", host.received(PREFIX + "broadcast.PLAYLIST_SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
    }

    @Test
    public void saveWritesPlaylistThatLoadsBack() throws Exception
    {
        savePlaylist("source");
        host.start(PlaylistManager.createLoadIntent(app, "source"));
        // SAVE writes the current playlist, here the one just loaded from source, under the new
        // name.
        host.start(intent("SAVE", "copy"));

        assertEquals("copy", host.received(PREFIX + "broadcast.PLAYLIST_SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        Playlist.PlaylistFile copy = new Playlist.PlaylistFile();
        copy.load(app, "copy");
        assertEquals("Morning", copy.playlistName);
        assertEquals("First", copy.tracks.get(0).description);
        // Once settle has returned, no save is still reported as in progress.
        assertFalse(PlaylistManager.isSavingOrExpanding(app));
    }

    @Test
    public void cancelEndsLaterLoadsInError() throws Exception
    {
        savePlaylist("cancelled");
        // No load has run yet in this test, so the recorded status starts as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(app));
        // CANCEL takes no file name. A load started after it is still refused, ending in
        // CANCELLED_LOADING with no PLAYLIST_LOADED broadcast.
        host.start(intent("CANCEL", null));
        host.start(PlaylistManager.createLoadIntent(app, "cancelled"));

        assertEquals("CANCELLED_LOADING", lastStatus("ERROR"));
        assertTrue(host.received(PREFIX + "broadcast.PLAYLIST_LOADED").isEmpty());
        assertFalse(PlaylistManager.isLoadingOrExpanding(app));
    }
}
