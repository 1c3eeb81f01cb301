/*
 * Robolectric tests of MainActivityExt's screen actions: sharing a screenshot by e-mail or to
 * social networks, a share whose picture cannot be saved, cancelling the share dialog, the cookies
 * notice, and the exit and back keys. The first start in each test shows the cookies notice, so
 * share() closes it with its positive button before it opens the share dialog. Sharing finishes on
 * another thread, so shared() polls for the started intent instead of reading it at once.
 */
package com.dalvirex.termometro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import room.temperature.thermometer.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityExtTest {

    /** Presses a button of the newest dialog; the dialog hands the click on through the looper. */
    private static void press(int button) {
        // Idling the main looper runs the queued click handler before the caller makes its
        // assertions.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Closes the cookies notice, opens the share dialog and presses one of its buttons. */
    private static void share(Activity screen, int button) {
        press(DialogInterface.BUTTON_POSITIVE);
        screen.findViewById(R.id.imgBtnComp).performClick();
        press(button);
    }

    /** Waits for the share thread to hand its intent on. */
    private static Intent shared(Activity screen) throws InterruptedException {
        Intent intent = null;
        // Polls every 25 ms, up to 200 times (about 5 seconds), and stops at the first started
        // activity. It returns null if none was started.
        for (int i = 0; i < 200 && intent == null; i++) {
            Thread.sleep(25);
            intent = shadowOf(screen).getNextStartedActivity();
        }
        // Idling afterwards lets any work that the share queued on the main thread run before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void emailSharesTheScreenshotWithTheReadingsAndSubject() throws Exception {
        ActivityController<MainActivityExt> controller =
                Robolectric.buildActivity(MainActivityExt.class).setup();
        MainActivityExt screen = controller.get();
        share(screen, DialogInterface.BUTTON_NEUTRAL);
        // The button bar is hidden while the share is in progress. It is checked again after the
        // pause and resume below.
        assertEquals(View.GONE, screen.findViewById(R.id.layBotonera).getVisibility());

        Intent intent = shared(screen);
        File png = new File(((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                png.getParentFile());
        // The saved PNG is as wide as the window's decor view, so the screenshot spans the
        // window's full width.
        assertEquals(screen.getWindow().getDecorView().getWidth(), ImageIO.read(png).getWidth());
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT)
                .startsWith(screen.getString(R.string.temperatura_ambiente_)));
        assertEquals(screen.getString(R.string.compartido_por_temperatura_ambiente_galaxy_s4),
                intent.getStringExtra(Intent.EXTRA_SUBJECT));

        // Pausing and then resuming the screen must bring the button bar back.
        controller.pause().resume();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layBotonera).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void socialNetworksShareThePngAlone() throws Exception {
        Activity screen = Robolectric.setupActivity(MainActivityExt.class);
        share(screen, DialogInterface.BUTTON_NEGATIVE);
        Intent intent = shared(screen);
        // The negative button shares the image alone: its type is image/png, the file exists, and
        // there is no text.
        assertEquals("image/png", intent.getType());
        assertTrue(new File(((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());
        assertNull(intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Puts a folder where each picture of the next minute would be written. */
    static void blockPictures(String extension) {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Picture names have one-second resolution. Making a directory for each of the next 60
        // seconds (now, now + 1 s, and so on up to now + 59 s) means any save within that minute
        // finds a directory where its file should go.
        long now = new Date().getTime();
        for (int second = 0; second < 60; second++)
            new File(pictures, new SimpleDateFormat("yyyyMMdd_HHmmss")
                    .format(new Date(now + second * 1000L)) + extension).mkdir();
    }

    @Test
    public void aShareThatCannotBeSavedEndsItsProgressAndSharesNothing() throws Exception {
        blockPictures(".png");
        Activity screen = Robolectric.setupActivity(MainActivityExt.class);
        press(DialogInterface.BUTTON_POSITIVE);
        // Both the e-mail share (neutral button) and the social share (negative button) are tried.
        // Each one must close its progress dialog and start no activity.
        for (int button : new int[] {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
            screen.findViewById(R.id.imgBtnComp).performClick();
            press(button);
            Dialog progress = ShadowDialog.getLatestDialog();
            // Polls up to 200 times at 25 ms each, idling the looper every time so that a
            // dismissal queued on the main thread can run.
            for (int i = 0; i < 200 && progress.isShowing(); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertFalse(progress.isShowing());
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
    }

    @Test
    public void cancelClosesTheShareDialog() {
        Activity screen = Robolectric.setupActivity(MainActivityExt.class);
        share(screen, DialogInterface.BUTTON_POSITIVE);
        // Here the share dialog's positive button is its cancel, so no dialog is left showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void theCookiesNoticeShowsUntilClosed() {
        Activity screen = Robolectric.setupActivity(MainActivityExt.class);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.cookies), shadowOf(notice).getMessage());
        // The neutral button opens the privacy page, and the notice appears again on the next
        // start. Only the positive button stops it from showing.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("http://www.thermo-vendor.example/politicadepriva.html",
                shadowOf(screen).getNextStartedActivity().getDataString());

        Robolectric.setupActivity(MainActivityExt.class);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);

        // Resetting forgets earlier dialogs, so a null latest dialog proves that the new start
        // showed none.
        ShadowAlertDialog.reset();
        Robolectric.setupActivity(MainActivityExt.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void exitAndBackCloseTheScreens() {
        Activity screen = Robolectric.setupActivity(MainActivityExt.class);
        screen.findViewById(R.id.imgBtnSalir).performClick();
        assertTrue(screen.isFinishing());

        screen = Robolectric.setupActivity(MainActivityExt.class);
        // The back key must be consumed, so onKeyDown returns true, and it must finish the screen.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(screen.isFinishing());

        // MainActivity's exit button finishes that screen in the same way.
        screen = Robolectric.setupActivity(MainActivity.class);
        screen.findViewById(R.id.imgBtnSalir).performClick();
        assertTrue(screen.isFinishing());
    }
}
