/*
 * Checks that the splash screen waits about two seconds and then opens the screen chosen by the
 * "external" preference: MainActivity when it is false, MainActivityExt when it is true.
 */
package com.dalvirex.termometro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MySplashScreenTest {

    private String screenAfterSplash(boolean external) {
        RuntimeEnvironment.getApplication().getSharedPreferences("perfil", 0).edit()
                .putBoolean("external", external).commit();
        Activity splash = Robolectric.buildActivity(MySplashScreen.class).setup().get();
        // At 1900 ms nothing has started and the splash is still open. 100 ms later it has
        // finished and started the next screen, so the delay falls between 1900 and 2000 ms,
        // inclusive of 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void opensTheSensorScreenByDefault() {
        assertEquals(MainActivity.class.getName(), screenAfterSplash(false));
    }

    @Test
    public void opensTheWeatherScreenWhenExternal() {
        assertEquals(MainActivityExt.class.getName(), screenAfterSplash(true));
    }
}
