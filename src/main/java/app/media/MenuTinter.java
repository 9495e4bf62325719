/*
 * Tints the icon of each top-level menu item with one color and skips items without an icon.
 */
package app.media;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.graphics.drawable.DrawableCompat;

public class MenuTinter {
    public static void tintMenu(Menu menu, int color) {
        for(int i = 0; i < menu.size(); i++) {
            tintMenuItem(color, menu.getItem(i));
        }
    }

    private static void tintMenuItem(int color, MenuItem item) {
        Drawable drawable = item.getIcon();
        if(drawable != null) {
            // wrap the drawable and fix it for 'all' api levels
            Drawable wrapped = DrawableCompat.wrap(drawable);
            // mutate() gives the drawable its own state, so the tint does not spread to other uses
            // of the same icon resource.
            drawable.mutate();

            // set the color tint
            DrawableCompat.setTint(wrapped, color);
            item.setIcon(wrapped);
        }
    }
}
