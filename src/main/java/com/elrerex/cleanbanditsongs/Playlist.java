/*
 * Holds an ordered list of audio items, a cursor on the current track, and the play, shuffle and
 * repeat modes; next, previous and shuffle move that cursor within the list. The nested expander
 * turns the string-array resources into items, swapping each podcast entry for the tracks of its
 * RSS feed fetched over HTTP, then builds a Playlist. The nested loader writes a Playlist to a
 * JSON file in app storage and reads it back, fetch time included. Both expose volatile flags so
 * another thread can cancel them and poll progress. Their build methods give a result only after
 * expand or load has returned.
 */
package com.elrerex.cleanbanditsongs;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The tracks the screen lists and the player plays, with the current track and the play, shuffle
 * and repeat modes. {@link PlaylistExpander} builds one from the track arrays (fetching podcast
 * feeds when expanding), {@link PlaylistLoader} saves it to and loads it from the app's files.
 */
public class Playlist {

    public enum PlayMode { AUTOMATIC, MANUAL }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** What asks for the next track: the user, or the player reaching the end of a track. */
    public enum Trigger { MANUAL, COMPLETION }

    /** The assets folder of the bundled songs. */
    static final String DEFAULT_FOLDER = "music";

    /**
     * The identity that isSame compares; the expander fills it from the name when no id was given.
     */
    public String id;
    public String name;
    public String title;
    public String folder;
    public String url;
    public String owner;
    /**
     * Editing or replacing this list directly leaves currentIndex as it was. It may then point
     * past the end, which getItem turns into null, or at a different track.
     */
    public ArrayList<AudioItem> entries = new ArrayList<AudioItem>();
    /**
     * The loader neither writes nor reads this field, so a loaded playlist always starts as
     * Stopped.
     */
    public AudioService.State state = AudioService.State.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public PlayMode playMode = PlayMode.AUTOMATIC;

    /**
     * When the tracks were fetched. The loader saves and reads it, so the manager's max age
     * counts from the fetch, not from the last save: the screen saves a loaded playlist again at
     * once and on every stop.
     */
    long fetchedAt;

    /**
     * Either -1 (no current track) or an index that was valid when set. Only next, previous,
     * shuffle and setCurrentIndex change it.
     */
    private int currentIndex = -1;

    /**
     * True when any entry of the track arrays is a feed to expand. Only entries that also have a
     * file count, as expansion goes over the files array.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        final String[] types = context.getResources().getStringArray(typesResId);
        final String[] files = context.getResources().getStringArray(filesResId);
        // Only the indices present in both arrays are checked. With 3 types and 2 files, the third
        // type is ignored.
        for (int i = 0; i < types.length && i < files.length; ++i) {
            // The array entry must spell the enum constant name exactly, e.g. "PODCAST"; any other
            // spelling counts as not a feed.
            if (AudioItem.Type.PODCAST.name().equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the screen before it compares the player's playlist with its own. A playlist holds
     * nothing that needs checking beyond what isSame and matches compare, so there is nothing to
     * do here.
     */
    public static void validate() {
    }

    /**
     * Moves to the next track and returns its index, or -1 (the index left as it was) when repeat
     * is off and the last track is current. With ONE_TRACK a finished track plays again, while the
     * user's "next" moves on and wraps as with ALL_TRACKS. A shuffled playlist has its entries
     * reordered by {@link #shuffle()}, so this order is the shuffled one.
     */
    public int next(Trigger trigger) {
        if (this.entries.isEmpty()) {
            return -1;
        }
        // Replay happens only for a finished track with a valid current index. With no current
        // track (-1), a completion still starts at entry 0.
        if (this.repeatMode == RepeatMode.ONE_TRACK && trigger == Trigger.COMPLETION && isValidIndex(this.currentIndex)) {
            return this.currentIndex;
        }
        // From -1, with no track current, this gives 0, so the first call starts the list.
        int index = this.currentIndex + 1;
        if (index >= this.entries.size()) {
            // Example with 3 entries and current 2: index 3 is past the end; OFF returns -1 and
            // current stays 2, while ALL_TRACKS (or a manual next under ONE_TRACK) moves to 0.
            if (this.repeatMode == RepeatMode.OFF) {
                return -1;
            }
            index = 0;
        }
        this.currentIndex = index;
        return index;
    }

