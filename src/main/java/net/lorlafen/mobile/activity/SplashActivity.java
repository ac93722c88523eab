package net.lorlafen.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import f.u.d.g_2;

import net.lorlafen.mobile.MainActivity;
import net.lorlafen.mobile.R;
import net.lorlafen.mobile.chat.DeviceUtil;

public final class SplashActivity extends AppCompatActivity {
    private final String tag = "SplashActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_splash);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.l();
        }

        Intent intent = this.getIntent();
        Bundle dataExtras = null;
        if ((intent != null ? intent.getExtras() : null) != null) {
            Intent currentIntent = this.getIntent();
            if (currentIntent == null) {
                g_2.g();
            }

            Bundle extras = currentIntent.getExtras();
            if (extras == null) {
                g_2.g();
            }

            for (String key : extras.keySet()) {
                currentIntent = this.getIntent();
                if (currentIntent == null) {
                    g_2.g();
                }

                Bundle keyExtras = currentIntent.getExtras();
                if (keyExtras == null) {
                    g_2.g();
                }

                Log.d("ONCREATE EXTRA", "Key: ," + key + " Value: " + keyExtras.get(key));
            }

            DeviceUtil deviceUtil = DeviceUtil.INSTANCE;
            Context applicationContext = this.getApplicationContext();
            g_2.b(applicationContext, "applicationContext");
            SharedPreferences.Editor preferences = deviceUtil.getPreferencesEditor(applicationContext);
            Intent typeIntent = this.getIntent();
            Bundle typeExtras;
            if (typeIntent != null) {
                typeExtras = typeIntent.getExtras();
            } else {
                typeExtras = null;
            }

            if (typeExtras == null) {
                g_2.g();
            }

            Object pushType = typeExtras.get("PUSH_TYPE");
            typeIntent = this.getIntent();
            if (typeIntent != null) {
                dataExtras = typeIntent.getExtras();
            }

            if (dataExtras == null) {
                g_2.g();
            }

            Object typeData = dataExtras.get("PUSH_TYPE_DATA");
            if (pushType != null) {
                preferences.putString("PUSH_TYPE", pushType.toString());
                preferences.putString("PUSH_TYPE_DATA", String.valueOf(typeData));
            }

            Log.d("MainActivity", "onCreate Push Type: " + pushType + ", typeData: " + typeData);
            preferences.commit();
        }

        this.startActivity(new Intent(this, MainActivity.class));
        this.finish();
    }
}
