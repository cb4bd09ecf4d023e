/*
 * Writes one line to the Android log under a fixed tag, prefixed with the caller's short class
 * name and the method name. Info, debug and error levels each have one method, and the other
 * methods forward to these.
 */
package app.calendar;

import android.util.Log;

/**
 * Debug output to the Android log, tagged with the caller's class and method.
 */
public class DebugLog {
    private static final String TAG = "tvoppum";

    public static void log(Object caller, String method, String text) {
        Log.i(TAG, name(caller) + "." + method + ": " + text);
    }

    public static void debug(Object caller, String method, String text) {
        Log.d(TAG, name(caller) + "." + method + ": " + text);
    }

    public static void debugStatic(Class<?> caller, String method, String text) {
        debug(caller, method, text);
    }

    public static void logError(Object caller, String method, String text) {
        Log.e(TAG, name(caller) + "." + method + ": " + text);
    }

    public static void logFrom(Object caller, String method, String text) {
        log(caller, method, text);
    }

    public static void logForClass(Class<?> caller, String method, String text) {
        log(caller, method, text);
    }

    private static String name(Object caller) {
        // Callers that pass a Class, as debugStatic and logForClass do, are named by that class
        // rather than by java.lang.Class.
        Class<?> type = caller instanceof Class ? (Class<?>) caller : caller.getClass();
        // Keeps the text after the last dot, so app.calendar.DebugLog gives DebugLog; a name
        // without a dot gives -1 + 1 = 0 and stays whole.
        return type.getName().substring(type.getName().lastIndexOf('.') + 1);
    }
}
