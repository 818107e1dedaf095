/*
 * Base for feed-list screens: on create and on resume it inserts a channel row for the subclass's
 * feed URL, checks whether the stored last_update is older than five minutes, and if so registers
 * a receiver and starts RssService, while a CursorLoader lists that channel's items. fetchFeed,
 * the two receivers and beginRefreshing/endRefreshing share state: a non-null responseReceiver
 * marks a fetch in flight, and refreshPending holds a spinner request until onCreateOptionsMenu
 * supplies the menu item. Item taps are routed by the subclass's click action. onPause unregisters
 * the receivers and stops the service, so each resume starts over.
 */
package net.mivorio.dev729177.app882080;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioRecyclerActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, RecyclerItemCallbacks.ItemClickListener, RecyclerItemCallbacks.ItemShareListener {

  /**
   * The values getClickAction may return; onItemClick handles these three, and any other value
   * makes a tap do nothing.
   */
  public static final class ClickAction {
    public static final int DETAIL_EXTERNAL = 1;
    public static final int DETAIL_IN_APP = 2;
    public static final int OPEN_BROWSER = 3;
    private static final int[] VALUES = new int[]{DETAIL_EXTERNAL, DETAIL_IN_APP, OPEN_BROWSER};
  }

  /**
   * -1 means not yet resolved; onCreate fills it from the theme, and onItemClick passes it to
   * ThemeUtil.getAppName for the detail screen's title.
   */
  int accentColor = -1;

  private RSSResponseReceiver responseReceiver;
  private RSSStartReceiver startReceiver;
  private MenuItem refreshItem;
  /**
   * Set when a refresh starts before the options menu exists, so onCreateOptionsMenu can show the
   * spinner later.
   */
  private boolean refreshPending;
  /**
   * Row id of this feed's channel, -1 until fetchFeed reads the row; it filters the item query and
   * goes to both the service and the detail screen.
   */
  private long channelId = -1;
  private String feedUrl;

  /**
   * The null check stops a second registration when onResume follows onCreate; onPause clears the
   * field so the next resume registers again.
   */
  private void registerStartReceiver() {
    if (startReceiver == null) {
      IntentFilter updateIntentFilter = new IntentFilter("net.mivorio.dev729177.app882080.intent.action.FEED_STARTING");
      updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      startReceiver = new RSSStartReceiver();
      registerReceiver(startReceiver, updateIntentFilter);
    }
  }

  /**
   * Shows the spinner when a FEED_STARTING broadcast names this activity's feed URL; broadcasts
   * for other URLs are ignored.
   */
  public class RSSStartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String url = intent.getStringExtra("URL");
      if ((url != null) && url.equals(feedUrl)) {
        beginRefreshing();
      }
    }
  }

  public class RSSResponseReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String url = intent.getStringExtra("URL");
      boolean starting = intent.getBooleanExtra("STARTING", false);
      // A FEED_STARTING action skips the URL check and goes straight to beginRefreshing below.
      if (!intent.getAction().equals("net.mivorio.dev729177.app882080.intent.action.FEED_STARTING")) {
        if ((url == null) || !url.equals(feedUrl)) {
          return;
        }
        // A finished result for this feed stops the spinner and drops this receiver, so fetchFeed
        // may run again, then stamps last_update so fetchFeed's five-minute check can skip an
        // early refetch.
        if (!starting) {
          endRefreshing();
          unregisterResponseReceiver();

          String today = DateUtils.getCurrentDate();
          ContentResolver cr = getContentResolver();
          ContentValues values = new ContentValues();
          values.put("last_update", today);
          cr.update(FeedContract.ChannelTable.CONTENT_URI, values, "_id=?", new String[]{channelId + ""});
          return;
        }
      }
      beginRefreshing();
    }
  }

  @Override
  final public void onItemClick(Cursor cursor, int pos) {

    // Negative positions are ignored before the cursor is read.
    if (pos < 0) return;
    String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
    Intent intent = null;

    // Both detail modes open the subclass's detail activity and differ only in OPEN_LINK_IN_APP;
    // OPEN_BROWSER opens the item link directly and shows a toast if no app can handle it.
    int clickAction = getClickAction();
    switch (clickAction) {
      case ClickAction.DETAIL_EXTERNAL:
        intent = new Intent(this, getDetailActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("OPEN_LINK_IN_APP", false);
        break;

      case ClickAction.DETAIL_IN_APP:
        intent = new Intent(this, getDetailActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("OPEN_LINK_IN_APP", true);
        break;

      case ClickAction.OPEN_BROWSER:
        try {
          BrowserUtils.openUrl(this, link);
        } catch (ActivityNotFoundException e) {
          Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
        }
        break;
    }

    // Only the detail paths reach here; POSITION and CHANNELID let RSSContentActivity load the
    // same channel's items and open the tapped one.
    if (intent != null) {
      intent.putExtra("POSITION", pos);
      intent.putExtra("CHANNELID", channelId);
      intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ThemeUtil.getAppName(this, accentColor));
      intent.putExtra("SUPPRESS_ADMOB", false);
      intent.putExtra("SUPPRESS_ADS", false);
      intent.putExtra("UP_INTENT", getUpIntent());
      intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
      intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss94173);

      try {
        NavigationUtils.navigateTo(this, intent);
      } catch (ActivityNotFoundException e) {
      }
    }
  }

  @Override
  final public void onItemShare(Cursor cursor, int pos) {
    if (pos < 0) return;
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
    if (link != null && !link.equals("")) link = link + ": ";
    intent.putExtra(Intent.EXTRA_TEXT, link);
    // createChooser shows the app picker on each share rather than reusing a default app.
    startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getActivityTitle();
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return getActivityType();
  }

  protected abstract String getActivityTitle();

  protected abstract String getActivityType();

  protected abstract String getFeedUrl();

  protected abstract Class<?> getDetailActivityClass();

  protected abstract Intent getUpIntent();

  protected abstract int getClickAction();

  protected abstract void onRefreshStarted();

  protected abstract void onRefreshStopped();

  /**
   * forceUpdate is true only from the refresh menu item; it skips the staleness check and the
   * onRefreshStarted call.
   */
  public final void fetchFeed(boolean forceUpdate) {
    // A registered response receiver means a fetch is already in flight, so a second call returns
    // at once.
    if (responseReceiver != null) return;
    if (feedUrl == null) return;
    if (feedUrl.equals("")) return;

    ContentResolver cr = getContentResolver();

    ContentValues values = new ContentValues();
    values.put("title", feedUrl);
    values.put("link", feedUrl);
    // channelId is parsed from the URI this insert returns, and that same URI is queried for
    // last_update.
    Uri channelUri = cr.insert(FeedContract.ChannelTable.CONTENT_URI, values);

    boolean shouldRefresh = false;
    String today = DateUtils.getCurrentDate();
    Cursor cursor = cr.query(channelUri, null, null, null, null);

    // If the row can't be read, shouldRefresh stays false and channelId keeps its previous value.
    if (cursor != null && cursor.moveToFirst()) {
      channelId = ContentUris.parseId(channelUri);
      shouldRefresh = true;
      if (!forceUpdate) {
        String lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
        if (lastUpdate != null && !lastUpdate.equals("")) {
          Date dateLastUpdated = DateUtils.parseDate(lastUpdate);
          if (dateLastUpdated != null) {
            // Skip the refresh if the last update is less than five minutes old
            Calendar c = Calendar.getInstance();
            c.setTime(dateLastUpdated);
            c.add(Calendar.MINUTE, 5);
            Date expiredDate = c.getTime();
            Date todayDate = DateUtils.parseDate(today);
            int result = -1;
            if ((expiredDate != null) && (todayDate != null)) {
              result = expiredDate.compareTo(todayDate);
            }
            // Example: last_update 10:00 gives expiredDate 10:05; at 10:03 compareTo returns 1 and
            // the refresh is skipped, at 10:06 it returns -1 and the fetch goes ahead. An equal
            // time also skips, and if either date fails to parse, result stays -1 and the fetch
            // runs.
            if (result >= 0) shouldRefresh = false;
          }
        }
      }
    }
    if (cursor != null) cursor.close();

    if (shouldRefresh) {
      // On a forced refresh the spinner comes only from a broadcast reaching one of the receivers.
      if (!forceUpdate) onRefreshStarted();

      IntentFilter statusIntentFilter = new IntentFilter("net.mivorio.dev729177.app882080.intent.action.FEED_PROCESSED");
      statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      responseReceiver = new RSSResponseReceiver();
      // Registered before the service starts so the completion broadcast can't arrive unheard.
      registerReceiver(responseReceiver, statusIntentFilter);

      values = new ContentValues();
      values.put("last_update", "");
      // Blanking last_update means a fetch cut short, for example by onPause, leaves no timestamp,
      // so the next fetchFeed refreshes again instead of waiting five minutes.
      cr.update(FeedContract.ChannelTable.CONTENT_URI, values, "_id=?", new String[]{channelId + ""});

      Intent rssIntent = new Intent(this, RssService.class);
      rssIntent.putExtra("URL", feedUrl);
      rssIntent.putExtra("CHANNEL_ID", channelId);
      rssIntent.putExtra("MEDIA_SUPPORT", supportsMedia());
      rssIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
      startService(rssIntent);
    } else {
      unregisterResponseReceiver();
    }
  }

  protected abstract boolean supportsMedia();

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  protected final void unregisterResponseReceiver() {
    if (responseReceiver != null) {
      unregisterReceiver(responseReceiver);
      responseReceiver = null;
    }
  }

  /**
   * Needs the menu item to swap in the progress view; without it the request is parked in
   * refreshPending.
   */
  protected final void beginRefreshing() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      refreshPending = false;
    } else {
      refreshPending = true;
    }
  }

  /**
   * Calls onRefreshStopped even when no spinner was showing, because onPause calls this on every
   * pause.
   */
  protected final void endRefreshing() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    onRefreshStopped();
    refreshPending = false;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // feedUrl must be set before registerStartReceiver and fetchFeed, since both receivers and
    // fetchFeed compare against it.
    feedUrl = getFeedUrl();
    if (accentColor == -1) accentColor = ThemeUtil.getAccentColor(this);
    registerStartReceiver();
    // fetchFeed runs before initLoader so channelId is known when onCreateLoader builds its
    // selection; the loader starts only for a non-empty URL.
    fetchFeed(false);
    if (!((feedUrl == null) || feedUrl.equals(""))) {
      getSupportLoaderManager().initLoader(1, null, this);
    }

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);

  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {

    String[] projection = {
            "_id",
            "title",
            "summary",
            "description",
            "content",
            "link",
            "media_link",
            "pubdate",
            "_data",
            "thumb"
    };
    String selection = "channel_id = ?";
    // channelId is read once when the loader is created; if fetchFeed found no row it is still -1
    // here.
    String[] selectionArgs = {channelId + ""};

    return new CursorLoader(this, FeedContract.ItemTable.CONTENT_URI, projection, selection, selectionArgs, null);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    refreshItem = menu.findItem(R.id.refresh);
    // Applies a spinner request that arrived before the menu existed.
    if (refreshPending) beginRefreshing();
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    switch (loader.getId()) {
      case 1:
        // Id 1 is the only loader this class starts.
        swapCursor(cursor);
        break;
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    swapCursor(null);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    int itemId = item.getItemId();

    if (itemId == R.id.refresh) {
      // The forced fetch bypasses the five-minute window but is still skipped while an earlier
      // fetch's receiver is registered.
      RSSActivityBase.this.fetchFeed(true);
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // After an interrupted fetch last_update is still blank, so onResume's fetchFeed(false) starts
    // it again.
    if (startReceiver != null) {
      unregisterReceiver(startReceiver);
      startReceiver = null;
    }
    unregisterResponseReceiver();
    endRefreshing();
    stopService(new Intent(this, RssService.class));
  }

  @Override
  protected void onResume() {
    super.onResume();
    registerStartReceiver();
    fetchFeed(false);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }
}
