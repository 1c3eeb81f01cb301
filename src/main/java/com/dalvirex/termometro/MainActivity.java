/*
 * Shows the ambient temperature, relative humidity and pressure sensor readings as whole numbers,
 * over a background image chosen from the "perfil" preferences. onResume registers the activity
 * for the three sensors and reloads the preferences. onPause unregisters it, so readings arrive
 * only between the two calls. The tipo flag read in onResume decides, in onSensorChanged, whether
 * temperature is shown in Fahrenheit. The exit button finishes the screen, and the settings button
 * finishes it and then opens Settings.
 */
package com.dalvirex.termometro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.NumberFormat;

import room.temperature.thermometer.R;

/**
 * Standard screen of "sensor" mode: the device's own temperature, humidity and pressure sensors
 * over the background chosen in Settings, shown as MainActivityExt shows them.
 */
public class MainActivity extends Activity implements SensorEventListener {

	private SensorManager sensorManager;
	/**
	 * True shows temperature in ºF. It is reloaded from the "tipo" preference on every onResume
	 * and is false when that preference is unset.
	 */
	private boolean tipo;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before setContentView adds content, so these calls
		// come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		ImageButton btnSalir = (ImageButton) findViewById(R.id.imgBtnSalir);
		btnSalir.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ImageButton btnSettings = (ImageButton) findViewById(R.id.imgBtnConf);
		btnSettings.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The screen finishes before Settings starts, so it is not left running beneath
				// Settings.
				MainActivity.this.finish();

				Intent myIntent = new Intent();
				myIntent.setClass(MainActivity.this, Settings.class);
				startActivity(myIntent);

			}
		});

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

	}

	public void onSensorChanged(SensorEvent event) {

		// A new formatter is built for each event, in the default locale with no fraction digits.
		// For example, 23.6 shows as "24", and 1013.4 in a US locale shows as "1,013".
		NumberFormat formato = NumberFormat.getNumberInstance();
		formato.setMinimumFractionDigits(0);
		formato.setMaximumFractionDigits(0);

		if (event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE) {
			TextView text = (TextView) findViewById(R.id.txtTemp);

			if (tipo == true) {
				// Celsius to Fahrenheit: 25 becomes 9·25/5 + 32 = 77, shown as "77ºF".
				float faren = 9 * event.values[0] / 5 + 32;
				text.setText(formato.format(faren) + "ºF");
			} else {
				text.setText(formato.format(event.values[0]) + "ºC");
			}

		} else if (event.sensor.getType() == Sensor.TYPE_RELATIVE_HUMIDITY) {
			TextView text = (TextView) findViewById(R.id.txtHum);
			text.setText(formato.format(event.values[0]) + " %");

		} else if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
			TextView text = (TextView) findViewById(R.id.txtPressure);
			text.setText(formato.format(event.values[0]));
		}

	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registering here pairs with unregisterListener in onPause, so no sensor events arrive
		// while the screen is paused.
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE),
				SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY),
				SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE),
				SensorManager.SENSOR_DELAY_NORMAL);

		SharedPreferences settings = getSharedPreferences("perfil", 0);
		String fotoPath = settings.getString("fotoPath", "ninguna");
		boolean fotoLocal = settings.getBoolean("fotoLocal", true);
		int fotoLocalPath = settings.getInt("fotoLocalPath", R.drawable.f01);
		tipo = settings.getBoolean("tipo", false);

		ImageView myImage = (ImageView) findViewById(R.id.imgFondo);

		// The file photo is used only when fotoLocal is false and the file still exists. Otherwise
		// the stored drawable resource is shown, which is f01 by default, so a deleted photo falls
		// back to that drawable.
		if (!fotoLocal && (new File(fotoPath)).exists()) {
			Bitmap myBitmap = BitmapFactory.decodeFile(fotoPath);
			myImage.setImageBitmap(myBitmap);
		} else {
			myImage.setImageResource(fotoLocalPath);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);
	}

}
