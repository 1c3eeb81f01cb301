/*
 * Robolectric tests of how MainActivityExt locates the device through MyLocation and shows the
 * outside weather for that place. A local HTTP server is started once for the class and stopped
 * after it. Each test enables only GPS, runs background tasks inline, and uses the "perfil"
 * preferences that the app reads. fixAt simulates a GPS fix and idles the main looper so that its
 * result is on screen before the assertions. The cached readings in the preferences decide whether
 * a new request is made.
 */
package com.dalvirex.termometro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import room.temperature.thermometer.R;
import weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityExtWeatherTest {

    private static final String MADRID_URL =
            "http://api.openweathermap.org/data/2.5/weather?lat=40.4&lon=-3.7&appid=x";
    private static HttpServer server;
    private ShadowLocationManager locations;
    private SharedPreferences perfil;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 80 matches the default port of the http addresses that the screen requests, none of
        // which name a port.
        server = WeatherServer.start(80);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        // A US locale fixes number formatting so that the expected strings below match.
        Locale.setDefault(Locale.US);
        // AsyncTask work runs synchronously on the calling thread, so each request has finished
        // before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Activity.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        perfil = RuntimeEnvironment.getApplication().getSharedPreferences("perfil", 0);
    }

    private void fixAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        // Idling delivers the simulated fix to MyLocation's listener on the main looper and runs
        // everything that follows from it.
        locations.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aFixShowsAndCachesTheNearestPlacesWeather() {
        Activity screen = Robolectric.setupActivity(MainActivityExt.class);
        fixAt(40.5, -3.6);
        assertEquals("Madrid, ES", text(screen, R.id.txtCityName));
        assertEquals("21ºC", text(screen, R.id.txtTempExt));
        assertEquals("40 %", text(screen, R.id.txtHumExt));
        ImageView icon = (ImageView) screen.findViewById(R.id.imgIcoWeather);
        assertEquals(R.drawable.ico01d, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Both units are cached. 21ºC gives 9·21/5 + 32 = 69.8, which is stored rounded as "70ºF".
        assertEquals("21ºC", perfil.getString("tempcExt", null));
        assertEquals("70ºF", perfil.getString("tempfExt", null));
        assertEquals("01d", perfil.getString("icoExt", null));
        assertEquals("Madrid, ES", perfil.getString("lugar", null));
        // The cached request address is built from the fix's coordinates, 40.5 and -3.6.
        assertEquals("http://api.openweathermap.org/data/2.5/weather?lat=40.5&lon=-3.6"
                + "&appid=YOUR_OPENWEATHERMAP_APP_ID", perfil.getString("urlApi", null));
    }

    @Test
    public void showsFahrenheitWhenTipoIsSet() {
        // With tipo set to true, the outside temperature is shown in ºF.
        perfil.edit().putBoolean("tipo", true).commit();
        Activity screen = Robolectric.setupActivity(MainActivityExt.class);
        fixAt(59.9, 10.7);
        assertEquals("Oslo, NO", text(screen, R.id.txtCityName));
        assertEquals("27ºF", text(screen, R.id.txtTempExt));
    }

    @Test
    public void aFreshCacheIsShownWithoutANewRequest() {
        // lasttime is now and urlApi matches the request for a fix at 40.4, -3.7. The screen
        // therefore shows these cached values instead of making a new request.
        perfil.edit().putFloat("lasttime", System.currentTimeMillis()).putString("urlApi", MADRID_URL)
                .putString("lugar", "Cached, XX").putString("tempcExt", "5ºC")
                .putString("humExt", "10 %").putString("icoExt", "50n").commit();
        Activity screen = Robolectric.setupActivity(MainActivityExt.class);
        fixAt(40.4, -3.7);
        assertEquals("Cached, XX", text(screen, R.id.txtCityName));
        assertEquals("5ºC", text(screen, R.id.txtTempExt));
        assertEquals("10 %", text(screen, R.id.txtHumExt));
    }

    @Test
    public void refreshMarksTheCacheOldAndAsksAgain() {
        Activity screen = Robolectric.setupActivity(MainActivityExt.class);
        fixAt(40.4, -3.7);
        screen.findViewById(R.id.btnRefreshApi).performClick();
        // Refresh sets lasttime to 100, far in the past, so the cache counts as old. The place and
        // temperature show placeholders until the next fix arrives.
        assertEquals(100f, perfil.getFloat("lasttime", 0), 0f);
        assertEquals(screen.getString(R.string.buscando), text(screen, R.id.txtCityName));
        assertEquals("--", text(screen, R.id.txtTempExt));
        // A new fix at a different place is then requested and shown.
        fixAt(51.5, -0.1);
        assertEquals("London, GB", text(screen, R.id.txtCityName));
    }

    @Test
    public void aFailedRequestShowsTheError() {
        // A cached address with no coordinates makes the startup request fail, and the place field
        // shows the error text.
        perfil.edit().putString("urlApi", "http://api.openweathermap.org/data/2.5/weather?appid=x")
                .commit();
        Activity screen = Robolectric.setupActivity(MainActivityExt.class);
        assertEquals(screen.getString(R.string.error_temp), text(screen, R.id.txtCityName));
    }

    @Test
    public void noEnabledProviderShowsTheGpsTextAtOnce() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Only create() runs here. With no provider enabled, the GPS text must already be shown,
        // without waiting.
        Activity screen = Robolectric.buildActivity(MainActivityExt.class).create().get();
        assertEquals(screen.getString(R.string.no_puedo_localizarte_has_activado_el_gps_),
                text(screen, R.id.txtCityName));
    }

    @Test
    public void noFixWithinTheWaitShowsTheGpsText() {
        Activity screen = Robolectric.setupActivity(MainActivityExt.class);
        // Waiting WAIT_MS with no fix and no last-known location makes MyLocation's timeout report
        // a null location, which the screen shows as the GPS text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MyLocation.WAIT_MS));
        assertEquals(screen.getString(R.string.no_puedo_localizarte_has_activado_el_gps_),
                text(screen, R.id.txtCityName));
    }

    @Test
    public void noFixWithinTheWaitUsesTheNewestLastKnownLocation() {
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location older = new Location(LocationManager.GPS_PROVIDER);
        older.setLatitude(59.9);
        older.setLongitude(10.7);
        older.setTime(1000);
        Location newer = new Location(LocationManager.NETWORK_PROVIDER);
        newer.setLatitude(51.5);
        newer.setLongitude(-0.1);
        newer.setTime(2000);
        // The last-known times are 1000 for GPS (Oslo) and 2000 for network (London). Since 2000 >
        // 1000, MyLocation's timeout picks the network location, so London is shown.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, older);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, newer);
        Activity screen = Robolectric.setupActivity(MainActivityExt.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MyLocation.WAIT_MS));
        assertEquals("London, GB", text(screen, R.id.txtCityName));
    }
}
