/*
 * Shows the device's indoor temperature, humidity and pressure sensor readings next to outdoor
 * weather fetched over HTTP for the current location. It also adds a bottom ad banner and buttons
 * to share a screenshot, open settings, refresh or exit. onCreate wires the UI and starts a
 * location lookup. locationResult then starts DownloadWebPageTask when the cached weather is at
 * least ten minutes old or missing. The task parses the JSON off the UI thread, and onPostExecute
 * shows the result and caches it with its request URL in the "perfil" preferences. onResume reads
 * that cache to redraw without a fetch, or to refetch from the saved URL. Sensor listeners are
 * registered in onResume and removed in onPause, and the tipo flag selects Fahrenheit when true.
 */
package com.dalvirex.termometro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.dalvirex.termometro.MyLocation.LocationResult;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

import room.temperature.thermometer.R;

public class MainActivityExt extends Activity implements SensorEventListener {

	/**
	 * Progress dialog shown while a screenshot is written; both share handlers assign it on the UI
	 * thread and dismiss it from their worker thread.
	 */
	private ProgressDialog pd;
	private SensorManager sensorManager;
	/**
	 * Last formatted indoor temperature with its unit suffix, used in the email share text; null
	 * until the first temperature sensor event.
	 */
	private String temperaturaActual;
	/**
	 * Last formatted humidity with " %", also used in the email share text; null until the first
	 * humidity event.
	 */
	private String humedadActual;
	private String presionActual;
	/**
	 * True means Fahrenheit; copied from the "tipo" preference in each onResume and read by
	 * onSensorChanged and onPostExecute.
	 */
	private boolean tipo;
	private View viewRoot;
	private AlertDialog alertDialog;
	/**
	 * Held statically, so each new instance's onCreate replaces the banner and button bar
	 * references.
	 */
	private static AdView adView;
	private static LinearLayout layBotonera;
	ImageView imgLinea;

	MyLocation myLocation = new MyLocation();

