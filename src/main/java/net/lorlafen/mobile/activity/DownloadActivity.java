/*
 * An activity with no behavior beyond what AppCompatActivity supplies.
 */
package net.lorlafen.mobile.activity;

import androidx.appcompat.app.AppCompatActivity;

public final class DownloadActivity extends AppCompatActivity {
}
