/*
 * Robolectric tests of MainActivity: sensor readings in Celsius and Fahrenheit, and the settings
 * button. setUp adds the three sensor types to the shadow SensorManager, so getDefaultSensor finds
 * them when the activity registers in onResume. send() then delivers one-value events to the
 * registered listeners.
 */
package com.dalvirex.termometro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import room.temperature.thermometer.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private SensorManager sensors;

    @Before
    public void setUp() {
        // A US locale makes the grouped pressure read "1,013".
        Locale.setDefault(Locale.US);
        sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Activity.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_RELATIVE_HUMIDITY));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
    }

    private void send(int type, float value) {
        // Each event carries a single value, which is the only value onSensorChanged reads.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder
                .newBuilder(sensors.getDefaultSensor(type), new float[] {value}).build());
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheSensorReadingsInCelsius() {
        Activity screen = Robolectric.setupActivity(MainActivity.class);
        send(Sensor.TYPE_AMBIENT_TEMPERATURE, 23.6f);
        send(Sensor.TYPE_RELATIVE_HUMIDITY, 41.2f);
        send(Sensor.TYPE_PRESSURE, 1013.4f);
        // Readings are rounded to whole numbers: 23.6 becomes 24, 41.2 becomes 41, and 1013.4
        // becomes 1,013 with the US grouping separator.
        assertEquals("24ºC", text(screen, R.id.txtTemp));
        assertEquals("41 %", text(screen, R.id.txtHum));
        assertEquals("1,013", text(screen, R.id.txtPressure));
    }

    @Test
    public void showsFahrenheitWhenTipoIsSet() {
        // tipo is written before the activity starts because MainActivity reads it in onResume.
        RuntimeEnvironment.getApplication().getSharedPreferences("perfil", 0).edit()
                .putBoolean("tipo", true).commit();
        Activity screen = Robolectric.setupActivity(MainActivity.class);
        send(Sensor.TYPE_AMBIENT_TEMPERATURE, 25f);
        // 9·25/5 + 32 = 77.
        assertEquals("77ºF", text(screen, R.id.txtTemp));
    }

    @Test
    public void settingsButtonFinishesAndOpensSettings() {
        Activity screen = Robolectric.setupActivity(MainActivity.class);
        screen.findViewById(R.id.imgBtnConf).performClick();
        // The screen must finish as well as open Settings.
        assertTrue(screen.isFinishing());
        assertEquals(Settings.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
