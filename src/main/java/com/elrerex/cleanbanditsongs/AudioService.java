/*
 * Plays one playlist's tracks through a single, lazily created MediaPlayer, driven by action
 * intents to onStartCommand and read through a binder for its state. A PLAY goes through
 * playOrResume and play, which reset the player, point it at a bundled asset or a URL and prepare
 * it asynchronously. onPrepared starts the track, onCompletion asks the playlist for the next one
 * and onError stops everything through fail. Every state change is written to both the service and
 * the playlist, then announced by a local broadcast. Playlists loaded elsewhere arrive through the
 * static hand-over methods, which post to the main thread before touching the player.
 */
package com.elrerex.cleanbanditsongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of one playlist on the framework's MediaPlayer. The screen binds it with the
 * START action to read its state, and drives it with PLAY, PAUSE, STOP, PREV and NEXT intents.
 * Every change is told to the screen by a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * The names travel as the STATE extra and the screen parses them with valueOf, so they must
     * not be renamed.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * The action strings stay private; senders obtain them through the getters below, so each name
     * is defined once.
     */
    private static final String ACTION_PLAY = "com.elrerex.cleanbanditsongs.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.elrerex.cleanbanditsongs.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.elrerex.cleanbanditsongs.audio.action.STOP";
    private static final String ACTION_PREV = "com.elrerex.cleanbanditsongs.audio.action.PREV";
    private static final String ACTION_NEXT = "com.elrerex.cleanbanditsongs.audio.action.NEXT";

    /**
     * Extras of incoming PLAY intents (TRACK_INDEX, PLAYLIST_ID, PLAYLIST_LOAD_INTENT) and of
     * outgoing broadcasts (the rest).
     */
    private static final String EXTRA_TRACK_INDEX = "com.elrerex.cleanbanditsongs.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.elrerex.cleanbanditsongs.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.elrerex.cleanbanditsongs.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.elrerex.cleanbanditsongs.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.elrerex.cleanbanditsongs.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.elrerex.cleanbanditsongs.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.elrerex.cleanbanditsongs.extra.ERROR_MESSAGE";

    /**
     * STATE_CHANGED carries STATE, NOW_PLAYING_TEXT_CHANGED the text, POSITION_CHANGED the seek
     * position and ERROR the message.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.elrerex.cleanbanditsongs.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.elrerex.cleanbanditsongs.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.elrerex.cleanbanditsongs.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.elrerex.cleanbanditsongs.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.elrerex.cleanbanditsongs.broadcast.ERROR";

    /**
     * The running player, for the playlist managers' hand-over. Weak, so it never keeps a
     * destroyed service alive.
     */
    private static WeakReference<AudioService> runningService = new WeakReference<AudioService>(null);

    /**
     * Where a resumed track starts after it was prepared again. Used only while the resume flag
     * is set.
     */
    public int resumePosition;

    /**
     * Set by a pause: the next PLAY of the paused track continues it. The screen clears it so that
     * a tapped row always starts from the beginning.
     */
    private boolean resume;

    /**
     * Created with the instance, so hand-over runnables have a main-thread target even before any
     * track plays.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Created on the first play and then reused: later tracks reset it rather than building a new
     * one, and only onDestroy releases it.
     */
    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    private State state = State.Stopped;
    private AudioItem currentItem;

    /**
     * A PLAY for a playlist this service did not hold: the playlist is loaded first, and the track
     * plays when the manager hands it over.
     */
    private String pendingPlaylistId;
    /**
     * -1 lets playOrResume pick the playlist's current track, or the first.
     */
    private int pendingTrackIndex = -1;

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each new instance replaces the previous reference, so hand-overs always reach the newest
        // service.
        runningService = new WeakReference<AudioService>(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields a null action, which matches no branch and only returns.
        final String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            final int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

            // Both extras must be present for a load; without either, or when this playlist is
            // already held, the index is played against the current playlist.
            if (playlistId != null && loadIntent != null &&
                    (this.playlist == null || playlistId.equals(this.playlist.id) == false)) {
                // The index belongs to a playlist this service does not hold. Its manager loads
                // it and hands it over through playlistLoaded, which then plays the track.
                this.pendingPlaylistId = playlistId;
                this.pendingTrackIndex = trackIndex;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The load cannot happen, so the pending id is dropped and no later hand-over
                    // is taken for this request.
                    this.pendingPlaylistId = null;
                }
            } else {
                playOrResume(trackIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (this.playlist != null) {
                // -1: repeat is off and the first track is current, so there is nothing before it.
                final int trackIndex = this.playlist.previous();
                if (trackIndex != -1) {
                    play(trackIndex);
                }
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (this.playlist != null) {
                // MANUAL marks a user skip, as opposed to COMPLETION in onCompletion; -1 again
                // means there is no track to go to.
                final int trackIndex = this.playlist.next(Playlist.Trigger.MANUAL);
                if (trackIndex != -1) {
                    play(trackIndex);
                }
            }
        }

        // The screen starts the service again for every command, so a killed one need not be
        // recreated.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing frees the player's native resources; the field is nulled so nothing touches
        // the released player.
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        // Cleared only if it still points here, so a destroyed old instance cannot clear a newer
        // one's registration.
        if (runningService.get() == this) {
            runningService.clear();
        }
        super.onDestroy();
    }

    /** Hands a playlist the manager loaded to the running player. Called on the manager's thread. */
    static void playlistLoaded(final Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called with the playlist that was expanded, not the expanded one: for this screen an empty
     * shell, which is not adopted. The screen hands the expanded list over itself.
     */
    static void playlistExpanded(final Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        final AudioService service = runningService.get();
        // With no running service or no playlist the hand-over is dropped.
        if (service != null && playlist != null) {
            // The player's state belongs to the main thread, where its callbacks also run.
            service.handler.post(new Runnable() {
                public void run() {
                    service.adoptPlaylist(playlist);
                }
            });
        }
    }

    private void adoptPlaylist(final Playlist newPlaylist) {
        // An empty list has nothing to play; an expansion's shell is replaced by the screen.
        if (newPlaylist.size() == 0) {
            return;
        }

        // The pending load arrived: it becomes the playlist and the requested track plays, as a
        // PLAY for it would have.
        if (newPlaylist.id != null && newPlaylist.id.equals(this.pendingPlaylistId)) {
            this.pendingPlaylistId = null;
            this.playlist = newPlaylist;
            playOrResume(this.pendingTrackIndex);
        } else if (newPlaylist.isSame(this.playlist)) {
            // The same list, maybe reordered: the track being played stays the current one.
            int currentIndex = this.playlist.getCurrentIndex();
            // Example: the playing track was index 2 and the new order puts its uri at 0, so 0
            // becomes current. If the index found is not valid in the new list, that list's own
            // current index is left as it is.
            if (this.currentItem != null) {
                currentIndex = newPlaylist.indexOfUri(this.currentItem.uri);
            }
            if (newPlaylist.isValidIndex(currentIndex)) {
                newPlaylist.setCurrentIndex(currentIndex);
            }
            // Copying the state keeps the row mark unchanged after the swap; any other playlist is
            // ignored.
            newPlaylist.state = this.state;
            this.playlist = newPlaylist;
        }
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * Swaps the playlist without touching the player or the current item.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public State getState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == State.Playing;
    }

    public boolean isPaused() {
        return this.state == State.Paused;
    }

    public boolean isStopped() {
        return this.state == State.Stopped;
    }

    /** The current track comes from the network rather than from the app's assets. */
    public boolean isStreaming() {
        return this.currentItem != null && this.currentItem.isUrl();
    }

    public boolean hasTrack() {
        return this.currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public String getNowPlayingText() {
        return this.currentItem != null ? this.currentItem.title : getString(R.string.no_track);
    }

    /** The position in ms, or -1 while no track is prepared. */
    public int getPosition() {
        // The player is read only in the two states reached after onPrepared, so Preparing and
        // Stopped never query a player without a prepared source.
        if (this.state == State.Playing || this.state == State.Paused) {
            return this.mediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    /** The length in ms, or -1 while no track is prepared or its length is unknown (a live stream). */
    public int getDuration() {
        if (this.state == State.Playing || this.state == State.Paused) {
            return this.mediaPlayer.getDuration();
        }
        return -1;
    }

    /** Seeks the prepared track. POSITION_CHANGED follows once the player has moved. */
    public void seekTo(int position) {
        // Requests in other states are dropped, not queued.
        if (this.state == State.Playing || this.state == State.Paused) {
            this.mediaPlayer.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // OFF and SEQUENTIAL are reported when no playlist is held; setRepeatMode is then a no-op.
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void playOrResume(int trackIndex) {
        if (this.playlist == null) {
            return;
        }
        // The play button sends the playlist's current index, -1 before any track was chosen: the
        // list then plays from its first track.
        if (trackIndex == -1) {
            // Example: current index 3 gives 3; current index -1 gives 0.
            trackIndex = this.playlist.getCurrentIndex() != -1 ? this.playlist.getCurrentIndex() : 0;
        }

        // Resuming needs all three: paused, the flag still set and the same track. Example: paused
        // on index 3, a PLAY of 3 calls start() without preparing again, while a PLAY of 5
        // prepares 5 from the start.
        if (this.state == State.Paused && this.resume &&
                AudioItem.areSame(this.playlist.getItem(trackIndex), this.currentItem)) {
            this.resume = false;
            this.mediaPlayer.start();
            setState(State.Playing);
        } else {
            play(trackIndex);
        }
    }

    /** Prepares and then plays a track from its beginning, or from resumePosition when resuming. */
    private void play(int trackIndex) {
        // A missing playlist or an index with no item leaves everything as it was.
        final AudioItem item = this.playlist != null ? this.playlist.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }

        if (this.mediaPlayer == null) {
            this.mediaPlayer = new MediaPlayer();
            // The partial wake lock keeps the CPU running during playback with the screen off; it
            // needs the WAKE_LOCK permission.
            this.mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            this.mediaPlayer.setOnPreparedListener(this);
            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.setOnErrorListener(this);
            this.mediaPlayer.setOnSeekCompleteListener(this);
        } else {
            // A used player must return to the idle state before it accepts a new data source.
            this.mediaPlayer.reset();
        }

        // Index and item are set before the broadcasts, so a screen that reads the service on
        // TRACK_CHANGED sees the new track.
        this.playlist.setCurrentIndex(trackIndex);
        this.currentItem = item;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();

        try {
            if (item.isAsset()) {
                // Bundled files lie in the playlist's folder, e.g. "music/song1.wav".
                String path = item.uri;
                if (this.playlist.folder != null && this.playlist.folder.length() > 0) {
                    path = this.playlist.folder + "/" + path;
                }
                // openFd throws IOException for a missing asset, which ends in fail.
                final AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    this.mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
                            descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // Closed in finally, so the descriptor is released even when setDataSource
                    // throws.
                    descriptor.close();
                }
            } else {
                this.mediaPlayer.setDataSource(item.uri);
            }
            // Set before the call, so the Playing later set by onPrepared always follows it.
            setState(State.Preparing);
            this.mediaPlayer.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    private void pause() {
        // A pause in any other state, such as Preparing, is ignored and sets no resume flag.
        if (this.state == State.Playing) {
            this.mediaPlayer.pause();
            this.resume = true;
            setState(State.Paused);
        }
    }

    private void stop() {
        if (this.mediaPlayer != null) {
            // Reset rather than released; onDestroy does the release.
            this.mediaPlayer.reset();
        }
        this.currentItem = null;
        this.resume = false;
        setState(State.Stopped);
        // Sent after the state: the screen shows its no-track text for an empty now-playing text.
        broadcastNowPlayingText();
        // Nothing plays any more: the service lasts only while the screen is bound to it.
        stopSelf();
    }

    /** The track cannot be played: the player stops and the screen shows why. */
    private void fail() {
        // The title is taken before currentItem is cleared, for the error text. fail is only
        // reached after play has created the player, or from that player's error callback.
        final String title = this.currentItem != null ? this.currentItem.title : "";
        this.mediaPlayer.reset();
        this.currentItem = null;
        this.resume = false;
        setState(State.Stopped);

        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, title));
        broadcast(intent);
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A resume seek moves the player before start; its completion also sends POSITION_CHANGED.
        if (this.resume && this.resumePosition > 0) {
            mediaPlayer.seekTo(this.resumePosition);
        }
        // Cleared on every prepare, so the following track starts at 0 unless a pause sets the
        // flag again.
        this.resume = false;
        mediaPlayer.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The playlist picks the next track by its repeat mode; -1 means the list has ended.
        final int trackIndex = this.playlist != null ? this.playlist.next(Playlist.Trigger.COMPLETION) : -1;
        if (trackIndex != -1) {
            play(trackIndex);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Handled: the player must not report a completion as well.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // Both user seeks and the resume seek in onPrepared end here.
        intent.putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition());
        broadcast(intent);
    }

    private void setState(State state) {
        this.state = state;
        // The list rows draw the current track's mark from the playlist's state.
        if (this.playlist != null) {
            this.playlist.state = state;
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        // Empty while no track is loaded.
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, this.currentItem != null ? this.currentItem.title : "");
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // A receiver's filter must list CATEGORY_DEFAULT, as an intent only matches a filter that
        // holds all its categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
