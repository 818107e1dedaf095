/*
 * Builds its list in code. TITLES are resolved to strings and shown in a plain ListView, and a tap
 * on row i starts SCREENS[i] with a bare intent.
 */
package net.mivorio.dev729177.app882080;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: a list of the six screens; a tap starts one. It is the parent of every screen
 * (R.array.activity_000_classes).
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * In the order of TITLES.
     */
    private static final Class<?>[] SCREENS = {
            Audio455398.class, Audio455418.class, Audio455419.class, Audio455424.class, Radio251991.class, Rss94173.class
    };

    /**
     * The list has one row per title, and a tap indexes SCREENS by that row, so both arrays must
     * keep equal length. For example, a seventh title would throw ArrayIndexOutOfBoundsException
     * when tapped.
     */
    private static final int[] TITLES = {
            R.string.Audio455398_activity_title,
            R.string.Audio455418_activity_title,
            R.string.Audio455419_activity_title,
            R.string.Audio455424_activity_title,
            R.string.Radio251991_activity_title,
            R.string.Rss94173_activity_title
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved once, in onCreate, so they follow the locale in effect when the
        // screen is created.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        // No layout resource is used; the ListView is the whole content view.
        ListView list = new ListView(this);
        // simple_list_item_1 shows each string in one text row.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the row index, 0 to 5, mapped straight to a class. The intent
                // carries no extras.
                startActivity(new Intent(HomeActivity.this, SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
