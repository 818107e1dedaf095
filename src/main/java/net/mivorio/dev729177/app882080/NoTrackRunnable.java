/*
 * Runs on behalf of a Radio251991, which also serves as the Context for the toast, and reports
 * that track information could not be obtained.
 */
package net.mivorio.dev729177.app882080;

import android.widget.Toast;

final class NoTrackRunnable implements Runnable {
    /**
     * The screen whose dialog this closes; the runnable holds it strongly until it has run.
     */
    final Radio251991 radio;

    NoTrackRunnable(Radio251991 radio) {
        this.radio = radio;
    }

    /**
     * Closes dialog 3 and reports the failure with a long toast.
     */
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
