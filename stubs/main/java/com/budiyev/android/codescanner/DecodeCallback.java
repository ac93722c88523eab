// Stand-in for the code-scanner library (com.budiyev:code-scanner, not served here): decode callback.
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(Result result);
}
