/*
 * Supplies the Kakao SDK with App.getInstance() as its application context.
 */
package net.lorlafen.mobile;

import android.content.Context;

import com.kakao.auth.KakaoAdapter;

public final class KakaoSdkAdapter extends KakaoAdapter {
    @Override
    public Context getApplicationContext() {
        return App.getInstance();
    }
}
