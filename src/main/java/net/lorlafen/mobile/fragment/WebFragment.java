/*
 * Web-page fragment whose onCreateView returns the content view held by its superclass chain,
 * instead of building its own. It also clears its own view cache when the view is destroyed.
 */
package net.lorlafen.mobile.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class WebFragment extends MainFragment {
    private HashMap viewCache;

    /**
     * Empty holder with no members.
     */
    public static final Companion companion = new Companion(null);

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        // The superclass result is discarded; this call is kept for its effects, and the view
        // returned is whatever getContentsView holds afterwards.
        super.onCreateView(layoutInflater, viewGroup, bundle);
        return getContentsView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears this class's own viewCache field, which is separate from any field of the same
        // name in a superclass.
        clearViewCache();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
