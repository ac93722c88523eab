// Stand-in for the code-scanner library (com.budiyev:code-scanner, not served here): focus modes.
package com.budiyev.android.codescanner;

public enum AutoFocusMode {
    SAFE,
    CONTINUOUS
}
