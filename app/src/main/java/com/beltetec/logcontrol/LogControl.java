/*
 * Formats every message as the caller's simple class name, method and arguments, and writes it
 * under one shared tag that setBaseLogTag replaces for all callers.
 */
package com.beltetec.logcontrol;

import android.util.Log;

/**
 * Static logging through android.util.Log. The arguments are joined with spaces into one message,
 * prefixed with the calling class and method.
 */
public class LogControl {
    private static String sBaseLogTag = "LogControl";

    public static void setBaseLogTag(String tag) {
        sBaseLogTag = tag;
    }

    public static void d(Object... msg) {
        Log.d(sBaseLogTag, build(msg));
    }

    public static void i(Object... msg) {
        Log.i(sBaseLogTag, build(msg));
    }

    public static void w(Object... msg) {
        Log.w(sBaseLogTag, build(msg));
    }

    public static void e(Object... msg) {
        Log.e(sBaseLogTag, build(msg));
    }

    private static String build(Object... msg) {
        // [0] getStackTrace, [1] build, [2] d/i/w/e, [3] the caller
        StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
        // Only the text after the last dot is kept, so a.b.Foo calling d("x", 1) from bar logs
        // "Foo.bar() x 1"; a nested class keeps its $ part.
        String className = caller.getClassName();
        StringBuilder sb = new StringBuilder()
                .append(className.substring(className.lastIndexOf('.') + 1))
                .append('.').append(caller.getMethodName()).append("()");
        // Each argument is appended through String.valueOf, so a null argument prints as null.
        for (Object o : msg) {
            sb.append(' ').append(o);
        }
        return sb.toString();
    }
}
