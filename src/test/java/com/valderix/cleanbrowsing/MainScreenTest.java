/*
 * Drives MainActivity's main screen under Robolectric and checks its state through the views and
 * the shared preferences. The tests cover three things: the first filter is selected on a fresh
 * start, only one row is selected at a time, and a stored PIN shows the pad before a row change is
 * accepted.
 */
package com.valderix.cleanbrowsing;

import static com.valderix.cleanbrowsing.AppTestSupport.click;
import static com.valderix.cleanbrowsing.AppTestSupport.drawableOf;
import static com.valderix.cleanbrowsing.AppTestSupport.enterPin;
import static com.valderix.cleanbrowsing.AppTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The main screen: start, picking a filter row, the PIN gate. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private View start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started: " + activity.getTitle());
        // This lookup only works once the fragment's view is attached, which the idle above
        // allows.
        return activity.findViewById(R.id.content_main);
    }

    @Test
    public void opensOnTheMainScreenWithTheFirstFilterCheckedOnAFirstRun() {
        View screen = start();
        assertEquals("CleanBrowsing", ((MainActivity) screen.getContext()).getTitle());
        assertEquals(1, prefs().getInt("firstAutoload", 0));
        assertEquals(R.drawable.ic_check_box_black_24dp, drawableOf(screen, R.id.item_enabled));
        assertEquals(R.drawable.ic_inactive_box, drawableOf(screen, R.id.item_custome));
        assertEquals(View.GONE, screen.findViewById(R.id.third_item).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_connect).getVisibility());
    }

    @Test
    public void picksOneRowAtATimeAndIgnoresTheCustomRowWithoutAnAddress() {
        View screen = start();
        // item_enabled1 is the second row, so it sets secondAutoload and clears firstAutoload.
        click(screen, R.id.item_enabled1);
        assertEquals(0, prefs().getInt("firstAutoload", -1));
        assertEquals(1, prefs().getInt("secondAutoload", -1));
        assertEquals(R.drawable.ic_check_box_outline_blank_black_24dp, drawableOf(screen, R.id.item_enabled));
        assertEquals(R.drawable.ic_check_box_black_24dp, drawableOf(screen, R.id.item_enabled1));

        // No customFilterAddress is stored, so this click changes no flag and no icon.
        click(screen, R.id.item_custome);
        assertEquals(1, prefs().getInt("secondAutoload", -1));
        assertEquals(0, prefs().getInt("customeAutoload", -1));
        assertEquals(R.drawable.ic_inactive_box, drawableOf(screen, R.id.item_custome));
    }

    @Test
    public void aStoredPinGatesRowsAndOneRightEntryAllowsOneChange() {
        prefs().edit().putString("pinCode", "1234").apply();
        View screen = start();
        View pad = screen.findViewById(R.id.password_layout);
        TextView prompt = screen.findViewById(R.id.promptview);

        // With a PIN stored, the click only shows the pad and leaves the flag unchanged.
        click(screen, R.id.item_enabled1);
        assertEquals(View.VISIBLE, pad.getVisibility());
        assertEquals(0, prefs().getInt("secondAutoload", 0));
        enterPin(screen, "9999");
        assertEquals("Wrong PIN code", prompt.getText().toString());
        // 800 ms of looper time lets the pad's delayed hide run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(View.INVISIBLE, pad.getVisibility());

        // The connect button also asks for the PIN first.
        click(screen, R.id.button_connect);
        assertEquals(View.VISIBLE, pad.getVisibility());
        enterPin(screen, "1234");
        assertEquals("Unlocked!", prompt.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // One right entry allows one change. This click is applied, and the next one, at
        // item_enabled, shows the pad again and is not applied.
        click(screen, R.id.item_enabled1);
        assertEquals(1, prefs().getInt("secondAutoload", 0));

        click(screen, R.id.item_enabled);
        assertEquals(View.VISIBLE, pad.getVisibility());
        assertEquals(0, prefs().getInt("firstAutoload", -1));
    }
}
