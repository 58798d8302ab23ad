package com.ixralia.asiangamemeraihbintang;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's tags from its URL.
 */
public class RemoteInfoTask extends TrackInfoTask<String, String[]> {

    private final GetTrackInfoCallback callback;

    public RemoteInfoTask(GetTrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... params) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Only the overload with headers takes a URL; the other one wants a local path.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (Exception e) {
            // Unreadable tags still open the dialog, with the playlist's title.
            e.printStackTrace();
            return new String[4];
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        callback.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
