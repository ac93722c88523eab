// Stand-in for the Facebook, Naver and Google sign-in SDKs (sign-in services are not rebuilt): no
// sign-in service is reachable here, so every request answers not signed in.
package social.signin;

import android.app.Activity;

public final class SocialSignIn {
    public interface Callback {
        void onResult(String provider, boolean signedIn);
    }

    private SocialSignIn() {
    }

    public static void signIn(Activity activity, String provider, Callback callback) {
        activity.runOnUiThread(() -> callback.onResult(provider, false));
    }
}