	/**
	 * Callback passed to myLocation.getLocation by findCurrentLocation; a null location shows the
	 * "cannot locate you" message instead of fetching.
	 */
	public LocationResult locationResult = new LocationResult() {
		@Override
		public void gotLocation(Location location) {
			// Got the location!

			if (location != null) {

				SharedPreferences settings = getSharedPreferences("perfil", 0);

				// A missing "lasttime" defaults to now, so elapsed time is about zero and only the
				// empty-cache check can start a fetch: on first run tempcExt is also missing,
				// reads "0", and the request goes out.
				float lastUpdate = settings.getFloat("lasttime",
						System.currentTimeMillis());
				// "0" is the marker for no cached outdoor temperature; onPostExecute writes a real
				// value after a successful fetch.
				String temp = settings.getString("tempcExt", "0");

				// 10 min = 600000
				if (System.currentTimeMillis() - lastUpdate >= 600000
						|| temp.equals("0")) {

					// Request weather data
					new DownloadWebPageTask()
							.execute("http://api.openweathermap.org/data/2.5/weather?lat="
									+ location.getLatitude()
									+ "&lon="
									+ location.getLongitude()
									+ "&appid=YOUR_OPENWEATHERMAP_APP_ID");
				}

			} else {
				// No location available
				TextView txtCity = (TextView) findViewById(R.id.txtCityName);
				txtCity.setText(R.string.no_puedo_localizarte_has_activado_el_gps_);
			}

		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before any content is set, so these calls come ahead
		// of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_ext);

		final SharedPreferences firstRunSettings = getSharedPreferences(
				"localPreferences", 0);
		// The flag is cleared only by the close button, so opening the policy page or dismissing
		// the dialog leaves it to appear again on the next launch.
		if (firstRunSettings.getBoolean("isFirstRun", true)) {

			new AlertDialog.Builder(this)
					.setTitle("Cookies")
					.setMessage(getString(R.string.cookies))
					.setPositiveButton(getString(R.string.cookies_close),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									firstRunSettings.edit()
											.putBoolean("isFirstRun", false)
											.commit();
								}
							})
					.setNeutralButton(getString(R.string.cookies_more),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {

									// Opens the privacy policy page in whatever app handles
									// ACTION_VIEW for http URLs.
									String url = "http://www.thermo-vendor.example/politicadepriva.html";
									Intent i = new Intent(
											Intent.ACTION_VIEW);
									i.setData(Uri.parse(url));
									startActivity(i);
								}
							}).show();

		}

		// The banner is built in code, not in the layout, and is resumed, paused and destroyed
		// with the activity's lifecycle below.
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setBackgroundColor(getResources().getColor(
				android.R.color.black));

		// Find your layout and add it
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.mainView);

		// Full width, wrapped height, pinned to the bottom centre of mainView.
		LayoutParams lay = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lay.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		layout.addView(adView, lay);

		AdRequest adRequest = new AdRequest.Builder().build();

		// Request an ad
		adView.loadAd(adRequest);

		ImageButton btnSalir = (ImageButton) findViewById(R.id.imgBtnSalir);

		// The button bar and divider line are hidden before a screenshot so they are left out of
		// the image.
		layBotonera = (LinearLayout) findViewById(R.id.layBotonera);
		imgLinea = (ImageView) findViewById(R.id.imglinea);

		btnSalir.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ImageButton btnComp = (ImageButton) findViewById(R.id.imgBtnComp);
		btnComp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Share dialog with three buttons: Email (neutral) sends text plus image, social
				// networks (negative) sends only the image, and cancel (positive) closes it.
				alertDialog = new AlertDialog.Builder(MainActivityExt.this)
						.create();
				alertDialog.setTitle(getString(R.string.compartir));
				alertDialog.setMessage(getString(R.string.elige_la_forma_de_compartir));
				alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Email",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// The progress dialog and the view lookup run on the UI thread
								// before the worker thread starts.
								pd = ProgressDialog.show(MainActivityExt.this,
										"", getString(R.string.loading_));

								viewRoot = findViewById(R.id.mainView);
								final View v1 = viewRoot
										.getRootView();

								// Hidden views become visible again only in onResume, i.e. after
								// the share target returns control to this activity.
								layBotonera.setVisibility(View.GONE);
								imgLinea.setVisibility(View.GONE);

								// The worker thread draws the root view into a bitmap and writes
								// it as a PNG named by the current time into the public Pictures
								// directory. It then launches a send intent pointing at that file.
								new Thread() {
									public void run() {

										Bitmap bitmap = MainActivityExt.convertViewToBitmap(v1);
										File path = Environment
												.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
										SimpleDateFormat sdf = new SimpleDateFormat(
												"yyyyMMdd_HHmmss");
										String currentDateandTime = sdf
												.format(new Date());
										// Names use second precision, so two captures within one
										// second share a name and the second write replaces the
										// first file.
										File imageFile = new File(path,
												currentDateandTime + ".png");
										FileOutputStream fileOutPutStream = null;
										try {
											fileOutPutStream = new FileOutputStream(
													imageFile);
										} catch (FileNotFoundException e) {
											e.printStackTrace();
											pd.dismiss();
											return;
										}
										// PNG is lossless, so the quality argument of 80 has no
										// effect on the output.
										bitmap.compress(
												Bitmap.CompressFormat.PNG, 80,
												fileOutPutStream);
										try {
											fileOutPutStream.flush();
											fileOutPutStream.close();
										} catch (IOException e) {
											e.printStackTrace();
										}

										pd.dismiss();

										// The text joins the current readings; if no sensor event
										// has arrived yet, string concatenation inserts the text
										// "null" in their place.
										Intent shareIntent = new Intent(
												Intent.ACTION_SEND);
										shareIntent
												.setType("vnd.android.cursor.dir/email");
										shareIntent.putExtra(Intent.EXTRA_TEXT,
												getString(R.string.temperatura_ambiente_)
														+ temperaturaActual
														+ " "
														+ getString(R.string._y_humedad_relativa_)
														+ humedadActual
														+ " "
														+ getString(R.string.share_comp));
										shareIntent.putExtra(
												Intent.EXTRA_STREAM,
												Uri.fromFile(imageFile));
										shareIntent.putExtra(
												Intent.EXTRA_SUBJECT,
												getString(R.string.compartido_por_temperatura_ambiente_galaxy_s4));
										startActivity(shareIntent);

									}
								}.start();
							}
						});
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
						getString(R.string.redes_sociales),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								pd = ProgressDialog.show(MainActivityExt.this,
										"", getString(R.string.loading_));

								viewRoot = findViewById(R.id.mainView);
								final View v1 = viewRoot
										.getRootView();

								layBotonera.setVisibility(View.GONE);
								imgLinea.setVisibility(View.GONE);

								new Thread() {
									public void run() {

										// Same capture and save steps as the Email button, but the
										// intent carries only the image, typed image/png.
										Bitmap bitmap = MainActivityExt.convertViewToBitmap(v1);

										File path = Environment
												.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
										SimpleDateFormat sdf = new SimpleDateFormat(
												"yyyyMMdd_HHmmss");
										String currentDateandTime = sdf
												.format(new Date());
										File imageFile = new File(path,
												currentDateandTime + ".png");
										FileOutputStream fileOutPutStream = null;
										try {
											fileOutPutStream = new FileOutputStream(
													imageFile);
										} catch (FileNotFoundException e) {
											e.printStackTrace();
											pd.dismiss();
											return;
										}
										bitmap.compress(
												Bitmap.CompressFormat.PNG, 80,
												fileOutPutStream);
										try {
											fileOutPutStream.flush();
											fileOutPutStream.close();
										} catch (IOException e) {
											e.printStackTrace();
										}

										pd.dismiss();

										Intent shareIntent = new Intent(
												Intent.ACTION_SEND);
										shareIntent.setType("image/png");

										shareIntent.putExtra(
												Intent.EXTRA_STREAM,
												Uri.fromFile(imageFile));
										startActivity(shareIntent);

									}
								}.start();
							}
						});
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
						getString(R.string.cancelar),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

				alertDialog.show();
			}

		});

		ImageButton btnSettings = (ImageButton) findViewById(R.id.imgBtnConf);
		btnSettings.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// This activity finishes first, so it is not left on the back stack beneath
				// Settings.
				MainActivityExt.this.finish();

				Intent myIntent = new Intent();
				myIntent.setClass(MainActivityExt.this, Settings.class);
				startActivity(myIntent);

			}
		});

		ImageButton btnRefresh = (ImageButton) findViewById(R.id.btnRefreshApi);
		btnRefresh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Writing 100 as "lasttime" makes now minus 100 far above 600000 ms, so the next
				// gotLocation always fetches fresh weather.
				SharedPreferences settings = getSharedPreferences("perfil", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putFloat("lasttime", 100);
				editor.commit();

				TextView txtCity = (TextView) findViewById(R.id.txtCityName);
				TextView txtTempExt = (TextView) findViewById(R.id.txtTempExt);
				TextView txtHumExt = (TextView) findViewById(R.id.txtHumExt);

				// Placeholders stay until onPostExecute or an error message replaces them.
				txtCity.setText(R.string.buscando);
				txtTempExt.setText("--");
				txtHumExt.setText("--");

				findCurrentLocation();

			}
		});

		// Only the manager is obtained here; the sensors are attached in onResume.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		findCurrentLocation();

	}

	/**
	 * Readings are rounded to whole numbers. For example, 23.6 from the temperature sensor gives
	 * "24ºC", or with tipo true 9*23.6/5+32 = 74.48, which gives "74ºF".
	 */
	public void onSensorChanged(SensorEvent event) {

		NumberFormat formato = NumberFormat.getNumberInstance();
		formato.setMinimumFractionDigits(0);
		formato.setMaximumFractionDigits(0);

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Accelerometer readings are ignored

		} else if (event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE) {
			final TextView text = (TextView) findViewById(R.id.txtTemp);
			float[] values = event.values;

			if (tipo == true) {
				
				float faren = 9 * values[0] / 5 + 32;
				String fairen = formato.format(faren);
				temperaturaActual = (fairen + "ºF");
				text.setText(temperaturaActual);
				
			} else {

				String cent = formato.format(values[0]);
				temperaturaActual = (cent + "ºC");
				text.setText(temperaturaActual);

			}

		} else if (event.sensor.getType() == Sensor.TYPE_RELATIVE_HUMIDITY) {
			final TextView text = (TextView) findViewById(R.id.txtHum);
			float[] values = event.values;

			// A humidity of 45.2 is shown as "45 %".
			String hum = formato.format(values[0]);
			humedadActual = (hum + " %");
			text.setText(humedadActual);

		} else if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
			final TextView text = (TextView) findViewById(R.id.txtPressure);
			float[] values = event.values;

			// Pressure is shown as a bare whole number with no unit.
			String pres = formato.format(values[0]);
			presionActual = pres;
			text.setText(presionActual);

		}

	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Restores the button bar hidden for screenshots and registers the three environment sensors
	 * at normal delay, matching the single unregister in onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		adView.resume();

		layBotonera.setVisibility(View.VISIBLE);
		imgLinea.setVisibility(View.VISIBLE);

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
		boolean tipoPref = settings.getBoolean("tipo", false);

		// Here a missing timestamp defaults to 0, so any missing "lasttime" counts as stale.
		float lastUpdate = settings.getFloat("lasttime", 0);
		String tempcExt = settings.getString("tempcExt", "0");
		String tempfExt = settings.getString("tempfExt", "0");
		String humExt = settings.getString("humExt", "0");
		String icoExt = settings.getString("icoExt", "0");
		String lugar = settings.getString("lugar", "0");
		String urlApi = settings.getString("urlApi", "0");

		tipo = tipoPref;

		ImageView myImage = (ImageView) findViewById(R.id.imgFondo);

		// The background image is a bundled drawable when fotoLocal is true; otherwise the file at
		// fotoPath is decoded, falling back to the drawable if that file does not exist.
		if (fotoLocal == true) {

			myImage.setImageResource(fotoLocalPath);

		} else {

			if ((new File(fotoPath)).exists()) {
				Bitmap myBitmap = BitmapFactory.decodeFile(fotoPath);
				myImage.setImageBitmap(myBitmap);
			} else {

				myImage.setImageResource(fotoLocalPath);
			}

		}

		// A stale cache (10 min = 600000 ms) or no saved URL triggers a fetch from the saved URL,
		// which holds the coordinates of the last successful request.
		if (System.currentTimeMillis() - lastUpdate >= 600000
				|| urlApi.equals("0")) {

			// Request weather data
			new DownloadWebPageTask().execute(urlApi);

		} else {

			TextView txtCity = (TextView) findViewById(R.id.txtCityName);
			TextView txtTempExt = (TextView) findViewById(R.id.txtTempExt);
			TextView txtHumExt = (TextView) findViewById(R.id.txtHumExt);
			ImageView imgIco = (ImageView) findViewById(R.id.imgIcoWeather);

			// Only reachable when urlApi is not "0", because the fetch branch takes every "0"
			// case.
			if (urlApi.equals("0")) {

				txtCity.setText(R.string.buscando);

			} else {

				// The cached strings already carry their unit suffix, so they are shown as stored.
				if (tipo == true) {

					txtTempExt.setText(tempfExt);
					
				} else {

					txtTempExt.setText(tempcExt);
					

				}
				txtCity.setText(lugar);
				txtHumExt.setText(humExt);

				// The icon code becomes a drawable name such as "ico" plus the code; getIdentifier
				// returns 0 when no such drawable exists.
				int resID = getResources().getIdentifier("ico" + icoExt,
						"drawable", getPackageName());
				imgIco.setImageResource(resID);

			}

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		adView.pause();
		// A single call removes this listener from every sensor registered in onResume.
		sensorManager.unregisterListener(this);
	}

	/**
	 * Draws the view at its current laid-out size into an RGB_565 bitmap, which has no alpha and
	 * uses two bytes per pixel. Any exception, such as createBitmap rejecting a zero width or
	 * height, is swallowed and null is returned.
	 */
	public static Bitmap convertViewToBitmap(View view) {
		Bitmap bitmap = null;

		try {
			bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			view.draw(canvas);
		} catch (Exception e) {
		}

		return bitmap;
	}

	/**
	 * When getLocation returns true, the result arrives later through locationResult; false means
	 * no location source could start, so the GPS message is shown at once.
	 */
	private void findCurrentLocation() {

		// Start polling the location
		if (!myLocation.getLocation(this, locationResult)) {
			// Device GPS off
			TextView txtCity = (TextView) findViewById(R.id.txtCityName);
			txtCity.setText(R.string.no_puedo_localizarte_has_activado_el_gps_);
		}

	}

	@Override
	public void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this activity directly and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			MainActivityExt.this.finish();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * doInBackground runs the HTTP request and parsing off the UI thread; onPostExecute then
	 * updates views and preferences on the UI thread.
	 */
	private class DownloadWebPageTask extends
			AsyncTask<String, Void, HashMap<String, String>> {

		@Override
		protected HashMap<String, String> doInBackground(String... url) {

			// Result keys are temp (Celsius text), hum, lugar (city and country), cod (icon code)
			// and loc (request URL).
			HashMap<String, String> jsonOut = new HashMap<String, String>();
			HttpGet httpget;

			// Each URL is fetched in turn, and a later one overwrites an earlier one's keys;
			// callers here pass exactly one.
			for (String surl : url) {

				httpget = new HttpGet(surl);

				// Connecting may take up to 10 s and each wait for data up to 15 s before the
				// request throws.
				HttpParams httpParameters = new BasicHttpParams();
				// Set the timeout in milliseconds until a connection is
				// established.
				int timeoutConnection = 10000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT)
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 15000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				// Initiate GET request
				DefaultHttpClient httpClient = new DefaultHttpClient(
						httpParameters);
				try {

					HttpResponse response = httpClient.execute(httpget);
					InputStream in = response.getEntity().getContent();
					InputStreamReader isr = new InputStreamReader(in);
					StringBuilder sb = new StringBuilder();
					int read = 0;
					char[] buff = new char[1024];

					// Reads the body in 1024-char chunks until read returns -1 at end of stream.
					while ((read = isr.read(buff)) != -1) {
						sb.append(buff, 0, read);
					}

					// Transform SB into JSONObject
					JSONObject jobj = new JSONObject(sb.toString());
					JSONArray weatherArr = jobj.getJSONArray("weather");
					JSONObject mainObj = jobj.getJSONObject("main");
					JSONObject sysObj = jobj.getJSONObject("sys");

					// Process temperature
					// temperature is returned in Kelvin
					double temp = Double.parseDouble(mainObj
							.getString("temp"));
					// Converts Kelvin to Celsius, e.g. 296.15 K becomes about 23.
					temp -= 273.15;
					jsonOut.put("temp", temp + "");

					// Process humidity
					jsonOut.put("hum", mainObj.getString("humidity"));

					// Process place
					jsonOut.put("lugar",
							jobj.getString("name") + ", "
									+ sysObj.getString("country"));

					// Process weather
					jsonOut.put("cod",
							weatherArr.getJSONObject(0).getString("icon"));

					// Storing the URL lets onResume refetch the same coordinates without a new
					// location lookup.
					jsonOut.put("loc", surl);

				} catch (Exception e) {

					// Any network or JSON failure is printed and the loop continues; keys put
					// before the failure stay in the map.
					e.printStackTrace();

				}

			}

			return jsonOut;

		}

		@Override
		protected void onPostExecute(HashMap<String, String> result) {

			NumberFormat formato = NumberFormat.getNumberInstance();
			formato.setMinimumFractionDigits(0);
			formato.setMaximumFractionDigits(0);

			TextView txtCity = (TextView) findViewById(R.id.txtCityName);
			TextView txtTempExt = (TextView) findViewById(R.id.txtTempExt);
			TextView txtHumExt = (TextView) findViewById(R.id.txtHumExt);
			ImageView imgIco = (ImageView) findViewById(R.id.imgIcoWeather);

			// A missing "temp" key is treated as a failed fetch, and nothing is cached in that
			// case.
			if (result.get("temp") == null) {

				// Mostrar error
				txtCity.setText(R.string.error_temp);

			} else {

				String cent;

				// Converts the Celsius text for display; 23.0 gives 9*23/5+32 = 73.4, shown as
				// "73ºF".
				if (tipo == true) {
					float faren = 9f
							* Float.parseFloat(result.get("temp")) / 5f + 32f;
					cent = formato.format(faren);
					txtTempExt.setText(cent + "ºF");

				} else {

					cent = formato.format(Float.parseFloat(result.get("temp")));
					txtTempExt.setText(cent + "ºC");

				}
				txtCity.setText(result.get("lugar"));
				txtHumExt.setText(result.get("hum") + " %");
				int resID = getResources().getIdentifier(
						"ico" + result.get("cod"), "drawable",
						getPackageName());
				imgIco.setImageResource(resID);

				// Both units are cached whatever tipo is, so a later unit change can redraw from
				// the cache in onResume without refetching.
				SharedPreferences settings = getSharedPreferences("perfil", 0);
				SharedPreferences.Editor editor = settings.edit();
				// The fetch time restarts the ten-minute window checked in gotLocation and
				// onResume.
				editor.putFloat("lasttime", System.currentTimeMillis());
				editor.putString("icoExt", result.get("cod"));
				cent = formato.format(Float.parseFloat(result.get("temp")));
				editor.putString("tempcExt", cent + "ºC");
				float faren = 9f
						* Float.parseFloat(result.get("temp")) / 5f + 32f;
				cent = formato.format(faren);
				editor.putString("tempfExt", cent + "ºF");
				editor.putString("humExt", result.get("hum") + " %");
				editor.putString("urlApi", result.get("loc"));
				editor.putString("lugar", result.get("lugar"));
				editor.commit();

			}

		}
	}

	/**
	 * True only when an active network exists and reports itself connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

}
