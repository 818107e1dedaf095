package net.mivorio.dev729177.app882080;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The grid of the RSS list: span count from the screen width, clamped to Rss94173's bounds. */
@RunWith(RobolectricTestRunner.class)
public class MivorioRecyclerActivityTest {

    @Test
    public void spanCountIsClampedToTheOrientationsBounds() {
        // 320dp / 180dp = 1 column, raised to the minimum of 4.
        RuntimeEnvironment.setQualifiers("w320dp-h470dp-port");
        assertEquals(4, spanCount(Robolectric.setupActivity(Rss94173.class)));
        // 1200dp / 180dp = 6 columns, capped at the landscape maximum of 5.
        RuntimeEnvironment.setQualifiers("w1200dp-h600dp-land");
        assertEquals(5, spanCount(Robolectric.setupActivity(Rss94173.class)));
    }

    private static int spanCount(Rss94173 activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        return ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount();
    }
}
