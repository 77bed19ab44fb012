package com.elrerex.cleanbanditsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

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
        assertEquals(View.VISIBLE, controls.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, controls.findViewById(R.id.pause).getVisibility());
        assertFalse(controls.findViewById(R.id.seekbar).isEnabled());
    }
}
