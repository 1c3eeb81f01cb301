/*
 * Drives the app end to end in one Robolectric test. It seeds the "perfil" preferences, adds an
 * ambient-temperature sensor, starts the local weather server and enables GPS, all before the
 * splash screen is built so they are in place when activities start. After two seconds of
 * main-looper time it builds the activity the splash asked for, feeds it a 22.4 reading and a
 * location fix, and prints that screen's visible texts.
 */
package com.dalvirex.termometro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import weather.WeatherServer;

/**
 * The start: plays the host, the device and the weather server (stubs/weather) in Robolectric.
 * Run with
 * mvn test -Dtest=StartApp [-Dexternal=true]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean reads the JVM system property, so -Dexternal=true stores true and
        // leaving it out stores false. commit() writes at once, before any activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("perfil", 0).edit()
                .putBoolean("external", Boolean.getBoolean("external")).commit();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Activity.SENSOR_SERVICE);
        // Robolectric's SensorManager lists no sensors until one is added through its shadow.
        Sensor temperature = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
        shadowOf(sensors).addSensor(temperature);

        WeatherServer.start(80);
        // AsyncTask work then runs on the calling thread as soon as it is executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment
                .getApplication().getSystemService(Activity.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        Activity splash = Robolectric.buildActivity(MySplashScreen.class).setup().get();
        // Moves the paused main looper's clock two seconds forward, so messages the splash posted
        // with delays of up to two seconds run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // If the splash started nothing, next is null and next.getComponent() throws
        // NullPointerException. The activity is built with that same intent so its extras reach
        // it.
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(temperature, new float[] {22.4f}).build());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.1);
        locations.simulateLocation(fix);
        // Runs the messages queued by the sensor event and the location fix before the screen is
        // printed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown() is false when the view or any ancestor is not visible, so hidden texts are
        // skipped. The walk is depth-first in child order.
        if (view instanceof TextView && view.isShown())
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
