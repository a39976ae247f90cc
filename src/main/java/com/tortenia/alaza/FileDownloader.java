/*
 * Streams one url to a local path per request on the IntentService worker thread, checking the
 * HTTP status and content type before anything is written. Each stage is reported as a local
 * broadcast built by copying all request extras, so receivers can tie replies to their request,
 * and a progress broadcast follows every chunk. Any IOException or RuntimeException becomes an
 * ERROR broadcast with the exception's message, and the connection is always disconnected.
 */
package com.tortenia.alaza;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches EXTRA_FROM_URI over HTTP(S) into EXTRA_TO_PATH, one request at a time. Its replies are
 * local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED or ERROR) that carry back every extra of the
 * request.
 */
public class FileDownloader extends IntentService
{
    private static final String BROADCAST_PREFIX = "com.tortenia.alaza.FileDownloader.broadcast.";

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        HttpURLConnection connection = null;
        try
        {
            // A null or malformed url throws MalformedURLException, and a url with a non-HTTP
            // scheme fails the cast with ClassCastException; both end as ERROR.
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra("com.tortenia.alaza.extra.ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any final code other than 200 ends as ERROR.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String type = connection.getContentType();
            // Keeps only the media type, lowercased: "Audio/MPEG; charset=x" becomes "audio/mpeg",
            // and a missing header gives "".
            String mimeType = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> refused = intent.getStringArrayListExtra("com.tortenia.alaza.extra.UNACCEPTABLE_MIME_TYPES");
            // Entries must be lowercase media types without parameters to match.
            if ((refused != null) && refused.contains(mimeType))
            {
                throw new IOException("Unacceptable content type " + mimeType + " for " + url);
            }

            // Sent only after the status and type checks pass, so a refused response never
            // produces DOWNLOADING.
            reply(intent, "DOWNLOADING");
            // -1 when the server sent no length, and receivers then see -1 as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH)))
            {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, count);
                    done += count;
                    // One PROGRESS broadcast per chunk of up to 64 KiB, each with the running byte
                    // count.
                    reply(intent, "PROGRESS", done, total);
                }
            }
            // Sent after the try block has closed both streams, so the file is complete when
            // DOWNLOADED arrives.
            reply(intent, "DOWNLOADED");
        }
        catch (IOException | RuntimeException e)
        {
            Intent error = broadcast(intent, "ERROR");
            // String.valueOf turns a null message into "null", so the extra is never absent.
            error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private static Intent broadcast(Intent request, String name)
    {
        // The copied extras include the source and destination, so every reply names its own
        // request.
        return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void reply(Intent request, String name)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, name));
    }

    private void reply(Intent request, String name, long progressBytes, long totalBytes)
    {
        Intent progress = broadcast(request, name);
        progress.putExtra("com.tortenia.alaza.extra.PROGRESS_BYTES", progressBytes);
        progress.putExtra("com.tortenia.alaza.extra.TOTAL_BYTES", totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
    }
}
