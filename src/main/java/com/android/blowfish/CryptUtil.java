/*
 * Static-only holder for two native methods from the "encrypt" library; ReportService runs its
 * crash JSON through encode.
 */
package com.android.blowfish;

import android.content.Context;

public abstract class CryptUtil {

    private static final String TAG = CryptUtil.class.getSimpleName();

    private CryptUtil() {
        throw new InstantiationError("");
    }

    static {
        // Runs at class load, so the native methods are bound before any call.
        System.loadLibrary("encrypt");
    }

    /**
     * Jni interface
     *
     * @param origin
     */
    public static native byte[] encode(Context ctx, String origin);

    /**
     * Jni interface
     *
     * @param cipher
     */
    public static native String decode(Context ctx, byte[] cipher, int n);

}
