/*
 * Opens MainActivity as soon as it is created and finishes itself, so the back button does not
 * return to this screen.
 */
package com.draladex.MailCloud.SpeedTestAPP;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(mainIntent);
        finish();

    }
}
