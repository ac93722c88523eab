/*
 * Keeps the running Application object in a static field so code without a Context can reach it,
 * and starts the Kakao SDK when the process starts. The field is set in onCreate and cleared in
 * onTerminate. getInstance returns null outside that window, while requireInstance throws
 * IllegalStateException instead. Companion forwards to the same static accessor.
 */
package net.lorlafen.mobile;

import android.app.Application;

import com.kakao.auth.KakaoSDK;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class App extends Application {
    private static App instance;

    public static final Companion companion = new Companion(null);

    public static final App getInstance() {
        return App.instance;
    }

    /**
     * Use this where a missing application object should fail loudly rather than yield null.
     */
    public final App requireInstance() {
        App app = instance;
        if (app == null) {
            throw new IllegalStateException("this application does not inherit com.kakao.GlobalApplication".toString());
        } else {
            if (app == null) {
                Intrinsics.throwNpe();
            }

            return app;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // SDK setup runs after the instance is stored.
        KakaoSDK.init(new KakaoSdkAdapter());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        instance = null;
    }

    public static final class Companion {
        public final App getInstance() {
            return App.getInstance();
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
