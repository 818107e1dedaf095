/*
 * Fixes the setup order for every screen. onCreate applies an optional theme from the
 * ThemeResourceId extra before super.onCreate, then calls setContentView(), then installs
 * R.id.toolbar as the action bar when enabled. It shows Up when a parent is reachable or the
 * screen is a detail screen. onOptionsItemSelected handles that Up by launching the first parent
 * class that loads. Subclasses supply the abstract hooks; the other hooks do nothing here.
 */
package net.mivorio.dev729177.app882080;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of every screen: applies the theme extra, sets the content view and the toolbar, and sends
 * Up to the parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether the app's theme belongs to a theme family. The app is AppCompat/Material.
     */
    public static class ThemeChecker {
        public ThemeChecker() {
        }

        public boolean isReachable(Context ctx, String family) {
            // The answer depends on family alone: "material" gives true, and any other value, null
            // included, gives false.
            return "material".equals(family);
        }
    }

    /**
     * The screen calls setContentView with its layout. Called from onCreate right after
     * super.onCreate.
     */
    protected abstract void setContentView();

    /**
     * Fully qualified class names of the parent screen, tried in order for Up.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * When false, Up is not handled here, and the arrow shows only if isDetailActivity is true.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /**
     * Analytics label; this build has no analytics, so the base never calls it.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * Analytics label; this build has no analytics, so the base never calls it.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * When true the status bar would be tinted; every screen returns false.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called once from onPostCreate with (-1, -1): no swatch.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Adds no items of its own; the screens return its result from onCreateOptionsMenu(Menu).
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        // Returning true lets the menu be displayed.
        return true;
    }

    protected void setToolbarTitle(int resId) {
        // Null when no toolbar was installed and the theme has no action bar; the title is then
        // skipped.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    protected void setToolbarTitle(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 0 means no extra. setTheme must run before super.onCreate, so views are inflated with
        // the theme.
        int themeResId = getIntent().getIntExtra("ThemeResourceId", 0);
        if (themeResId != 0) {
            setTheme(themeResId);
        }
        super.onCreate(savedInstanceState);
        // The content must be set first, because R.id.toolbar is looked up in the screen's layout.
        setContentView();
        if (isToolbarEnabled()) {
            View toolbar = findViewById(R.id.toolbar);
            // A layout without a toolbar view, or with a view of another type, is skipped
            // silently.
            if (toolbar instanceof Toolbar) {
                setSupportActionBar((Toolbar) toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The arrow also shows for detail screens whose parent is not reachable; their tap
            // then falls through to super.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Always -1 here, so an override must treat -1 as no color.
        onToolbarSwatchReady(-1, -1);
    }

    /**
     * Up starts the first parent class that loads, reusing its existing instance, and finishes
     * this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only home on a screen with a reachable parent is handled here; every other item goes to
        // super.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            for (String className : getParentClassNamesArray()) {
                Class<?> parentClass;
                try {
                    // Names that fail to load are skipped, and the next one is tried.
                    parentClass = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    continue;
                }
                Intent intent = new Intent(this, parentClass);
                // CLEAR_TOP with SINGLE_TOP returns to a running parent and hands it this intent
                // through onNewIntent instead of creating a new instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            }
            // Up closes this screen whether or not any parent class loaded.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
