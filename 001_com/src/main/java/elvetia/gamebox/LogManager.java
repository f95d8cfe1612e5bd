/*
 * Holds Logger's process-wide settings in volatile statics: the minimum level and the target log
 * file. isLoggable compares a level with the minimum. write appends one timestamped line per call,
 * opening and closing the file each time.
 */
package elvetia.gamebox;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Settings of Logger: the lowest level logged (android.util.Log levels, VERBOSE by default) and
 * an optional directory whose gamebox.log gets a copy of every logged line.
 */
public class LogManager {
    private static final String FILE_NAME = "gamebox.log";

    private static volatile int sLevel = Log.VERBOSE;
    private static volatile File sFile;

    public static void setLevel(int level) {
        sLevel = level;
    }

    public static void setFilePath(String dir) {
        File folder = new File(dir);
        // The mkdirs result is ignored; if the folder cannot be created, later writes fail and are
        // dropped silently.
        folder.mkdirs();
        sFile = new File(folder, FILE_NAME);
    }

    static boolean isLoggable(int level) {
        return level >= sLevel;
    }

    /**
     * Appends one line to the log file, if one is set; write errors are dropped.
     */
    static synchronized void write(int level, String tag, String msg) {
        // The field is read into a local once, so a concurrent setFilePath cannot switch the file
        // partway through a write.
        File file = sFile;
        if (file == null) {
            return;
        }
        FileWriter writer = null;
        try {
            writer = new FileWriter(file, true);
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            // The level letter indexes "VDIWE" from VERBOSE. For example, WARN (5) minus VERBOSE
            // (2) is 3, which gives W.
            writer.write(time + " " + "VDIWE".charAt(level - Log.VERBOSE) + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
        } finally {
            IoUtils.close(writer);
        }
    }
}
