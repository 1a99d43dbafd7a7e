/*
 * Static logger that does nothing until enableLog is called, then sends messages to logcat and
 * appends timestamped lines to a per-day text file under external storage. writeToFile drops a
 * message whose level bit is not set in logLevel, unless logLevel is LEVEL_ALL, and clearFile
 * truncates today's file.
 */
package com.evbefen.driver;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;

public class UsbLog {
    /**
     * Levels are single bits so logLevel can combine them; LEVEL_ALL, being 0, means no filtering
     * rather than a bit.
     */
    public static final int LEVEL_ALL = 0;
    public static final int LEVEL_DRIVER = 1;
    public static final int LEVEL_FIRMWARE = 1 << 1;
    public static final int LEVEL_IDDK = 1 << 2;
    public static final int LEVEL_APPLICATION = 1 << 3;
    public static final String TAG = "USB Controller";
    private static final String LOG_PATH = "/evbefen/logs/";

    public static boolean enableLog = false;
    static int logLevel = 0;

    public static void writeToLogCat(Object s) {
        if (enableLog)
            Log.d(TAG, "-->" + s + "<--");
    }

    public static void writeToFile(Object s, int filterLevel) {
        if (!enableLog)
            return;
        // Example: logLevel 5 (LEVEL_DRIVER | LEVEL_IDDK) keeps a LEVEL_IDDK message, since 5 & 4
        // = 4, and drops a LEVEL_FIRMWARE one, since 5 & 2 = 0.
        if (logLevel != LEVEL_ALL)
            if ((logLevel & filterLevel) == 0)
                return;
        Calendar c = Calendar.getInstance();
        int date = c.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so January files carry month 0; clearFile builds the name
        // the same way, so both reach the same file.
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);
        // HOUR is the 12-hour field and nothing is zero-padded, so 14:05:09 is written as 2:5:9.
        int hour = c.get(Calendar.HOUR);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);

        String logPath = Environment.getExternalStorageDirectory()
                .getPath() + LOG_PATH;
        String fileName = logPath + "Log_" + date + "_" + month + "_" + year + ".txt";

        File mFile = new File(logPath);

        // If the directory cannot be made, the message is dropped with only a logcat note.
        if (!mFile.exists()) {
            writeToLogCat("LOG_PATH not existed !");

            if (!mFile.mkdirs()) {
                writeToLogCat("Failed to create log directory !");

                return;
            }
            writeToLogCat("Create log directory ok !");
        }

        try {
            File logFile = new File(fileName);
            if (!logFile.exists()) {
                if (!logFile.createNewFile())
                    writeToLogCat("Cannot create file!");
            }

            // Opened in append mode and closed after each line, so every call reopens the file.
            try (FileOutputStream fOut = new FileOutputStream(logFile, true);
                 OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut)) {
                myOutWriter.append(hour + ":" + minute + ":" + second + ":" + s + "\n");
            }
        } catch (Exception e) {
            writeToLogCat( "Failed to create log file !");
        }
    }

    public static void clearFile() {
        if (!enableLog)
            return;
        Calendar c = Calendar.getInstance();
        int date = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);

        String logPath = Environment.getExternalStorageDirectory()
                .getPath() + LOG_PATH;
        String fileName = logPath + "Log_" + date + "_" + month + "_" + year + ".txt";

        File mFile = new File(logPath);
        writeToLogCat(logPath);
        if (!mFile.exists()) {
            return;
        }

        try {
            File logFile = new File(fileName);
            writeToLogCat(fileName);

            if (logFile.exists()) {
                // Opening without append truncates the existing file to zero length and nothing is
                // written; nothing happens when the directory or file is missing.
                FileOutputStream fOut = new FileOutputStream(logFile, false);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

                myOutWriter.close();
                fOut.close();
                writeToLogCat("Clear log file successfully!");
            }
        } catch (Exception e) {
            writeToLogCat( "Failed to clear log file !");
        }
    }

    public static void disableLog() {
        enableLog = false;
    }

    public static void enableLog() {
        enableLog = true;
    }
}
