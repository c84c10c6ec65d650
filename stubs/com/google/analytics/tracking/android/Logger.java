// Stand-in for Google Analytics v3's Logger: writes each hit to the Android log at its level.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Logger {
    public enum LogLevel {
        INFO(Log.INFO), WARNING(Log.WARN);

        private final int priority;

        LogLevel(int priority) {
            this.priority = priority;
        }
    }

    private LogLevel level = LogLevel.WARNING;

    public void setLogLevel(LogLevel level) {
        this.level = level;
    }

    void log(String message) {
        Log.println(level.priority, "GAv3", message);
    }
}
