/*
 * Shows a splash layout for two seconds, then opens MainActivityExt when the "external" flag in
 * "perfil" is true and MainActivity otherwise. It finishes itself, so back does not return to the
 * splash.
 */
package com.dalvirex.termometro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;

import room.temperature.thermometer.R;

public class MySplashScreen extends Activity {

    private CountDownTimer lTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.splashscreen);

        // Runs 2000 ms in total; the 1000 ms ticks do nothing.
        lTimer = new CountDownTimer(2000, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                closeScreen();
            }
        }.start();

    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onFinish from starting the next activity after this one has been
        // destroyed.
        lTimer.cancel();
        super.onDestroy();
    }

    private void closeScreen() {
        Intent lIntent = new Intent();

        SharedPreferences settings = getSharedPreferences("perfil", 0);
        boolean external = settings.getBoolean("external", false);

        if(external == true){

            lIntent.setClass(MySplashScreen.this, MainActivityExt.class);


        } else {

            lIntent.setClass(MySplashScreen.this, MainActivity.class);

        }


        startActivity(lIntent);
        finish();
    }

}
