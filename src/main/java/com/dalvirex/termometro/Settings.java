/*
 * Lets the user pick the temperature unit, the sensor or external source, and a background
 * picture. Every choice is stored in the perfil shared preferences, and setBtns redraws the toggle
 * buttons from those values after each write. A custom picture comes from the camera or the
 * gallery; either is first written to one temp file, then cropped by CropImage, and the result is
 * saved as a timestamped JPEG in the public Pictures folder. Its path goes into fotoPath and
 * fotoLocal is cleared. Leaving the screen runs displayInterstitial, which counts calls in a
 * separate preference file.
 */
package com.dalvirex.termometro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import room.temperature.thermometer.R;

public class Settings extends Activity {
	private ImageButton btnCel, btnFaren, btnF1, btnF2, btnF3, btnF4, btnF5, btnRadioGaleria, btnSensor, btnExt;
	private InterstitialAd interstitial;
	private File mFileTemp;
	final int CAMERA_CAPTURE = 1;
	final int PIC_CROP = 2;	

	public static final String TAG = "MainActivity";
	/**
	 * These request codes tell apart the three results handled in onActivityResult; the gallery
	 * and camera results both lead on to the crop request.
	 */
	public static final int REQUEST_CODE_GALLERY      = 0x1;
	public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
	public static final int REQUEST_CODE_CROP_IMAGE   = 0x3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this runs ahead of the
		// layout.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		interstitial = new InterstitialAd(Settings.this);
		interstitial.setAdUnitId("YOUR_AD_UNIT_ID");
		// The ad loads asynchronously; displayInterstitial checks isLoaded, so nothing is shown or
		// counted until loading finishes.
		interstitial.loadAd(new AdRequest.Builder().build());
		
		// This one file is shared by the whole picture flow: the camera writes here, a gallery
		// pick is copied here, CropImage gets this path, and the final bitmap is decoded from it.
		mFileTemp = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg");
		
		btnCel= (ImageButton) findViewById(R.id.btnCelc);
		btnFaren = (ImageButton) findViewById(R.id.btnFaren);
		
