/*
 * Base for the item detail screen: onCreate reads the channel, starting position and display flags
 * from the launching intent, builds the subclass's pager and adapter, then starts a CursorLoader
 * for that channel's items. When the cursor arrives it goes to the adapter and the pager jumps to
 * the starting position. The options menu adds a share action for the current page's title and
 * link, and the home button uses the up intent supplied by the caller.
 */
package net.mivorio.dev729177.app882080;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        ViewPager.OnPageChangeListener {
  protected ViewPager pager;
  protected FeedPagerAdapter pagerAdapter;
  String feedListTitle = "";
  boolean openLinkInApp = false;
  int selectedIndex = -1;
  /**
   * Stays 0 when the intent has no extras; -1 when extras lack CHANNELID.
   */
  private long channelId = 0;
  private boolean suppressAdmob;
  private boolean suppressAds;
  /**
   * Page to show once items load; extras default it to 0, and with no extras it stays -1.
   */
  private int initialPosition = -1;
  private Intent upIntent;
  /**
   * When true, the item query also filters by a per-channel cutoff kept in shared preferences.
   */
  private boolean onlyShowFeedItems = false;

  @Override
  public final void onPageScrolled(int i, float v, int pixels) {

  }

  @Override
  public final void onPageSelected(int i) {
  }

  @Override
  public final void onPageScrollStateChanged(int i) {
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return feedListTitle;
  }

  protected abstract ViewPager createViewPager();

  protected abstract FeedPagerAdapter createPagerAdapter();

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  public void onClick(View view) {

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      initialPosition = extras.getInt("POSITION", 0);
      channelId = extras.getLong("CHANNELID", -1);
      feedListTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
      openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
      suppressAdmob = extras.getBoolean("SUPPRESS_ADMOB", false);
      suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
      upIntent = extras.getParcelable("UP_INTENT");
      onlyShowFeedItems = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
    }

    if (feedListTitle == null) feedListTitle = "";
    setToolbarTitle(feedListTitle);
    pager = createViewPager();
    // Keeps two pages on each side alive so neighbouring fragments aren't rebuilt while swiping.
    pager.setOffscreenPageLimit(2);
    pagerAdapter = createPagerAdapter();
    pager.setAdapter(pagerAdapter);
    pager.setOnPageChangeListener(this);

    // Started after the pager and adapter exist, because onLoadFinished updates both.
    getSupportLoaderManager().initLoader(1, null, this);

    if (!suppressAds) {
      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadAdWithPlacement(this, adLayout, AdConfig.AdPlacement.CONTENT, suppressAdmob);
    }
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
    String channelIdStr = Long.toString(channelId);
    String selection = "channel_id = ?";
    String[] selectionArgs = {channelIdStr};

    if (onlyShowFeedItems) {
      SharedPreferences prefs = getSharedPreferences("net.mivorio.dev729177.app882080.RssRefreshDates", Context.MODE_PRIVATE);
      String ignoreItemsBefore = null;
      if (prefs != null) {
        ignoreItemsBefore = prefs.getString(channelIdStr, null);
      }
      // With a stored cutoff the selection becomes "channel_id = ? AND last_update >= ?" with the
      // channel id and cutoff as arguments; with none, all of the channel's items load.
      if (ignoreItemsBefore != null) {
        selection = selection + " AND " + "last_update" + " >= " + "?";
        selectionArgs = new String[]{channelIdStr, ignoreItemsBefore};
      }
    }
    return new CursorLoader(this, FeedContract.ItemTable.CONTENT_URI, projection, selection, selectionArgs, null);
  }

  protected abstract int getOptionsMenuResId();

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater inflater = getMenuInflater();
    // The subclass picks the menu resource, and getOptionsMenuResId runs each time the menu is
    // built.
    inflater.inflate(getOptionsMenuResId(), menu);

    // Add a share button to the action bar
    MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
    if (shareItem != null) {
      // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar rather than the
      // overflow menu.
      shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    if (!suppressAds) {
      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadAdWithPlacement(this, adLayout, AdConfig.AdPlacement.CONTENT, suppressAdmob);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    switch (loader.getId()) {
      case 1:
        if (pagerAdapter != null) pagerAdapter.swapCursor(cursor);
        // Runs on every load result without animation, so a reload returns the pager to
        // initialPosition.
        if (pager != null) pager.setCurrentItem(initialPosition, false);
        break;
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    pagerAdapter.swapCursor(null);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        if (upIntent != null) {
          NavigationUtils.navigateTo(this, upIntent);
          return true;
        }
        // With no up intent, home falls through to the superclass.
        break;
      case R.id.share:
        int position = pager.getCurrentItem();
        String title = "";
        String link = "";
        Intent intent = null;
        Cursor cursor = pagerAdapter.getCursor();

        // With no cursor or an empty one, nothing is sent but the event is still consumed.
        if ((position >= 0) && (cursor != null) && (cursor.getCount() > 0)) {
          cursor.moveToPosition(position);
          title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
          link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
          intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          if (title == null) title = "";
          // Example: title "News" and link L give "News: L"; a null or empty title sends the link
          // alone.
          if (!(title.equals(""))) title = title + ": ";
          intent.putExtra(Intent.EXTRA_TEXT, title + link);
        }
        if (intent != null) startActivity(intent);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Tries content, then description, then summary, treating null and empty alike; the result is
   * never null, though an empty summary is returned as the empty string.
   */
  protected static String extractBody(Cursor cursor) {
    String body = cursor.getString(cursor.getColumnIndexOrThrow("content"));
    if (body == null || body.equals("")) {
      body = cursor.getString(cursor.getColumnIndexOrThrow("description"));
    }
    if (body == null || body.equals("")) {
      body = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
      if (body == null) body = "";
    }
    return body;
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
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
