package com.brideno.masterproject;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Splash step of properties_app apps, started by LVAPasswordScreen. MainActivity shows the launch
 * image itself (displaySplashScreen), so this screen hands on to MainActivity and closes.
 */
public class LVASplashScreen extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		startActivity(new Intent(LVASplashScreen.this, MainActivity.class));
		finish();
	}
}
