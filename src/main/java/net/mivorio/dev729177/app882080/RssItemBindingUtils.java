/*
 * Fills one RSS row from the current cursor row. It sets the title and a date relative to now, and
 * shows the stored summary, or falls back to the description stripped of HTML. Compact rows hide
 * the summary. The cached thumbnail file is decoded off the main thread and shown only if the view
 * still belongs to the same row.
 */
package net.mivorio.dev729177.app882080;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Binds an RSS entry row: title, relative date, summary and the cached thumbnail.
 */
public class RssItemBindingUtils extends ItemBindingUtils {
    /**
     * One shared thread for every row, so decodes run one at a time in submission order and never
     * block the main thread.
     */
    private static final Executor DECODER = Executors.newSingleThreadExecutor();

    @Override
    public void bind(View itemView, Cursor cursor, boolean compact) {
        ((TextView) itemView.findViewById(R.id.item_title)).setText(getString(cursor, "title"));

        // A pubdate that DateUtils cannot parse, or a missing one, leaves the date text empty.
        Date pubDate = DateUtils.parseDate(getString(cursor, "pubdate"));
        ((TextView) itemView.findViewById(R.id.item_date))
                .setText(pubDate == null ? "" : DateUtils.getRelativeDate(pubDate, new Date()));

        TextView summaryView = itemView.findViewById(R.id.item_summary);
        if (compact) {
            summaryView.setVisibility(View.GONE);
        } else {
            String summary = getString(cursor, "summary");
            // Only an empty stored summary triggers the HTML fallback. A missing description
            // column gives "" and therefore an empty summary.
            if (summary.isEmpty()) summary = plainText(getString(cursor, "description"));
            summaryView.setText(summary);
            summaryView.setVisibility(View.VISIBLE);
        }

        ImageView thumb = itemView.findViewById(R.id.item_thumb);
        String path = getString(cursor, "_data");
        // The tag tells a late decode whether the recycled view still shows this row.
        thumb.setTag(path);
        // The placeholder goes in first so a recycled view never keeps showing the previous row's
        // picture while the new one decodes.
        thumb.setImageResource(R.drawable.rss_thumb_placeholder);
        // A row with no _data path or no file yet just keeps the placeholder.
        if (!path.isEmpty() && new File(path).exists()) {
            DECODER.execute(() -> {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                if (bitmap != null) {
                    thumb.post(() -> {
                        // A failed decode (null bitmap) posts nothing. A path mismatch means the
                        // view was rebound meanwhile, so the bitmap is discarded.
                        if (path.equals(thumb.getTag())) thumb.setImageBitmap(bitmap);
                    });
                }
            });
        }
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // Missing columns and SQL NULL both come back as "", so callers never check for null.
        String value = index < 0 ? null : cursor.getString(index);
        return value == null ? "" : value;
    }

    @SuppressWarnings("deprecation")
    private static String plainText(String html) {
        return Html.fromHtml(html).toString().replace('\uFFFC', ' ').trim();
    }
}
