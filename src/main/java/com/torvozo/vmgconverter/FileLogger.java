package com.torvozo.vmgconverter;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log of the last load or import, kept in a file in the app's files dir so the user can read it
 * from the menu. Failures to write or read are only logged.
 */
public class FileLogger {

    private static FileLogger instance;

    private final File logFile;

    private FileLogger(File logFile) {
        this.logFile = logFile;
    }

    /**
     * The application's onCreate must have run first, since the file lives in its files dir.
     */
    public static synchronized FileLogger getInstance() {
        if (instance == null) {
            instance = new FileLogger(new File(VMGConverterApplication.getInstance().getFilesDir(), "log.txt"));
        }
        return instance;
    }

    /**
     * Adds one line, headed by the time it was written.
     */
    public synchronized void append(String line) {
        // A new format on each call; the pattern is fixed to the US locale.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // Opened in append mode and closed for each line, so every line is written out before
        // append returns.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8")) {
            writer.write(time + " " + line + "\n");
        } catch (IOException e) {
            Log.e("FileLogger", "append failed", e);
        }
    }

    public synchronized void clear() {
        // A missing log counts as cleared.
        if (logFile.exists() && !logFile.delete()) {
            Log.e("FileLogger", "clear failed");
        }
    }

    /**
     * Returns the whole log, or "" when it is empty.
     */
    public synchronized String read() {
        if (!logFile.exists()) {
            return "";
        }
        // Sized from the file length; reading stops early if the file turns out shorter, and only
        // the bytes actually read are decoded.
        byte[] content = new byte[(int) logFile.length()];
        try (FileInputStream in = new FileInputStream(logFile)) {
            int read = 0;
            while (read < content.length) {
                int count = in.read(content, read, content.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
            return new String(content, 0, read, "UTF-8");
        } catch (IOException e) {
            Log.e("FileLogger", "read failed", e);
            return "";
        }
    }
}
