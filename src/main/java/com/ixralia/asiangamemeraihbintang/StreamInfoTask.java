package com.ixralia.asiangamemeraihbintang;

import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

/**
 * Reads a stream server's status page, "/7.html" on the stream's host and port, whose body is
 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {

    private final GetStreamInfoCallback callback;

    public StreamInfoTask(GetStreamInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        try {
            URLConnection connection = new URL(new URL(params[0]), "/7.html").openConnection();
            // The server answers the status page only to a browser; anyone else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            String page;
            try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
                page = in.useDelimiter("\\A").next();
            }
            // The markup around the line is dropped; the song title keeps any commas of its own.
            String[] values = page.replaceAll("(?is)^.*<body[^>]*>|</body>.*$", "").trim().split(",", 7);
            return new StreamInfo(Integer.parseInt(values[0]), Integer.parseInt(values[1]),
                    Integer.parseInt(values[2]), Integer.parseInt(values[3]),
                    Integer.parseInt(values[4]), Integer.parseInt(values[5]), values[6]);
        } catch (Exception e) {
            // No server, or a page that is not a status line, leaves the stream block out.
            e.printStackTrace();
            return StreamInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        callback.onStreamInfo(info);
    }
}
