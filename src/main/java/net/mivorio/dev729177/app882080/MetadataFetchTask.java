/*
 * Works in the background: it derives the status page URL from the stream's host and port,
 * requires HTTP 200, reads the body as UTF-8, and parses the text between the body tags into a
 * TrackMetadata. Every failure goes through reportStatus, which skips the listener once the task
 * is cancelled. The task still returns the empty metadata, so onPostExecute delivers a result
 * unless the task was cancelled.
 */
package net.mivorio.dev729177.app882080;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a SHOUTcast stream's status page, http://host:port/7.html, and parses the CSV in its
 * body: currentlisteners, streamstatus, peaklisteners, maxlisteners, uniquelisteners, bitrate and
 * the song title (everything after the sixth comma). A failure is reported through
 * {@link InfoListener#onStatusUpdate} (-1 HTTP error or no valid status line, -2 I/O error or
 * timeout, -3 not a 7.html page), then {@link InfoListener#onInfoLoaded} gets
 * {@link TrackMetadata#empty()}.
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {
    static final int STATUS_HTTP_ERROR = -1;
    private static final int STATUS_IO_ERROR = -2;
    static final int STATUS_NOT_A_STATUS_PAGE = -3;
    /**
     * Applies to both connecting and reading, so a silent server fails after about ten seconds per
     * phase, reported as STATUS_IO_ERROR.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * Non-greedy, case-insensitive and DOTALL, so the first body element is matched even when it
     * spans lines.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Receives the outcome of a fetch. Neither method is called after cancel(true). */
    public interface InfoListener {
        /** A failure code for the requested stream url; may run on the worker thread. */
        void onStatusUpdate(String url, int code);

        /** Runs once on the main thread, with the parsed status or TrackMetadata.empty(). */
        void onInfoLoaded(TrackMetadata info);
    }

    private final InfoListener listener;

    public MetadataFetchTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        String streamUrl = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            // Keeps the host and port but drops the stream's scheme and path. A URL with no port
            // gives -1, which makes URL use the http default port.
            URL statusPage = new URL("http", stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any final status other than 200 counts as an HTTP error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                reportStatus(streamUrl, STATUS_HTTP_ERROR);
                return TrackMetadata.empty();
            }
            TrackMetadata metadata = parse(readFully(connection.getInputStream()));
            // null from parse means no body element, fewer than seven fields, or a non-numeric
            // field.
            if (metadata == null) {
                reportStatus(streamUrl, STATUS_NOT_A_STATUS_PAGE);
                return TrackMetadata.empty();
            }
            return metadata;
        } catch (IOException e) {
            // Also covers a malformed stream URL and timeouts, since both throw IOException
            // subclasses.
            reportStatus(streamUrl, STATUS_IO_ERROR);
            return TrackMetadata.empty();
        } finally {
            // Runs on every path, including the early returns above.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        // Runs on the main thread. AsyncTask skips it after a cancel and calls onCancelled
        // instead.
        listener.onInfoLoaded(result);
    }

    private void reportStatus(String streamUrl, int code) {
        if (!isCancelled()) {
            // Called from doInBackground, so onStatusUpdate runs on the worker thread.
            listener.onStatusUpdate(streamUrl, code);
        }
    }

    private static String readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The whole body is buffered in memory, then decoded as UTF-8 whatever charset the
            // server declared.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Closes the stream even when a read fails.
            in.close();
        }
    }

    /** The status in a 7.html page, or null when the page does not hold one. */
    private static TrackMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 keeps commas inside the title. Example: "3,1,10,100,7,128,Artist - Song,
        // Live" gives the title "Artist - Song, Live".
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackMetadata metadata = new TrackMetadata();
            // Each of the first six fields is trimmed and must parse as an int; one bad value
            // rejects the whole page.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            // The title is kept as sent, with no trimming.
            metadata.songTitle = fields[6];
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
