/*
 * Base class for fragments that keep a root content view and a WebEventListener, through which
 * subclasses send web actions upward. The content view must be set with setContentsView before
 * getContentsView is called, or that getter throws.
 */
package net.lorlafen.mobile.fragment;

import android.view.View;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

import net.lorlafen.mobile.bridge.WebEventListener;

public class BaseFragment extends Fragment {
    /**
     * Nothing in this class creates this map, so clearing it does nothing until something assigns
     * it.
     */
    private HashMap viewCache;

    private WebEventListener eventListener;

    protected View contentsView;

    protected final void setContentsView(View view) {
        Intrinsics.checkNotNullParameter(view, "<set-?>");
        this.contentsView = view;
    }

    /**
     * Rejects null, so a listener, once set, can only be replaced by another one.
     */
    public void setEventListener(WebEventListener eventListner) {
        Intrinsics.checkNotNullParameter(eventListner, "eventListner");
        this.eventListener = eventListner;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * Throws an uninitialised-property error instead of returning null when no view has been set
     * yet.
     */
    protected final View getContentsView() {
        View view = this.contentsView;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentsView");
        }
        return view;
    }

    protected final WebEventListener getEventListener() {
        return this.eventListener;
    }
}
