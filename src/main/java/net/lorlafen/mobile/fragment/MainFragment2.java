package net.lorlafen.mobile.fragment;

import android.view.View;

import androidx.fragment.app.Fragment;

import f.u.d.g_2;

import java.util.HashMap;

import net.lorlafen.mobile.bridge.WebEventListener;

public class MainFragment2 extends Fragment {
    private HashMap viewCache;

    private WebEventListener eventListener;

    protected View contentsView;

    protected final void setContentsView(View view) {
        g_2.c(view, "<set-?>");
        this.contentsView = view;
    }

    public void setEventListener(WebEventListener eventListner) {
        g_2.c(eventListner, "eventListner");
        this.eventListener = eventListner;
    }

    @Override
    public void o0() {
        super.o0();
        clearViewCache();
    }

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    protected final View getContentsView() {
        View view = this.contentsView;
        if (view == null) {
            g_2.j("contentsView");
        }
        return view;
    }

    protected final WebEventListener getEventListener() {
        return this.eventListener;
    }
}
