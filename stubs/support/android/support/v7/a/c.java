// Stand-in for appcompat's ActionBarDrawerToggle (v7, obfuscated name c), written from the app's callers.
// The home item opens and closes the drawer; the home item's description follows the drawer's state.
package android.support.v7.a;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

public class c implements DrawerLayout.DrawerListener {

    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final int openDescription;
    private final int closeDescription;

    public c(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        openDescription = openDrawerContentDescRes;
        closeDescription = closeDrawerContentDescRes;
    }

    // onDrawerSlide
    @Override
    public void a(View drawerView, float slideOffset) {
    }

    // onDrawerOpened
    @Override
    public void a(View drawerView) {
        setDescription(closeDescription);
    }

    // onDrawerClosed
    @Override
    public void b(View drawerView) {
        setDescription(openDescription);
    }

    // syncState
    public void a() {
        setDescription(drawerLayout.isDrawerOpen() ? closeDescription : openDescription);
    }

    // onOptionsItemSelected: toggles the drawer on the home item
    public boolean a(MenuItem item) {
        if (item == null || item.getItemId() != android.R.id.home) {
            return false;
        }
        if (drawerLayout.isDrawerOpen()) {
            drawerLayout.b();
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
