/*
 * Robolectric tests of Settings: the unit and mode buttons, choosing a background, gallery and
 * camera photos passed through the crop screen, the banner, the back button, and how often an
 * interstitial is shown. Every choice lands in the shared "perfil" preferences, and several tests
 * then start MainActivity or MainActivityExt to check that the screen shows it. image() reads
 * which drawable resource an ImageView shows, and interstitialsShown() counts log lines under the
 * "InterstitialAd" tag.
 */
package com.dalvirex.termometro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.ImageView;

import eu.janmuller.android.simplecropimage.CropImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import room.temperature.thermometer.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SharedPreferences perfil;
    private Settings settings;

    @Before
    public void setUp() {
        perfil = RuntimeEnvironment.getApplication().getSharedPreferences("perfil", 0);
        settings = Robolectric.setupActivity(Settings.class);
    }

    private int image(Activity activity, int id) {
        // Returns the resource id that the view's drawable was created from, which is how the
        // tests tell a button's plain image from its _off version.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int interstitialsShown() {
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }

    @Test
    public void unitsAndModeChangePerfilAndTheirButtons() {
        // Choosing a unit and a mode switches the buttons' images: the chosen button shows its
        // plain drawable and the other shows its _off drawable.
        settings.findViewById(R.id.btnFaren).performClick();
        settings.findViewById(R.id.btn_ext).performClick();
        assertTrue(perfil.getBoolean("tipo", false));
        assertTrue(perfil.getBoolean("external", false));
        assertEquals(R.drawable.fahrenheit, image(settings, R.id.btnFaren));
        assertEquals(R.drawable.celsius_off, image(settings, R.id.btnCelc));
        assertEquals(R.drawable.btn_ext, image(settings, R.id.btn_ext));
        assertEquals(R.drawable.btn_sensor_off, image(settings, R.id.btn_sensor));

        settings.findViewById(R.id.btnCelc).performClick();
        settings.findViewById(R.id.btn_sensor).performClick();
        assertFalse(perfil.getBoolean("tipo", true));
        assertFalse(perfil.getBoolean("external", true));
        assertEquals(R.drawable.celsius, image(settings, R.id.btnCelc));
        assertEquals(R.drawable.btn_sensor, image(settings, R.id.btn_sensor));
    }

    @Test
    public void aChosenBackgroundIsKeptMarkedAndShown() {
        // Choosing background 3 stores its full-size drawable f03, marks its thumbnail with f03p
        // and turns the other thumbnails off. Both main screens then show f03.
        settings.findViewById(R.id.btn_f3).performClick();
        assertEquals(R.drawable.f03, perfil.getInt("fotoLocalPath", 0));
        assertEquals(R.drawable.f03p, image(settings, R.id.btn_f3));
        assertEquals(R.drawable.f01p_off, image(settings, R.id.btn_f1));
        assertEquals(R.drawable.f05p_off, image(settings, R.id.btn_f5));
        assertEquals(R.drawable.f03, image(Robolectric.setupActivity(MainActivity.class), R.id.imgFondo));
        assertEquals(R.drawable.f03, image(Robolectric.setupActivity(MainActivityExt.class), R.id.imgFondo));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aGalleryPhotoIsCroppedSavedAndShown() throws Exception {
        // 400 x 300, red with a green middle 200 wide: the 9:16 crop about the centre keeps only
        // the middle 168, all green.
        BufferedImage picture = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 400, 300);
        g.setColor(Color.GREEN);
        g.fillRect(100, 0, 200, 300);
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        ImageIO.write(picture, "png", picked);

        // The gallery button starts an ACTION_PICK for a result. The test answers with the
        // picture's file URI, as a gallery would.
        settings.findViewById(R.id.btn_gal).performClick();
        IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));

        IntentForResult crop = shadowOf(settings).getNextStartedActivityForResult();
        // A real CropImage activity runs the crop request, and its result code and intent are
        // handed back to Settings as the crop's result.
        CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        shadowOf(settings).receiveResult(crop.intent, shadowOf(cropImage).getResultCode(),
                shadowOf(cropImage).getResultIntent());

        // The cropped photo is saved at 1080 × 1920 in the public pictures directory, and
        // fotoLocal is set to false.
        File saved = new File(perfil.getString("fotoPath", ""));
        assertFalse(perfil.getBoolean("fotoLocal", true));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                saved.getParentFile());
        BufferedImage jpeg = ImageIO.read(saved);
        assertEquals(1080, jpeg.getWidth());
        assertEquals(1920, jpeg.getHeight());
        // A pixel 5 in from the left edge and halfway down is green, so the red sides fell outside
        // the crop.
        Color edge = new Color(jpeg.getRGB(5, 960));
        assertTrue(edge.getGreen() > 200 && edge.getRed() < 60);

        Activity screen = Robolectric.setupActivity(MainActivity.class);
        ImageView fondo = (ImageView) screen.findViewById(R.id.imgFondo);
        // MainActivity now shows the saved photo, decoded at its full width of 1080.
        assertEquals(1080, ((BitmapDrawable) fondo.getDrawable()).getBitmap().getWidth());

        // With the file gone, the screens fall back to the stored drawable, which is f01 by
        // default.
        saved.delete();
        assertEquals(R.drawable.f01, image(Robolectric.setupActivity(MainActivityExt.class), R.id.imgFondo));
    }

    /** The device's media scanner, which Android asks when a camera intent names a file. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Returns a Bundle whose EXTRA_STREAM is a file URI for the path passed as arg.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * The remaining ContentProvider methods are required overrides that return empty answers.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aCameraPhotoGoesToTheCrop() throws Exception {
        // The provider is registered under the media authority before the camera button is
        // pressed.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        settings.findViewById(R.id.btn_camara).performClick();
        IntentForResult capture = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera answers with no data, so Settings must use the output file it named itself.
        // That file is handed to the crop as image-path.
        shadowOf(settings).receiveResult(capture.intent, Activity.RESULT_OK, null);

        Intent crop = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        assertEquals(output.getPath(), crop.getStringExtra("image-path"));

        // A crop that cannot be saved leaves the chosen background as it was.
        ImageIO.write(new BufferedImage(9, 16, BufferedImage.TYPE_INT_RGB), "png", new File(output.getPath()));
        // Directories named like the next minute's .jpg files keep the cropped picture from being
        // saved.
        MainActivityExtTest.blockPictures(".jpg");
        // The crop intent itself is passed back as the result data. After the failed save,
        // fotoLocal stays true and Settings stays open.
        shadowOf(settings).receiveResult(crop, Activity.RESULT_OK, crop);
        assertTrue(perfil.getBoolean("fotoLocal", true));
        assertFalse(settings.isFinishing());
    }

    @Test
    public void theBannerOpensItsMarketAddress() {
        settings.findViewById(R.id.btnBanner).performClick();
        // The banner opens a market: details address.
        assertEquals("market://details?id=sensor.temperature.thermometer",
                shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void backOpensTheMainScreenOfTheChosenMode() {
        // With external set, back goes to MainActivityExt, finishes Settings and shows one
        // interstitial.
        perfil.edit().putBoolean("external", true).commit();
        settings.findViewById(R.id.btn_volver).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(MainActivityExt.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, interstitialsShown());
    }

    @Test
    public void theInterstitialShowsOnCallsZeroToFifteenThatAreMultiplesOfThree() {
        int expected = 0;
        for (int call = 0; call < 20; call++) {
            // Call 0 goes through the back key and counts as the first showing. The later calls
            // invoke displayInterstitial directly.
            if (call == 0)
                settings.onKeyDown(KeyEvent.KEYCODE_BACK,
                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            else
                settings.displayInterstitial();
            // Showings are expected at calls 0, 3, 6, 9, 12 and 15, six in all. Calls 16 to 19
            // show none.
            if (call % 3 == 0 && call <= 15)
                expected++;
            assertEquals("call " + call, expected, interstitialsShown());
        }
    }
}
