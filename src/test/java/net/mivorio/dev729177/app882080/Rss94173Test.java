/*
 * Exercises the RSS list screen and its detail screen end to end against a local test server, with
 * RssService run by hand instead of by the system. open builds the list and waits until its
 * toolbar refresh item exists. runFeedService takes the next started service intent, runs
 * onHandleIntent on the test thread and idles the main looper so the results reach the screen.
 * runFeedServiceWatchingSpinner instead runs the service on a worker thread while the server holds
 * its reply behind a latch, so the spinner can be seen on before it is checked off.
 * server.requests counts fetches, and the tests use it to tell a new download from a list read
 * back from storage.
 */
package net.mivorio.dev729177.app882080;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The RSS list Rss94173 and its detail screen, with RssService run as Robolectric records it. The
 * app's feed setting (127.0.0.1:8729) is answered by a test server on a free port, through a proxy
 * selector for that one address.
 */
@RunWith(RobolectricTestRunner.class)
public class Rss94173Test {
    /**
     * Three items: two dated ones and one with no date, link or description; the list shows the
     * undated item first and then the dated ones newest first, as the first test checks.
     */
    private static final String FEED = "<rss version=\"2.0\"><channel><title>T</title>"
            + "<item><title>First</title><link>http://127.0.0.1/first</link><description>Alpha</description>"
            + "<pubDate>Tue, 10 Mar 2020 10:00:00 GMT</pubDate><guid>1</guid></item>"
            + "<item><title>Second</title><link>http://127.0.0.1/second</link><description>Beta</description>"
            + "<pubDate>Mon, 10 Feb 2020 10:00:00 GMT</pubDate><guid>2</guid></item>"
            + "<item><title>Undated</title><link>http://127.0.0.1/undated</link><guid>3</guid></item>"
            + "</channel></rss>";

    /**
     * A field initialiser, so each test instance gets its own server; that is why the constructor
     * declares IOException.
     */
    private final FeedHttpServer server = new FeedHttpServer();
    private Application app;

    public Rss94173Test() throws IOException {
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Must run before any activity is built, so the screen's feed requests reach this server.
        server.standInForAppHost();
    }

    @After
    public void tearDown() {
        // Closed after every test, including failed ones, so no server outlives its test.
        server.close();
    }

