package com.beltetec.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import dalvik.system.PathClassLoader;

/**
 * HOST STAND-IN: gives the app the class loader Android gives it, a dalvik PathClassLoader whose
 * library path holds the app's native libraries (here the stand-ins of stubs/native).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowAppContext extends ShadowContextImpl {
    private static ClassLoader sAppClassLoader;

    @Implementation
    @Override
    protected synchronized ClassLoader getClassLoader() {
        if (sAppClassLoader == null) {
            // Empty dex path: classes come from the parent, not the APK as on Android.
            sAppClassLoader = new PathClassLoader("", System.getProperty("java.library.path"),
                    ShadowAppContext.class.getClassLoader());
        }
        return sAppClassLoader;
    }
}
