package net.lorlafen.mobile.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.f_2;

import f.u.d.g_2;

public final class MainTopMenuButton extends f_2 {
    private final String tag;

    public MainTopMenuButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        g_2.c(context, "ctx");
        this.tag = "MainTopMenuButton";
    }
}
