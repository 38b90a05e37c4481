package com.beltetec.stub;

/**
 * STAND-IN: the Java face of the native host stand-in (stubs/native/nr_service.c). The glasses'
 * native SDK, which loads this app's sdk/ classes, can't be had; the stand-in library records
 * what each native method receives, per handle, and a run reads it back here.
 */
public class NativeHost {
    static {
        System.loadLibrary("nr_service");
    }

    /** Lets Acceptor find the native acceptor of this server name. */
    public static native void registerAcceptor(byte[] serverName, long acceptorHandle);

    /** Everything recorded since the last call, one line a native call. */
    public static native String takeRecords();

    /** Whether the records since the last takeRecords hold this text; they stay. */
    public static native boolean recorded(String text);

    /** The last Connection handed to the native side (new or accepted connection). */
    public static native Object lastConnection();
}
