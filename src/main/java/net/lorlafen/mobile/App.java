package net.lorlafen.mobile;

import android.app.Application;

import c.d.a.l;

import f.u.d.e_2;
import f.u.d.g_2;

public final class App extends Application {
    private static App instance;

    public static final Companion companion = new Companion(null);

    public static final App getInstance() {
        return App.instance;
    }

    public final App requireInstance() {
        App app = instance;
        if (app == null) {
            throw new IllegalStateException("this application does not inherit com.kakao.GlobalApplication".toString());
        } else {
            if (app == null) {
                g_2.g();
            }

            return app;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        l.e(new KakaoSdkAdapter());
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

        public Companion(e_2 constructorMarker) {
            this();
        }
    }
}
