/*
 * Shows a yes/no question in front of a web page that starts loading in the background, and
 * records each choice as an analytics event. onCreate starts the page load right away, with the
 * app's package name as a query value, and wires the buttons. Yes swaps the question layout for
 * the web layout. No, close and the back key each send an event and finish the activity. An inner
 * chrome client passes load progress to the progress bar through setValue and hides the bar when
 * loading completes.
 */
package com.dalvirex.termometro;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import room.temperature.thermometer.R;

public class PubliSiNo extends Activity{
	private WebView webView;
	private ProgressBar progress;
	public Tracker tracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publi_sino);
		// Every click and key handler sends through this tracker, so it is created before any of
		// them is wired.
		tracker = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X");
		
		webView = (WebView) findViewById(R.id.webView);
        webView.setWebChromeClient(new MyWebChromeClient());
        progress = (ProgressBar) findViewById(R.id.progressBar);
        progress.setMax(100);
        String pack = getApplicationContext().getPackageName();
        // The page is requested once per app, with this package name as the i query value.
        String url = "http://www.appmaker.example/app/index.php?n=1&i="+pack;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        progress.setProgress(0);
        
        final RelativeLayout webViewLy = (RelativeLayout) findViewById(R.id.webLay);
        final RelativeLayout questionLy = (RelativeLayout) findViewById(R.id.webQuestion);
		
		ImageButton btnYes = (ImageButton) findViewById(R.id.btn_yes);
		btnYes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("Publi").setAction("Click Yes").build());
				// The page has been loading since onCreate, so it may already be complete when Yes
				// first makes its layout visible.
				webViewLy.setVisibility(View.VISIBLE);
		        questionLy.setVisibility(View.GONE);
			}
		});
		
		ImageButton btnNo = (ImageButton) findViewById(R.id.btn_no);
		btnNo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("Publi").setAction("Click No").build());
				finish();
			}
		});
		
		ImageButton close = (ImageButton) findViewById(R.id.btnClose);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("Publi").setAction("Click Close").build());
				finish();
			}
		});		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			tracker.send(new HitBuilders.EventBuilder().setCategory("Publi").setAction("Click back button").build());
			finish();
		}
        // After finish the back key still goes to the default handler, so the event is passed on
        // rather than consumed here.
        return super.onKeyDown(keyCode, event);
    }

	private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            setValue(newProgress);
            super.onProgressChanged(view, newProgress);
            // Progress 100 means the page finished loading, so the bar is hidden.
            if(newProgress == 100)
            	progress.setVisibility(View.GONE);
        }
    }
     
    /**
     * this.progress is the bar field; the int parameter of the same name hides it.
     */
    public void setValue(int progress) {
        this.progress.setProgress(progress);
    }
}
