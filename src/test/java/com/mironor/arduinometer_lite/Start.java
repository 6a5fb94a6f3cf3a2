/*
 * Starts the app with Robolectric as its host and the Arduino stand-in attached, sending the count
 * given by -Dcount; makes -Dswipes right swipes, waits for the next poll and prints the mode and
 * the reading. Run through the README's start command.
 */
package com.mironor.arduinometer_lite;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Indexed by WheelState, so the order must follow the app's mode numbers: 0 is idle and 7 is
     * big millivolt.
     */
    static final String[] MODES = {"idle", "volt", "big volt", "ohm", "short", "millivolt", "kilo-ohm", "big millivolt"};

    @Test
    public void start() throws InterruptedException {
        Arduino.attach();
        MainActivity app = Robolectric.setupActivity(MainActivity.class);
        // Integer.getInteger reads the swipes and count system properties; without them, the run
        // makes no swipes and sends 512.
        for (int i = Integer.getInteger("swipes", 0); i > 0; i--) swipe(app, 100);
        String reading = poll(app, Integer.getInteger("count", 512));
        System.out.println(MODES[app.WheelState] + " mode, " + reading);
    }

    static void swipe(MainActivity app, int dx) {
        long now = SystemClock.uptimeMillis();
        // A down at x=200 and an up at x=200+dx with the same timestamp make one horizontal swipe;
        // a positive dx swipes right.
        app.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 300, 0));
        app.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200 + dx, 300, 0));
    }

    /** Sends the count and waits for the poll that reads it to post its message, then shows it. */
    static String poll(MainActivity app, int count) throws InterruptedException {
        // Flushing the main looper first runs any pending updates, so the wait below only ends on
        // the message posted for this frame.
        shadowOf(Looper.getMainLooper()).idle();
        Arduino.send(app, count);
        // Waits up to 250 × 20 ms = 5 s while the main looper has nothing queued. If nothing is
        // posted in that time, the text returned is the one already shown.
        for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) app.findViewById(R.id.VoltageText)).getText().toString();
    }
}
