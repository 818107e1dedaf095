/*
 * Overrides the pager's child-scroll check so a WebView under the finger gets the horizontal drag
 * while it can still scroll that way.
 */
package net.mivorio.dev729177.app882080;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * ViewPager that lets a page's WebView scroll sideways before the pager swipes.
 */
public class WebViewPager extends ViewPager {

    public WebViewPager(Context context) {
        super(context);
    }

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // dx is the finger's movement, so a drag to the right (dx > 0) asks whether the page can
        // scroll left, hence -dx.
        if (v instanceof WebView) return v.canScrollHorizontally(-dx);
        return super.canScroll(v, checkV, dx, x, y);
    }
}
