/*
 * Keeps a text log, app.log, which tests read back through FILE_NAME; each call opens, writes and
 * closes the file, and I/O failures go only to logcat.
 */
package com.app.services;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class MakeLog
{
    public static final String FILE_NAME = "app.log";

    // Appends one line, with the time, to the log file in the app's private files folder.
    public static void Log(Context context, String text)
    {
        // MODE_APPEND keeps earlier lines and creates the file if it is absent.
        try (FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_APPEND))
        {
            out.write((new Date() + " " + text + "\n").getBytes("UTF-8"));
        }
        catch (IOException e)
        {
            Log.i("appDebug", "log error : " + e.getMessage());
        }
    }
}
