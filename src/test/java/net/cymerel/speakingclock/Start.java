package net.cymerel.speakingclock;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android's launcher does, under Robolectric, and prints what the screen shows.
 * Run by the README's start command; the plain test run leaves it out, as it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("clock:  " + ((TextView) activity.findViewById(R.id.txtClock)).getText());
        System.out.println("status: " + ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString().trim());
        System.out.println("start:  " + (activity.findViewById(R.id.fabStart).isEnabled() ? "enabled" : "disabled"));
        System.out.println("stop:   " + (activity.findViewById(R.id.fabStop).isEnabled() ? "enabled" : "disabled"));
    }
}
