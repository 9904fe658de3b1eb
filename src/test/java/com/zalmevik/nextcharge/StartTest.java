package com.zalmevik.nextcharge;

import static com.zalmevik.nextcharge.AppRunner.follow;
import static com.zalmevik.nextcharge.AppRunner.show;
import static com.zalmevik.nextcharge.AppRunner.texts;
import static com.zalmevik.nextcharge.AppRunner.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Backend;

/**
 * The start: the app launched as Android does, from SplashActivity, against the backend stand-in.
 * It prints each screen it reaches with the texts it shows (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Backend backend;

    @Before
    public void setUp() {
        backend = AppRunner.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void firstLaunchShowsWarningThenTheMapAndLaterLaunchesGoStraightToTheMap() {
        show(Robolectric.buildActivity(SplashActivity.class).setup().get());
        show(follow(Warning.class));
        Dialog warning = ShadowDialog.getLatestDialog();
        System.out.println("Warning dialog: " + texts(warning.getWindow().getDecorView()));
        ((AlertDialog) warning).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        MainActivity main = follow(MainActivity.class);
        waitFor(() -> !MainActivity.stationsList.isEmpty());
        show(main);
        System.out.println("Stations on the map: " + MainActivity.stationsList.size());

        show(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertTrue(show(follow(MainActivity.class)).startsWith("MainActivity"));
    }
}
