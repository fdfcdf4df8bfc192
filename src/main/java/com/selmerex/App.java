/*
 * Loads native libraries through SoLoader at startup and holds one static RNSelmeRex module that
 * other code sets and reads; that module's context serves as the app-wide Context.
 */
package com.selmerex;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import com.facebook.soloader.SoLoader;

/**
 * This class is supporting functionality for overall application
 */
public class App extends Application {

    @SuppressLint("StaticFieldLeak")
    private static RNSelmeRex reactModule;

    @Override
    public void onCreate() {
        super.onCreate();
        SoLoader.init(this, false);
    }

    public static RNSelmeRex getReactModule() {
        return reactModule;
    }

    public static void setReactModule(RNSelmeRex module) {
        reactModule = module;
    }

    public static Context getAppContext() {
        // Stays null until setReactModule stores a non-null module, so callers must handle a null
        // context.
        Context context = null;
        if (App.reactModule != null) {
            context = App.reactModule.getContext();
        }
        return context;
    }
}
