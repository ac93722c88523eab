/*
 * Launch screen that stores push-notification data from the starting intent in shared preferences,
 * then opens MainActivity and finishes itself. Only when the intent carries extras does it log
 * every key and read PUSH_TYPE and PUSH_TYPE_DATA. It writes both only when PUSH_TYPE is present,
 * using the editor from DeviceUtil. The preferences are committed before MainActivity is started.
 */
package net.lorlafen.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import kotlin.jvm.internal.Intrinsics;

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
            actionBar.hide();
        }

        Intent intent = this.getIntent();
        Bundle dataExtras = null;
        // A plain launch with no extras skips straight to starting MainActivity.
        if ((intent != null ? intent.getExtras() : null) != null) {
            Intent currentIntent = this.getIntent();
            if (currentIntent == null) {
                Intrinsics.throwNpe();
            }

            Bundle extras = currentIntent.getExtras();
            if (extras == null) {
                Intrinsics.throwNpe();
            }

            // Logs every extra as a key and value pair for debugging.
            for (String key : extras.keySet()) {
                currentIntent = this.getIntent();
                if (currentIntent == null) {
                    Intrinsics.throwNpe();
                }

                Bundle keyExtras = currentIntent.getExtras();
                if (keyExtras == null) {
                    Intrinsics.throwNpe();
                }

                Log.d("ONCREATE EXTRA", "Key: ," + key + " Value: " + keyExtras.get(key));
            }

            DeviceUtil deviceUtil = DeviceUtil.INSTANCE;
            Context applicationContext = this.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
            SharedPreferences.Editor preferences = deviceUtil.getPreferencesEditor(applicationContext);
            Intent typeIntent = this.getIntent();
            Bundle typeExtras;
            if (typeIntent != null) {
                typeExtras = typeIntent.getExtras();
            } else {
                typeExtras = null;
            }

            if (typeExtras == null) {
                Intrinsics.throwNpe();
            }

            Object pushType = typeExtras.get("PUSH_TYPE");
            typeIntent = this.getIntent();
            if (typeIntent != null) {
                dataExtras = typeIntent.getExtras();
            }

            if (dataExtras == null) {
                Intrinsics.throwNpe();
            }

            Object typeData = dataExtras.get("PUSH_TYPE_DATA");
            // With no PUSH_TYPE, nothing is written and any earlier stored values remain.
            // String.valueOf turns missing data into the text "null": PUSH_TYPE=3 with no data
            // stores "3" and "null".
            if (pushType != null) {
                preferences.putString("PUSH_TYPE", pushType.toString());
                preferences.putString("PUSH_TYPE_DATA", String.valueOf(typeData));
            }

            Log.d("MainActivity", "onCreate Push Type: " + pushType + ", typeData: " + typeData);
            // commit writes synchronously, so the values are saved before MainActivity is launched
            // below.
            preferences.commit();
        }

        this.startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the splash screen from the back stack, so Back from MainActivity does
        // not return here.
        this.finish();
    }
}
