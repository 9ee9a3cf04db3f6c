/*
 * Routes java.util.logging records to android.util.Log. publish() skips records that the handler's
 * level or filter rejects. It then takes a tag from the logger name and fills the message
 * parameters with SimpleFormatter.formatMessage, with no timestamp or level prefix. Any stack
 * trace is appended, and the level is mapped to a Log priority.
 */
package com.brilefen.utils;

import android.util.Log;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Hands java.util.logging records to Android's log, tagged with the last part of the logger's
 * name.
 */
public class AndroidLogHandler extends Handler {
    private final Formatter formatter = new SimpleFormatter();

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record))
            return;
        String name = record.getLoggerName() == null ? "lafdup" : record.getLoggerName();
        // The tag is the text after the last dot, so a.b.Worker gives Worker; a name with no dot
        // stays whole because lastIndexOf returns -1.
        String tag = name.substring(name.lastIndexOf('.') + 1);
        String message = formatter.formatMessage(record);
        if (record.getThrown() != null)
            message += "\n" + Log.getStackTraceString(record.getThrown());
        Log.println(priority(record.getLevel()), tag, message);
    }

    /**
     * Levels between thresholds round down: CONFIG (700) maps to DEBUG, and FINER and FINEST map
     * to VERBOSE.
     */
    private static int priority(Level level) {
        if (level.intValue() >= Level.SEVERE.intValue())
            return Log.ERROR;
        if (level.intValue() >= Level.WARNING.intValue())
            return Log.WARN;
        if (level.intValue() >= Level.INFO.intValue())
            return Log.INFO;
        if (level.intValue() >= Level.FINE.intValue())
            return Log.DEBUG;
        return Log.VERBOSE;
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
