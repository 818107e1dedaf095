/*
 * Configures an RSS list screen on top of RSSActivityBase by answering its hooks: the feed URL and
 * title come from string resources, and grid layout sizes, adapter, detail activity and up
 * navigation are fixed here. The swipe gesture triggers fetchFeed(true), and the base class's
 * refresh start and stop callbacks drive the same swipe spinner.
 */
package net.mivorio.dev729177.app882080;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss94173 extends RSSActivityBase {

	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Never changed, so supportsMedia always returns true and the adapter is always built in
	 * compact mode.
	 */
	private boolean compactMode = true;
	@Override
	public ItemBindingUtils getItemBindingUtils() {
		// Created lazily once and kept in a static field, so every instance of this activity
		// shares the same binding helper.
		if ( itemBindingUtils == null ) {
			itemBindingUtils = new RssItemBindingUtils();
		}
		return itemBindingUtils;
	}
	private static RssItemBindingUtils itemBindingUtils;
	/**
	 * Static and shared by all instances; isParentReachable asks it with "material".
	 */
	private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

	int clickAction = ClickAction.OPEN_BROWSER;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final int getClickAction() {
		return clickAction;
	}

	@Override
	protected final String getFeedUrl() {
		return getString(R.string.Rss94173_rss_feed_url);
	}
	@Override
	protected final boolean supportsMedia() {return compactMode;}
	@Override
	protected RecyclerView.Adapter createAdapter() {return new RecyclerItemCallbacks(this, this, this, compactMode, "16:9");}
	@Override
	protected final String getActivityType() {
		return "RSS";
	}
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Rss94173_activity_title);
	}

	@Override
	protected final void onRefreshStopped() {
		// The view is null when the layout has no swipe_container, and this callback and
		// onRefreshStarted then do nothing.
		if ( swipeRefreshLayout != null ) {
			swipeRefreshLayout.setRefreshing(false);
		}
	}
	@Override
	protected final void onRefreshStarted() {
		if ( swipeRefreshLayout != null ) {
			swipeRefreshLayout.setRefreshing(true);
		}
	}

	@Override
	protected final Class<?> getDetailActivityClass() {
		return RSSClassicContentActivity.class;
	}

	@Override
	protected final Intent getUpIntent() {
		Intent intent = new Intent(this, Rss94173.class);
		// CLEAR_TOP returns to an existing instance of this activity and finishes the activities
		// above it; the HomeAsUp extra marks the navigation.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("HomeAsUp", true);
		return intent;
	}

	@Override
	protected float getDecorationSize() {return 4.0f;}
	@Override
	protected int getDecorationType() {return 1;}
	@Override
	protected int getLayoutColumns() {return 4;}
	@Override
	protected int getLayoutMaxSpansLandscape() {return 5;}
	@Override
	protected int getLayoutMaxSpansPortrait() {return 4;}
	@Override
	protected int getLayoutMinSpans() {return 4;}
	@Override
	protected float getLayoutMinSpanSize() {return 180.0f;}
	@Override
	protected float getLayoutMaxSpanSize() {return 0.0f;}
	@Override
	protected int getLayoutStyle() {return 0;}
	@Override
	protected boolean getLayoutMatchNaturalSpanSize() {return true;}
	@Override
	protected boolean getHandleCustomWindowColor() {return false;}

	@Override
	protected boolean isParentReachable() {return parentChecker.isReachable(this, "material");}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setToolbarTitle(R.string.Rss94173_activity_title);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		// The refresh gesture is wired only when the layout contains swipe_container.
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public final void onRefresh() {
					fetchFeed(true);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
		// The RSS menu is inflated first, and the base class then decides the return value.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.rss_main);
	}
}
