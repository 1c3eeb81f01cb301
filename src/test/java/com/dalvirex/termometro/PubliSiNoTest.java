/*
 * Tests of PubliSiNo's buttons and progress bar, reading the events it sends from the log lines
 * under the "Tracker" tag. Yes shows the web layout and hides the question without finishing the
 * screen. No, Close and Back each finish the screen and send their own event.
 */
package com.dalvirex.termometro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

import room.temperature.thermometer.R;

@RunWith(RobolectricTestRunner.class)
public class PubliSiNoTest {

    private Activity screen;

    @Before
    public void setUp() {
        screen = Robolectric.setupActivity(PubliSiNo.class);
    }

    private String lastEvent() {
        // The newest log entry is last in the list, so it holds the event of the action just
        // performed. With no entries, get throws.
        List<LogItem> hits = ShadowLog.getLogsForTag("Tracker");
        return hits.get(hits.size() - 1).msg;
    }

    @Test
    public void yesShowsTheWebPageAndSendsItsEvent() {
        screen.findViewById(R.id.btn_yes).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.webLay).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.webQuestion).getVisibility());
        assertTrue(lastEvent().contains("action=Click Yes"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void noCloseAndBackFinishAndSendTheirEvents() {
        screen.findViewById(R.id.btn_no).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(lastEvent().contains("action=Click No"));

        // A fresh screen is used for each action because the previous one has already finished.
        screen = Robolectric.setupActivity(PubliSiNo.class);
        screen.findViewById(R.id.btnClose).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(lastEvent().contains("action=Click Close"));

        screen = Robolectric.setupActivity(PubliSiNo.class);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        assertTrue(lastEvent().contains("action=Click back button"));
    }

    @Test
    public void theProgressBarGoesAtFullProgress() {
        WebView web = (WebView) screen.findViewById(R.id.webView);
        View progress = screen.findViewById(R.id.progressBar);
        // The chrome client is driven directly: at 60 the bar stays visible, and at 100 it is
        // hidden.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 60);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());
    }
}
