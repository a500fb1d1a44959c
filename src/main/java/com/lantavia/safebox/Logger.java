package com.lantavia.safebox;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Debugging class.
 */
public final class Logger {
    /** Self instance for singleton.*/
    private static Logger instance = null;
    /** Log file prefix.*/
    private String logPrefix = "SFBLogger";
    /** Log file extension.*/
    private String extension = ".txt";
    /** Log file.*/
    private File logFile;
    /** Log file handler.*/
    private FileOutputStream stream;
    /** Tag to insert.*/
    private String tag;
    /** Lock.*/
    private Object lock = new Object();
    /** Log directory.*/
    private File logDir;
    /** External storage directory.*/
    private File externalDir;
    /** Logger status - if it is disabled.*/
    private boolean disabled = true;

    /**
     * Constructor. Instantiate output file. Create directory if necessary.
     */
    private Logger() {
        // disabled starts out true, so with this default the constructor opens no file and stream
        // stays null.
        if (!disabled) {
            try {
                externalDir = Environment.getExternalStorageDirectory();
                logDir = new File(externalDir.getAbsolutePath() + "/SFBLog");
                logDir.mkdirs();
                // The millisecond timestamp in the name gives each logger instance its own file.
                logFile = new File(logDir.getAbsoluteFile() + File.separator + logPrefix + Long.toString(new Date().getTime()) + extension);
                stream = new FileOutputStream(logFile);
                stream.write(("=================INIT LOGGER=================\n").getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Write the closing line and close the log file on finalize.
     * @throws Throwable If an error occurs.
     */
    @Override
    protected void finalize() throws Throwable {
        // stream is only set when logging was enabled, so with the default it is null here and
        // this call throws.
        stream.write(("===============UNINIT LOGGER===============\n").getBytes());
        stream.close();
        super.finalize();
    }

    /**
     * Class singleton accessor.
     * @return The class instance.
     */
    public static Logger getInstance() {
        // Lazy creation without synchronization; two threads arriving at once can each build a
        // logger.
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    /**
     * Log an error message. Will/will not log depending on the disabled field.
     * @param logData Data to be put in the log.
     */
    public synchronized void logError(final String logData) {
        if (!disabled) {
            tag = "][ERROR]";
            synchronized (lock) {
                try {
                    // Stack frame 3 is taken as the caller of logError; adding a wrapper method
                    // shifts which frame is reported.
                    stream.write(("[" + (Thread.currentThread().getStackTrace()[3].getClassName() + "][" + Thread.currentThread().getStackTrace()[3].getMethodName() + "][line = " + Thread.currentThread().getStackTrace()[3].getLineNumber()) + tag + logData + "\n").getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Log an info message. Will/will not log depending on the disabled field.
     * @param logData Data to be put in the log.
     */
    public synchronized void logInfo(final String logData) {
        if (!disabled) {
            tag = "][INFO]";
            synchronized (lock) {
                try {
                    // Same frame-3 caller lookup as in logError; keep both methods at the same
                    // call depth.
                    stream.write(("[" + (Thread.currentThread().getStackTrace()[3].getClassName()
                        + "][" + Thread.currentThread().getStackTrace()[3].getMethodName()
                        + "][line = " + Thread.currentThread().getStackTrace()[3].getLineNumber()) + tag
                        + logData + "\n").getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
