/*
 * Checks what the song screen shows on start, and how its options menu behaves. On start, the
 * title, the list rows and the no-track state of the music controls are read by view id. The menu
 * test covers the goto entry with nothing playing, and the repeat and shuffle modes with the
 * playing title across a recreate. It also checks that refresh leaves the playlist saved. That
 * test keeps the ActivityController from AndroidHost.start so it can recreate the activity, and
 * must fetch the new instance afterwards.
 */
package com.elrerex.cleanbanditsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The text of the TextView with this id under parent; another view type throws
     * ClassCastException, and a missing id gives a NullPointerException.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTitleSongRowsAndNoTrackControls() {
        Audio568649 activity = AndroidHost.start(Audio568649.class).get();

        assertEquals("Songs", activity.getActionBar().getTitle().toString());

        List<String> titles = new ArrayList<>();
        for (View row : AndroidHost.rows((RecyclerView) activity.findViewById(R.id.recycler))) {
            titles.add(text(row, R.id.row_title));
        }
        assertEquals(Arrays.asList("Song One", "Song Two", "Song Three"), titles);

        // The controls come from the ViewStub and show the no-track state.
        View controls = activity.findViewById(R.id.music_controls);
        assertEquals("No track", text(controls, R.id.track_title));
        assertEquals("0:00", text(controls, R.id.time_current));
        assertEquals("0:00", text(controls, R.id.time_total));
        // With no track, play is offered and pause hidden, and the seek bar stays disabled.
        assertEquals(View.VISIBLE, controls.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, controls.findViewById(R.id.pause).getVisibility());
        assertFalse(controls.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void menuKeepsModesAcrossRotationGoesToTrackAndRefreshes() {
        ActivityController<Audio568649> controller = AndroidHost.start(Audio568649.class);
        Audio568649 activity = controller.get();

        // Nothing plays yet, so going to the current track only gives a toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        // The submenus store their modes; a rotation keeps them and the playing title.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        // Row 1 is played so that a title is showing; that title is compared after the recreate.
        AndroidHost.rows((RecyclerView) activity.findViewById(R.id.recycler)).get(1).performClick();
        AndroidHost.settle();
        String playing = text(activity.findViewById(R.id.music_controls), R.id.track_title);
        controller.recreate();
        AndroidHost.settle();
        // recreate builds a new activity, so the old reference would still show the old views.
        activity = controller.get();
        assertEquals(playing, text(activity.findViewById(R.id.music_controls), R.id.track_title));
        // The modes are read from AudioService, which stays while the activity is rebuilt.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, AndroidHost.service(AudioService.class).getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, AndroidHost.service(AudioService.class).getShuffleMode());

        // Refresh expands the playlist through the manager, which saves it afterwards.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        AndroidHost.settle();
        assertEquals(PlaylistStatus.SAVED, Audio568649_PlaylistManager.readStatus(activity));
        // The saved playlist is a file named after the activity in the app's files folder.
        assertTrue(new File(activity.getFilesDir(), "Audio568649_playlist.json").exists());
        assertEquals(3, AndroidHost.rows((RecyclerView) activity.findViewById(R.id.recycler)).size());
    }
}
