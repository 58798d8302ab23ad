package com.ixralia.asiangamemeraihbintang;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link android.app.IntentService} that fetches FROM_URI over HTTP into TO_PATH, one request
 * at a time. Every broadcast carries all the request's extras. {@link #ACTION_CANCEL} with
 * FROM_URI cancels that URL's running download at once, and its requests still queued from
 * before the cancel.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_BASE = "com.ixralia.asiangamemeraihbintang.FileDownloader";
    public static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = ACTION_BASE + ".broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = ACTION_BASE + ".broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = ACTION_BASE + ".broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = ACTION_BASE + ".broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = ACTION_BASE + ".broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.ixralia.asiangamemeraihbintang.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.ixralia.asiangamemeraihbintang.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.ixralia.asiangamemeraihbintang.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixralia.asiangamemeraihbintang.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_TIMESTAMP = "com.ixralia.asiangamemeraihbintang.extra.TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = "com.ixralia.asiangamemeraihbintang.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.ixralia.asiangamemeraihbintang.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.ixralia.asiangamemeraihbintang.extra.ERROR_MESSAGE";
    /** PROGRESS is sent at most this often, since each one updates a notification. */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * The time of the last cancel per URL. A request stamped no later than it is cancelled. The
     * entry goes when the CANCEL intent itself comes up in the queue, after the requests it meant.
     */
    private final Map<String,Long> cancelledAt = new ConcurrentHashMap<>();
    private volatile String runningUri;
    private volatile Cancelable runningTask;
    private volatile HttpURLConnection connection;
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This runs on the main thread at once. Disconnecting ends a read that is blocked on the
     * network, so the worker sees the flag without waiting for more data.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // The stamp goes into the queued intent too, so onHandleIntent removes this entry.
                long time = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_TIMESTAMP, time);
                cancelledAt.put(fromUri, time);
                Cancelable task = runningTask;
                HttpURLConnection conn = connection;
                if (fromUri.equals(runningUri) && task != null) {
                    task.cancel();
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (fromUri != null) {
                cancelledAt.remove(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, 0));
            }
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        if (fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) {
            broadcast(BROADCAST_ERROR, intent, "No URL or path to download");
            return;
        }
        Long cancelTime = cancelledAt.get(fromUri);
        if (cancelTime != null && intent.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime) {
            broadcast(BROADCAST_CANCELLED, intent, null);
            return;
        }
        CancelFlag task = new CancelFlag();
        runningTask = task;
        runningUri = fromUri;
        // The body goes to a ".part" file renamed to TO_PATH at the end, so a failed or
        // cancelled download of a URL already cached (same name) leaves the old file whole.
        File part = new File(toPath + ".part");
        String error = null;
        boolean saved = false;
        try {
            broadcast(BROADCAST_DOWNLOADING, intent, null);
            error = download(intent, fromUri, part, task);
            saved = error == null && !task.isCancelled() && part.renameTo(new File(toPath));
        }
        catch (IOException | RuntimeException ex) {
            error = ex.toString();
        }
        finally {
            runningUri = null;
            runningTask = null;
            connection = null;
        }
        part.delete();
        if (saved) {
            broadcast(BROADCAST_DOWNLOADED, intent, null);
        }
        else if (task.isCancelled()) {
            broadcast(BROADCAST_CANCELLED, intent, null);
        }
        else {
            broadcast(BROADCAST_ERROR, intent, error != null ? error : "Unable to write " + toPath);
        }
    }

    /**
     * Returns an error message for a refused response, or null once the body is written to file
     * (or the download was cancelled).
     */
    private String download(Intent intent, String fromUri, File file, Cancelable task) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(fromUri).openConnection();
        connection = conn;
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                conn.setRequestProperty("Accept", accept);
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                return "HTTP " + code + " " + conn.getResponseMessage() + ": " + fromUri;
            }
            String type = conn.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && refused != null) {
                type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (refused.contains(type)) {
                    return "Unacceptable content type " + type + ": " + fromUri;
                }
            }
            long total = Math.max(conn.getContentLengthLong(), 0);
            long done = 0;
            long reportedAt = 0;
            file.getParentFile().mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; !task.isCancelled() && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - reportedAt >= PROGRESS_INTERVAL_MS) {
                        reportedAt = now;
                        Intent progress = new Intent(BROADCAST_PROGRESS);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        broadcast(progress, intent);
                    }
                }
            }
            return null;
        }
        finally {
            conn.disconnect();
        }
    }

    private void broadcast(String action, Intent request, String errorMessage) {
        Intent intent = new Intent(action);
        if (errorMessage != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        broadcast(intent, request);
    }

    private void broadcast(Intent intent, Intent request) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        broadcaster.sendBroadcast(intent);
    }
}
