/*
 * Each appendLog call checks the volatile flag, then opens log.txt for appending, writes one line
 * prefixed with a dd.MM.yyyy HH:mm:ss timestamp and closes the file; the lock on the class keeps
 * lines from concurrent threads whole.
 */
package ru.welrozo.rkmobwaiter4.utilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.welrozo.rkmobwaiter4.App;

/**
 * A text log in the app directory ("log.txt"), written only while activated.
 */
public class Logger {
    private static final String FILE_NAME = "log.txt";
    private static volatile boolean _active = false;

    public static void Activate() { _active = true; }

    public static void Deactivate() { _active = false; }

    public static synchronized void appendLog(String text) {
        if (!_active)
            return;
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(App.getAppDirectory(), FILE_NAME), true))) {
            // Locale.US keeps the timestamp digits the same whatever the device locale.
            out.println(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(new Date()) + " " + text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void appendLog(Exception e) {
        appendLog(e.toString());
    }
}
