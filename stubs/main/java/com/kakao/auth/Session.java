// Stand-in for the Kakao SDK session (not served here; sign-in is not rebuilt). Opening it starts the
// login screen for a result, as the SDK does; no Kakao service is reachable, so every result it takes
// back leaves the session closed: the user is never signed in.
package com.kakao.auth;

import android.app.Activity;
import android.content.Intent;

public final class Session {
    public static final String ACTION_LOGIN = "com.kakao.auth.LOGIN";
    public static final int REQUEST_CODE = 0x4b4b;
    private static final Session current = new Session();

    private Session() {
    }

    public static Session getCurrentSession() {
        return current;
    }

    public void open(AuthType authType, Activity activity) {
        Intent login = new Intent(ACTION_LOGIN).putExtra("auth_type", authType.name());
        activity.startActivityForResult(login, REQUEST_CODE);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == REQUEST_CODE;
    }
}
