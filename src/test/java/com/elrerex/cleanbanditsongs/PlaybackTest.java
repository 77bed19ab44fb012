/*
 * Drives the Audio568649 screen under Robolectric and checks that its controls and the
 * AudioService player stay in step. Clicks on rows, buttons, the seek bar and the menu reach the
 * player, and the title, times and button visibilities on screen follow the player's state.
 * startScreen must run first, because every view helper reads the activity field it sets. Time
 * passes only through run, which advances the main looper's clock; the track ends, the blinking
 * and the position windows all rely on the one-second bundled songs. One test starts the player by
 * intent with no screen, and one checks TimeFormatter alone.
 */
package com.elrerex.cleanbanditsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The music controls through the real screen and player (the bundled songs last 1 s each). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Set by startScreen and read by text, visibility, rows and click, so those helpers fail with
     * a null pointer if called before it.
     */
    private Audio568649 activity;

    private Audio568649 startScreen() {
        this.activity = AndroidHost.start(Audio568649.class).get();
        return this.activity;
    }

    /**
     * The cast fails with ClassCastException if the id names a view that is not a TextView.
     */
    private String text(int id) {
        return ((TextView) this.activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return this.activity.findViewById(id).getVisibility();
    }

    /**
     * Row positions follow the track order, so row 1 is "Song Two" and row 2 is "Song Three".
     */
    private List<View> rows() {
        return AndroidHost.rows((RecyclerView) this.activity.findViewById(R.id.recycler));
    }

    private void click(int id) {
        this.activity.findViewById(id).performClick();
        // Settles after the click so the assertions that follow see its effects on the player and
        // the screen.
        AndroidHost.settle();
    }

    /** Lets the player run for a while on the test clock. */
    private static void run(long millis) {
        // Advances the looper clock by millis and runs the tasks that fall due in that span, so
        // run(1200) carries a one-second song past its end.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        AndroidHost.settle();
    }

    private static AudioService player() {
        // Looked up on every call rather than cached, so each assertion reads the service as it is
        // at that moment.
        return AndroidHost.service(AudioService.class);
    }

    @Test
    public void controlsDriveThePlayerAndFollowIt() {
        startScreen();
        assertEquals("No track", text(R.id.track_title));

        // A row click is not followed by a settle inside the helpers, hence the explicit settle on
        // the next line.
        rows().get(1).performClick();
        AndroidHost.settle();
        assertTrue(player().isPlaying());
        assertEquals("Song Two", player().getCurrentItem().title);
        assertEquals("Song Two", text(R.id.track_title));
        // TimeFormatter truncates to whole seconds (999 ms shows "0:00", as the last test shows),
        // so the one-second length shows as "0:01".
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        // Only the current row carries the state mark.
        assertEquals(View.VISIBLE, rows().get(1).findViewById(R.id.row_state).getVisibility());
        // The other rows hide the mark with INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, rows().get(0).findViewById(R.id.row_state).getVisibility());

        // A position of a row that is no longer bound changes nothing.
        this.activity.onItemClick(RecyclerView.NO_POSITION);
        // NO_POSITION is -1, so the checks confirm that the current index stays at 1 and playback
        // goes on.
        AndroidHost.settle();
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        assertTrue(player().isPlaying());

        // Paused, the current time blinks; playing again, it goes on from there, shown.
        run(300);
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        final int pausedAt = player().getPosition();
        assertTrue(pausedAt >= 300);
        // Samples the paused time at 500 ms and at 1000 ms after the pause: hidden at the first
        // point, shown again at the second.
        run(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        run(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        // While paused, the position stays exactly where it stopped.
        assertEquals(pausedAt, player().getPosition());
        click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals("Song Two", player().getCurrentItem().title);
        // Resumes from the paused spot, with 200 ms of slack for the settle after the click.
        assertTrue(player().getPosition() >= pausedAt && player().getPosition() < pausedAt + 200);
        // Playing from at least 300 ms, this reaches at least 800 ms, still short of the 1000 ms
        // end, so no track change happens here and the time stays shown.
        run(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        click(R.id.next);
        assertEquals("Song Three", text(R.id.track_title));
        // From "Song Three", two previous steps reach "Song One".
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Song One", text(R.id.track_title));
        assertTrue(player().isPlaying());

        // Dragging the seek bar moves the player.
        SeekBar seekBar = (SeekBar) this.activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true; the progress value is in milliseconds,
        // so 700 moves the player to about 0.7 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        AndroidHost.settle();
        // The upper bound of 900 allows for the time that passes during the settle.
        assertTrue(player().getPosition() >= 700 && player().getPosition() < 900);
        assertTrue(seekBar.getProgress() >= 700);

        // Stop is a menu item, not a view, so it goes through the shadow's clickMenuItem.
        shadowOf(this.activity).clickMenuItem(R.id.stop);
        AndroidHost.settle();
        assertTrue(player().isStopped());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
    }

    @Test
    public void atATracksEndTheRepeatAndShuffleModesChooseTheNext() {
        startScreen();

        // Each click moves to the next repeat mode in the order the toasts name them: current
        // song, all songs, off.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        rows().get(0).performClick();
        AndroidHost.settle();
        run(1200);
        assertTrue(player().isPlaying());
        assertEquals("Song One", text(R.id.track_title));
        // The one-second song ended at 1000 ms and restarted, so at 1200 ms it is only about 200
        // ms into its replay.
        assertTrue(player().getPosition() < 500);

        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        rows().get(2).performClick();
        AndroidHost.settle();
        // From the last row, a track end under repeat-all wraps round to "Song One".
        run(1200);
        assertTrue(player().isPlaying());
        assertEquals("Song One", text(R.id.track_title));

        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        rows().get(1).performClick();
        AndroidHost.settle();
        run(1200);
        assertEquals("Song Three", text(R.id.track_title));
        // With repeat off, the end of the last song stops the player and clears the title.
        run(1200);
        assertTrue(player().isStopped());
        assertEquals("No track", text(R.id.track_title));

        // Shuffling reorders the list the player goes through; toggling until the order differs
        // keeps the test from failing on a shuffle that happened to keep the order.
        List<String> sequential = titles(player().getPlaylist());
        List<String> shuffled = sequential;
        for (int i = 0; i < 30 && shuffled.equals(sequential); i++) {
            if (i > 0) {
                click(R.id.indicator_shuffle);
                assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
            }
            click(R.id.indicator_shuffle);
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            shuffled = titles(player().getPlaylist());
        }
        assertNotEquals(sequential, shuffled);
        // Checks that the shuffled order keeps every title.
        assertTrue(shuffled.containsAll(sequential));
        // The mode is stored under the "AudioActivity" preferences name, not under the screen's
        // own class name.
        assertEquals("SHUFFLE", this.activity.getSharedPreferences(
                "com.elrerex.cleanbanditsongs.AudioActivity", 0).getString("PLAYLIST_MODE", null));

        // The song that follows at a track's end is the next one of the shuffled order.
        player().getPlaylist().setCurrentIndex(0);
        click(R.id.play);
        assertEquals(shuffled.get(0), text(R.id.track_title));
        run(1200);
        assertEquals(shuffled.get(1), text(R.id.track_title));
    }

    @Test
    public void aPlayOfAPlaylistThePlayerLacksLoadsItThenPlays() throws Exception {
        // As after a download: the player runs without the screen and holds no playlist.
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Audio568649/playlist_1";
        Playlist playlist = expander.addTracks(context, R.array.Audio568649_track_files, R.array.Audio568649_track_titles,
                R.array.Audio568649_track_descriptions, R.array.Audio568649_track_types).build();
        // The file name must be the same as the one in the load intent built below.
        new Playlist.PlaylistLoader(playlist).save(context, "Audio568649_playlist.json");

        Intent play = new Intent("com.elrerex.cleanbanditsongs.audio.action.PLAY", null, context, AudioService.class);
        // Index 2 is the third track, "Song Three".
        play.putExtra("com.elrerex.cleanbanditsongs.extra.TRACK_INDEX", 2);
        play.putExtra("com.elrerex.cleanbanditsongs.extra.PLAYLIST_ID", playlist.id);
        // Wraps the manager's load intent for the saved file, so the player can have the playlist
        // loaded when the id it is asked for is not the one it holds.
        play.putExtra("com.elrerex.cleanbanditsongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context,
                RequestCodes.next(), Audio568649_PlaylistManager.createLoadIntent(context, "Audio568649_playlist.json"),
                PendingIntent.FLAG_IMMUTABLE));
        AndroidHost.startService(play);

        // Once startService returns, the player holds the loaded playlist and is playing the
        // requested track.
        assertTrue(player().isPlaying());
        assertEquals(playlist.id, player().getPlaylist().id);
        assertEquals("Song Three", player().getCurrentItem().title);
    }

    /**
     * Collects the titles in entry order, so that two orders of the same playlist can be compared
     * as plain lists.
     */
    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<String>();
        for (AudioItem item : playlist.entries) {
            titles.add(item.title);
        }
        return titles;
    }

    @Test
    public void timesShowMinutesAndSecondsAndHoursFromAnHour() {
        // 999 ms truncates to 0:00 and 65000 ms is 1:05; 3599999 ms is still under an hour
        // (59:59); 3723000 ms is 1 h 2 min 3 s, which shows as 1:02:03 with the minutes padded to
        // two digits.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
