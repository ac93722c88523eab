// Stand-in for the Kakao SDK (not served here; sign-in is not rebuilt): what the app hands the SDK at start.
package com.kakao.auth;

import android.content.Context;

public abstract class KakaoAdapter {
    public abstract Context getApplicationContext();
}
