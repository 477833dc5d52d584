// Stand-in for the Android Support Library's popup menu, under its shortened name. Only the
// members the app calls, each handing on to android.widget.PopupMenu.
package android.support.v7.widget;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

public class at {
    /** Listener for a click on a menu item. */
    public interface b {
        boolean a(MenuItem menuItem);
    }

    private final PopupMenu popupMenu;

    public at(Context context, View anchor) {
        popupMenu = new PopupMenu(context, anchor);
    }

    /** The menu. */
    public Menu a() {
        return popupMenu.getMenu();
    }

    /** The inflater for the menu. */
    public MenuInflater b() {
        return popupMenu.getMenuInflater();
    }

    /** Sets the listener for item clicks. */
    public void a(final b listener) {
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return listener.a(item);
            }
        });
    }

    /** Shows the menu. */
    public void c() {
        popupMenu.show();
    }
}
