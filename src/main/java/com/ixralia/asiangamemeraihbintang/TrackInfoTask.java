package com.ixralia.asiangamemeraihbintang;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common type of the tasks that read a track's info for the info dialog, so the screen can
 * keep whichever one runs and cancel it. A cancelled task never calls its callback, since
 * AsyncTask skips onPostExecute then.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Title, album, artist and year, in the order GetTrackInfoCallback takes them; null where the
     * tag is missing. The retriever is released with release(): close() came only with API 29.
     */
    static String[] readTags(MediaMetadataRetriever retriever) throws IOException {
        String[] tags = {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
        retriever.release();
        return tags;
    }
}
