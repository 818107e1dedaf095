package net.mivorio.dev729177.app882080;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher as the app starts it: its six rows and the screen each row starts. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsTheSixScreensAndStartsTheTappedOne() {
        HomeActivity activity = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String[][] rows = {
                {"Soundboard 1", "Audio455398"},
                {"Soundboard 2", "Audio455418"},
                {"Soundboard 3", "Audio455419"},
                {"Soundboard 4", "Audio455424"},
                {"Radio", "Radio251991"},
                {"News", "Rss94173"}
        };
        assertEquals(rows.length, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][0], list.getAdapter().getItem(i));
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(activity.getPackageName(), started.getComponent().getPackageName());
            assertEquals("net.mivorio.dev729177.app882080." + rows[i][1], started.getComponent().getClassName());
        }
    }
}
