/*
 * Holds a list of tracks, a play order and the current track, and moves through them according to
 * the shuffle and repeat modes. PlaylistBuilder fills a new playlist from parallel string arrays.
 * In place of each podcast entry it fetches and parses an RSS feed over HTTP, and another thread
 * can cancel it while it waits on the network. PlaylistFile writes a playlist, its modes and its
 * current index to a private JSON file, and reads one back into a new playlist. Both helpers add
 * tracks through the package-private add, which keeps the items list and the order list the same
 * length.
 */
package com.dorlelia.gustavilimabz;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A section's list of tracks, with the current track and the shuffle and repeat modes.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How a builder treats `podcast` entries: AUTOMATIC replaces each by its feed's episodes. */
    public enum ExpandMode { AUTOMATIC }

    /** Why the player moves on: the user asked, or the track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The random source shared by all playlists' shuffles. */
    private static Random random = new Random();

    /**
     * Metadata that the builder and the file copy through unchanged; of these, only id takes part
     * in isSamePlaylist.
     */
    public String id = "";
    public String title = "";
    public String description = "";
    public String version = "";
    public String author = "";
    public String url = "";
    public String imageUrl = "";
    public String folder = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Tracks in the order they were added. currentIndex, the order entries and the adapter's row
     * positions are all indexes into this list.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** The play order: indexes into items, shuffled in SHUFFLE mode. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means there is no current track; setCurrentIndex only ever stores -1 or a valid index.
     */
    private int currentIndex = -1;

    /** Starts the shared shuffle state afresh. */
    public static void reset() {
        // Later shuffles draw from the new generator; playlists that were already shuffled keep
        // their order.
        random = new Random();
    }

    /** True when the section's track types name a podcast, whose feed expands the playlist. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Only positions that exist in both arrays are checked, so a podcast type past the end of
        // the files array does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("podcast".equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    void add(AudioItem item) {
        // Gives the new item the next slot in the play order, so order holds each item index
        // exactly once. For example, adding a third item to a list shuffled to [1, 0] makes order
        // [1, 0, 2].
        order.add(items.size());
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index, -1 included, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An invalid index clears the current track rather than being clamped into range.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 guard stops a playlist with no current track from reporting -1 as its current
        // index.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Uses the item's own track comparison and returns the first match.
            if (items.get(i).isSameTrackAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Plain string equality on the URI, with the first match winning; a null argument
            // matches nothing.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * In SHUFFLE mode this returns the order list itself; otherwise it builds a fresh 0..n-1 list.
     * SEQUENTIAL therefore ignores any earlier shuffle, and switching back to SHUFFLE resumes the
     * last shuffled order.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequential.add(i);
        }
        return sequential;
    }

    /** Moves to the track before the current one in play order, wrapping to the last. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        List<Integer> playOrder = playOrder();
        // This is -1 when there is no current track, and the next line treats that like the first
        // position. With 3 tracks in sequence, current 0 and no current track both go to index 2.
        int position = playOrder.indexOf(currentIndex);
        position = position <= 0 ? playOrder.size() - 1 : position - 1;
        currentIndex = playOrder.get(position);
        return currentIndex;
    }

    /**
     * Moves to the next track in play order. At the end of a track, ONE_TRACK stays on it and OFF
     * stops after the last track; otherwise the list wraps round.
     * @return False when there is no track to go on with.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one only holds a track that ended on its own. A manual skip falls through and
        // moves on, and with no current track there is nothing to repeat.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        List<Integer> playOrder = playOrder();
        // A missing current track gives -1 + 1 = 0, which chooses the first track in play order.
        // With order [2, 0, 1] and current 0, the position is 2, so the next track is index 1.
        int position = playOrder.indexOf(currentIndex) + 1;
        if (position >= playOrder.size()) {
            // Only a natural end with repeat off stops. With 3 tracks in sequence and current 2,
            // TRACK_ENDED returns false and leaves currentIndex at 2, while MANUAL or ALL_TRACKS
            // wrap to index 0.
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /** Shuffles the play order; the current track stays current. */
    public void shuffle() {
        // Only order is permuted, not items, so currentIndex still names the same track. advance
        // and previous then walk order from wherever that track landed.
        Collections.shuffle(order, random);
    }

    public boolean hasSameTracks(Playlist p) {
        if (p == null || p.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Compares position by position, so the same tracks in a different order count as
            // different.
            if (!items.get(i).isSameTrackAs(p.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same playlist, whatever its tracks: a built and an expanded list of one screen. */
    public boolean isSamePlaylist(Playlist p) {
        // A null id on this side never matches, even against another playlist whose id is also
        // null.
        return p != null && id != null && id.equals(p.id);
    }

    public boolean matches(Playlist p) {
        return isSamePlaylist(p) && hasSameTracks(p);
    }

    /**
     * Builds a playlist from a section's arrays; `podcast` entries are replaced by the episodes
     * of their RSS feed.
     */
    public static class PlaylistBuilder {
        /**
         * build sets BUILDING, switches to READING while a feed is fetched and parsed, and ends in
         * FAILED after an exception, or in DONE or FAILED depending on cancelled.
         */
        private enum State { NEW, READING, BUILDING, DONE, FAILED }

        public String path = "";
        public String playlistId = "";
        public String title = "";
        public String author = "";
        public String description = "";
        public String version = "";
        public String url = "";
        public String imageUrl = "";
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * One array per track, read by index in build: file or feed URL, title, description, type.
         */
        private final List<String[]> entries = new ArrayList<>();
        /**
         * Written on the building thread and read or set by cancel and the state queries from
         * other threads, hence volatile. connection is non-null only while readFeed has a feed
         * open.
         */
        private volatile State state = State.NEW;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String url) {
            this.playlistId = id;
            this.url = url;
        }

        public PlaylistBuilder withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The files array sets the count. Shorter titles or descriptions are padded with empty
            // strings, and a missing type defaults to file; for example, 3 files and 1 title give
            // titles title0, empty, empty. Entries accumulate across calls.
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[]{files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "", i < types.length ? types[i] : "file"});
            }
            return this;
        }

        public void cancel() {
            cancelled = true;
            // Reads the volatile field once, so readFeed clearing it between the check and the
            // call cannot cause a null dereference. Disconnecting makes a thread reading from it
            // stop with an exception that build catches.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isBuilding() {
            return state == State.BUILDING;
        }

        /** @return The playlist, or null when it was cancelled or a feed could not be read. */
        public Playlist build() {
            // Copies the builder's fields onto a fresh playlist; the builder's path becomes the
            // playlist's folder.
            state = State.BUILDING;
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.version = version;
            playlist.url = url;
            playlist.imageUrl = imageUrl;
            playlist.folder = path;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            try {
                for (String[] entry : entries) {
                    // Checked before each entry, so a cancel drops the remaining entries and no
                    // partial list is returned.
                    if (cancelled) {
                        return null;
                    }
                    String type = entry[3];
                    // A podcast entry adds all of its feed's episodes in feed order, possibly
                    // none; state is READING only while that feed is read.
                    if ("podcast".equals(type) && expandMode == ExpandMode.AUTOMATIC) {
                        state = State.READING;
                        for (AudioItem episode : readFeed(entry[0])) {
                            playlist.add(episode);
                        }
                        state = State.BUILDING;
                    } else {
                        // A url type downloads, a stream type plays live, and any other type, file
                        // included, becomes an asset.
                        AudioItem.Stream stream = "url".equals(type) ? AudioItem.Stream.DOWNLOAD
                                : "stream".equals(type) ? AudioItem.Stream.LIVE : AudioItem.Stream.ASSET;
                        playlist.add(new AudioItem(entry[0], entry[1], entry[2], stream));
                    }
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                // A cancel that cuts the connection off can surface as a RuntimeException.
                state = State.FAILED;
                // A failure in any single feed discards the whole playlist, not just that entry.
                return null;
            }
            // Shuffling after all tracks are added covers every track, feed episodes included.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // A cancel that arrives after the last entry still makes build return null.
            state = cancelled ? State.FAILED : State.DONE;
            return cancelled ? null : playlist;
        }

        /** Reads the episodes of an RSS feed: each item's title, description and enclosure. */
        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Stored in the shared field before the first blocking call, so that cancel can reach
            // it.
            connection = c;
            try {
                // Any status other than 200 fails the whole build through build's catch.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration or fall back to
                // its default.
                parser.setInput(c.getInputStream(), null);
                String itemTitle = null;
                String itemDescription = null;
                String enclosure = null;
                boolean inItem = false;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Checking at every event stops parsing between events; the IOException
                    // reaches build's catch.
                    if (cancelled) {
                        throw new IOException("cancelled");
                    }
                    if (event == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        // Each item resets the fields, so a title, description or enclosure never
                        // carries over from an earlier item. Because of inItem, the channel's own
                        // title and description are ignored.
                        if ("item".equals(name)) {
                            inItem = true;
                            itemTitle = "";
                            itemDescription = "";
                            enclosure = null;
                        } else if (inItem && "title".equals(name)) {
                            // nextText reads the element's text and leaves the parser on that
                            // element's end tag.
                            itemTitle = parser.nextText();
                        } else if (inItem && "description".equals(name)) {
                            itemDescription = parser.nextText();
                        } else if (inItem && "enclosure".equals(name)) {
                            // The enclosure's url attribute is the episode's audio address; a
                            // later enclosure in the same item replaces an earlier one.
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        inItem = false;
                        // Items with no enclosure, or with an enclosure that has no url attribute,
                        // are dropped.
                        if (enclosure != null) {
                            episodes.add(new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.Stream.DOWNLOAD));
                        }
                    }
                }
            } finally {
                // Runs on success, error and cancel alike; clearing the field first keeps a later
                // cancel away from a finished connection.
                connection = null;
                c.disconnect();
            }
            return episodes;
        }
    }

    /**
     * A playlist as a JSON file in the app's private files, with the time it was saved.
     */
    public static class PlaylistFile {
        public enum LoadCancel { NONE, CANCELLED }

        private enum State { IDLE, LOADING, PARSING, SAVING, DONE, ERROR }

        /**
         * Set from another thread to stop load; it is checked between buffer reads and between
         * tracks.
         */
        public volatile LoadCancel cancelState = LoadCancel.NONE;
        /** When the file was saved, in milliseconds. */
        public long timestamp;

        private volatile State state = State.IDLE;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isParsing() {
            return state == State.PARSING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return cancelState == LoadCancel.CANCELLED;
        }

        public boolean hasError() {
            return state == State.ERROR;
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException and one that can't be read
         * as a playlist throws IOException. A cancel leaves the playlist unread.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            String text;
            // Reads from the app's private files directory; a missing file throws here and sets
            // ERROR.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Stops early once cancelled; the partial text is then discarded below.
                for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                // Decoded as UTF-8, matching what save writes.
                text = bytes.toString("UTF-8");
            } catch (IOException e) {
                state = State.ERROR;
                throw e;
            }
            if (isCancelled()) {
                // A cancel during reading returns to IDLE without an error and keeps any playlist
                // loaded earlier.
                state = State.IDLE;
                return;
            }
            state = State.PARSING;
            try {
                JSONObject json = new JSONObject(text);
                Playlist p = new Playlist();
                // timestamp, id and tracks are required and throw JSONException when absent; the
                // other fields fall back to empty strings or to the given defaults.
                timestamp = json.getLong("timestamp");
                p.id = json.getString("id");
                p.title = json.optString("title");
                p.description = json.optString("description");
                p.version = json.optString("version");
                p.author = json.optString("author");
                p.url = json.optString("url");
                p.imageUrl = json.optString("imageUrl");
                p.folder = json.optString("folder");
                // valueOf throws IllegalArgumentException on an unknown name, which the catch
                // below turns into an IOException.
                p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"),
                            t.optString("description"), AudioItem.Stream.valueOf(t.getString("stream")));
                    item.artist = t.optString("artist");
                    item.album = t.optString("album");
                    item.year = t.optString("year");
                    p.add(item);
                }
                // An index out of range for the loaded tracks becomes -1 through setCurrentIndex;
                // for example, 5 with 3 tracks gives -1.
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                // A cancel during the track loop leaves the playlist null; state becomes DONE
                // either way.
                playlist = isCancelled() ? null : p;
                state = State.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.ERROR;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Works on the playlist given to the constructor and writes every field that load
            // reads, plus the current time as timestamp.
            state = State.SAVING;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("version", playlist.version);
                json.put("author", playlist.author);
                json.put("url", playlist.url);
                json.put("imageUrl", playlist.imageUrl);
                json.put("folder", playlist.folder);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("currentIndex", playlist.getCurrentIndex());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("stream", item.stream.name()));
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any file of that name. The JSON is fully built before the
                // file is opened, so a JSONException leaves an existing file as it was.
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.ERROR;
                // Wraps the JSON error so callers deal with IOException only.
                throw new IOException(e);
            } catch (IOException e) {
                state = State.ERROR;
                throw e;
            }
        }
    }
}
