// Stand-in for appcompat's ActionBarDrawerToggle (v7), written from the app's callers.
// The home item opens and closes the drawer; the home item's description follows the drawer's state.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final int openDescription;
    private final int closeDescription;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        openDescription = openDrawerContentDescRes;
        closeDescription = closeDrawerContentDescRes;
    }

    /**
     * Empty here, whereas the real toggle animates its drawer-indicator icon with the slide
     * offset; this stub shows no indicator icon.
     */
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        setDescription(closeDescription);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        setDescription(openDescription);
    }

    public void syncState() {
        setDescription(drawerLayout.isDrawerOpen() ? closeDescription : openDescription);
    }

    // Toggles the drawer on the home item
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null || item.getItemId() != android.R.id.home) {
            return false;
        }
        if (drawerLayout.isDrawerOpen()) {
            drawerLayout.closeDrawers();
        } else {
            drawerLayout.openDrawer();
        }
        return true;
    }

    private void setDescription(int description) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setHomeActionContentDescription(description);
        }
    }
}
