/*
 * Static holder for the playlist the player should use. Loads and expansions both overwrite the
 * one volatile field, so the last call wins.
 */
package com.tortenia.alaza;

/**
 * The player side of the app. The playlist manager hands it each playlist it loads or expands,
 * and it keeps the latest one for the player.
 */
public final class AudioService
{
    private static volatile Playlist playlist;

    private AudioService()
    {
    }

    static void onPlaylistLoaded(final Playlist loaded)
    {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded)
    {
        playlist = expanded;
    }

    static Playlist getPlaylist()
    {
        return playlist;
    }
}
