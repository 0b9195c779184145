/*
 * Drives the settings screen, opened through MainActivity's menu, and checks its effects in the
 * shared preferences and the views. The tests cover filter selection, setting, changing and
 * removing the PIN, how the auto-start switch controls BootReceiver, and looking up a custom
 * filter code on a local DynipServer. Each test opens a new activity in a new Robolectric
 * application, so the preferences start empty.
 */
package com.valderix.cleanbrowsing;

import static com.valderix.cleanbrowsing.AppTestSupport.await;
import static com.valderix.cleanbrowsing.AppTestSupport.click;
import static com.valderix.cleanbrowsing.AppTestSupport.drawableOf;
import static com.valderix.cleanbrowsing.AppTestSupport.enterPin;
import static com.valderix.cleanbrowsing.AppTestSupport.prefs;
import static com.valderix.cleanbrowsing.AppTestSupport.startDynip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.valderix.cleanbrowsing.vpn.MainVpnService;

import dynip.DynipServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Map;

/** The settings screen, opened as a user does: from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity activity;

    /**
     * Uses the menu as a user would: the first item must read Settings and is passed to
     * onOptionsItemSelected, which puts SettingsFragment on the back stack. getRootView widens
     * later lookups to the whole window.
     */
    private View openSettings() {
        activity = Robolectric.setupActivity(MainActivity.class);
        MenuItem settings = shadowOf(activity).getOptionsMenu().getItem(0);
        assertEquals("Settings", settings.getTitle().toString());
        activity.onOptionsItemSelected(settings);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.main_settings_layout).getRootView();
    }

    /**
     * Enters a PIN, then runs 800 ms of looper time so the pad's delayed close completes.
     */
    private void enterPinAndClose(View screen, String pin) {
        enterPin(screen, pin);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    }

    @Test
    public void opensFromTheMenuAndBackReturnsToTheMainScreen() {
        View screen = openSettings();
        assertEquals("Settings", activity.getTitle().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.password_enable_button).getVisibility());
        // Pops the settings transaction, so the title reverts to the main screen's.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CleanBrowsing", activity.getTitle().toString());
    }

    @Test
    public void picksAFilterItem() {
        View screen = openSettings();
        // item_enabled2 is the third filter and item_enabled3 the custom one, and choosing either
        // clears the other flags.
        click(screen, R.id.item_enabled2);
        assertEquals(1, prefs().getInt("thirdAutoload", -1));
        assertEquals(0, prefs().getInt("firstAutoload", -1));
        assertEquals(R.drawable.ic_check_box_black_24dp, drawableOf(screen, R.id.item_enabled2));
        click(screen, R.id.item_enabled3);
        assertEquals(0, prefs().getInt("thirdAutoload", -1));
        assertEquals(1, prefs().getInt("customeAutoload", -1));
        assertEquals(R.drawable.ic_check_box_outline_blank_black_24dp, drawableOf(screen, R.id.item_enabled2));
    }

    @Test
    public void setsAPinThatThenLocksTheItems() {
        View screen = openSettings();
        // With no PIN stored, the four digits entered next become the PIN.
        click(screen, R.id.password_enable_button);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.password_layout).getVisibility());
        enterPin(screen, "1234");
        assertEquals("PIN has been installed", ((TextView) screen.findViewById(R.id.promptview)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals("1234", prefs().getString("pinCode", ""));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.password_layout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.password_enable_button_change).getVisibility());

        // Once a PIN exists, choosing a filter first shows the pad and leaves the flag unchanged.
        click(screen, R.id.item_enabled1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.password_layout).getVisibility());
        assertEquals(0, prefs().getInt("secondAutoload", 0));
    }

    @Test
    public void changesThePinOnlyAfterTheCurrentOne() {
        prefs().edit().putString("pinCode", "1234").apply();
        View screen = openSettings();
        click(screen, R.id.password_enable_button_change);
        // A wrong current PIN leaves the stored PIN as it was.
        enterPinAndClose(screen, "5678");
        assertEquals("1234", prefs().getString("pinCode", ""));

        click(screen, R.id.password_enable_button_change);
        // The right current PIN switches the prompt to ask for the new one, which the next entry
        // stores.
        enterPin(screen, "1234");
        assertEquals("Enter new PIN", ((TextView) screen.findViewById(R.id.promptview)).getText().toString());
        enterPinAndClose(screen, "5678");
        assertEquals("5678", prefs().getString("pinCode", ""));
    }

    @Test
    public void cancelsThePinWithTheRightOne() {
        prefs().edit().putString("pinCode", "1234").apply();
        View screen = openSettings();
        click(screen, R.id.password_enable_button_cancel);
        // Removing the PIN needs the current one. A wrong entry keeps it, and the right entry
        // stores an empty string, which the default "x" tells apart from a missing key.
        enterPinAndClose(screen, "4321");
        assertEquals("1234", prefs().getString("pinCode", ""));

        click(screen, R.id.password_enable_button_cancel);
        enterPinAndClose(screen, "1234");
        assertEquals("", prefs().getString("pinCode", "x"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.password_enable_button).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.password_enable_button_cancel).getVisibility());
    }

    @Test
    public void theAutoStartSwitchDecidesWhetherTheVpnStartsAfterBoot() {
        Application app = RuntimeEnvironment.getApplication();
        // The switch starts checked, which matches BootReceiver's default autoload of 1.
        Switch autoStart = openSettings().findViewById(R.id.switch_auto_start);
        assertTrue(autoStart.isChecked());
        // The click toggles the switch, and its listener stores autoload 0.
        autoStart.performClick();
        assertEquals(0, prefs().getInt("autoload", 1));
        // The broadcast is delivered during the idle below, and with autoload 0 no service start
        // is recorded.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // Toggling back stores 1, so the next boot broadcast starts MainVpnService.
        autoStart.performClick();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainVpnService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void looksUpTheCustomFilterCodeAndShowsTheCustomItem() throws Exception {
        // The server knows one account, ACME42, and the redirected https requests reach it.
        DynipServer dynip = startDynip(Map.of("ACME42", "185.228.168.20"));
        try {
            View screen = openSettings();
            assertEquals(View.GONE, screen.findViewById(R.id.custome_item).getVisibility());
            click(screen, R.id.set_custome_filter_button);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText("ACME42");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The lookup answers from another thread, so the test waits for the item instead of
            // asserting at once.
            await(() -> screen.findViewById(R.id.custome_item).getVisibility() == View.VISIBLE);
            assertEquals("185.228.168.20", prefs().getString("customFilterAddress", ""));
            assertEquals("ACME42", prefs().getString("userCode", ""));
            assertEquals(View.INVISIBLE, screen.findViewById(R.id.set_custome_filter_button).getVisibility());

            // A newly opened settings screen reads the stored address, so the custom item stays
            // shown and the set button stays hidden.
            View again = openSettings();
            assertEquals(View.VISIBLE, again.findViewById(R.id.custome_item).getVisibility());
            assertEquals(View.INVISIBLE, again.findViewById(R.id.set_custome_filter_button).getVisibility());
        } finally {
            dynip.stop();
        }
    }
}
