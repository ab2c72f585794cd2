/*
 * Captures an activity, two JSON objects and a number, and when run hands all three values
 * unchanged to one activity method, so that call can go wherever a Runnable is accepted.
 */
package uk.co.galdatec.ember;

import org.json.JSONObject;

public final class DetailRunnable implements Runnable {
    public final MainActivity activity;
    public final JSONObject item;
    public final JSONObject extra;
    public final double value;

    public DetailRunnable(MainActivity activity, JSONObject item, JSONObject extra, double value) {
        this.activity = activity;
        this.item = item;
        this.extra = extra;
        this.value = value;
    }

    @Override
    public final void run() {
        this.activity.play(this.item, this.extra, this.value);
    }
}
