package com.ixralia.asiangamemeraihbintang;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads a bundled track's tags from its asset file descriptor, which it closes when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final GetTrackInfoCallback callback;

    public AssetInfoTask(GetTrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        try (AssetFileDescriptor fd = params[0]) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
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
