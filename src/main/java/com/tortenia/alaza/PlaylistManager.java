/*
 * Runs playlist jobs in arrival order. LOAD reads a properties file through Playlist.PlaylistFile
 * and checks its age; EXPAND rebuilds the current playlist from string-array resources through
 * Playlist.PlaylistExpander and may save the result; SAVE writes the current playlist. The static
 * currentPlaylist links the jobs: broadcastLoaded and broadcastExpanded set it, and EXPAND and
 * SAVE read it. CANCEL takes effect on the main thread by marking the active job object and a
 * lasting flag that the worker checks after each step, and every status is set before its
 * broadcast because broadcasts copy the status field.
 */
package com.tortenia.alaza;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand and save requests one at a time on its worker thread and
 * reports results as local broadcasts. Status goes both to a field and to shared preferences, so
 * other components can query it through readStatus without binding to the service.
 */
public class PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share the prefix that getActionPrefix returns; senders and receivers
     * must use these exact names.
     */
    private static final String ACTION_LOAD =
            "com.tortenia.alaza.Audioplayer_1608806484_4dfc776fbb.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.tortenia.alaza.Audioplayer_1608806484_4dfc776fbb.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.tortenia.alaza.Audioplayer_1608806484_4dfc776fbb.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.tortenia.alaza.Audioplayer_1608806484_4dfc776fbb.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_LOADED =
            "com.tortenia.alaza.Audioplayer_1608806484_4dfc776fbb.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED =
            "com.tortenia.alaza.Audioplayer_1608806484_4dfc776fbb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED =
            "com.tortenia.alaza.Audioplayer_1608806484_4dfc776fbb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED =
            "com.tortenia.alaza.Audioplayer_1608806484_4dfc776fbb.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.tortenia.alaza.Audioplayer_1608806484_4dfc776fbb.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.tortenia.alaza.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.tortenia.alaza.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.tortenia.alaza.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.tortenia.alaza.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.tortenia.alaza.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.tortenia.alaza.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.tortenia.alaza.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.tortenia.alaza.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.tortenia.alaza.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Status lives in this preferences file under KEY_STATUS, written by setStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME = "com.tortenia.alaza.Audioplayer_1608806484_4dfc776fbb.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Returns the prefix used by action names.
     */
    public static String getActionPrefix() {
        // Every action and broadcast name above starts with this prefix, so changes must keep them
        // in step.
        return "com.tortenia.alaza.Audioplayer_1608806484_4dfc776fbb.PlaylistManager.";
    }


    /**
     * Set in onCreate and used by every broadcast helper.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Nothing here clears this flag, so once a cancel arrives, later LOAD and EXPAND requests
     * handled by the same service instance also report cancellation.
     */
    private volatile boolean cancelRequested;

    /**
     * Each LOAD or save replaces playlistFile and each EXPAND replaces playlistExpander. Neither
     * is cleared, so a cancel or onDestroy acts on the most recent object even after its job has
     * ended.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * The Playlist currently being used.
     */
    static void setCurrentPlaylist(final Playlist value) {
        // Written on the worker thread by the broadcast helpers just before sending, and read by
        // later EXPAND and SAVE jobs.
        currentPlaylist = value;
    }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * Static so broadcast receivers can fetch the playlist through getCurrentPlaylist; the
     * broadcast helpers set it before sending.
     */
    static private Playlist currentPlaylist;
	
    public PlaylistManager() {
        super("PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained once, before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The file state is left alone while saving, so destroying the service does not mark an
        // in-progress save as cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
            (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.PENDING
                    || playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING)) {
            playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        // The expander is cancelled whatever the status, so destroying the service during an
        // expansion stops its loop.
        if (playlistExpander != null &&
                (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                        || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread, so a cancel handled here can reach a job
            // that is still inside onHandleIntent instead of waiting in the queue behind it.
            if (ACTION_CANCEL.equals(action)) {
                // Set the flag that cancellation has been requested.
                cancelRequested = true;
                // Cancel current loading/reading/parsing
                if (playlistFile != null) {
                    // Marks the file object directly, so load stops before its next track.
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    // cancel makes expandPlaylist stop before its next track.
                    playlistExpander.cancel();
                }
                // Stop self.
                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass; onHandleIntent receives it later
        // and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING; loadPlaylist then sets FRESH, STALE, NOT_FOUND or ERROR_LOADING
            // before a broadcast is chosen.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // A request without the extra gets a one-day limit; createLoadIntent always sends
                // 0, which turns the check off.
                final long maxAgeMs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // Blocks the worker thread for the whole read, so later requests wait behind
                    // it.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // A cancel can arrive from the main thread while loading, so every
                    // cancellation source is checked after the load returns.
                    if (!cancelRequested &&
                            (playlistFile == null || !playlistFile.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            // broadcastLoaded also makes this the current playlist for later
                            // EXPAND and SAVE jobs; loadPlaylist has already passed it to
                            // AudioService.
                            broadcastLoaded(playlist, filename);
                        }
                        else {
                            // Without cancellation, a null playlist can mean stale, not found or
                            // an I/O error; the status extra tells which.
                            broadcastNotLoaded(filename);
                        }
                    }
                    else {
                        // Overwrites whatever status loadPlaylist set, so a FRESH load followed by
                        // a cancel still ends as CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Cancellation and a missing filename both produce the error broadcast,
                        // told apart only by the status extra.
                        broadcastError(filename, null);
                    }
                }
                else {
                    // The filename extra is added only when the filename is non-null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works from currentPlaylist, so a LOAD or an earlier EXPAND must have
                // published one first.
                setStatus(PlaylistStatus.EXPANDING);
                // The initial playlist.
                final Playlist initialPlaylist = currentPlaylist;
                // Without a current playlist, the error broadcast carries neither a filename nor
                // an id.
                if (initialPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured up front so that the later error broadcasts still carry the id.
                String playlistId = initialPlaylist.playlistId;
                // Expand the playlist.
                final int expansionResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than "": "list.properties" with the
                // flag set saves, "" never does, and a missing filename still reaches
                // savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist;
                // Check for cancellation.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initialPlaylist.playlistId);
                    return;
                }
                else {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // Assigned before expanding, so a cancel from onStartCommand or onDestroy
                        // reaches this expander.
                        playlistExpander = new Playlist.PlaylistExpander(initialPlaylist.playlistId,
                                initialPlaylist.playlistName);
                        // The four arrays are parallel by index; only the uris array decides the
                        // track count.
                        String[] expansionUris = resources.getStringArray(expansionResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descsResId);
                        String[] trackTypes = resources.getStringArray(trackTypeResId);
                        // The expander is built from only the id and name, so the artwork is
                        // copied over from the initial playlist.
                        playlistExpander.playlistArt = initialPlaylist.playlistArt;
                        playlistExpander.albumArt = initialPlaylist.albumArt;
                        playlistExpander.thumbArt = initialPlaylist.thumbArt;
                        playlistExpander.backgroundArt = initialPlaylist.backgroundArt;
                        // expandPlaylist returns the expander itself and build copies it, so the
                        // broadcast playlist is a plain Playlist not shared with the expander.
                        playlist = playlistExpander.expandPlaylist(expansionUris, titles, descriptions, trackTypes).build();
                    }
                    else {
                        playlist = null;
                    }
                }
                // Check for cancellation.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    // Set before broadcasting, so a receiver that calls readStatus sees EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(initialPlaylist);
                    // Replaces currentPlaylist with the expanded copy, which a following save, or
                    // a later SAVE request, then writes.
                    broadcastExpanded(playlist);
                    // Save the expanded playlist if requested.
                    if (saveAfterExpanding) {
                        // savePlaylist moves the status through SAVING to SAVED or ERROR_SAVING,
                        // so after a requested save the final status reflects the save, not
                        // EXPANDED.
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    // Reached when getResources returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // A cancel does not stop a save: this branch checks neither cancelRequested nor
                // the file state.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently published; a null playlist or filename ends
                // in ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // The action is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded, was not cancelled and is fresh; in every other
     * case it returns null, with the status set by the failing step.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
        Playlist result = null;
        // Assigned before loading, so a cancel arriving on the main thread can mark this object
        // while load reads it.
        playlistFile = new Playlist.PlaylistFile();
        try {
            // Sampled before loading, so time spent reading the file does not add to its age.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // load returned normally here, so the state is DONE or, after a cancel, CANCELLED; a
            // cancelled load returns null with the status still LOADING.
            if (!playlistFile.isCancelled()
                    && playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                // Check the age of the file if requested to.
                long age = now - playlistFile.date;
                // A max age of 0 or less disables the check. A file dated in the future counts
                // as stale. With the one-day default of 86,400,000 ms, a file 25 hours old is
                // stale.
                if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                    // A stale file yields no playlist, and the caller then sends
                    // PLAYLIST_NOT_LOADED carrying STALE.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // A plain copy is published, not the PlaylistFile whose state a later cancel
                    // could change.
                    result = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    // Pass the playlist to the player.
                    AudioService.onPlaylistLoaded(result);
                }
            }
        } catch (FileNotFoundException fnfe) {
            // Caught before its superclass IOException, so a missing file reports NOT_FOUND rather
            // than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // Malformed files arrive here too, since load wraps their parse errors in IOException.
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // null for stale, missing, failed or cancelled loads.
        return result;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Check the parameters.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Create a PlaylistFile from the supplied Playlist.
            setStatus(PlaylistStatus.SAVING);
            // Copies the playlist into a new PlaylistFile, which becomes the object that a cancel
            // or onDestroy would mark.
            playlistFile = new Playlist.PlaylistFile(playlist);
            // Save it.
            try {
                playlistFile.save(this, filename);
                // SAVED is stored before the broadcast, so receivers that read the status see it.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached when a parameter is missing or the write failed; the filename extra is left out
        // when the filename is null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes the field for this instance's broadcasts and the preferences for readStatus
     * elsewhere, in that order.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        persistStatus(KEY_STATUS, status);
    }

    private void persistStatus(final String key, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                // Stores the constant's name, which readStatus turns back into the enum with
                // valueOf.
                e.putString(key, value.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // status as soon as this returns.
                e.commit();
            }
        }
    }

    static PlaylistStatus readStatus(final ContextWrapper cw) {
        // UNKNOWN when no status has ever been stored.
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A stored name that matches no PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        return prefs == null || !prefs.contains(KEY_STATUS) ? PlaylistStatus.UNKNOWN :
                PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * These helpers read the stored status, so they answer from any component even while the
     * service is not running.
     */
    static boolean isExpanding(final ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        // Targets this class explicitly, so only PlaylistManager receives the request.
        Intent result = new Intent(ACTION_LOAD, null,
                context, PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Does nothing for a null playlist.
     */
    private void broadcastLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            Intent result = new Intent();
            result.setAction(BROADCAST_LOADED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // Set the current playlist so it can be read by the receiver by calling getCurrentPlaylist().
            setCurrentPlaylist(playlist);
            result.putExtra(EXTRA_FILENAME, filename);
            result.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            // Local broadcasts reach only receivers registered in this process.
            broadcastManager.sendBroadcast(result);
        }
    }

    private void broadcastNotLoaded(final String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_NOT_LOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the latest status, e.g. STALE or NOT_FOUND, which is why each setStatus call
        // comes before the broadcast.
        result.putExtra(EXTRA_STATUS, status.name());
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent result = new Intent();
            result.setAction(BROADCAST_EXPANDED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // Set the current playlist so it can be read by the receiver by calling getCurrentPlaylist().
            setCurrentPlaylist(playlist);
            // Carries only the id; receivers fetch the tracks through getCurrentPlaylist.
            result.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(result);
        }
    }

    private void broadcastSaved(final String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the status field, so callers set the failure status first; ERROR_LOADING,
        // CANCELLED_EXPANDING or ERROR_SAVING then tells which job failed and how.
        result.putExtra(EXTRA_STATUS, status.name());
        // Filename and id are added only when known, so receivers must allow either extra to be
        // missing.
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }
	
}
