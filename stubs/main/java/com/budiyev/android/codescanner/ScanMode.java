// Stand-in for the code-scanner library (com.budiyev:code-scanner, not served here): scan modes.
package com.budiyev.android.codescanner;

public enum ScanMode {
    SINGLE,
    CONTINUOUS,
    PREVIEW
}
