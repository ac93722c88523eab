// Stand-in for the code-scanner library (com.budiyev:code-scanner, not served here): the preview view,
// an empty frame since there is no camera to preview.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CodeScannerView extends FrameLayout {
    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
