// Stand-in for the Kakao SDK entry point (not served here; sign-in is not rebuilt): keeps the adapter
// the app initialises it with, as the SDK's session reads the app context from it.
package com.kakao.auth;

public final class KakaoSDK {
    private static KakaoAdapter adapter;

    private KakaoSDK() {
    }

    public static void init(KakaoAdapter kakaoAdapter) {
        adapter = kakaoAdapter;
    }

    public static KakaoAdapter getAdapter() {
        return adapter;
    }
}
