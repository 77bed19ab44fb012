package com.elrerex.cleanbanditsongs;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio568649 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the fixed key "material", and the answer rests entirely on ReachabilityChecker.
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * The parent class names come from a string array resource, so changing the list of parents
     * means editing that resource rather than this code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio568649_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Reads no state and always yields the same value: "Audio" is lower-cased to "audio" and the
     * suffix is appended, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        String eventName = "Audio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Reports this activity as a list screen to the base class, not a detail screen.
     */
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * Cached control views; trackTitleView and seekBar are cleared in onStop and looked up again
     * on next use, and setTrackTitle and updatePlaybackUi refetch them whenever they are null.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Text shown in the track info dialog, filled by setTrackInfo and carried across recreation by
     * onSaveInstanceState; onPrepareDialog hides each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata the progress dialog is fetching; it is saved under "GettingTrackInfo",
     * and a restored non-null value makes onCreate treat the activity as returning from track
     * info.
     */
    AudioItem pendingTrackItem;
    /**
     * When true, refreshPlaylistView or onServiceConnected plays track 0, provided the service is
     * stopped or paused on another playlist; the flag is cleared once that check has run.
     */
    private boolean autoPlayPending;

    @Override
    protected void setContentView() {
        {
            // Called by the base class to pick the layout; audio_main must provide R.id.recycler,
            // which onCreate uses without a null check, while the music controls and seek bar are
            // looked up with null checks.
            setContentView(R.layout.audio_main);
        }
    }

    /**
     * Tints for the control bar, both starting as a translucent white with alpha 0xdf;
     * applyToolbarColors replaces them from a supplied color or the toolbar theme, and
     * updateShuffleIcon and updateRepeatIcon choose between the two by mode.
     */
    private int normalTintColor = 0xdfffffff;
    private int activeTintColor = 0xdfffffff;

    /**
     * Each of the three receivers is non-null exactly while registered: onStart creates and
     * registers one only when the field is null, and onStop unregisters it and nulls the field, so
     * repeated onStart calls never register twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled with interruption and cleared in onStop, so its isCancelled checks end a running
     * pass between items.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root view of the track info dialog, set when onCreateDialog inflates it; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Refreshed from PodcastPreferences in every onStart; STREAM is only the value before the
     * first onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called with colors chosen for the toolbar, where -1 means none. A real defaultColor becomes
     * the background of the music controls bar, and detailColor (or the toolbar theme when it is
     * -1) sets the control tints through applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int detailColor) {
        if (defaultColor != -1) {
            toolbarBackgroundColor = defaultColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarBackgroundColor);
            }
        }

        applyToolbarColors(detailColor);
    }


    /**
     * Overridden without calling super, so the base class's handling of the user leaving the
     * activity does not run here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * With -1, the normal tint is the foreground color ThemeUtils derives from the toolbar theme
     * color; if the theme attribute resolves to id 0, the previous tint is kept. Any other value
     * is used as the normal tint directly. The active tint is then derived from the theme color
     * and the normal tint, and every view lookup below is null-checked so a layout missing a
     * control still works.
     */
    private void applyToolbarColors(final int toolbarForegroundColor) {
        if (toolbarForegroundColor == -1) {
            final int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                final int originalColor = ThemeUtils.getThemeColor(this, themeId);
                final int finalColor = ThemeUtils.getForegroundColor(originalColor);
                normalTintColor = finalColor;
            }
        }
        else {
            normalTintColor = toolbarForegroundColor;
        }

        // Without a toolbar theme the active tint stays equal to the normal tint, so the shuffle
        // and repeat indicators look the same as the other controls.
        activeTintColor = normalTintColor;

        int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            final int originalTheme = ThemeUtils.getThemeColor(this, themeId);
            activeTintColor = ThemeUtils.getActiveColor(originalTheme, normalTintColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalTintColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalTintColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalTintColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers with this manager.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio568649_activity_title);

        // The music controls bar is inflated from a stub before the buttons below are looked up;
        // without the stub those lookups return null and the null checks skip each button.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id from its own layout instead of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The activity itself is the click listener for every control, and onClick dispatches by
        // view id; play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // setHasFixedSize(true) lets RecyclerView skip remeasuring the list itself when adapter
        // contents change; rows are drawn by AudioListAdapter once refreshPlaylistView installs
        // it.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 marks an index not yet looked up; the index picks the app label used as a fallback
        // share text.
        if (this.themeIndex == -1) {
            this.themeIndex = AppLabels.getLabelIndex(this);
        }

        // True when the activity is recreated with the track info dialog showing or a metadata
        // fetch pending; it only decides the maxAge passed to loadPlaylist below.
        boolean returningFromTrackInfo = false;

        // Reads back what onSaveInstanceState wrote; the keys must match that method's exactly,
        // and absent keys give null, false or the supplied 0.
        if (savedInstanceState != null) {
            returningFromTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = returningFromTrackInfo;
            this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as returning from track info, so the playlist load below also
            // gets maxAge 0.
            if (this.pendingTrackItem != null) {
                returningFromTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the saved title fills the track title at once, before the service connects
            // and updatePlaybackUi runs.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // "AutoPlayTrack" names a track index to start once both the playlist and the service
        // exist; -1, also the default, means none.
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }


        this.autoPlayPending = false;

        // The class name is stored as the playlist's owner.
        final String appId = this.getClass().getName();

        // If the manager is already loading, no second load starts; its broadcast later delivers
        // the result to PlaylistManagerReceiver.
        if (Audio568649_PlaylistManager.isLoading(this) == false) {
            // Expandable playlists go through the manager and keep a refresh menu item; others are
            // built synchronously from the four track resource arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio568649_track_types, R.array.Audio568649_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // On a fresh start the saved file may be up to one day old, 24 * 60 * 60 * 1000 =
                // 86,400,000 ms; when the track info dialog is involved, 0 is passed instead.
                long maxAge = (returningFromTrackInfo == false && this.showingTrackInfo == false) ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylist(maxAge);
            }
            else {
                // Builds the playlist in place with the saved shuffle and repeat modes and shows
                // it at once, so no manager broadcast is involved on this path.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = "Audio568649/playlist_1";

                {
                    // addTracks returns the expander, and the result is reassigned before the
                    // remaining settings are made.
                    pe = pe.addTracks(this, R.array.Audio568649_track_files, R.array.Audio568649_track_titles,
                            R.array.Audio568649_track_descriptions, R.array.Audio568649_track_types);
                }

                pe.playMode = Playlist.PlayMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.owner = appId;

                this.playlist = pe.build();

                refreshPlaylistView();
            }
        }
        else {
            // A load is already running: without saved state the expandable flag is recomputed
            // from the arrays, while with saved state the restored flags are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio568649_track_types, R.array.Audio568649_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // Starts the refresh spinner, or, before the options menu exists, marks it pending for
            // onCreateOptionsMenu.
            if (Audio568649_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is stored in lastRotation for later comparison.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 makes the tints come from the toolbar theme; onToolbarSwatchReady may later replace
        // them with picked colors.
        applyToolbarColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is reread in every onStart.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindingPending stops a second bindService while a first connection is still on
        // its way; onStop resets both flags when it unbinds.
        if (this.serviceBound == false && this.serviceBindingPending == false) {
            this.serviceBindingPending = true;
            // The START action and player type 0 travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if needed, and playerConnection receives it.
            Intent intent = new Intent("com.elrerex.cleanbanditsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elrerex.cleanbanditsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Subscribes to the service's local broadcasts; AudioServiceReceiver ignores them unless
        // the service plays this activity's playlist.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrerex.cleanbanditsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.elrerex.cleanbanditsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elrerex.cleanbanditsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.elrerex.cleanbanditsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.elrerex.cleanbanditsongs.broadcast.ERROR");

            // Adding the default category lets the filter also match broadcasts sent with that
            // category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Listens for the success and error broadcasts of SetRingtoneService, which setItemAs
        // starts.
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrerex.cleanbanditsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elrerex.cleanbanditsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // Covers the five outcomes of the manager's load, expand and save requests, all handled by
        // PlaylistManagerReceiver.
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrerex.cleanbanditsongs.Audio568649.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elrerex.cleanbanditsongs.Audio568649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elrerex.cleanbanditsongs.Audio568649.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elrerex.cleanbanditsongs.Audio568649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elrerex.cleanbanditsongs.Audio568649.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Brings the control bar up to date; before binding completes audioService is null and the
        // bar shows the disabled no-track state.
        updatePlaybackUi();
    }

    /**
     * Every call opens the same named file, so the shuffle and repeat modes are shared by all code
     * using that name, unlike getPreferences, which restoreListPosition and saveListPosition use
     * and which is private to this activity class.
     */
    private SharedPreferences getAudioPreferences() {
        String sharedPreferencesName = "com.elrerex.cleanbanditsongs.AudioActivity";
        // The repeat and shuffle modes are kept in this named file.
        return getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
    }

    /**
     * On return from the background, an expandable playlist is reconciled with the manager's last
     * status: EXPANDED starts a fresh expansion, SAVED reloads the file with the one-day age
     * limit, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio568649_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the first fully visible row so refreshPlaylistView can scroll back to it later.
        saveListPosition();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it when the activity
        // is recreated for a configuration change.
        this.configurationChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is handed to the manager for saving unless a save is already
        // running.
        if (this.playlistExpandable && Audio568649_PlaylistManager.isSaving(this) == false) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding drops the connection, but audioService keeps its reference until onDestroy, so
        // code that runs between stop and destroy still sees the old service object.
        if (this.serviceBound == true) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindingPending = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Both cached views are looked up again on next use; progressUpdater stops rescheduling
        // itself once seekBar is null.
        this.trackTitleView = null;
        this.seekBar = null;

        // Also clears startProgressPending, so a spinner requested before the stop does not appear
        // after restart.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata fetch with interruption before the activity goes away, and
        // forgets the item it was fetching.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        
        this.pendingTrackItem = null;

        this.audioService = null;

        super.onDestroy();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; the base class's
        // retained object is returned unchanged.
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present; onCreate reads an absent key back as
        // null.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        // The title text, track info strings and menu flags are saved under fixed keys that
        // onCreate reads back.
        outState.putString("LastBad7Html", this.lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it shows; otherwise no offset
        // is written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * State is restored in onCreate instead; this override only calls the base class.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds a playlist with name, play mode, saved shuffle and repeat modes and owner but no
     * tracks added here, publishes it through the manager's static holder, and asks the manager to
     * fill it from the four track arrays and save it to the JSON file loadPlaylist reads. The
     * result arrives as a PLAYLIST_EXPANDED broadcast, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elrerex.cleanbanditsongs.Audio568649.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio568649_PlaylistManager.class);

        final String appId = this.getClass().getName();

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Audio568649/playlist_1";

        {
            pe.playMode = Playlist.PlayMode.AUTOMATIC;
        }

        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.owner = appId;

        Playlist playlist = pe.build();
        // The playlist is placed in the manager's static holder before the expand request is sent.
        Audio568649_PlaylistManager.setCurrentPlaylist(playlist);

        // The track arrays travel as resource ids, so the manager reads the same resources
        // onCreate uses for non-expandable playlists.
        intent.putExtra("com.elrerex.cleanbanditsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio568649_track_files);

        intent.putExtra("com.elrerex.cleanbanditsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio568649_track_titles);

        intent.putExtra("com.elrerex.cleanbanditsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio568649_track_descriptions);

        intent.putExtra("com.elrerex.cleanbanditsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio568649_track_types);

        intent.putExtra("com.elrerex.cleanbanditsongs.PlaylistManager.extra.FILENAME", "Audio568649_playlist.json");
        // Asks the manager to write the expanded result to the file named above.
        intent.putExtra("com.elrerex.cleanbanditsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Runs, or is marked pending, until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshAnimation();
    }


    /**
     * Installs the playlist in the list, then restores the scroll row and serves a pending
     * auto-play request, but only when both the playlist and the service exist; without the
     * service the request stays for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

        // The first call creates the adapter with this activity as its item and context menu
        // listener, and later calls swap the playlist into the existing adapter.
        if (adapter == null) {
            adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio568649);
            this.recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) adapter;
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }

        restoreListPosition();

        // A track starts only if the service is stopped, or paused on a different playlist, so a
        // session already playing or paused on this playlist is not interrupted; the request is
        // consumed once the check has run.
        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean isPlaylistPlaying = this.playlist.isSame(this.audioService.getPlaylist());

                // && binds tighter than ||, so this reads: stopped, or (paused and playing another
                // playlist).
                if (this.audioService.isStopped() ||
                        this.audioService.isPaused() && !isPlaylistPlaying) {
                    playTrack(this.autoPlayTrackIndex);
                }

                this.autoPlayTrackIndex = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                boolean isPlaylistPlaying = this.playlist.isSame(this.audioService.getPlaylist());

                if (this.audioService.isStopped() ||
                        this.audioService.isPaused() && !isPlaylistPlaying) {
                    playTrack(0);
                }

                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Row tap from AudioListAdapter; a negative index never reaches playTrack, and the analytics
     * helpers run after the play request.
     */
    @Override
    public final void onItemClick(final int itemIndex) {
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Start Playing a selected AudioItem from the Playlist.
     * @param itemIndex Index of the AudioItem to play in the Playlist.
     */
    private void playTrack(final int itemIndex) {
        // The playlist's current index is moved before the playlist is handed to the service
        // below.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(itemIndex);
        }

        // The item is taken from the adapter only to confirm that the row exists; nothing plays if
        // there is no adapter, no item at that index, or no service yet.
        RecyclerView.Adapter adapterView = this.recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapterView != null) {
            audioItem = ((AudioListAdapter) adapterView).getItem(itemIndex);
        }

        if (audioItem != null && this.audioService != null) {
            // The resume position is zeroed and resume turned off before the play request, as the
            // context menu pause and stop paths also do.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setResume(false);

            // The service supplies its own play action and class, so the intent targets the bound
            // service's type; the track index travels as an extra.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.elrerex.cleanbanditsongs.extra.TRACK_INDEX", itemIndex);
            startService(intent);

            // Dropping the cached title view makes the next updatePlaybackUi rewrite the title
            // from the service's now-playing text.
            this.trackTitleView = null;

            // serviceBound is false here when the service object is still known but the connection
            // was dropped, as after onStop; binding again lets onServiceConnected refresh the
            // controls.
            if (this.serviceBound == false) {
                this.serviceBindingPending = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Applies the mode to the service, the local playlist, the repeat icon and the shared
     * preferences file in that order, then shows the message if there is one; null or empty skips
     * the toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, which loadRepeatMode turns back into the constant with
                // valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist and reshuffles it when switching to SHUFFLE, then does
     * the same for the service's playlist; switching to SEQUENTIAL only changes the mode field
     * here.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;

            // The service's playlist is reshuffled only when there is no local playlist or its
            // order differs from the local one, so a list already in the local order is left as it
            // is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null ||
                        audioServicePlaylist.hasSameOrder(this.playlist) == false) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE", the key loadShuffleMode reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The saved preference wins; the playlist, then the service, then OFF are used only if
     * loadRepeatMode returns null, which happens only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * A missing key defaults to OFF; a stored string that names no RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String savedRepeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedRepeatMode);
        }

        return repeatMode;
    }

    /**
     * A missing key defaults to SEQUENTIAL; an unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String savedPlaylistMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedPlaylistMode);
        }

        return shuffleMode;
    }

    /**
     * Reads the row saved by saveListPosition from this activity's own preferences, 0 when none
     * was saved, and scrolls it into view without animation.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the scroll row and, when a playlist exists, its state name and current index; commit
     * writes synchronously before returning.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no row completely visible, 0 is stored instead so restoreListPosition always
            // gets a valid start.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // These two values are written only when a playlist exists, so earlier values
                    // stay in the file otherwise.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu, then trims it: share is pinned to the action bar with its icon
     * when shareActionVisible, otherwise removed, and refresh is kept only when needRefreshAction
     * is set. The base call receives the inflater and false as extra arguments.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareActionVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is known only from here on, so startRefreshAnimation before this point
        // can only mark the spinner pending.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed starts now; startRefreshAnimation then
            // clears the pending flag.
            if (this.startProgressPending) {
                startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the menu, so the check marks follow mode changes made with the
     * toolbar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        {
            // Set checkmark on appropriate item

            MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
            if (menuItem != null) {
                SubMenu subMenu = menuItem.getSubMenu();
                if (subMenu != null) {
                    // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                    int resourceId = R.id.shuffle_mode_on;

                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        resourceId = R.id.shuffle_mode_off;
                    }

                    MenuItem checkedItem = subMenu.findItem(resourceId);
                    if (checkedItem != null) {
                        checkedItem.setChecked(true);
                    }
                }
            }

            menuItem = menu.findItem(R.id.repeat_mode);
            if (menuItem != null) {
                SubMenu subMenu = menuItem.getSubMenu();
                if (subMenu != null) {
                    // OFF is also the fallback for a mode outside the three listed cases.
                    int resourceId = R.id.repeat_mode_off;
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            resourceId = R.id.repeat_mode_off;
                            break;
                        case ONE_TRACK:
                            resourceId = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            resourceId = R.id.repeat_mode_all;
                            break;
                        default:
                            break;
                    }

                    MenuItem checkedItem = subMenu.findItem(resourceId);
                    if (checkedItem != null) {
                        checkedItem.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items set actionPerformed, and anything left false is passed to the base class at
     * the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionPerformed = false;

        switch (item.getItemId()) {
            // Shows the no-current-track message whether or not a track is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionPerformed = true;
                break;

            // The shuffle cases leave actionPerformed false, so the base class also receives them
            // after the mode is set.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                actionPerformed = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                actionPerformed = false;
                break;
            }

            // Repeat changes need a playlist; without one the item falls through to the base
            // class.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    actionPerformed = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    actionPerformed = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    actionPerformed = true;
                }
                break;
            }

            // The scroll row is saved first, because the expansion replaces the playlist and
            // refreshPlaylistView then restores that row.
            case R.id.refresh: {
                saveListPosition();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                actionPerformed = true;
                break;
            }

            // Sends the service's stop action; without a service the item still counts as handled.
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                actionPerformed = true;
                break;
            }

            // Builds the share text in three tiers: the service's now-playing text, plus the
            // item's address for URL items; else the local current item through
            // buildListeningToText; else the app label.
            case R.id.share: {
                String listeningToText = "";

                // The no_track placeholder is compared so it is never shared as a title. Example:
                // title "T" for a URL item with address u gives the listening_to text for "T", a
                // space, then u.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            title.equals(getString(R.string.no_track)) == false) {
                        listeningToText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null &&
                            audioItem.isUrl()) {
                        if (listeningToText.length() > 0) {
                            listeningToText += " ";
                        }
                        listeningToText += audioItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Reached only when the service has no track; getCurrentIndex of -1 means
                    // nothing is selected.
                    listeningToText = buildListeningToText(this.playlist.getCurrentItem());
                }

                // Empty when no tier produced text, for example when the service's item has no
                // usable title and is not a URL, or there is neither a service track nor a current
                // item.
                if (listeningToText.length() == 0) {

                    listeningToText = getString(R.string.listening_to, AppLabels.getLabel(this, this.themeIndex));

                }

                // Plain-text ACTION_SEND without a chooser; startActivity throws
                // ActivityNotFoundException if no app accepts it.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(shareIntent);
                actionPerformed = true;
                break;
            }
        }

        if (actionPerformed == false) {
            actionPerformed = super.onOptionsItemSelected(item);
        }

        return actionPerformed;
    }

    /**
     * True only when the service is known, a playlist exists and Playlist.isSame says the service
     * plays it; most UI updates and the service receiver depend on it.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null &&
                this.playlist != null &&
                this.playlist.isSame(this.audioService.getPlaylist());
    }

    /**
     * The row position is stored as each item's id and the group id names the action, which
     * onContextItemSelected decodes. Invalid positions add nothing, and items whose flag is off
     * are left out.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((this.playlist == null) || (this.playlist.isValidIndex(position) == false)) {
            return;
        }

        AudioItem audioItem = this.playlist.getItem(position);
        // Without an item the menu gets a generic header and no track info entry.
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio, as canSetRingtone reports.
        if (this.ringtoneMenuEnabled) {
            if (canSetRingtone()) {
                menu.add(MENU_GROUP_SET_RINGTONE,
                        position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (this.notificationMenuEnabled) {
            menu.add(MENU_GROUP_SET_NOTIFICATION,
                    position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            menu.add(MENU_GROUP_SET_ALARM,
                    position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareMenuEnabled) {
            menu.add(MENU_GROUP_SHARE,
                    position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the row position from the item id and the action from the group id set by
     * onCreateContextMenu; an id of -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        boolean actionPerformed = false;

        int groupId = menuItem.getGroupId();

        switch (groupId) {
            // With write-settings access already granted, the storage permission is requested
            // directly; otherwise the user first confirms and visits the system settings screen,
            // and onActivityResult resumes with the storage request.
            case MENU_GROUP_SET_RINGTONE: {
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    }
                }
                break;
            }

            case MENU_GROUP_SET_NOTIFICATION: {
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    }
                }
                break;
            }

            case MENU_GROUP_SET_ALARM: {
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    }
                }
                break;
            }

            // Builds the share text for the long-pressed row rather than the current track, with
            // the app label as fallback.
            case MENU_GROUP_SHARE: {
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);

                        if (audioItem != null) {
                            String shareText = buildListeningToText(audioItem);

                            if (shareText.length() == 0) {

                                shareText = getString(R.string.listening_to, AppLabels.getLabel(this, this.themeIndex));

                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }

                }
                break;
            }

            // Showing the progress dialog starts the fetch: onPrepareDialog for
            // DIALOG_GETTING_METADATA reads pendingTrackItem and launches the matching task.
            case MENU_GROUP_TRACK_INFO: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_METADATA);
                    }
                }
                break;
            }

            // Both play and resume start the row from the beginning through playTrack.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME: {
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // For cacheable, non-live items, prepares a PendingIntent telling AudioService to play
            // this row and hands it with the item's address to the cache service with autoplay
            // requested; without a bound cache service the same request goes through an explicit
            // DOWNLOAD intent.
            case MENU_GROUP_STREAM: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if (audioItem != null) {
                        if ((audioItem.isCacheable() == true) &&
                                (audioItem.type.isLive() == false)) {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // since PendingIntents that differ only in extras would otherwise be
                            // the same one.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.elrerex.cleanbanditsongs.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.elrerex.cleanbanditsongs.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.elrerex.cleanbanditsongs.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                playIntent.putExtra("com.elrerex.cleanbanditsongs.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.elrerex.cleanbanditsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio568649_PlaylistManager.getActionPrefix());

                            if (title != null && title.isEmpty() == false) {
                                playIntent.putExtra("com.elrerex.cleanbanditsongs.extra.TITLE", title);
                            }

                            // A second PendingIntent, for the manager's load of the saved playlist
                            // file, travels inside the play intent.
                            Intent loadIntent = Audio568649_PlaylistManager.createLoadIntent(this, "Audio568649_playlist.json");
                            playIntent.putExtra("com.elrerex.cleanbanditsongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // With flags 0, an existing matching PendingIntent would be reused
                            // with its old extras; the fresh request code above avoids a match.
                            final int flags = 0;
                            final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, flags);
                            if (pendingIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.requestDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.example.cleanbanditsongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.example.cleanbanditsongs.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.example.cleanbanditsongs.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.example.cleanbanditsongs.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }

            // Same checks as streaming, but the download is queued without autoplay.
            case MENU_GROUP_CACHE: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if (audioItem != null) {
                        if ((audioItem.isCacheable() == true) &&
                                (audioItem.type.isLive() == false)) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.example.cleanbanditsongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.cleanbanditsongs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.example.cleanbanditsongs.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }

            // Cancelling needs a bound cache service; there is no intent path here.
            case MENU_GROUP_CACHE_CANCEL: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Deletion goes to the bound cache service or, without one, through an explicit DELETE
            // intent.
            case MENU_GROUP_UNCACHE: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.example.cleanbanditsongs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.cleanbanditsongs.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Acts only on the row that is the current track of the playlist the service is
            // playing; on any other row nothing happens.
            case MENU_GROUP_PAUSE: {
                if (this.audioService != null &&
                        this.playlist != null &&
                        this.playlist.isSame(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(position) == true) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setResume(false);

                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Same guard as pause: only the current track of the playing playlist can be stopped
            // this way.
            case MENU_GROUP_STOP: {
                if (this.audioService != null &&
                        this.playlist != null &&
                        this.playlist.isSame(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(position) == true) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setResume(false);

                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case MENU_GROUP_CLEAR_PLAYED: {
                if (this.audioService != null &&
                        this.playlist != null) {

                    // The current track of the playing playlist is rewound with seekTo(0). The
                    // cache service keeps no played positions, so other tracks have none to clear.
                    if (this.playlist.isSame(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(position) == true) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setResume(false);
                        this.audioService.seekTo(0);

                        actionPerformed = true;
                    }

                    // The list is redrawn only when the current track was rewound.
                    if (actionPerformed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every handled group reports the selection as consumed, even when its checks prevented
        // any action.
        return true;
    }

    /**
     * Group ids carried by context menu items; onContextItemSelected switches on them, so each
     * must be distinct. onCreateContextMenu adds only the ringtone, notification, alarm, share and
     * track info groups.
     */
    private static final int MENU_GROUP_PLAY = 14;

    private static final int MENU_GROUP_RESUME = 15;

    private static final int MENU_GROUP_PAUSE = 16;

    private static final int MENU_GROUP_STOP = 17;

    private static final int MENU_GROUP_CLEAR_PLAYED = 18;

    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_UNCACHE = 19;

    private static final int MENU_GROUP_STREAM = 11;

    /**
     * Values 1 to 3 coincide with the permission request codes below; the two sets are used in
     * separate switches.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;

    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Storage permission request codes, one per sound type. The storage grant and
     * onRequestPermissionsResult switch on them.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    /**
     * Request codes are passed to the system and come back in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * The pending permission request and its row position, with -1 in both meaning none; they
     * carry the request across the dialog, permission and settings round trips and are reset once
     * a request is served or declined.
     */
    private int permissionRequestCode = -1;
    private int permissionArgument = -1;

    /**
     * Request code for startActivityForResult to the write-settings screen, checked in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS_PERMISSION = 50;


    /**
     * Records the request, then acts at once if storage access is held, shows a rationale dialog
     * whose OK repeats the system request, or asks the system directly. The position travels in
     * permissionArgument because the system callback carries only the request code.
     */
    private void requestStoragePermission(final int requestCode, final int argument) {
        this.permissionRequestCode = requestCode;
        this.permissionArgument = argument;

        final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";

        // Already granted: the switch below maps the request code to a RingtoneManager type and
        // sets the sound right away.
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                // Show an explanation to the user; after the user sees it,
                // the permission is requested again.
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored request code, which matches the parameter unless
                                // a newer request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio568649.this,
                                        new String[]{permission},
                                        permissionRequestCode);
                                break;
                            }

                            // Cancel, or any other button, drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                permissionArgument = -1;
                                break;
                            }
                        }
                    }
                };
                // Runs when the dialog is dismissed without a button, for example with the back
                // key.
                DialogInterface.OnCancelListener resetListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionArgument = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), okListener, resetListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        requestCode);

                // Once the user responds to the request, the result will be reported.
            }
        } else {
            // We have permission, so proceed with the requested action
            switch (requestCode) {
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setItemAs(argument, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setItemAs(argument, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setItemAs(argument, RingtoneManager.TYPE_ALARM);
                    break;

                // An unknown code performs nothing but still clears the pending request below.
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionArgument = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; closing
     * without a button calls the cancel listener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener onClickListener,
                                   final DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Maps the request code to a RingtoneManager type and uses the stored row position; the
     * pending fields are cleared after every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // An empty grantResults array, as delivered when the request is interrupted,
                // counts as a denial here.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(this.permissionArgument, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(this.permissionArgument, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(this.permissionArgument, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.permissionRequestCode = -1;
        this.permissionArgument = -1;
    }


    /**
     * WRITE_SETTINGS is granted on a system settings screen rather than through the runtime
     * permission dialog, so after the user confirms, that screen opens for this package and the
     * outcome returns to onActivityResult.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int argument) {
        this.permissionRequestCode = requestCode;
        this.permissionArgument = argument;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        String scheme = "package";
                        String pkgName = "com.elrerex.cleanbanditsongs";
                        // The package: URI opens the settings page for this application rather
                        // than the list of all apps.
                        intent.setData(Uri.parse(scheme + ":" + pkgName));

                        Audio568649.this.startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS_PERMISSION);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        permissionRequestCode = -1;
                        permissionArgument = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener resetListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionArgument = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, resetListener);
    }

    /**
     * Settings.System.canWrite exists only from Build.VERSION_CODES.M, so earlier versions report
     * true without a check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /* Shows the track info dialog once the metadata for an item is available */
    void fetchTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Clearing the task and item first means a later state save no longer records a pending
        // fetch.
        this.metadataTask = null;
        this.pendingTrackItem = null;

        // The dialog work is posted to the handler, which runs it on the main thread, since
        // metadata tasks may call back from elsewhere.
        if (this.handler != null) {
            Runnable runnable = new Runnable() {
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // builds a fresh one.
                    removeDialog(DIALOG_GETTING_METADATA);

                    setTrackInfo(item, shoutcastInfo);

                    // A newly filled dialog opens at the top, and showingTrackInfo must be true
                    // before showDialog because onPrepareDialog fills the view only then.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewStatus(item.uri);
                }
            };

            this.handler.post(runnable);
        }
    }

    /**
     * Fills the dialog strings from the item and, when stream info was found, its song title and
     * status. Example: item title "A" and song title "B" give "A", two line separators, then "B";
     * an empty song title gives just "A". Artist, album and year are always set empty, so those
     * sections stay hidden.
     */
    private void setTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        final String NEWLINE = System.getProperty("line.separator");
        // Compared by reference with the value ShoutcastInfo.empty() returns, so only that value
        // and null count as no info.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + NEWLINE + NEWLINE + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A nonzero status selects the online text; the block has five lines: status, current
            // and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NEWLINE +
                    getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + NEWLINE +
                    getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + NEWLINE +
                    getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + NEWLINE +
                    getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);

        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        {
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
        }
    }

    /* Forgets the running fetch, as fetchTrackInfo does first, so a state save no longer restarts it */
    void resetTrackInfo() {
        this.metadataTask = null;
        this.pendingTrackItem = null;
    }

    /* A newly filled track-info dialog opens scrolled to the top, as in fetchTrackInfo */
    void prepareTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    /* Drops the track-info dialog's views, so the next showDialog builds them anew and onPrepareDialog fills them */
    void refreshTrackInfoViews() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * True when the address is non-null and differs from lastErrorHtml; a null address is never
     * new. onPrepareDialog skips the network fetch for a live item whose address equals
     * lastErrorHtml.
     */
    private boolean isNewStatus(final String url) {
        boolean isNewStatus = false;

        if (url != null &&
                url.equals(lastErrorHtml) == false) {
            isNewStatus = true;
        }

        return isNewStatus;
    }

    /**
     * Ids for showDialog: 2 for track info and 3 for the progress dialog; others go to the base
     * class in onCreateDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_METADATA = DIALOG_TRACK_INFO + 1;

    /**
     * Scroll offset of the track info text, saved across recreation and applied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The running metadata task, if any; cleared when results arrive, on cancel and in onDestroy.
     */
    MetadataFetchTask metadataTask;
    /**
     * Declared volatile, so a write on one thread is visible to reads on others.
     */
    volatile String lastErrorHtml;


    /**
     * Builds each managed dialog once; the platform keeps it until removeDialog, and
     * onPrepareDialog refreshes it before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach it.
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later save records the
                                // dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = alertDialog;
                break;

            case DIALOG_GETTING_METADATA: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog stops the fetch with interruption and forgets the
                // item; the dialog is removed only when a task was running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs on each showDialog. For the info dialog it copies the stored strings into the view,
     * hiding heading, divider and text of each empty section. For the progress dialog it starts
     * the fetch suited to the item, and each fetch reports through fetchTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Filled only while showingTrackInfo is set, which fetchTrackInfo does before showing
            // the dialog.
            if (this.showingTrackInfo && this.trackInfoView != null) {

                TextView textview = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textview != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textview.setText(this.trackInfoTitle);
                    } else {
                        // An empty title falls back to the no-title text instead of hiding the
                        // section.
                        textview.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, status and description repeat one pattern: heading, divider
                // and text are shown together when the string has text and hidden together
                // otherwise.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textview = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textview != null) {
                        textview.setText(this.trackInfoArtist);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textview = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textview != null) {
                        textview.setText(this.trackInfoAlbum);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textview = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textview != null) {
                        textview.setText(this.trackInfoYear);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textview = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textview != null) {
                        textview.setText(this.trackInfoShoutcast);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textview = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textview != null) {
                        textview.setText(this.trackInfoDescription);
                        textview.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted runnable because ScrollView
                        // clamps scrollTo to its content size, which is zero before layout.
                        final ScrollView scrollView = ((ScrollView) this.trackInfoView.findViewById(R.id.scrollview));
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == DIALOG_GETTING_METADATA) {
            // The item set by the context menu or restored in onCreate; without one, the progress
            // dialog is removed below.
            final AudioItem item = this.pendingTrackItem;

            if (item != null) {

                // Live streams ask for stream status only when isNewStatus allows; otherwise the
                // dialog is filled at once with empty info.
                if (item.type.isLive()) {
                    if (isNewStatus(item.uri)) {
                        this.pendingTrackItem = item;

                        // The listener posts to the handler, and fetchTrackInfo posts again, so
                        // the dialog appears two turns of the main loop later.
                        final DecoderListener decoderListener = new DecoderListener() {
                            public void got(final ShoutcastInfo si) {
                                if (handler != null) {
                                    Runnable runnable = new Runnable() {
                                        public void run() {
                                            fetchTrackInfo(item, si);
                                        }
                                    };

                                    handler.post(runnable);
                                }
                            }
                        };

                        ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(decoderListener);
                        this.metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        fetchTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = item;

                    // Non-live items are read either from the app's assets or from their address,
                    // and both report through fetchTrackInfo.
                    final DecoderListener decoderListener = new DecoderListener() {
                        public void got(final ShoutcastInfo si) {
                            fetchTrackInfo(item, si);
                        }
                    };

                    // Assets are read through a file descriptor, so they need no network.
                    if (item.isAsset()) {
                        LocalFileMetadataTask localTask = new LocalFileMetadataTask(decoderListener);
                        this.metadataTask = localTask;
                        try {
                            String url = item.uri;
                            // A dialog restored while the playlist is still loading finds no
                            // playlist yet; every playlist keeps its assets in the default folder.
                            String subdir = this.playlist != null ? this.playlist.folder : Playlist.DEFAULT_FOLDER;
                            // Example: folder "music" and address "a.mp3" give "music/a.mp3"; a
                            // null or empty folder leaves the address unchanged.
                            if (subdir != null && "".equals(subdir) == false) {
                                final String separator = "/";
                                url = subdir + separator + url;
                            }
                            // openFd throws IOException for a missing asset and for one stored
                            // compressed in the package; the catch then removes the progress
                            // dialog and shows the address as a toast.
                            localTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingTrackItem = null;

                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_METADATA);
                                        showToast(item.uri);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is read from its address by the remote task.
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(decoderListener);
                        this.metadataTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // A progress dialog with no item to fetch is removed on the next turn of the main
                // loop, after this prepare call has returned.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_METADATA);
                        }
                    });
                }
            }
        }
    }

    /* Handles returning from the system screen that grants the write settings permission. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not consulted; whether access was granted is read back from
        // canWriteSettings.
        switch (requestCode) {
            case REQUEST_CODE_MANAGE_WRITE_SETTINGS_PERMISSION: {
                if (canWriteSettings()) {
                    // Try again now
                    if (this.permissionRequestCode != -1 &&
                            this.permissionArgument != -1) {
                        requestStoragePermission(this.permissionRequestCode, this.permissionArgument);
                    }
                } else {
                    // Reset since we aren't trying again
                    this.permissionRequestCode = -1;
                    this.permissionArgument = -1;
                }

                break;
            }

            default: {
            }
        }

        // The base class receives every result, including the write-settings one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * The phone type reported when the device has no cellular radio.
     */
    private static final int RINGTONE_MODE_WIFI_ONLY = TelephonyManager.PHONE_TYPE_NONE;

    /**
     * Allows ringtones unless the telephony service reports no phone radio; if no TelephonyManager
     * is available, the answer stays true.
     */
    private boolean canSetRingtone() {
        boolean allow = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == RINGTONE_MODE_WIFI_ONLY) {
                allow = false;
            }
        }

        return allow;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for ringtones that the device has a phone radio; each failure
     * shows its own toast. On success SetRingtoneService receives the item, the playlist's asset
     * folder and the RingtoneManager type.
     */
    private void setItemAs(final int itemIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;

                if (this.playlist.isValidIndex(itemIndex)) {
                    audioItem = this.playlist.getItem(itemIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        // The type's display name is built into the message, so only the three
                        // supported types may reach here.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (canSetRingtone() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.elrerex.cleanbanditsongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.elrerex.cleanbanditsongs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.elrerex.cleanbanditsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Maps the three RingtoneManager types used here to display names; any other value throws
     * IllegalArgumentException, and every caller in this class passes one of the three.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }


    /**
     * Only MEDIA_MOUNTED counts; media mounted read-only reports a different state and gives
     * false.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /* Builds the "listening to" text from the title, details and, for URL items, the address */
    private String buildListeningToText(final AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title T, artist A, year Y and no album give "T (A, Y)"; title T with
                // only album B gives "T (B)"; with none of the three, the title stays T.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }

                // For URL items the address follows the title after a space, as in "T (A) u".
                if (audioItem.isUrl()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                // Without a title the bare address is used; with neither, the listening_to format
                // wraps an empty string.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Dispatches the control bar buttons by view id. Play starts the playlist's current track, or
     * track 0 with no playlist; prev and next go through the service when it plays this playlist
     * and otherwise only move the local selection. Shuffle toggles between its two modes, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int viewId = view.getId();

        if (viewId == R.id.play) {
            if (this.audioService != null) {
                // Play always hands over this activity's playlist first, so it takes the service
                // over even from another playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.resumePosition = 0;

                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                final int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.elrerex.cleanbanditsongs.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.elrerex.cleanbanditsongs.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this playlist it moves the track itself, and its broadcasts
            // refresh the controls.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else {
                // Not playing this playlist: only the local selection moves and the list is
                // redrawn; nothing is sent to the service.
                if (this.playlist != null) {
                    this.playlist.previous();

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.next(Playlist.Trigger.MANUAL);

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL is switched back to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default: {
                    break;
                }
            }
        }
    }

    /**
     * Replaces the refresh item's view with a small spinner; if the menu is not built yet, the
     * request is kept in startProgressPending and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(new ProgressBar(this, null, android.R.attr.progressBarStyleSmall));

            this.startProgressPending = false;
        }
        else {
            this.startProgressPending = true;
        }
    }

    /**
     * Clearing the action view brings back the refresh icon; the pending flag is cleared even
     * without a menu item, so an earlier request cannot show a spinner later.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }

        this.startProgressPending = false;
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. When the service
     * plays this playlist, the bar's maximum is the track duration and progress uses getPosition;
     * otherwise the bar is disabled, times read 0:00, the title shows the no-track text, blinking
     * stops and the list is redrawn.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop clears the cached field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is rewritten only when its view was dropped, nothing is stored
                    // yet, or it still shows the no-track text, so a newer text from the receivers
                    // is not overwritten.
                    if (this.trackTitleView == null ||
                            this.statusText == null ||
                            this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    final int seekPosition = this.audioService.getPosition();
                    // A position of -1 means the service has none yet, and the bar and time show
                    // the start.
                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        // Starts the one-second tick; progressUpdater reschedules itself for as
                        // long as the service reports playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // The listener is set again on every call, replacing the previous one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        // Update UI
                        if (fromUser == true && audioService != null) {
                            // Only drags by the user seek, and only when the service plays this
                            // playlist; the time label follows the drag in either case.
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    } // not needed

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    } // not needed
                });

                // Shows pause only while the service is actually playing this playlist.
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file, with maxAge in milliseconds. The answer comes
     * back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("com.elrerex.cleanbanditsongs.Audio568649.PlaylistManager.action.LOAD", null, this, Audio568649_PlaylistManager.class);
        serviceIntent.putExtra("com.elrerex.cleanbanditsongs.PlaylistManager.extra.FILENAME", "Audio568649_playlist.json");
        serviceIntent.putExtra("com.elrerex.cleanbanditsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Publishes the current playlist through the manager's static holder, then requests a save to
     * the same file loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.elrerex.cleanbanditsongs.Audio568649.PlaylistManager.action.SAVE", null, this, Audio568649_PlaylistManager.class);
        serviceIntent.putExtra("com.elrerex.cleanbanditsongs.PlaylistManager.extra.FILENAME", "Audio568649_playlist.json");
        
        Audio568649_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(serviceIntent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing is true and the service plays this playlist, so playback
        // of another list leaves the play button visible.
        boolean isPlaying = playing && isPlayingPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {

            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any other mode reload the shuffle drawable with the active tint; SHUFFLE
     * keeps the current drawable and switches to the normal tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    Drawable image = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(image);
                    imageButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                    imageButton.setColorFilter(normalTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default: {
                    Drawable image = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(image);
                    imageButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF and unknown modes use the plain repeat drawable with the active tint; ONE_TRACK uses the
     * repeat-one drawable and ALL_TRACKS the plain drawable, both with the normal tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    Drawable image = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(image);
                    imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    Drawable image = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(image);
                    imageView.setColorFilter(normalTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    Drawable image = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(image);

                    imageView.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
                    imageView.setColorFilter(normalTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    Drawable image = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(image);
                    imageView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Reads both modes through the getters, so the icons show the saved preferences first.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * One reused Toast, so a new message replaces the shown text instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String titleText) {
        if (titleText != null && titleText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(titleText);
                this.toast.show();
            }
        }
    }

    /**
     * The view is looked up on first use and then kept; without it the text is dropped.
     */
    private void setTotalTime(final String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    private void setCurrentTime(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * The text is stored in statusText even when the view is missing, so it is saved in
     * onSaveInstanceState and compared by the receivers.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    // Stops the blinking of the current time and leaves it visible
    private void stopBlinking() {
        // Does nothing until the current time view has been looked up, since the visibility could
        // not be reset without it.
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each blinker tick flips timeCurrentView between visible and invisible.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Resets the bar and the current time only; the total time keeps its last value.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives; CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(final String fileName) {
        return this.audioCacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /* Hands the given playlist to the audio service, keeping the service's current track if it plays the same list */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Without a service or a new playlist nothing changes.
        if (this.audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = this.audioService.getPlaylist();

            // A service with no playlist simply receives the new one below.
            if (audioServicePlaylist != null) {
                Playlist.validate();

                // The service's list no longer matches the local one: a different playlist returns
                // early and leaves the service untouched, while the same playlist gets its current
                // index carried over.
                if (audioServicePlaylist.matches(this.playlist) == false) {
                    if (audioServicePlaylist.isSame(newPlaylist) == false) {
                        return;
                    }

                    // adjust currentIndex, if necessary
                    int currentIndex = audioServicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only if its item is the one the service
                    // reports as current; otherwise the item is looked up in the new list, first
                    // as an item and then by address, giving -1 if absent.
                    if ((currentIndex == -1) ||
                            (AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem()) == false)) {
                        AudioItem currentItem = this.audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An invalid index, such as -1, leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes over the service's playback state before the hand-over.
                newPlaylist.state = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED both take the manager's current
     * playlist, stamp the saved repeat and shuffle modes on it, sync it into the service and
     * redraw; LOADED also saves it back and refreshes the playback bar, and EXPANDED stops the
     * spinner. NOT_LOADED starts an expansion, and ERROR stops the spinner only for expansion
     * errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.elrerex.cleanbanditsongs.Audio568649.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service has no playlist of its own or plays this one
                boolean playlistMatches = true;
                // Computed against the previous playlist, before this broadcast replaces it.
                if (Audio568649.this.audioService == null ||
                        (Audio568649.this.audioService.getPlaylist() != null &&
                                !Audio568649.this.audioService.getPlaylist().isSame(Audio568649.this.playlist))) {
                    playlistMatches = false;
                }

                // Apply the current repeat and shuffle modes to the loaded playlist
                Playlist.RepeatMode repeatMode = Audio568649.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio568649.this.getShuffleMode();

                // The manager hands the result over through its static holder rather than the
                // intent.
                Playlist newPlaylist = Audio568649_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    Audio568649.this.playlist = newPlaylist;
                    Audio568649.this.playlist.repeatMode = repeatMode;
                    Audio568649.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio568649.this.playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    // The file is saved again so it carries the modes just applied.
                    Audio568649.this.savePlaylist();

                    // When the service had no playlist or played the old one, it now receives the
                    // new object directly.
                    if (playlistMatches) {
                        Audio568649.this.audioService.setPlaylist(Audio568649.this.playlist);
                        Audio568649.this.audioService.resumePosition = 0;
                    }

                    Audio568649.this.updatePlaybackUi();

                    // A paused session of this playlist resumes the blinking time display.
                    if ((Audio568649.this.audioService != null) && Audio568649.this.isPlayingPlaylist() &&
                            (Audio568649.this.audioService.getState() == AudioService.State.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.elrerex.cleanbanditsongs.Audio568649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file was usable, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.elrerex.cleanbanditsongs.Audio568649.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatches = true;
                if (Audio568649.this.audioService == null ||
                        (Audio568649.this.audioService.getPlaylist() != null &&
                                !Audio568649.this.audioService.getPlaylist().isSame(Audio568649.this.playlist))) {
                    playlistMatches = false;
                }

                Playlist.RepeatMode repeatMode = Audio568649.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio568649.this.getShuffleMode();

                Playlist newPlaylist = Audio568649_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    Audio568649.this.playlist = newPlaylist;
                    Audio568649.this.playlist.repeatMode = repeatMode;
                    Audio568649.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio568649.this.playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    if (playlistMatches) {
                        Audio568649.this.audioService.setPlaylist(Audio568649.this.playlist);
                        Audio568649.this.audioService.resumePosition = 0;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.elrerex.cleanbanditsongs.Audio568649.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elrerex.cleanbanditsongs.Audio568649.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorType = intent.getStringExtra("com.elrerex.cleanbanditsongs.PlaylistManager.extra.STATUS");
                if (errorType != null) {
                    // A status name that matches no PlaylistStatus constant makes valueOf throw
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorType);
                    switch (status) {
                        case ERROR_SAVING:

                            break;

                        case ERROR_LOADING:
                                break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();

                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files and playback for each playlist
     * item: pinned entries whose file is gone lose the pin, and downloaded entries are pinned if
     * their file exists or reset to NONE if not. With the player service bound, queued entries are
     * downloaded when the network is up, PLAYING or STREAMING marks on anything but the playing
     * current item become STOPPED, and the current item gets PLAYING, STREAMING or PAUSED. It
     * returns true when any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground dereferences it without a null check.
         */
        Audio568649 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            // Nothing is checked without a playlist and a bound cache service, and the result is
            // then false.
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                // Storage and network availability are sampled once per pass, not per item.
                boolean storageAvailable = ConnectivityHelper.isStorageAvailable();
                boolean networkAvailable = ConnectivityHelper.isNetworkAvailable();

                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When another playlist plays, the empty item is used for the match below.
                        currentItem = AudioItem.empty();
                    }

                    final int itemCount = activity.playlist.size();

                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // pass between items.
                    for (int i = 0; i < itemCount && isCancelled() == false; ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String fromUri = audioItem.uri;
                        boolean isCurrentItem = audioItem.matches(currentItem);

                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                            // A pinned entry loses its pin when storage is unavailable or its file
                            // is gone.
                            if (cacheItem.pinned == true) {
                                boolean fileExists = storageAvailable && activity.isCachedFilePresent(cacheItem.fileName);
                                if (fileExists == false) {
                                    activity.audioCacheService.setItemPinned(fromUri, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                // A downloaded entry with its file present becomes pinned; without
                                // the file it drops to NONE, and either way the pass counts as
                                // updated.
                                boolean fileExists = storageAvailable && activity.isCachedFilePresent(cacheItem.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setItemPinned(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.Status cacheItemStatus = cacheItem.status;

                            // Queued items are downloaded only while the network is up and only if
                            // they are cacheable and not live.
                            if (networkAvailable && cacheItemStatus == CacheItem.Status.QUEUED) {
                                if (audioItem.isCacheable() &&
                                        audioItem.type.isLive() == false) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else {
                                // A playing or streaming mark stays only on the current item of
                                // the playlist being played.
                                if (cacheItemStatus == CacheItem.Status.PLAYING ||
                                        cacheItemStatus == CacheItem.Status.STREAMING) {
                                    if (isPlaying == false ||
                                            isCurrentItem == false) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                        }

                        // The current item's record follows the service's live state, streaming or
                        // playing, or paused.
                        if (isPlaying && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.PLAYING);
                                }
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the pin and file checks run; an entry counts
                    // as updated unless it is a pinned file that still exists or is neither pinned
                    // nor downloaded.
                    final int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && isCancelled() == false; ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String fromUri = audioItem.uri;

                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                            if (cacheItem.pinned == true) {
                                boolean fileExists = storageAvailable && activity.isCachedFilePresent(cacheItem.fileName);
                                if (fileExists) {
                                    continue;
                                }

                                activity.audioCacheService.setItemPinned(fromUri, false);
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean fileExists = storageAvailable && activity.isCachedFilePresent(cacheItem.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setItemPinned(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
                                }
                            } else {
                                continue;
                            }
                            updated = true;
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onPostExecute(Object r) {
            // doInBackground always returns a Boolean, which is unboxed by the comparison below; a
            // cancelled pass never redraws.
            Boolean result = (Boolean) r;

            if (isCancelled() == false && result == true) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome broadcasts of SetRingtoneService, registered in onStart and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.elrerex.cleanbanditsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.elrerex.cleanbanditsongs.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the service's local broadcasts into UI updates and drops every broadcast while the
     * service plays some other playlist. STATE_CHANGED updates buttons, blinking, seek bar and
     * title per state and redraws the list; POSITION_CHANGED moves the bar and time;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingPlaylist() == false) {
                return;
            }

            if ("com.elrerex.cleanbanditsongs.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.elrerex.cleanbanditsongs.extra.STATE");
                intent.getIntExtra("com.elrerex.cleanbanditsongs.extra.PLAYER_TYPE", 0);
                // A missing state extra makes valueOf throw NullPointerException, and an unknown
                // name IllegalArgumentException.
                switch (AudioService.State.valueOf(stateName)) {
                    // Pause is shown and the bar zeroed at once, before the track reports a
                    // position.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // updatePlaybackUi reads duration and position and starts the progress tick.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // The current time blinks while paused.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    // After a stop, a real title is cleared to empty, while the no-track text is
                    // left in place.
                    case Stopped: {
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null &&
                                statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Every state change redraws the list so rows can show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elrerex.cleanbanditsongs.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is ignored while no seek bar is cached, as after onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.elrerex.cleanbanditsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.elrerex.cleanbanditsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String nowPlayingText = intent.getStringExtra("com.elrerex.cleanbanditsongs.extra.NOW_PLAYING_TEXT");

                String title;
                if (nowPlayingText != null &&
                        nowPlayingText.length() != 0) {
                    title = nowPlayingText;

                    // While stopped, a real title gives way to an empty one; only the no-track
                    // text, or no stored text, is replaced by the incoming text.
                    if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null &&
                                statusText.equals(getString(R.string.no_track)) == false) {
                            title = "";
                        }
                    }
                } else {
                    // Null or empty text shows the no-track placeholder.
                    title = getString(R.string.no_track);
                }

                setTrackTitle(title);
            } else if ("com.elrerex.cleanbanditsongs.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.elrerex.cleanbanditsongs.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it was.
                final String errorMessage = intent.getStringExtra("com.elrerex.cleanbanditsongs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Last text given to setTrackTitle; it survives recreation under the "StatusText" key.
     */
    private String statusText;

    /**
     * True when the track arrays can be expanded; it enables the refresh item and the manager
     * load, save and expand paths.
     */
    private boolean playlistExpandable;
    /**
     * -1 until onCreate looks the index up.
     */
    int themeIndex = -1;

    /**
     * The playlist shown in the list; after onServiceConnected it can be the very object the
     * service holds.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Index from the "AutoPlayTrack" extra, consumed by refreshPlaylistView or onServiceConnected;
     * -1 means none.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Whether onCreateOptionsMenu keeps the refresh item; saved and restored with the instance
     * state.
     */
    private boolean needRefreshAction;
    /**
     * Null until the menu is built, and null again when the refresh item is removed;
     * startRefreshAnimation relies on it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configurationChanging;
    /**
     * Set when a spinner was requested before the menu existed, and cleared when it starts or is
     * stopped.
     */
    private boolean startProgressPending;

    /**
     * Background of the music controls bar, set by onToolbarSwatchReady.
     */
    private int toolbarBackgroundColor;
    /**
     * True while the track info dialog is showing; set by fetchTrackInfo, cleared by its buttons
     * and cancel, and saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Set by playerConnection and nulled in onDestroy, not by onServiceDisconnected.
     */
    private AudioService audioService;
    /**
     * serviceBound reflects a live connection; serviceBindingPending covers the time between
     * bindService and onServiceConnected.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingPending = false;

    /**
     * Set by cacheConnection; the cache actions fall back to explicit intents while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * On connect it takes the service from the binder and refreshes the bar, then reconciles
     * playlists: if the service already holds the same non-empty playlist, the activity adopts the
     * service's object, and if the service holds none or an empty one, it receives this activity's
     * playlist. A pending auto-play request then starts, and mode icons are refreshed last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder, whose service reference yields the AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            updatePlaybackUi();

            if ((audioService != null) && (isPlayingPlaylist() == true) && (audioService.getState() == AudioService.State.Paused)) {
                startBlinking();
            }

            // Reconciling needs both sides, so with no playlist yet only the bar and icons are
            // refreshed.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // Adopting the service's object means both share one current index from now
                    // on.
                    if (playlist.isSame(currentPlaylist) == true) {
                        // Keep pointing at the service's copy of the same playlist
                        playlist = currentPlaylist;

                        audioService.resumePosition = 0;
                        audioService.setResume(false);

                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    // A service with no tracks gets this activity's playlist, positioned to start
                    // from the beginning.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResume(false);
                }

                // Auto-play waits for the connection because playTrack needs audioService.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        // Only the flag is cleared; audioService keeps its reference.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };


    /**
     * On connect it selects the shared cache data file on the cache service and then calls
     * mergeAndDelete with this activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            Audio568649.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            Audio568649.this.cacheServiceBound = true;
            Audio568649.this.audioCacheService.selectFile("audio_cache.dat");
            Audio568649.this.audioCacheService.mergeAndDelete("Audio568649_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and the loading indicator.
            Audio568649.this.cacheServiceBound = false;

            Audio568649.this.loadingIndicator = null;
        }
    };
    /**
     * True while cacheConnection is connected.
     */
    private boolean cacheServiceBound;

    /**
     * All start true; they decide which entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Decides whether onCreateOptionsMenu pins the share item to the action bar or removes it.
     */
    private boolean shareActionVisible = true;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Visibility the next blink tick applies; it flips on every tick, so the time shows on every
     * other tick.
     */
    private boolean blinkVisible = false;
    private AudioCacheListener loadingIndicator;
    private TextView timeTotalView;
    private TextView timeCurrentView;

    // Toggles the visibility of the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        // Does nothing until timeCurrentView has been looked up.
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible == true) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Each run copies the service position to the bar and time, then schedules itself one second
     * later while the service still plays; the chain ends when playback stops or onStop clears the
     * seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        // SeekBar clamps a negative progress to its minimum, so a position of -1
                        // shows the start.
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


}
