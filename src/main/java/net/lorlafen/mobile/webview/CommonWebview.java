/*
 * Subclasses the platform WebView and adds no behaviour of its own.
 */
package net.lorlafen.mobile.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public final class CommonWebview extends WebView {
    /**
     * Layout inflation from XML calls this two-argument constructor.
     */
    public CommonWebview(Context ctx, AttributeSet attr) {
        super(ctx, attr);
    }
}