		btnCel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SharedPreferences settings = getSharedPreferences("perfil", 0);
				SharedPreferences.Editor editor = settings.edit();
				// A false tipo is drawn by setBtns as the lit celsius image, which is also the
				// default when nothing is stored.
				editor.putBoolean("tipo", false);
				editor.commit();
				setBtns();
			}
		});

		btnFaren.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SharedPreferences settings = getSharedPreferences("perfil", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("tipo", true);
				editor.commit();
				setBtns();
			}
		});
		
		btnF1 = (ImageButton) findViewById(R.id.btn_f1);
		btnF2 = (ImageButton) findViewById(R.id.btn_f2);
		btnF3 = (ImageButton) findViewById(R.id.btn_f3);
		btnF4 = (ImageButton) findViewById(R.id.btn_f4);
		btnF5 = (ImageButton) findViewById(R.id.btn_f5);
		btnRadioGaleria = (ImageButton) findViewById(R.id.btn_radio_gal);
		
		ImageButton banner = (ImageButton) findViewById(R.id.btnBanner);
		banner.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Intent.ACTION_VIEW);
		    	i.setData(Uri.parse("market://details?id=sensor.temperature.thermometer"));
		    	startActivity(i);
			}
		});
		
		btnF1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SharedPreferences settings = getSharedPreferences("perfil", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("fotoLocal", true);
				// The preset is stored as its drawable resource id, which setBtns matches against
				// the five preset ids.
				editor.putInt("fotoLocalPath", R.drawable.f01);
				editor.commit();
				setBtns();
			}
		});
		
		btnF2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SharedPreferences settings = getSharedPreferences("perfil", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("fotoLocal",true);
				editor.putInt("fotoLocalPath", R.drawable.f02);
				editor.commit();
				setBtns();
			}
		});
		
		btnF3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SharedPreferences settings = getSharedPreferences("perfil", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("fotoLocal",true);
				editor.putInt("fotoLocalPath", R.drawable.f03);
				editor.commit();
				setBtns();
			}
		});
		
		btnF4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SharedPreferences settings = getSharedPreferences("perfil", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("fotoLocal",true);
				editor.putInt("fotoLocalPath", R.drawable.f04);
				editor.commit();
				setBtns();
			}
		});
		
		btnF5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SharedPreferences settings = getSharedPreferences("perfil", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("fotoLocal",true);
				editor.putInt("fotoLocalPath", R.drawable.f05);
				editor.commit();
				setBtns();
			}
		});
		
		ImageButton btn_camara = (ImageButton) findViewById(R.id.btn_camara);
		btn_camara.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				takePicture();
			}
		});
		
		ImageButton btn_volver = (ImageButton) findViewById(R.id.btn_volver);
		btn_volver.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				   finish();
				   SharedPreferences settings = getSharedPreferences("perfil", 0);
					boolean external = settings.getBoolean("external", false);
					Intent lIntent = new Intent();
					// The external flag set by btnExt or btnSensor decides which main screen opens
					// next.
					if(external){
						lIntent.setClass(Settings.this, MainActivityExt.class);
					}else{
						lIntent.setClass(Settings.this, MainActivity.class);
					}
					startActivity(lIntent);
					displayInterstitial();
					finish();
			}
		});
		
		ImageButton btn_gallery = (ImageButton) findViewById(R.id.btn_gal);
		btn_gallery.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openGallery();
			}
		});
		
		btnSensor = (ImageButton) findViewById(R.id.btn_sensor);
		btnExt = (ImageButton) findViewById(R.id.btn_ext);
		
		btnSensor.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				SharedPreferences settings = getSharedPreferences("perfil", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("external", false);
				editor.commit();
				setBtns();
			}
		});
		
		btnExt.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				SharedPreferences settings = getSharedPreferences("perfil", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("external", true);
				editor.commit();
				setBtns();
			}
		});
		
		// Draws the stored choices once at start, since the click handlers only redraw after a
		// change.
		setBtns();		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
		boolean enviado = false;
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Returning true marks back as handled, so the default handling does not close the
			// activity here; the key only advances the interstitial counter.
			enviado = true;
			displayInterstitial();
		}
		else
			enviado = super.onKeyDown(keyCode, event);
	
        return enviado;
    }
	
	private void setBtns() {
		SharedPreferences settings = getSharedPreferences("perfil", 0);
		boolean tipo = settings.getBoolean("tipo", false);
		boolean fotoLocal = settings.getBoolean("fotoLocal",true);
		boolean external = settings.getBoolean("external", false);
		// When nothing is stored, the defaults are Celsius, the sensor source, and preset f01
		// marked as the local picture.
		int fotoLocalPath= settings.getInt("fotoLocalPath", R.drawable.f01);
		
		if (tipo) {
			btnCel.setImageResource(R.drawable.celsius_off);
			btnFaren.setImageResource(R.drawable.fahrenheit);
		
		} else {
			btnCel.setImageResource(R.drawable.celsius);
			btnFaren.setImageResource(R.drawable.fahrenheit_off);
		}
		
		if(external){
			btnSensor.setImageResource(R.drawable.btn_sensor_off);
			btnExt.setImageResource(R.drawable.btn_ext);			
		}else{
			btnSensor.setImageResource(R.drawable.btn_sensor);
			btnExt.setImageResource(R.drawable.btn_ext_off);
		}
		
		// A camera or gallery picture clears fotoLocal. Then only the gallery radio is drawn lit,
		// and the five preset buttons keep whatever images they already had.
		if(fotoLocal)
		{
			btnRadioGaleria.setImageResource(R.drawable.radio_galeria_off);
			
			// Exactly one preset is drawn lit. A stored id that matches none of the five cases
			// changes none of the preset buttons.
			switch(fotoLocalPath)
			{
			case R.drawable.f01: 
				btnF1.setImageResource(R.drawable.f01p);
				btnF2.setImageResource(R.drawable.f02p_off);
				btnF3.setImageResource(R.drawable.f03p_off);
				btnF4.setImageResource(R.drawable.f04p_off);
				btnF5.setImageResource(R.drawable.f05p_off);
				break;
			case R.drawable.f02: 
				btnF2.setImageResource(R.drawable.f02p);
				btnF1.setImageResource(R.drawable.f01p_off);
				btnF3.setImageResource(R.drawable.f03p_off);
				btnF4.setImageResource(R.drawable.f04p_off);
				btnF5.setImageResource(R.drawable.f05p_off);
				break;
			case R.drawable.f03: 
				btnF1.setImageResource(R.drawable.f01p_off);
				btnF2.setImageResource(R.drawable.f02p_off);
				btnF3.setImageResource(R.drawable.f03p);
				btnF4.setImageResource(R.drawable.f04p_off);
				btnF5.setImageResource(R.drawable.f05p_off);
				break;
			case R.drawable.f04: 
				btnF1.setImageResource(R.drawable.f01p_off);
				btnF2.setImageResource(R.drawable.f02p_off);
				btnF3.setImageResource(R.drawable.f03p_off);
				btnF4.setImageResource(R.drawable.f04p);
				btnF5.setImageResource(R.drawable.f05p_off);
				break;
			case R.drawable.f05: 
				btnF1.setImageResource(R.drawable.f01p_off);
				btnF2.setImageResource(R.drawable.f02p_off);
				btnF3.setImageResource(R.drawable.f03p_off);
				btnF4.setImageResource(R.drawable.f04p_off);
				btnF5.setImageResource(R.drawable.f05p);
				break;	
			}
		}
		else
			btnRadioGaleria.setImageResource(R.drawable.radio_galeria);
	}
	
	
	private void startCropImage() {
		Intent intent = new Intent(this, CropImage.class);
		// After the crop, onActivityResult decodes the bitmap from mFileTemp rather than from a
		// path returned by the crop screen.
		intent.putExtra("image-path", mFileTemp.getPath());
		intent.putExtra("scale", true);

		// 1080 by 1920 is a 9:16 portrait ratio, and the output is asked for at that same size.
		intent.putExtra("aspectX", 1080);
		intent.putExtra("aspectY", 1920);
		intent.putExtra("outputX", 1080);
		intent.putExtra("outputY", 1920);

		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}
	
	private void takePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		try {
			Uri mImageCaptureUri = Uri.fromFile(mFileTemp);
			// The camera writes the full image into the temp file, so the result intent's data is
			// not read; that case goes straight to cropping.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,mImageCaptureUri);
			intent.putExtra("return-data", false);
			startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
		}
		catch (ActivityNotFoundException e) {
			// When no camera app is installed, the failure is only logged and the user sees
			// nothing.
			Log.d(TAG, "cannot take picture", e);
		}
	}
	
	private void openGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
    }
	
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed result returns here, before super.onActivityResult is reached.
		if (resultCode != RESULT_OK) 
			return;
		
		Bitmap bitmap;
		switch(requestCode)
		{
			case REQUEST_CODE_GALLERY:
	            try {
	                // The picked content URI is copied into the temp file because CropImage is
	                // given a file path, not a URI.
	                InputStream inputStream = getContentResolver().openInputStream(data.getData());
	                FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
	                copyStream(inputStream, fileOutputStream);
	                fileOutputStream.close();
	                inputStream.close();
	                startCropImage();
	            } 
	            catch (Exception e) {
	                Log.e(TAG, "Error while creating temp file", e);
	            }
	            break;
	        case REQUEST_CODE_TAKE_PICTURE:
	            startCropImage();
	            break;
			case REQUEST_CODE_CROP_IMAGE:
	            // A null image-path is taken to mean the crop returned no picture, so nothing is
	            // saved.
	            String path = data.getStringExtra("image-path");
	            if (path == null)
	                return;
	            
	            bitmap = BitmapFactory.decodeFile(mFileTemp.getPath());
	            
	            File path2 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	            SimpleDateFormat sdf  = new SimpleDateFormat("yyyyMMdd_HHmmss");
	            String currentDateandTime = sdf.format(new Date());
	            
	            // The name is the current time to the second, so the file lands directly in the
	            // public Pictures folder.
	            File imageFile = new File(path2,currentDateandTime+".jpg");
	            FileOutputStream fileOutPutStream  = null;
	            try {
					fileOutPutStream = new FileOutputStream(imageFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return;
				}
	            // Quality 100 is the highest JPEG setting.
	            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutPutStream);
	            try {
					fileOutPutStream.flush();
					fileOutPutStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	            
	            SharedPreferences settings = getSharedPreferences("perfil", 0);
				SharedPreferences.Editor editor = settings.edit();
				// Storing fotoPath and clearing fotoLocal switches the background to the custom
				// picture; the activity then closes without returning through btn_volver.
				editor.putString("fotoPath", imageFile.getPath());
				editor.putBoolean("fotoLocal", false);
				editor.commit();
				finish();
			}
			// This is reached after the gallery and camera cases and after the crop case finishes.
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void displayInterstitial() {
	    if (interstitial.isLoaded()) {
	    	// Only show the ad on every third call, up to the sixth showing
	    	SharedPreferences settings = getSharedPreferences("AdContador", 0);  
		    int contador = settings.getInt("gameAd",0);
		    // For example, a stored 0 shows the ad and saves 1; calls at 1 and 2 only count; 3
		    // shows again. From 16 on the ad is never shown. The counter advances only when an ad
		    // is loaded.
		    if(contador==0 || contador==3 || contador==6 || contador==9 || contador==12 || contador==15)
		    	interstitial.show();
		    SharedPreferences.Editor editor = settings.edit();
			editor.putInt("gameAd", ++contador);
			editor.commit();
			
	    }
	}
	
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
        // The data is copied in 1 KB chunks until read returns -1 at end of stream. Neither stream
        // is closed here, so the caller must close both.
        byte[] buffer = new byte[1024];  
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }	
}
