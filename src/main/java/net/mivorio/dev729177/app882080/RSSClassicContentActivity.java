/*
 * Concrete pager detail screen: each item row becomes an RSSContentFragment built from its title,
 * link, best available body text and a publication date relative to now. The base class loads the
 * channel's items and hands the cursor to ClassicPagerAdapter, and the options menu is chosen from
 * the page currently shown.
 */
package net.mivorio.dev729177.app882080;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {

  public final class ClassicPagerAdapter extends FeedPagerAdapter {
    public ClassicPagerAdapter(Context context, FragmentManager fm) {
      super(context, fm);
    }

    @Override
    public final Fragment createFragment(Cursor cursor) {

      String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
      String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

      // extractBody falls back from content to description to summary.
      String body = extractBody(cursor);

      String relativeDate = "";
      String pubDateText = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
      // An empty, null or unparseable pubdate leaves relativeDate as the empty string.
      if (pubDateText != null && !pubDateText.equals("")) {
        Date pubDate = DateUtils.parseDate(pubDateText);
        Date today = new Date();
        if (pubDate != null) relativeDate = DateUtils.getRelativeDate(pubDate, today);
      }
      return RSSContentFragment.newInstance(title, link, body, relativeDate, openLinkInApp);
    }
  }

  @Override
  public String[] getParentClassNamesArray() {
    return new String[0];
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "RSS Content";
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.rss_details_main);
  }

  @Override
  protected boolean isParentReachable() {
    return true;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected final ViewPager createViewPager() {
    // The pager in rss_details_main must be a WebViewPager or this cast throws.
    return (WebViewPager) findViewById(R.id.pager);
  }

  @Override
  protected final FeedPagerAdapter createPagerAdapter() {
    return new ClassicPagerAdapter(this, getSupportFragmentManager());
  }

  @Override
  protected final int getOptionsMenuResId() {
    Cursor cursor = pagerAdapter.getCursor();
    String link = "";
    // With no cursor yet or a position the cursor can't reach, link stays empty.
    if (cursor != null && pager != null && cursor.moveToPosition(pager.getCurrentItem())) {
      link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
    }
    // The refresh-capable menu is used only when links open in-app and the current item has a
    // link.
    if (openLinkInApp && link != null && !(link.equals(""))) return R.menu.rss_content_options_menu;
    return R.menu.rss_content_options_menu_no_refresh;
  }
}
