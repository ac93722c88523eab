package net.lorlafen.mobile.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import f.u.d.g_2;

import java.util.HashMap;

public final class WebFragment extends MainFragment {
    private HashMap viewCache;

    public static final Companion companion = new Companion(null);

    @Override
    public View l0(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        g_2.c(layoutInflater, "inflater");
        super.l0(layoutInflater, viewGroup, bundle);
        View mainView = getMainView();
        return mainView;
    }

    @Override
    public void o0() {
        super.o0();
        clearViewCache();
    }

    @Override
    public void h0(Bundle bundle) {
        super.h0(bundle);
    }

    @Override
    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(f.u.d.e_2 marker) {
            this();
        }
    }
}
