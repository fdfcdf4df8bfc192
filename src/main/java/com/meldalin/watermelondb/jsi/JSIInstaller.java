/*
 * Installs a native JSI binding into a JavaScript runtime, given as a raw pointer, and keeps the
 * Android Context that the static database path resolver needs.
 */
package com.meldalin.watermelondb.jsi;

import android.content.Context;

class JSIInstaller {

    private static Context context;

    static void install(Context ctx, long jsContextNativePointer) {
        context = ctx;
        JSIInstaller installer = new JSIInstaller();
        installer.installBinding(jsContextNativePointer);
        _resolveDatabasePath("");
    }

    static native void provideSyncJson(int id, byte[] json);
    static native void destroy();

    private native void installBinding(long jsiRuntimePtr);

    static String _resolveDatabasePath(String name) {
        // Needs install to have run first; until then, context is null.
        return context.getDatabasePath(name + ".db").getPath();
    }

    static {
        System.loadLibrary("watermelondb-jsi");
    }
}