    /**
     * Polls up to 300 times, each time advancing the main looper by 20 ms of fake time and
     * sleeping 5 ms of real time so that other threads can progress; that caps a wait at about 1.5
     * s of real time, after which the final assertion fails.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    private Rss94173 open() throws InterruptedException {
        Rss94173 activity = Robolectric.buildActivity(Rss94173.class).setup().get();
        // The refresh item exists once the toolbar menu is inflated, which the tests take as the
        // screen being ready.
        waitUntil(() -> refreshItem(activity) != null);
        return activity;
    }

    /** Runs the RssService start the screen asked for, as its worker thread would, and delivers its broadcasts. */
    private void runFeedService() throws InterruptedException {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(RssService.class.getName(), intent.getComponent().getClassName());
        // onHandleIntent is called directly on the test thread, so the fetch and storage are
        // complete when it returns.
        Robolectric.buildIntentService(RssService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Same, with the feed response held back until the spinner has been seen running. */
    private void runFeedServiceWatchingSpinner(BooleanSupplier spinning) throws InterruptedException {
        Intent intent = shadowOf(app).getNextStartedService();
        RssService service = Robolectric.buildIntentService(RssService.class, intent).create().get();
        // A new latch set before the worker starts makes the server hold the feed response until
        // countDown.
        server.gate = new CountDownLatch(1);
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        // The spinner must be seen while the reply is still held; if it only appeared after the
        // response, this wait would fail.
        waitUntil(spinning);
        server.gate.countDown();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the worker has finished and the main looper has delivered its messages, the spinner
        // must be off.
        assertFalse(spinning.getAsBoolean());
    }

    private static MenuItem refreshItem(Rss94173 activity) {
        // getActionView is non-null while this item shows its spinner, which is the running signal
        // the refresh tests watch.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static RecyclerView recycler(Rss94173 activity) {
        return activity.findViewById(R.id.recycler);
    }

    private static View row(Rss94173 activity, int position) {
        return recycler(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private Rss94173 openWithItems() throws InterruptedException {
        server.put("/feed.xml", FEED);
        Rss94173 activity = open();
        runFeedService();
        // Waits for three adapter items and a laid-out holder for the last row, so that
        // row(activity, 2) works afterwards.
        waitUntil(() -> recycler(activity).getAdapter().getItemCount() == 3
                && recycler(activity).findViewHolderForAdapterPosition(2) != null);
        return activity;
    }

    private static String title(View view) {
        return ((TextView) view.findViewById(R.id.item_title)).getText().toString();
    }

    @Test
    public void openingListsTheFeedOnceWithinFiveMinutes() throws InterruptedException {
        Rss94173 activity = openWithItems();
        // The action bar shows fixed text, not the feed's channel title T.
        assertEquals("News", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Undated", title(row(activity, 0)));
        assertEquals("First", title(row(activity, 1)));
        assertEquals("Second", title(row(activity, 2)));
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing());
        assertEquals(1, server.requests.get());

        activity.finish();
        // A second screen opened right away starts no service and lists the three stored items,
        // and the request count stays at one.
        Rss94173 again = Robolectric.buildActivity(Rss94173.class).setup().get();
        assertNull(shadowOf(app).getNextStartedService());
        waitUntil(() -> recycler(again).getAdapter().getItemCount() == 3);
        assertEquals(1, server.requests.get());
    }

    @Test
    public void refreshItemFetchesAgainWithItsSpinner() throws InterruptedException {
        Rss94173 activity = openWithItems();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        runFeedServiceWatchingSpinner(() -> refreshItem(activity).getActionView() != null);
        // A second request shows that the refresh downloaded again rather than reusing the stored
        // list.
        assertEquals(2, server.requests.get());
    }

    @Test
    public void pullToRefreshFetchesAgainWithItsSpinner() throws Exception {
        Rss94173 activity = openWithItems();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        long time = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        // A downward drag from y 10 to 1000 in 50-pixel steps, then release, long enough that the
        // layout starts refreshing, as the next assertion checks.
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 50; y <= 1000; y += 50) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 1100, MotionEvent.ACTION_UP, x, 1000, 0));
        assertTrue(swipe.isRefreshing());
        // The layout notifies its listener when its spinner animation ends. Robolectric draws no
        // frames, so that end step is run here.
        Field refreshListener = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        refreshListener.setAccessible(true);
        ((Animation.AnimationListener) refreshListener.get(swipe)).onAnimationEnd(null);
        runFeedServiceWatchingSpinner(swipe::isRefreshing);
        assertEquals(2, server.requests.get());
    }

    @Test
    public void failingFeedStillEndsTheSpinner() throws InterruptedException {
        // No feed is put on the server, so the fetch fails; the spinner must still stop and the
        // list stays empty.
        Rss94173 activity = open();
        runFeedServiceWatchingSpinner(() -> refreshItem(activity).getActionView() != null);
        assertEquals(1, server.requests.get());
        assertEquals(0, recycler(activity).getAdapter().getItemCount());
    }

    @Test
    public void tappingAnItemOpensItsLinkOrShowsTheError() throws InterruptedException {
        Rss94173 activity = openWithItems();
        // Row 1 is First; under the default click action a tap opens its link in a VIEW intent.
        row(activity, 1).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/first"), view.getData());

        // checkActivities(true) makes startActivity throw when no activity handles the intent, so
        // the same tap now takes the screen's error path and shows its toast.
        shadowOf(app).checkActivities(true);
        row(activity, 1).performClick();
        assertEquals(activity.getString(R.string.error_loading_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingAnItemOffersTheChooser() throws InterruptedException {
        Rss94173 activity = openWithItems();
        // Row 2 is Second; its share text begins with the item's link.
        row(activity, 2).findViewById(R.id.item_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_using), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://127.0.0.1/second: ", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Taps the "First" row with a detail click action and opens the detail screen with the intent the list built, less the extras named. */
    private RSSClassicContentActivity openDetail(Rss94173 list, String... droppedExtras) throws InterruptedException {
        // Setting DETAIL_EXTERNAL on the list makes a tap open the detail screen instead of the
        // link.
        list.clickAction = RSSActivityBase.ClickAction.DETAIL_EXTERNAL;
        row(list, 1).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Dropping extras lets a test build the detail screen from an intent the list would not
        // send, such as one without UP_INTENT.
        for (String extra : droppedExtras) intent.removeExtra(extra);
        RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        // Waits until the pager holds all three items and its visible page has a view.
        waitUntil(() -> detail.pagerAdapter.getCount() == 3 && page(detail) != null);
        return detail;
    }

    private static String page(RSSClassicContentActivity detail) {
        // The visible page is the fragment whose user-visible hint is set; neighbours the pager
        // keeps alive have it cleared. The result is null when no page is shown.
        for (Fragment fragment : detail.getSupportFragmentManager().getFragments()) {
            if (fragment.getUserVisibleHint() && fragment.getView() != null) {
                return ((TextView) fragment.getView().findViewById(R.id.content_title)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void detailShowsTheTappedItemAndSwipesToTheNext() throws InterruptedException {
        RSSClassicContentActivity detail = openDetail(openWithItems());
        // The tapped First item sits at pager position 1, since Undated sorts before it.
        assertEquals(1, detail.pager.getCurrentItem());
        assertEquals("First", page(detail));

        assertTrue(detail.pager.beginFakeDrag());
        // Dragging left by 80% of the pager width asks for the next page.
        detail.pager.fakeDragBy(-detail.pager.getWidth() * 0.8f);
        detail.pager.endFakeDrag();
        // The pager settles on the next page in computeScroll, which a drawn frame would call.
        waitUntil(() -> {
            detail.pager.computeScroll();
            return "Second".equals(page(detail));
        });
        assertEquals(2, detail.pager.getCurrentItem());
    }

    @Test
    public void detailSharesTitleAndLinkAndGoesUpToTheList() throws InterruptedException {
        RSSClassicContentActivity detail = openDetail(openWithItems());
        shadowOf(detail).clickMenuItem(R.id.share);
        Intent send = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The detail screen shares the title, a colon and the link.
        assertEquals("First: http://127.0.0.1/first", send.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(detail).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(detail).getNextStartedActivity();
        assertNotNull(up);
        assertEquals(Rss94173.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP makes the up intent return to an existing list instead of stacking a new one.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void upFromADetailWithoutUpIntentClosesItInsteadOfSharing() throws InterruptedException {
        RSSClassicContentActivity detail = openDetail(openWithItems(), "UP_INTENT");
        shadowOf(detail).clickMenuItem(android.R.id.home);
        // Without UP_INTENT, up starts nothing and finishes the detail screen.
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void detailEmptiedByARefreshRebuildsItsMenu() throws InterruptedException {
        Rss94173 list = openWithItems();
        RSSClassicContentActivity detail = openDetail(list);
        // The stored stamps have a one-second grain; items older than the next fetch are removed.
        Thread.sleep(1100);
        // An empty channel, so every stored item is older than this fetch and is removed.
        server.put("/feed.xml", "<rss version=\"2.0\"><channel><title>T</title></channel></rss>");
        shadowOf(list).clickMenuItem(R.id.refresh);
        runFeedService();
        waitUntil(() -> detail.pagerAdapter.getCount() == 0);
        // After the pager has emptied, idling lets the screen rebuild its menu, and then no page
        // is shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(page(detail));
    }
}
