/*
 * Screen that guards the app with a password read from the "properties_app" file. If a password is
 * set and the "passwordUnlocked" preference still holds its default, the screen shows the password
 * form. Otherwise it goes straight to the splash screen. A correct entry starts the splash screen
 * and stores the unlock, so later starts skip the form. A wrong one shows an alert whose OK button
 * clears the field.
 */
package com.brideno.masterproject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideno.core.LVATabUtilities;
import com.brideno.core.R;

import java.util.Map;

public class LVAPasswordScreen extends Activity
{
	private double labelTopMargin;
	String password, labelText;
	TextView label;
	EditText textField;
	Button button;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Map<String, String> properties = LVATabUtilities.readPropertiesFile("properties_app");
		Log.d("BRIDENO", "Calling activity - " + getCallingActivity());

		if (properties.get("Password") != null && PreferenceManager.getDefaultSharedPreferences(this).
				getString("passwordUnlocked", "passwordNotEntered") == "passwordNotEntered")
		{
			setContentView(R.layout.activity_password_screen);

			label = (TextView) findViewById(R.id.textView1);
			textField = (EditText) findViewById(R.id.editText1);
			button = (Button) findViewById(R.id.button1);

			// This is a fraction of the screen height, and it must be set before
			// setPositionAndSize reads it.
			labelTopMargin = 0.33;
			labelText = "Please enter your password";
			password = properties.get("Password");


			// This call needs the label, its text and the margin fraction assigned above, so it
			// stays after them.
			setPositionAndSize();

		} else {
			Intent myIntent = new Intent(LVAPasswordScreen.this,
					LVASplashScreen.class);
			// Clearing the task makes the splash screen the root of a fresh task, so Back doesn't
			// return to this screen.
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(myIntent);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without adding any menu items.
		return true;
	}


    public void verifyPassword(View pressedButton)
    {

    	// `textField` and `password` are only assigned in the locked branch of onCreate, where the
    	// form is shown.
    	if ( textField.getText().toString().equals(password))
    	{

    		Intent myIntent = new Intent(LVAPasswordScreen.this,
    				LVASplashScreen.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(myIntent);

			// The write is applied in the background; any stored value other than the default
			// makes onCreate skip the form.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("passwordUnlocked", "true").apply();
    	} else {
    		new AlertDialog.Builder(this, 5)
            .setTitle("Sorry, wrong password")
            .setMessage("Please try again")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) { 
                	// Clearing the field leaves it empty for the next try.
                	textField.setText("");
                }
             })
            .show();
    	}

    }


    @SuppressLint("NewApi")
	public void setPositionAndSize()
    {
    	int [] screenSize = LVATabUtilities.getScreenSize();
    	int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];

    	// set loginPanel
        LinearLayout loginPanel = (LinearLayout) findViewById(R.id.loginPanel);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) loginPanel.getLayoutParams();
        // For example, a screen 1920 px high gives round(0.33 × 1920) = round(633.6) = a top
        // margin of 634 px.
        params.topMargin = (int) Math.round(labelTopMargin * (double) screenHeight);
        loginPanel.setLayoutParams(params);
        
    	label.setTextColor(Color.parseColor("#FFFFFF"));
    	label.setText(labelText);

    }

}
