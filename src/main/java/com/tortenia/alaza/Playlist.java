/*
 * Holds a playlist's metadata and immutable tracks, with two subclasses that fill it. PlaylistFile
 * reads and writes it as an app-private properties file, and PlaylistExpander builds its tracks
 * from parallel arrays. Both carry a volatile state that another thread may set to CANCELLED, and
 * their loops check it before each track, so a cancel stops work part way. Callers hand out copies
 * made by the copy constructor, not the working subclass object.
 */
package com.tortenia.alaza;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist: its id, name, art and tracks.
 */
public class Playlist {

    /**
     * One entry of a playlist.
     */
    public static final class Track {
        public final String uri;
        public final String title;
        public final String description;
        /**
         * Any of these may be null when the source lacked the value.
         */
        public final String trackType;

        Track(final String uri, final String title, final String description, final String trackType) {
            this.uri = uri;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    String playlistId;
    String playlistName;
    String playlistArt;
    String albumArt;
    String thumbArt;
    String backgroundArt;
    /**
     * Final list whose contents the subclasses append to; it is not synchronized.
     */
    final List<Track> tracks = new ArrayList<>();

    Playlist() {
    }

    Playlist(final Playlist other) {
        playlistId = other.playlistId;
        playlistName = other.playlistName;
        playlistArt = other.playlistArt;
        albumArt = other.albumArt;
        thumbArt = other.thumbArt;
        backgroundArt = other.backgroundArt;
        // The list is new, but its Track objects are shared, which does no harm because their
        // fields are final.
        tracks.addAll(other.tracks);
    }

    /**
     * The playlist a loaded file holds.
     */
    Playlist(final PlaylistFile file, final Context context) {
        this(file);
    }

    /**
     * A playlist in the app's files, as a properties file: id, name, date (when it was saved), the
     * four art fields, tracks (their count) and track.N.uri, .title, .description and .type.
     */
    static class PlaylistFile extends Playlist {
        enum PlaylistFileState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the loop in load.
         */
        volatile PlaylistFileState state = PlaylistFileState.PENDING;
        long date;

        PlaylistFile() {
        }

        PlaylistFile(final Playlist playlist) {
            super(playlist);
        }

        boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Appends to tracks, so it expects a fresh object. The state moves to RUNNING and then to
         * DONE, to FAILED on an error, or stays CANCELLED.
         */
        void load(final Context context, final String filename) throws IOException {
            state = PlaylistFileState.RUNNING;
            final Properties properties = new Properties();
            try (InputStream in = context.openFileInput(filename)) {
                properties.load(in);
                // A file without a date loads with date 0, which any positive maximum age then
                // treats as stale.
                date = Long.parseLong(properties.getProperty("date", "0"));
                playlistId = properties.getProperty("id");
                playlistName = properties.getProperty("name");
                playlistArt = properties.getProperty("playlistArt");
                albumArt = properties.getProperty("albumArt");
                thumbArt = properties.getProperty("thumbArt");
                backgroundArt = properties.getProperty("backgroundArt");
                // The count drives the loop, so tracks beyond it are ignored and missing track
                // keys load as null fields.
                final int count = Integer.parseInt(properties.getProperty("tracks", "0"));
                // A cancel stops adding tracks, but the method still returns normally and leaves a
                // partial list.
                for (int ndx = 0; ndx < count && !isCancelled(); ndx++) {
                    final String prefix = "track." + ndx + ".";
                    tracks.add(new Track(properties.getProperty(prefix + "uri"),
                            properties.getProperty(prefix + "title"),
                            properties.getProperty(prefix + "description"),
                            properties.getProperty(prefix + "type")));
                }
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            } catch (IllegalArgumentException e) {
                // Covers NumberFormatException from a bad date or count and the
                // IllegalArgumentException that Properties.load throws on a malformed escape.
                state = PlaylistFileState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
            // Only RUNNING becomes DONE, so a cancel during the load stays visible to the caller.
            if (state == PlaylistFileState.RUNNING) {
                state = PlaylistFileState.DONE;
            }
        }

        void save(final Context context, final String filename) throws IOException {
            state = PlaylistFileState.RUNNING;
            // The date is recorded on this object even if the write then fails.
            date = System.currentTimeMillis();
            final Properties properties = new Properties();
            put(properties, "date", String.valueOf(date));
            put(properties, "id", playlistId);
            put(properties, "name", playlistName);
            put(properties, "playlistArt", playlistArt);
            put(properties, "albumArt", albumArt);
            put(properties, "thumbArt", thumbArt);
            put(properties, "backgroundArt", backgroundArt);
            // The count tells load how many track.N keys to read; two tracks give tracks=2 with
            // keys under track.0 and track.1.
            put(properties, "tracks", String.valueOf(tracks.size()));
            for (int ndx = 0; ndx < tracks.size(); ndx++) {
                final Track track = tracks.get(ndx);
                final String prefix = "track." + ndx + ".";
                put(properties, prefix + "uri", track.uri);
                put(properties, prefix + "title", track.title);
                put(properties, prefix + "description", track.description);
                put(properties, prefix + "type", track.trackType);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Properties.store also writes a timestamp comment line, separate from the date
                // property.
                properties.store(out, null);
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            }
            // Unconditional, so a cancel that came in during the save is replaced by DONE.
            state = PlaylistFileState.DONE;
        }

        /**
         * A missing value is left out, and so reads back as null.
         */
        private static void put(final Properties properties, final String key, final String value) {
            if (value != null) {
                properties.setProperty(key, value);
            }
        }
    }

    /**
     * Builds a playlist of one track per uri, the other arrays giving each its title, description
     * and type where they are long enough. A cancel stops an expansion under way.
     */
    static class PlaylistExpander extends Playlist {
        enum ExpanderState { PENDING, RUNNING, CANCELLED, DONE }

        volatile ExpanderState state = ExpanderState.PENDING;

        /**
         * Starts with only an id and name; the caller copies the art fields in before expanding.
         */
        PlaylistExpander(final String playlistId, final String playlistName) {
            this.playlistId = playlistId;
            this.playlistName = playlistName;
        }

        PlaylistExpander expandPlaylist(final String[] uris, final String[] titles,
                                        final String[] descriptions, final String[] trackTypes) {
            // A cancel that came before the call keeps CANCELLED, and the loop then adds nothing.
            if (!isCancelled()) {
                state = ExpanderState.RUNNING;
            }
            for (int ndx = 0; ndx < uris.length && !isCancelled(); ndx++) {
                // uris sets the track count; shorter companion arrays give null for the entries
                // they lack.
                tracks.add(new Track(uris[ndx], at(titles, ndx), at(descriptions, ndx), at(trackTypes, ndx)));
            }
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        /**
         * A copy, so the returned playlist's track list is separate from the expander's.
         */
        Playlist build() {
            return new Playlist(this);
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        private static String at(final String[] values, final int ndx) {
            // With a titles array of length 2, index 2 returns null instead of throwing.
            return ndx < values.length ? values[ndx] : null;
        }
    }
}
