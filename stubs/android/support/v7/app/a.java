// Stand-in for the Android Support Library's action bar, under its shortened name. Only the
// members the app calls, each handing on to android.app.ActionBar.
package android.support.v7.app;

import android.app.ActionBar;

public class a {
    private final ActionBar actionBar;

    a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Shows the action bar. */
    public void b() {
        actionBar.show();
    }

    /** Hides the action bar. */
    public void c() {
        actionBar.hide();
    }
}
