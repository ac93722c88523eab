package net.lorlafen.mobile.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import c.c.c.q;

import com.budiyev.android.codescanner.AutoFocusMode;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.budiyev.android.codescanner.ErrorCallback;
import com.budiyev.android.codescanner.ScanMode;

import f.u.d.g_2;

import net.lorlafen.mobile.MainActivity;
import net.lorlafen.mobile.R;

public final class QRActivity extends AppCompatActivity {
    private final String tag = "QRActivity";
    private CodeScanner codeScanner;
    private String qrType = "";

    public static final CodeScanner getCodeScanner(QRActivity activity) {
        CodeScanner scanner = activity.codeScanner;
        if (scanner == null) {
            g_2.j("codeScanner");
        }

        return scanner;
    }

    public final String getQrType() {
        return this.qrType;
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_qr);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.l();
        }

        this.setSupportActionBar((Toolbar) this.findViewById(R.id.my_toolbar));
        actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.t(true);
        }

        String type = this.getIntent().getStringExtra("qtype");
        if (type == null) {
            type = "";
        }

        this.qrType = type;
        this.setRequestedOrientation(1);

        d.a.a.b_2 drawable_left_arrow = new d.a.a.b_2(this, R.string.fa_chevron_left_solid, true, false);
        drawable_left_arrow.g(24.0F);
        drawable_left_arrow.e(b.h.e.a_2.d(this, R.color.color_text));
        View backView = this.findViewById(R.id.btn_toolbar_back);
        g_2.b(backView, "findViewById(R.id.btn_toolbar_back)");
        ImageButton backButton = (ImageButton) backView;
        backButton.setImageDrawable(drawable_left_arrow);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                QRActivity.this.finish();
            }
        });

        Drawable scanDrawable = b.h.e.a_2.f(this, R.drawable.drawable_icon_qr_sacn);
        if (scanDrawable == null) {
            g_2.g();
        }

        Drawable drawable_scan_icon = scanDrawable.mutate();
        g_2.b(drawable_scan_icon, "ContextCompat.getDrawabl…sacn\n        )!!.mutate()");
        drawable_scan_icon.setTint(b.h.e.a_2.d(this, R.color.color_text_highlight));
        View view = this.findViewById(R.id.btn_qr_scan);
        g_2.b(view, "findViewById(R.id.btn_qr_scan)");
        Button scanButton = (Button) view;
        scanButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable_scan_icon, null, null);
        scanButton.setTextColor(b.h.e.a_2.d(this, R.color.color_text_highlight));
        view = this.findViewById(R.id.btn_my_qr);
        g_2.b(view, "findViewById(R.id.btn_my_qr)");
        ((Button) view).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Intent intent = new Intent(QRActivity.this, MainActivity.class);
                intent.putExtra("openMyQR", "1");
                QRActivity.this.setResult(-1, intent);
                QRActivity.this.finish();
            }
        });
        view = this.findViewById(R.id.btn_my_card);
        g_2.b(view, "findViewById(R.id.btn_my_card)");
        ((Button) view).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Intent intent = new Intent(QRActivity.this, MainActivity.class);
                intent.putExtra("openMyCard", "1");
                QRActivity.this.setResult(-1, intent);
                QRActivity.this.finish();
            }
        });

        CodeScannerView scannerView = (CodeScannerView) this.findViewById(R.id.scanner_view);
        this.codeScanner = new CodeScanner(this, scannerView);
        this.codeScanner.a0(-1);
        CodeScanner scanner = this.codeScanner;
        if (scanner == null) {
            g_2.j("codeScanner");
        }

        scanner.f0(CodeScanner.a);
        scanner = this.codeScanner;
        if (scanner == null) {
            g_2.j("codeScanner");
        }

        scanner.setAutoFocusMode(AutoFocusMode.CONTINUOUS);
        scanner = this.codeScanner;
        if (scanner == null) {
            g_2.j("codeScanner");
        }

        scanner.setScanMode(ScanMode.SINGLE);
        scanner = this.codeScanner;
        if (scanner == null) {
            g_2.j("codeScanner");
        }

        scanner.X(true);
        scanner = this.codeScanner;
        if (scanner == null) {
            g_2.j("codeScanner");
        }

        scanner.d0(false);
        scanner = this.codeScanner;
        if (scanner == null) {
            g_2.j("codeScanner");
        }

        scanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public final void onDecoded(final q it) {
                g_2.c(it, "it");
                QRActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        Intent intent = new Intent(QRActivity.this, MainActivity.class);
                        q result = it;
                        g_2.b(result, "it");
                        intent.putExtra("qrcode", result.f());
                        intent.putExtra("qtype", QRActivity.this.getQrType());
                        QRActivity.this.setResult(-1, intent);
                        QRActivity.this.finish();
                    }
                });
            }
        });
        scanner = this.codeScanner;
        if (scanner == null) {
            g_2.j("codeScanner");
        }

        scanner.setErrorCallback(new ErrorCallback() {
            @Override
            public final void onError(final Exception it) {
                g_2.c(it, "it");
                QRActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(QRActivity.this, "Camera initialization error: " + it.getMessage(), 1).show();
                    }
                });
            }
        });
        scannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                QRActivity.getCodeScanner(QRActivity.this).h0();
            }
        });
    }

    @Override
    protected void onPause() {
        CodeScanner scanner = this.codeScanner;
        if (scanner == null) {
            g_2.j("codeScanner");
        }

        scanner.T();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CodeScanner scanner = this.codeScanner;
        if (scanner == null) {
            g_2.j("codeScanner");
        }

        scanner.h0();
    }
}
