/*
 * Defines an app-compat button meant to be inflated from XML layouts; it requires a non-null
 * context and otherwise behaves as the base button does.
 */
package net.lorlafen.mobile.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import kotlin.jvm.internal.Intrinsics;

public final class MainTopMenuButton extends AppCompatButton {
    private final String tag;

    public MainTopMenuButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkNotNullParameter(context, "ctx");
        this.tag = "MainTopMenuButton";
    }
}
