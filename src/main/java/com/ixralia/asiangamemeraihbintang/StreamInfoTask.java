package com.ixralia.asiangamemeraihbintang;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a stream server's status page, "/7.html" on the stream's host and port, whose body is
 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {

    /**
     * Some servers answer the status page only to a browser.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (compatible)";
    /**
     * A silent server would otherwise hold the AsyncTask queue the app's other tasks share.
     */
    private static final int TIMEOUT_MS = 15000;

    private final GetStreamInfoCallback callback;

    public StreamInfoTask(GetStreamInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        HttpURLConnection connection = null;

        try {
            URL stream = new URL(params[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");

            connection = (HttpURLConnection) status.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    body.write(buffer, 0, count);
                }
            }
            return parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            return StreamInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The markup around the line is dropped, and the song title keeps any commas of its own. A
     * line without all seven values throws.
     */
    private static StreamInfo parse(String page) {
        String line = page.replaceAll("(?is)^.*<body[^>]*>|</body>.*$", "").trim();
        String[] values = line.split(",", 7);

        if (values.length < 7) {
            throw new IllegalArgumentException("not a status line: " + line);
        }
        return new StreamInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        callback.onStreamInfo(info);
    }
}
