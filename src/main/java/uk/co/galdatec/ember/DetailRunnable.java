/*
 * The detail page's Play action: captures the activity, the item, the chosen file and the start
 * position, and when run hands them unchanged to MainActivity.play, so that call can go wherever
 * a Runnable is accepted.
 */
package uk.co.galdatec.ember;

import org.json.JSONObject;

public final class DetailRunnable implements Runnable {
    public final MainActivity activity;
    public final JSONObject item;
    public final JSONObject file;
    public final double position;

    public DetailRunnable(MainActivity activity, JSONObject item, JSONObject file, double position) {
        this.activity = activity;
        this.item = item;
        this.file = file;
        this.position = position;
    }

    @Override
    public final void run() {
        this.activity.play(this.item, this.file, this.position);
    }
}
