// Stand-in for the code-scanner library (com.budiyev:code-scanner, not served here): error callback.
package com.budiyev.android.codescanner;

public interface ErrorCallback {
    void onError(Exception error);
}
