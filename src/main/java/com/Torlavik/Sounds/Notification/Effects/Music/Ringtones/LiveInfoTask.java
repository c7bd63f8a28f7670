/*
 * Fetches a SHOUTcast status page from the same host and port as a stream URI and turns its comma
 * list into TrackMetadata. fetch reads the whole body with ten-second timeouts and hands it to
 * parse, which throws IOException for anything that doesn't fit, so a caller sees a single failure
 * type.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast stream's status page "/7.html", whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
class LiveInfoTask extends TrackInfoTask<String> {
    LiveInfoTask(LiveTrackInfoCallback callback) {
        super(callback);
    }

    @Override
    TrackMetadata fetch(String uri) throws IOException {
        URL stream = new URL(uri);
        // Only protocol, host and port are kept from the stream URI; a port of -1 (none given)
        // makes the URL use the protocol's default port.
        HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                stream.getHost(), stream.getPort(), "/7.html").openConnection();
        // The server answers the status page only to browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return parse(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    static TrackMetadata parse(String page) throws IOException {
        // Tags are stripped and the split is capped at seven, so commas inside the song title
        // stay: "5,1,9,100,7,128,A, B" gives the description "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            throw new IOException("Not a status page: " + page);
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            // The streamstatus number is stored as it is in online.
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            throw new IOException("Not a status page: " + page, e);
        }
        metadata.description = fields[6].trim();
        return metadata;
    }
}
