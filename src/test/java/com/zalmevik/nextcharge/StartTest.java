/*
 * Walks through the app's start as a user sees it and prints each screen with its texts: Splash to
 * Warning, agreement, MainActivity once its station list has loaded, then a second launch that
 * skips Warning. show and texts come from AppRunner, and the last check relies on show's string
 * starting with the activity's class name.
 */
package com.zalmevik.nextcharge;

import static com.zalmevik.nextcharge.AppRunner.dialog;
import static com.zalmevik.nextcharge.AppRunner.follow;
import static com.zalmevik.nextcharge.AppRunner.press;
import static com.zalmevik.nextcharge.AppRunner.show;
import static com.zalmevik.nextcharge.AppRunner.texts;
import static com.zalmevik.nextcharge.AppRunner.waitFor;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the app launched as Android does, from SplashActivity, against the backend stand-in.
 * It prints each screen it reaches with the texts it shows (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule public final AppRunner app = new AppRunner();

    @Test
    public void firstLaunchShowsWarningThenTheMapAndLaterLaunchesGoStraightToTheMap() {
        show(Robolectric.buildActivity(SplashActivity.class).setup().get());
        show(follow(Warning.class));
        System.out.println("Warning dialog: " + texts(dialog().getWindow().getDecorView()));
        press(DialogInterface.BUTTON_POSITIVE);

        MainActivity main = follow(MainActivity.class);
        // stationsList is static and fills after the map loads its stations, so the count is
        // printed only once it is non-empty.
        waitFor(() -> !MainActivity.stationsList.isEmpty());
        show(main);
        System.out.println("Stations on the map: " + MainActivity.stationsList.size());

        // The press above stored the acceptance, so this launch must reach MainActivity directly.
        show(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertTrue(show(follow(MainActivity.class)).startsWith("MainActivity"));
    }
}
