// Stand-in for the Android Support Library's activity base, under its shortened name. Only the
// members the app calls, each handing on to android.app.Activity.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class c extends Activity {
    /** Makes the toolbar the action bar. */
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The action bar. */
    public a e() {
        return new a(getActionBar());
    }
}
