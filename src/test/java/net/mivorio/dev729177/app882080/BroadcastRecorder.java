package net.mivorio.dev729177.app882080;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

/** Records the local broadcasts of the given actions, sent with CATEGORY_DEFAULT as the app sends them. */
final class BroadcastRecorder extends BroadcastReceiver {
    final List<Intent> received = new CopyOnWriteArrayList<>();

    static BroadcastRecorder listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastRecorder recorder = new BroadcastRecorder();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(recorder, filter);
        return recorder;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    void stop() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
    }
}
