/*
 * Echoes messages to logcat and buffers up to 64 of them in memory, then appends the batch on a
 * background thread to a "log" file in the app's external files directory. configure sets the
 * enabled flag and deletes any existing file. flush reads AppSdk.getContext, so AppSdk must be
 * initialized first.
 */
package com.android.sdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;

public class SdkLogger {
    private static boolean enabled = true;
    /**
     * A char works as an unsigned counter; it returns to 0 at 64, so each write lands in indices
     * 0–63.
     */
    private static char bufferIndex;

    private static String[] buffer = new String[64];

    public static void configure(Context applicationContext, boolean enable) {
        SdkLogger.enabled = enable;
        new File(applicationContext.getExternalFilesDir("") + "/log").delete();
    }

    public static void log(final String message) {
        if (enabled) {
            Log.e("SdkLog", message);
            addToBuffer(message);
        }
    }

    private static void addToBuffer(String message) {
        buffer[bufferIndex] = message;
        bufferIndex++;
        if (bufferIndex >= buffer.length) {
            flush();
        }
    }

    public static void flush() {
        if (bufferIndex == 0) return;

        // Copies and resets before the thread starts, so new messages can refill the buffer while
        // the batch is appended.
        final String[] pending = new String[bufferIndex];
        System.arraycopy(buffer, 0, pending, 0, pending.length);
        bufferIndex = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (FileWriter fileWriter = new FileWriter(AppSdk.getContext().getExternalFilesDir("") + "/log", true)) {
                    for (int i = 0; i < pending.length; i++) {
                        fileWriter.write(pending[i]);
                        fileWriter.append('\n');
                    }
                    fileWriter.flush();
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }).start();
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
