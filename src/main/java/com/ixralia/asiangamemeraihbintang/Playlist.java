/*
 * Keeps an audio screen's tracks and a cursor, currentIndex, that next and previous move along the
 * play order: index order, or shuffleSteps when shuffleMode is SHUFFLE. A Builder gathers the
 * fields, either from parallel arrays through build(files, titles, descriptions, types) or from a
 * playlist file, and build() hands them to the constructor. PlaylistLoader.load parses a JSON file
 * into a Builder, the Playlist(PlaylistLoader, Context) constructor turns that into a playlist,
 * and write produces the same JSON keys that load reads. Builder and loader each keep a volatile
 * state, and their loops stop once it reads CANCELLED.
 */
package com.ixralia.asiangamemeraihbintang;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The tracks of an audio screen with the cursor that playback moves through them. The cursor
 * follows the play order: the track order, or shuffleSteps when shuffling.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum Source { AUTOMATIC }

    /**
     * MANUAL is a user's previous or next; TRACK_END is the player reaching a track's end.
     */
    public enum AdvanceTrigger { MANUAL, TRACK_END }

    public final String id;
    public final String description;
    public final String folder;
    public final String className;
    public final Source source;
    public final long timestamp;
    public final String debugInfo;
    public final String audioTimeInfo;
    public final String effectTimeInfo;
    public final int resId;
    public ArrayList<AudioItem> tracks;
    /**
     * A permutation of track indexes. playOrder rebuilds it whenever it is null or its size
     * differs from size().
     */
    public ArrayList<Integer> shuffleSteps;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    public AudioService.ServiceState playerState = AudioService.ServiceState.Stopped;
    /**
     * -1 means no current track; getCurrentTrack then returns null.
     */
    private int currentIndex = -1;

    Playlist(Builder builder) {
        id = builder.id;
        description = builder.description;
        folder = builder.folder;
        className = builder.className;
        source = builder.source;
        timestamp = builder.timestamp;
        debugInfo = builder.debugInfo;
        audioTimeInfo = builder.audioTimeInfo;
        effectTimeInfo = builder.effectTimeInfo;
        resId = builder.resId;
        // A builder with no tracks gives an empty list, so size() starts at 0.
        tracks = builder.tracks != null ? builder.tracks : new ArrayList<AudioItem>();
        shuffleSteps = builder.shuffleSteps;
        repeatMode = builder.repeatMode;
        shuffleMode = builder.shuffleMode;
        // Copied without a range check; an out-of-range index just makes getCurrentTrack return
        // null.
        currentIndex = builder.currentIndex;
    }

    /**
     * The playlist a loader has read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // Needs load to have ended in DONE first; before that the loader's builder is null and
        // this call throws NullPointerException.
        this(loader.builder);
    }

    /**
     * A screen's playlist goes through the playlist manager when the screen has one, named after
     * the screen's class.
     */
    public static boolean isExpandable(Context context) {
        try {
            // For a screen class Foo it looks for a class named Foo_PlaylistManager, loaded
            // through Class.forName.
            Class.forName(context.getClass().getName() + "_PlaylistManager");
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    /**
     * The playlists hold no state shared between instances, so there is nothing to refresh.
     */
    public static void refreshState() {
    }

    public int size() {
        // A null track list counts as empty, so every index check below fails safely.
        return tracks == null ? 0 : tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getTrack(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getTrackUri(int index) {
        AudioItem track = getTrack(index);
        return track != null ? track.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentTrack() {
        return getTrack(currentIndex);
    }

    public boolean isSamePlaylist(Playlist other) {
        // Only equal non-null ids match; a playlist with a null id matches none, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Makes a new random play order. The current track comes first, so the tracks after it follow.
     */
    public void shuffle() {
        shuffleSteps = new ArrayList<>(size());
        for (int track = 0; track < size(); track++) {
            shuffleSteps.add(track);
        }
        // With 4 tracks and current 2, a shuffle of [3, 0, 2, 1] becomes [3, 0, 1] and then [2, 3,
        // 0, 1].
        Collections.shuffle(shuffleSteps);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove(Object), which drops the value; a plain int would
            // remove by position.
            shuffleSteps.remove(Integer.valueOf(currentIndex));
            shuffleSteps.add(0, currentIndex);
        }
    }

    /**
     * Moves the cursor to the next track in play order. At a track's end ONE_TRACK stays on it,
     * and past the last track only OFF ends playback (returns false); ALL_TRACKS and a user's
     * next wrap around to the first.
     */
    public boolean next(AdvanceTrigger trigger) {
        // With no tracks the cursor stays where it is.
        if (size() == 0) {
            return false;
        }
        // With an invalid index this falls through to the normal advance, so playback still starts
        // somewhere.
        if (trigger == AdvanceTrigger.TRACK_END && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // indexOf gives -1 when the cursor is not in the order (such as -1), so step becomes 0 and
        // the first track in play order is chosen. With order [2, 3, 0, 1] and current 1, step is
        // 4, which is past the end.
        int step = playOrder().indexOf(currentIndex) + 1;
        if (step >= size()) {
            if (trigger == AdvanceTrigger.TRACK_END && repeatMode != RepeatMode.ALL_TRACKS) {
                // The cursor stays on the last track.
                return false;
            }
            step = 0;
        }
        // In SHUFFLE the second playOrder call returns the same list, because the first call
        // already fitted shuffleSteps to size().
        currentIndex = playOrder().get(step);
        return true;
    }

    /**
     * Moves the cursor to the previous track in play order, wrapping from the first to the last.
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        // At the first step this gives -1, and an unknown cursor gives -2; both pick the last
        // track in play order.
        int step = playOrder().indexOf(currentIndex) - 1;
        currentIndex = playOrder().get(step < 0 ? size() - 1 : step);
        return true;
    }

    private ArrayList<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A change in the track count since the last shuffle forces a new order, so each index
            // appears exactly once. Calling this can therefore replace shuffleSteps.
            if (shuffleSteps == null || shuffleSteps.size() != size()) {
                shuffle();
            }
            return shuffleSteps;
        }
        // Built fresh on each call: 0 through size() - 1.
        ArrayList<Integer> order = new ArrayList<>(size());
        for (int track = 0; track < size(); track++) {
            order.add(track);
        }
        return order;
    }

    /**
     * Builds a playlist. The screen's id is its class name, so every instance of a screen builds
     * the same playlist id.
     */
    public static class Builder {

        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile so a cancel from another thread is seen by the loop in build.
         */
        public volatile State state = State.PENDING;
        public final String id;
        public final String description;
        public String folder;
        public String className;
        public Source source = Source.AUTOMATIC;
        public long timestamp;
        public String debugInfo;
        public String audioTimeInfo;
        public String effectTimeInfo;
        public int resId;
        public ArrayList<AudioItem> tracks;
        public ArrayList<Integer> shuffleSteps;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public int currentIndex = -1;

        public Builder(Context context) {
            // The id is the screen's class name, and the description is null.
            this(context.getClass().getName(), null);
        }

        public Builder(String id, String description) {
            this.id = id;
            this.description = description;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Fills the tracks from parallel arrays: track i is files[i] with titles[i],
         * descriptions[i] and types[i], each type an AudioItem.Type name. Arrays of unequal
         * length leave no tracks.
         */
        public Builder build(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            // Assigned before the length check, so unequal arrays still give an empty list, not
            // null. For example, 3 files and 2 titles leave no tracks, and the state still ends in
            // DONE.
            tracks = new ArrayList<>();
            if (files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                for (int track = 0; track < files.length && !isCancelled(); track++) {
                    AudioItem.Builder item = new AudioItem.Builder();
                    item.uri = files[track];
                    item.title = titles[track];
                    item.description = descriptions[track];
                    // An unknown type name throws IllegalArgumentException out of build.
                    item.type = AudioItem.Type.valueOf(types[track]);
                    tracks.add(item.build());
                }
            }
            // Stamped even when cancelled or empty.
            timestamp = System.currentTimeMillis();
            // Leaves CANCELLED in place so a cancel during the loop stays visible; the tracks then
            // hold only those built before it.
            if (!isCancelled()) {
                state = State.DONE;
            }
            return this;
        }

        public Playlist build() {
            // The new playlist shares this builder's track and shuffle lists rather than copying
            // them.
            return new Playlist(this);
        }
    }

    /**
     * Reads a playlist file (JSON) or writes one; loadTime is when the read playlist was built.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /**
         * Public and volatile, so another thread can set CANCELLED to stop the read and parse
         * loops.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Set from the file's timestamp, and only when load reaches DONE.
         */
        public long loadTime;
        /**
         * Null until a load ends in DONE.
         */
        private Builder builder;
        /**
         * Set only by the second constructor; write needs it.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a playlist ends in ERROR.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Stops at end of stream (read returns -1) or on cancel.
                for (int count; (count = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
            }
            try {
                // Decoded as UTF-8, the same encoding write uses.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // id, timestamp, repeatMode, shuffleMode, currentIndex, tracks, and each track's
                // uri and type are required. A missing key throws JSONException, and an unknown
                // enum name throws IllegalArgumentException; both end in ERROR. Keys read with
                // optString default to null.
                Builder read = new Builder(json.getString("id"), json.optString("description", null));
                read.folder = json.optString("folder", null);
                read.className = json.optString("className", null);
                read.timestamp = json.getLong("timestamp");
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.currentIndex = json.getInt("currentIndex");
                // Absent when write had null shuffleSteps, and then it stays null here.
                JSONArray steps = json.optJSONArray("shuffleSteps");
                if (steps != null) {
                    read.shuffleSteps = new ArrayList<>(steps.length());
                    for (int step = 0; step < steps.length(); step++) {
                        read.shuffleSteps.add(steps.getInt(step));
                    }
                }
                JSONArray items = json.getJSONArray("tracks");
                read.tracks = new ArrayList<>(items.length());
                for (int track = 0; track < items.length() && !isCancelled(); track++) {
                    JSONObject item = items.getJSONObject(track);
                    AudioItem.Builder audioItem = new AudioItem.Builder();
                    audioItem.uri = item.getString("uri");
                    audioItem.title = item.optString("title", null);
                    audioItem.description = item.optString("description", null);
                    audioItem.album = item.optString("album", null);
                    audioItem.artist = item.optString("artist", null);
                    audioItem.year = item.optString("year", null);
                    audioItem.type = AudioItem.Type.valueOf(item.getString("type"));
                    read.tracks.add(audioItem.build());
                }
                // A cancel keeps the parsed result from being published, so builder and loadTime
                // stay unset.
                if (!isCancelled()) {
                    builder = read;
                    loadTime = read.timestamp;
                    state = LoaderState.DONE;
                }
            } catch (JSONException | IllegalArgumentException ex) {
                state = LoaderState.ERROR;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                // org.json drops a key whose value is null, so null fields are left out and load's
                // optString reads them back as null.
                JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("description", playlist.description)
                        .put("folder", playlist.folder)
                        .put("className", playlist.className)
                        .put("timestamp", playlist.timestamp)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.getCurrentIndex());
                // Left out when null, which matches load's optJSONArray.
                if (playlist.shuffleSteps != null) {
                    json.put("shuffleSteps", new JSONArray(playlist.shuffleSteps));
                }
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject()
                            .put("uri", track.uri)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("album", track.album)
                            .put("artist", track.artist)
                            .put("year", track.year)
                            .put("type", track.type.name()));
                }
                // The whole object goes out as UTF-8 bytes with no length prefix, so load reads to
                // end of stream.
                out.write(json.put("tracks", items).toString().getBytes("UTF-8"));
            } catch (JSONException ex) {
                // Wrapped so callers deal only with IOException.
                throw new IOException(ex);
            }
        }
    }
}
