/*
 * Registers the network status receiver once, when the app process starts.
 */
package com.mivorio.dev137436.app236905;

import android.app.Application;

public class MivorioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkStatus.register(this);
    }
}