    /** Moves to the previous track, wrapping to the last unless repeat is off (then -1). */
    public int previous() {
        if (this.entries.isEmpty()) {
            return -1;
        }
        // From 0, and also from -1 (which gives -2), the index goes below zero. It then wraps to
        // the last entry when repeat is on, or returns -1 with the index unchanged when it is off.
        int index = this.currentIndex - 1;
        if (index < 0) {
            if (this.repeatMode == RepeatMode.OFF) {
                return -1;
            }
            index = this.entries.size() - 1;
        }
        this.currentIndex = index;
        return index;
    }

    /** Puts the entries in a random order; the current track stays current at its new place. */
    public void shuffle() {
        // The item is taken before the reorder, because afterwards currentIndex would point at
        // whatever landed there.
        final AudioItem currentItem = getCurrentItem();
        Collections.shuffle(this.entries);
        if (currentItem != null) {
            // indexOf finds this exact object again. With no current item, currentIndex keeps its
            // old value, normally -1.
            this.currentIndex = this.entries.indexOf(currentItem);
        }
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? this.entries.get(index) : null;
    }

    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    /** An index outside the list leaves no track current (-1). */
    public void setCurrentIndex(int index) {
        this.currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.entries.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == this.currentIndex;
    }

    /** The index of this very item object (AudioItem keeps Object's equals), or -1. */
    public int indexOf(AudioItem item) {
        return this.entries.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < this.entries.size(); ++i) {
            // TextUtils.equals accepts nulls, so a null uri finds the first entry whose uri is
            // also null. The first match wins.
            if (TextUtils.equals(this.entries.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public int size() {
        return this.entries.size();
    }

    /** The same playlist, maybe rebuilt, reloaded or in another order: the ids are equal. */
    public boolean isSame(Playlist other) {
        // Two playlists whose ids are both null count as the same.
        return other != null && TextUtils.equals(this.id, other.id);
    }

    /** The same playlist holding the same tracks in the same order. */
    public boolean matches(Playlist other) {
        // The sizes are checked first so the loop can index both lists with the same i.
        if (!isSame(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); ++i) {
            if (!AudioItem.areSame(getItem(i), other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same sequence of uris, whatever the playlists' ids. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); ++i) {
            // Only uris are compared; titles and descriptions may differ.
            if (!TextUtils.equals(getUri(i), other.getUri(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist from the track arrays. From a Context it makes the plain playlist
     * ({@link #addTracks}); from an id and name the manager uses it to {@link #expand} the arrays,
     * fetching each podcast feed, on its worker thread while the main thread may cancel.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String title;
        public String folder = DEFAULT_FOLDER;
        public String url;
        public String owner;
        public ArrayList<AudioItem> entries = new ArrayList<AudioItem>();
        public PlayMode playMode = PlayMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * These flags are volatile because cancel is called from the main thread while expand runs
         * on the worker, and each side must see the other's writes.
         */
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /** The screen's start; the arrays themselves are read by addTracks. */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one track for each entry of the arrays, as the arrays name them. */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            // All four arrays are indexed by the files array. A shorter titles, descriptions or
            // types array throws ArrayIndexOutOfBoundsException, and a type name with no matching
            // constant makes valueOf throw IllegalArgumentException.
            final String[] files = context.getResources().getStringArray(filesResId);
            final String[] titles = context.getResources().getStringArray(titlesResId);
            final String[] descriptions = context.getResources().getStringArray(descriptionsResId);
            final String[] types = context.getResources().getStringArray(typesResId);
            for (int i = 0; i < files.length; ++i) {
                // Each call appends to the entries, so calling addTracks twice lists every track
                // twice, unlike expand.
                this.entries.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }
            return this;
        }

        /**
         * Makes the entries from the arrays, each PODCAST entry replaced by the items of the feed
         * at its file URL and the others kept as they are. The entries copied in beforehand are
         * replaced, not added to, so expanding an expanded playlist again gives no doubles. A feed
         * that cannot be fetched or read fails the whole expansion, and a cancel stops it between
         * entries and feed reads; either way {@link #build()} then gives null and the playlist the
         * entries came from is left untouched.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.running = true;
            try {
                final ArrayList<AudioItem> expanded = new ArrayList<AudioItem>();
                // Cancel is checked before each entry, so entries not yet reached are skipped.
                for (int i = 0; i < files.length && !this.cancelled; ++i) {
                    final AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i]));
                    if (item.type == AudioItem.Type.PODCAST) {
                        // If cancel lands during a feed read, fetchFeed returns the items read so
                        // far. They are discarded, because the cancelled check below keeps the old
                        // entries.
                        expanded.addAll(fetchFeed(item.uri));
                    } else {
                        expanded.add(item);
                    }
                }
                if (!this.cancelled) {
                    // The entries are swapped only after every feed has been read, so a failure or
                    // cancel leaves the previous entries in place.
                    this.entries = expanded;
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // The first feed that fails ends the loop. The remaining entries are never read,
                // and build returns null.
                this.failed = true;
            } finally {
                this.running = false;
                // finished becomes true whatever the outcome, cancelled or failed included, so a
                // poller cannot tell success from isFinished alone.
                this.finished = true;
            }
            return this;
        }

        /** One URL track for each RSS item that has an enclosure (an item without one has nothing to play). */
        private ArrayList<AudioItem> fetchFeed(String feedUrl) throws IOException, XmlPullParserException {
            final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
            final HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                // getResponseCode opens the connection; openConnection above only prepared it.
                final int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200, including other 2xx codes, fails the whole
                    // expansion through the IOException catch in expand.
                    throw new IOException("HTTP " + responseCode + " for " + feedUrl);
                }
                final XmlPullParser parser = Xml.newPullParser();
                // A null encoding makes the parser take the charset from the document itself.
                parser.setInput(connection.getInputStream(), null);
                AudioItem item = null;
                // The parser resolves namespaces, so a feed's extension tags (such as another
                // namespace's title) come with the same names and are passed over.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !this.cancelled; event = parser.next()) {
                    // Only start tags in no namespace are looked at; end tags are handled below.
                    if (event == XmlPullParser.START_TAG && "".equals(parser.getNamespace())) {
                        final String tag = parser.getName();
                        if ("item".equals(tag)) {
                            // A new item starts with no uri and an empty title and description.
                            // Fields the feed leaves out stay that way.
                            item = new AudioItem(null, "", "", AudioItem.Type.URL);
                        } else if (item != null && "title".equals(tag)) {
                            // nextText reads the text and stops on the closing tag, and the loop's
                            // next() then moves past it. A channel-level title before the first
                            // item is skipped because item is still null.
                            item.title = parser.nextText();
                        } else if (item != null && "description".equals(tag)) {
                            item.description = parser.nextText();
                        } else if (item != null && "enclosure".equals(tag)) {
                            // When the enclosure has no url attribute, uri stays null and the item
                            // is dropped. A later enclosure in the same item replaces an earlier
                            // one's url.
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                        // Example: a feed of three items where one has no enclosure gives two URL
                        // tracks, in feed order.
                        if (item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    }
                }
            } finally {
                // Disconnecting in finally frees the connection on failure and on cancel as well.
                connection.disconnect();
            }
            return items;
        }

        /**
         * The playlist, or null when an expansion failed or was cancelled. Its id is the name when
         * no id was given, so the screen's playlist, rebuilt on every start, stays the same
         * playlist as the player's and the saved one.
         */
        public Playlist build() {
            if (this.failed || this.cancelled) {
                return null;
            }
            final Playlist playlist = new Playlist();
            // With id null and name "pop", the playlist's id becomes "pop".
            playlist.id = this.id != null ? this.id : this.name;
            playlist.name = this.name;
            playlist.title = this.title;
            playlist.folder = this.folder;
            playlist.url = this.url;
            playlist.owner = this.owner;
            // The expander's own list object is handed over, not a copy.
            playlist.entries = this.entries;
            playlist.playMode = this.playMode;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            // The fetch time is set when build is called, not when expand finished.
            playlist.fetchedAt = System.currentTimeMillis();
            return playlist;
        }

        public boolean isRunning() {
            return this.running;
        }

        public boolean isFinished() {
            return this.finished;
        }

        /** Takes effect at the next entry or feed read; a read waiting on the server is not cut short. */
        public void cancel() {
            this.cancelled = true;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's private files, with the
     * time its tracks were fetched. The manager sets {@link #state} to CANCEL from the main thread
     * to stop a load between reads; a save, short and better not left half written, runs to its
     * end.
     */
    public static class PlaylistLoader {
        public enum Action { QUEUED, RUNNING, DONE, ERROR, CANCEL }

        /**
         * QUEUED until load or save starts, then RUNNING, ending in DONE or ERROR. CANCEL is set
         * only from outside, and load stops on it.
         */
        public volatile Action state = Action.QUEUED;

        /** When the loaded or saved playlist's tracks were fetched, in milliseconds since 1970. */
        public long fetchedAt;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file, IOException when it is unreadable. */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing and stays CANCEL.
            if (this.state == Action.CANCEL) {
                return;
            }
            this.state = Action.RUNNING;
            final StringBuilder text = new StringBuilder();
            // A missing file makes openFileInput throw FileNotFoundException, an IOException, so
            // it also ends in ERROR below.
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
                final char[] buffer = new char[4096];
                for (int count; (count = reader.read(buffer)) != -1; ) {
                    // A cancel between 4096-character chunks returns with state still CANCEL. The
                    // playlist and fetchedAt keep their earlier values, null and 0 for a loader
                    // built without a playlist.
                    if (this.state == Action.CANCEL) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
                // The JSON is parsed only once the whole file has been read.
                this.playlist = fromJson(new JSONObject(text.toString()));
            } catch (JSONException e) {
                this.state = Action.ERROR;
                throw new IOException(filename + " holds no playlist", e);
            } catch (IOException e) {
                this.state = Action.ERROR;
                throw e;
            }
            this.fetchedAt = this.playlist.fetchedAt;
            this.state = Action.DONE;
        }

        /** The loaded playlist; the file holds all of it, so the context is not needed. */
        public Playlist build(Context context) {
            return this.playlist;
        }

        /** Writes the playlist given to the constructor, replacing the file. */
        public void save(Context context, String filename) throws IOException {
            // A save does not look at CANCEL, so it runs to the end even after a cancel.
            this.state = Action.RUNNING;
            // A playlist that never had a fetch time is taken as fetched now.
            this.fetchedAt = this.playlist.fetchedAt != 0 ? this.playlist.fetchedAt : System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier content of the file.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                // The whole JSON text is built in memory before anything is written.
                writer.write(toJson(this.playlist, this.fetchedAt).toString());
            } catch (JSONException e) {
                this.state = Action.ERROR;
                throw new IOException("cannot write " + filename, e);
            } catch (IOException e) {
                this.state = Action.ERROR;
                throw e;
            }
            this.state = Action.DONE;
        }

        public boolean isRunning() {
            return this.state == Action.RUNNING;
        }

        public boolean isQueued() {
            return this.state == Action.QUEUED;
        }

        public boolean isCancelled() {
            return this.state == Action.CANCEL;
        }

        public boolean hasError() {
            return this.state == Action.ERROR;
        }

        /**
         * Neither the current index nor the player state is written, so a loaded playlist has no
         * current track.
         */
        private static JSONObject toJson(Playlist playlist, long fetchedAt) throws JSONException {
            final JSONArray entries = new JSONArray();
            for (AudioItem item : playlist.entries) {
                entries.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year)
                        .put("type", item.type != null ? item.type.name() : null));
            }
            // put drops keys whose value is null; opt reads them back as null.
            return new JSONObject()
                    .put("fetchedAt", fetchedAt)
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("title", playlist.title)
                    .put("folder", playlist.folder)
                    .put("url", playlist.url)
                    .put("owner", playlist.owner)
                    .put("playMode", playlist.playMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("entries", entries);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final Playlist playlist = new Playlist();
            // fetchedAt and the three modes are required. A missing key throws JSONException,
            // which load reports as "holds no playlist".
            playlist.fetchedAt = json.getLong("fetchedAt");
            playlist.id = optString(json, "id");
            playlist.name = optString(json, "name");
            playlist.title = optString(json, "title");
            playlist.folder = optString(json, "folder");
            playlist.url = optString(json, "url");
            playlist.owner = optString(json, "owner");
            playlist.playMode = PlayMode.valueOf(json.getString("playMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            final JSONArray entries = json.getJSONArray("entries");
            for (int i = 0; i < entries.length(); ++i) {
                final JSONObject entry = entries.getJSONObject(i);
                final String type = optString(entry, "type");
                final AudioItem item = new AudioItem(optString(entry, "uri"), optString(entry, "title"),
                        optString(entry, "description"), type != null ? AudioItem.Type.valueOf(type) : null);
                item.artist = optString(entry, "artist");
                item.album = optString(entry, "album");
                item.year = optString(entry, "year");
                playlist.entries.add(item);
            }
            return playlist;
        }

        /** optString would give "" for a missing key; the playlist had null there. */
        private static String optString(JSONObject json, String key) {
            // isNull is true for a missing key and for JSON null, so both give null, while a
            // stored "" stays "".
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
