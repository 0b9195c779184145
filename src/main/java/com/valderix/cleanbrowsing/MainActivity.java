/*
 * Hosts the app's two screens as fragments in the activity's content view. VpnFragment is shown on
 * a fresh start, and SettingsFragment replaces it when the options menu's single item is chosen.
 * The settings transaction goes on the back stack, so Back pops it and restores the main screen.
 */
package com.valderix.cleanbrowsing;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.valderix.cleanbrowsing.settings.SettingsFragment;
import com.valderix.cleanbrowsing.vpn.VpnFragment;

/**
 * The start: shows the main screen, and the settings screen from the action bar's one menu item.
 * Back returns from settings to the main screen.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on a first creation, because after a recreation the fragment manager restores
        // the fragment that was showing, and replacing it here would drop that state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new VpnFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Settings");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item opens settings, since the menu built above has only one, and each selection
        // adds one more back stack entry.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .addToBackStack(null)
                .commit();
        return true;
    }
}
