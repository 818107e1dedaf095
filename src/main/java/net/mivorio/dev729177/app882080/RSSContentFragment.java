/*
 * Shows one RSS article, with title, relative date and a WebView, from values passed as fragment
 * arguments. newInstance is the intended way to create it, since onCreateView reads every value
 * back from getArguments. The WebView either loads the article link as a page or renders the
 * stored HTML body with the link as base URL. It also handles a refresh menu item by reloading.
 */
package net.mivorio.dev729177.app882080;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * One RSS article page: title, relative date and a WebView with the body or the linked page.
 */
public class RSSContentFragment extends Fragment {
    private static final String TITLE = "title";
    private static final String LINK = "link";
    private static final String BODY = "body";
    private static final String RELATIVE_DATE = "relativeDate";
    private static final String OPEN_LINK_IN_APP = "openLinkInApp";

    private WebView webView;

    /**
     * Values go into the arguments Bundle, which the framework keeps when it recreates the
     * fragment, so the page survives recreation without extra state handling.
     */
    static RSSContentFragment newInstance(String title, String link, String body, String relativeDate,
                                          boolean openLinkInApp) {
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(LINK, link);
        args.putString(BODY, body);
        args.putString(RELATIVE_DATE, relativeDate);
        args.putBoolean(OPEN_LINK_IN_APP, openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onOptionsItemSelected to receive menu clicks, the refresh item among them.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        Bundle args = getArguments();
        String link = args.getString(LINK);
        ((TextView) view.findViewById(R.id.content_title)).setText(args.getString(TITLE));
        ((TextView) view.findViewById(R.id.content_date)).setText(args.getString(RELATIVE_DATE));
        webView = view.findViewById(R.id.content_web);
        // JavaScript stays off in both modes, whether loading a remote page or rendering the
        // feed's HTML body.
        webView.getSettings().setJavaScriptEnabled(false);
        // In-app loading needs both the flag and a non-empty link; otherwise the stored body is
        // shown.
        if (args.getBoolean(OPEN_LINK_IN_APP) && link != null && !link.isEmpty()) {
            // A plain WebViewClient keeps link taps inside this WebView instead of handing the URL
            // to another app.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(link);
        } else {
            // The link serves as base URL so relative links and images in the body resolve against
            // the article; a null link leaves them unresolved.
            webView.loadDataWithBaseURL(link, args.getString(BODY), "text/html", "utf-8", null);
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Reloads whatever the WebView shows: the remote page, or the body rendered from data.
            webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
