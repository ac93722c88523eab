/*
 * Camera scanning screen that returns its outcome to the caller through setResult. onCreate builds
 * the toolbar, tab buttons and a CodeScanner. A decoded code finishes with the text under "qrcode"
 * and the "qtype" extra echoed back. The "my QR" and "my card" buttons instead finish with an
 * "openMyQR" or "openMyCard" flag. Back closes the screen without setting a result. The camera
 * lifecycle follows the activity: preview starts in onResume and resources are released in
 * onPause. The codeScanner field must therefore be assigned in onCreate before either runs.
 */
package net.lorlafen.mobile.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.zxing.Result;

import com.budiyev.android.codescanner.AutoFocusMode;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.budiyev.android.codescanner.ErrorCallback;
import com.budiyev.android.codescanner.ScanMode;

import icon.font.drawable.IconDrawable;

import kotlin.jvm.internal.Intrinsics;

import net.lorlafen.mobile.MainActivity;
import net.lorlafen.mobile.R;

public final class QRActivity extends AppCompatActivity {
    private final String tag = "QRActivity";
    /**
     * Assigned in onCreate. Every read throws UninitializedPropertyAccessException if it is still
     * null.
     */
    private CodeScanner codeScanner;
    /**
     * Set from the "qtype" launch extra, or "" when that extra is absent, and copied unchanged
     * into the scan result.
     */
    private String qrType = "";

    /**
     * Static accessor so the view click listener can reach the scanner. It throws instead of
     * returning null.
     */
    public static final CodeScanner getCodeScanner(QRActivity activity) {
        CodeScanner scanner = activity.codeScanner;
        if (scanner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("codeScanner");
        }

        return scanner;
    }

    public final String getQrType() {
        return this.qrType;
    }

    @Override
    public void onBackPressed() {
        // No setResult call, so the caller receives RESULT_CANCELED with no data.
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_qr);
        // The default action bar is hidden first, then the layout's toolbar is installed as the
        // support action bar. The bar is fetched again because it now wraps that toolbar.
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        this.setSupportActionBar((Toolbar) this.findViewById(R.id.my_toolbar));
        actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
        }

        String type = this.getIntent().getStringExtra("qtype");
        if (type == null) {
            type = "";
        }

        this.qrType = type;
        // Locks the screen to portrait while scanning.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        IconDrawable drawable_left_arrow = new IconDrawable(this, R.string.fa_chevron_left_solid, true, false);
        drawable_left_arrow.setIconSize(24.0F);
        drawable_left_arrow.setIconColor(ContextCompat.getColor(this, R.color.color_text));
        View backView = this.findViewById(R.id.btn_toolbar_back);
        Intrinsics.checkNotNullExpressionValue(backView, "findViewById(R.id.btn_toolbar_back)");
        ImageButton backButton = (ImageButton) backView;
        backButton.setImageDrawable(drawable_left_arrow);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                QRActivity.this.finish();
            }
        });

        Drawable scanDrawable = ContextCompat.getDrawable(this, R.drawable.drawable_icon_qr_sacn);
        if (scanDrawable == null) {
            Intrinsics.throwNpe();
        }

        // mutate gives this drawable its own state, so the tint below does not change other users
        // of the same resource.
        Drawable drawable_scan_icon = scanDrawable.mutate();
        Intrinsics.checkNotNullExpressionValue(drawable_scan_icon, "ContextCompat.getDrawabl…sacn\n        )!!.mutate()");
        drawable_scan_icon.setTint(ContextCompat.getColor(this, R.color.color_text_highlight));
        // The scan button is styled as the active tab and gets no click listener.
        View view = this.findViewById(R.id.btn_qr_scan);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.btn_qr_scan)");
        Button scanButton = (Button) view;
        scanButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable_scan_icon, null, null);
        scanButton.setTextColor(ContextCompat.getColor(this, R.color.color_text_highlight));
        view = this.findViewById(R.id.btn_my_qr);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.btn_my_qr)");
        ((Button) view).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Intent intent = new Intent(QRActivity.this, MainActivity.class);
                intent.putExtra("openMyQR", "1");
                QRActivity.this.setResult(RESULT_OK, intent);
                QRActivity.this.finish();
            }
        });
        view = this.findViewById(R.id.btn_my_card);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.btn_my_card)");
        ((Button) view).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Intent intent = new Intent(QRActivity.this, MainActivity.class);
                intent.putExtra("openMyCard", "1");
                QRActivity.this.setResult(RESULT_OK, intent);
                QRActivity.this.finish();
            }
        });

        CodeScannerView scannerView = (CodeScannerView) this.findViewById(R.id.scanner_view);
        this.codeScanner = new CodeScanner(this, scannerView);
        this.codeScanner.setCamera(-1);
        CodeScanner scanner = this.codeScanner;
        if (scanner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("codeScanner");
        }

        // All supported barcode formats are decoded, not only QR codes.
        scanner.setFormats(CodeScanner.ALL_FORMATS);
        scanner = this.codeScanner;
        if (scanner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("codeScanner");
        }

        scanner.setAutoFocusMode(AutoFocusMode.CONTINUOUS);
        scanner = this.codeScanner;
        if (scanner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("codeScanner");
        }

        // Single mode stops scanning after one decode. The tap listener on the scanner view
        // restarts the preview with startPreview.
        scanner.setScanMode(ScanMode.SINGLE);
        scanner = this.codeScanner;
        if (scanner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("codeScanner");
        }

        scanner.setAutoFocusEnabled(true);
        scanner = this.codeScanner;
        if (scanner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("codeScanner");
        }

        scanner.setFlashEnabled(false);
        scanner = this.codeScanner;
        if (scanner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("codeScanner");
        }

        scanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public final void onDecoded(final Result it) {
                Intrinsics.checkNotNullParameter(it, "it");
                // The library may call back off the main thread, so building the result and
                // finishing are posted to the UI thread.
                QRActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        // For example, opened with qtype "A" and a scan of "hello", the caller
                        // gets qrcode="hello" and qtype="A".
                        Intent intent = new Intent(QRActivity.this, MainActivity.class);
                        Result result = it;
                        Intrinsics.checkNotNullExpressionValue(result, "it");
                        intent.putExtra("qrcode", result.getText());
                        intent.putExtra("qtype", QRActivity.this.getQrType());
                        QRActivity.this.setResult(RESULT_OK, intent);
                        QRActivity.this.finish();
                    }
                });
            }
        });
        scanner = this.codeScanner;
        if (scanner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("codeScanner");
        }

        // Camera errors only show a long toast with the exception message; the activity stays open
        // so the user can tap to retry.
        scanner.setErrorCallback(new ErrorCallback() {
            @Override
            public final void onError(final Exception it) {
                Intrinsics.checkNotNullParameter(it, "it");
                QRActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(QRActivity.this, "Camera initialization error: " + it.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        // Tapping the camera view restarts the preview, for example after an error or after single
        // mode has stopped scanning.
        scannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                QRActivity.getCodeScanner(QRActivity.this).startPreview();
            }
        });
    }

    @Override
    protected void onPause() {
        CodeScanner scanner = this.codeScanner;
        if (scanner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("codeScanner");
        }

        // Releasing here means the camera is not held while the screen is in the background;
        // onResume reacquires it.
        scanner.releaseResources();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CodeScanner scanner = this.codeScanner;
        if (scanner == null) {
            Intrinsics.throwUninitializedPropertyAccessException("codeScanner");
        }

        // onResume always follows onCreate, so the scanner exists here; startPreview opens the
        // camera and begins decoding.
        scanner.startPreview();
    }
}
