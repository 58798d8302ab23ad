package com.ixralia.asiangamemeraihbintang;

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
 * An {@link android.app.IntentService} that fetches FROM_URI over HTTP into TO_PATH, one request
 * at a time, and broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each
 * carrying all the request's extras. {@link #ACTION_CANCEL} with FROM_URI stops that URL's
 * running download.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_BASE = "com.ixralia.asiangamemeraihbintang.FileDownloader";
    public static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.ixralia.asiangamemeraihbintang.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.ixralia.asiangamemeraihbintang.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.ixralia.asiangamemeraihbintang.extra.ERROR_MESSAGE";

    private volatile CancelFlag task = new CancelFlag();
    private volatile String runningUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * This runs on the main thread at once, so the cancel reaches the download in progress; the
     * CANCEL intent itself is then queued and ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())
                && intent.getStringExtra(EXTRA_FROM_URI).equals(runningUri)) {
            task.cancel();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        task = new CancelFlag();
        runningUri = intent.getStringExtra(EXTRA_FROM_URI);
        String error;
        try {
            broadcast("DOWNLOADING", intent, null);
            error = download(intent);
        }
        catch (IOException | RuntimeException ex) {
            error = ex.toString();
        }
        runningUri = null;
        broadcast(task.isCancelled() ? "CANCELLED" : error == null ? "DOWNLOADED" : "ERROR", intent, error);
    }

    /**
     * Returns why the response was refused, or null once the body is written to TO_PATH (or the
     * download was cancelled).
     */
    private String download(Intent intent) throws IOException {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        HttpURLConnection conn = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            // Without them a stalled connection would hold the queue, and a cancel, forever.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Accept", intent.getStringExtra("com.ixralia.asiangamemeraihbintang.extra.ACCEPT_HEADER"));
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                return "HTTP " + code + ": " + fromUri;
            }
            // "text/html; charset=utf-8" is refused as "text/html".
            String type = String.valueOf(conn.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> refused = intent.getStringArrayListExtra(
                    "com.ixralia.asiangamemeraihbintang.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                return "Unacceptable content type " + type + ": " + fromUri;
            }
            long total = Math.max(conn.getContentLengthLong(), 0);
            long done = 0;
            long reportedAt = 0;
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(intent.getStringExtra(EXTRA_TO_PATH))) {
                byte[] buffer = new byte[8192];
                for (int n; !task.isCancelled() && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Each PROGRESS redraws the download notification on the main thread, so one
                    // goes at most every half second, not one per buffer.
                    long now = System.currentTimeMillis();
                    if (now - reportedAt >= 500) {
                        reportedAt = now;
                        Intent progress = new Intent(ACTION_BASE + ".broadcast.PROGRESS");
                        progress.putExtra("com.ixralia.asiangamemeraihbintang.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.ixralia.asiangamemeraihbintang.extra.TOTAL_BYTES", total);
                        send(progress, intent);
                    }
                }
            }
            return null;
        }
        finally {
            conn.disconnect();
        }
    }

    private void broadcast(String name, Intent request, String errorMessage) {
        Intent intent = new Intent(ACTION_BASE + ".broadcast." + name);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        send(intent, request);
    }

    private void send(Intent intent, Intent request) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
