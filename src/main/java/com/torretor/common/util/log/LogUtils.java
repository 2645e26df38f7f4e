/*
 * Sends formatted log messages at five severity levels to Android's logcat, to a log file written
 * through LogToES, and to a shared LogGroup that a polling thread posts to the remote log service.
 * Each public level method checks sOptions.logLevel, and only then does an output helper format
 * the text and, in the line-number variants, wrap it with the caller's class, process id, thread
 * and file:line taken from the stack. Debug goes to logcat and the LogGroup, info, warn and error
 * also go to the file, and verbose goes to logcat and, with honorVerbose, to the file. File work
 * runs in submission order on one executor, and initialize should run first so LogToES has a path.
 */
package com.torretor.common.util.log;

import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.aliyun.logsdk.LOGClient;
import com.aliyun.logsdk.LogException;
import com.aliyun.logsdk.LogGroup;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.IllegalFormatException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LogUtils {

    private static final String TAG = "LogUtils";

    /**
     * Both are built once when the class loads. logGroup is shared: writeAliyunLog adds entries to
     * it, and the thread started by initialize(String) posts it.
     */
    private static final LOGClient aliLogClient;
    static final LogGroup logGroup;
    static {
        // The last argument matches the name passed again to PostLog in the polling loop.
        aliLogClient = new LOGClient("cn-shenzhen.log.aliyuncs.com", "YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET", "torretor-android");
        logGroup = new LogGroup("mockTopic", "mockSource");
    }
    /**
     * Levels are ordered, so a message passes when its level is at least logLevel. For example,
     * logLevel = LEVEL_INFO (3) lets i, w and e through and drops d (2) and v (1).
     */
    public static class LogOptions {

        public final static int LEVEL_VERBOSE = 1;
        public final static int LEVEL_DEBUG = 2;
        public final static int LEVEL_INFO = 3;
        public final static int LEVEL_WARN = 4;
        public final static int LEVEL_ERROR = 5;

        public int logLevel = LEVEL_VERBOSE;
        /**
         * This gates only verbose writes to the file. Verbose output to logcat depends on logLevel
         * alone.
         */
        public boolean honorVerbose = false;

        /**
         * setOptions forwards this field and buffSizeInBytes to LogToES before it checks them.
         */
        public int backUpLogLimitInMB = 100;
        public int buffSizeInBytes = 32 * 1024;
        public String logFileName = "logs.txt";

        /**
         * When non-null, this replaces the per-caller tag in tag() and the "CallStack" tag used
         * for stack dumps.
         */
        public String uniformTag;

        /**
         * This is a substring that selects which stack frames printStackTraces prints. When it is
         * empty, some overloads print every frame instead.
         */
        public String stackTraceFilterKeyword;
    }
    /**
     * Being volatile makes a replacement by setOptions visible to the executor and to other
     * threads. The fields inside the object are plain and carry no such guarantee.
     */
    public static volatile LogOptions sOptions = new LogOptions();

    /**
     * There is one worker, so file writes, flush and close run one at a time in the order they
     * were queued.
     */
    static private final ExecutorService sThread = Executors.newSingleThreadExecutor();

    /**
     * LogToES.getLogOutputPaths fills this holder.
     */
    public static class LogOutputPaths {
        /**
         * The log dir
         */
        public String dir;

        /**
         * The current log file name, only the file name, no path
         */
        public String currentLogFile;

        /**
         * The latest backup log file
         */
        public String latestBackupFile;
    }

    /**
     * This starts a background loop, then sets the log path and returns LogToES.setLogPath's
     * result. The options stay as they are, and each call starts one more loop.
     */
    public static boolean initialize(String path) {

        // create thread for real time log
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        // This heartbeat goes through d and so through writeAliyunLog. When
                        // sending is on, it adds an entry to logGroup on each round.
                        LogUtils.d(TAG, "Thread to send log runing...");
                        // A failed post is tried again on the next round.
                        try {
                            if(LogToES.willSendToServer)
                                aliLogClient.PostLog(logGroup, "torretor-android");
                        } catch (LogException e) {
                            e.printStackTrace();
                        }
                        // An interrupt during the sleep is caught outside the loop, which ends the
                        // thread.
                        Thread.sleep(5000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();

        return LogToES.setLogPath(path);
    }

    /**
     * Get the log output paths of the current process, it only valid after the
     * initialize called.
     */
    public static LogOutputPaths getLogOutputPaths() {
        LogOutputPaths paths = new LogOutputPaths();
        // The holder is returned even when the lookup fails, so its fields may be left unset.
        if (!getLogOutputPaths(paths))
            e("MLog", "failed to get log output paths.");

        return paths;
    }

    public static boolean getLogOutputPaths(LogOutputPaths outPaths) {
        return LogToES.getLogOutputPaths(outPaths,sOptions.logFileName);
    }

    /**
     * Unlike initialize(String), this starts no sending thread. The result of setOptions is
     * ignored, and only setLogPath decides the return value.
     */
    public static boolean initialize(String path, LogOptions options) {
        setOptions(options);
        return LogToES.setLogPath(path);
    }

    /**
     * A null or empty tag is ignored. Otherwise the tag is written into the current options
     * object, and a later setOptions call drops it.
     */
    public static void setUniformTag(String tag) {
        if (tag == null || tag.length() == 0)
            return;
        sOptions.uniformTag = tag;
    }

    public static String getLogPath() {
        return LogToES.getLogPath();
    }

    public static LogOptions getOptions() {
        return sOptions;
    }

    /**
     * A null argument means defaults. The options are installed and forwarded to LogToES before
     * the check, so a false result only reports a buffer size of 0 or less or a missing file name.
     */
    private static boolean setOptions(LogOptions options) {

        if (options == null)
            options = new LogOptions();

        sOptions = options;

        LogToES.setBackupLogLimitInMB(options.backUpLogLimitInMB);
        LogToES.setBuffSize(options.buffSizeInBytes);

        if (options.buffSizeInBytes <= 0 || isNullOrEmpty(options.logFileName))
            return false;

        return true;
    }

    public static void v(Object caller, final String format, final Object... args) {

        // Both flags are checked up front so that no stack walk happens when neither output is
        // enabled.
        final boolean verboseToDDMS = shouldOutputVerboseToDDMS();
        final boolean verboseToFile = shouldOutputVerboseToFile();
        if (!verboseToDDMS && !verboseToFile) {
            return;
        }

        try {
            // The stack helpers are called directly from v, which keeps the caller's frame at the
            // index they expect.
            outputVerbose(caller, getCallerLineNumber(),
                    getCallerFilename(), format, verboseToDDMS, verboseToFile, args);
        } catch (IllegalFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * This variant does no stack walk, and its message is not wrapped with caller details.
     */
    public static void verboseWithoutLineNumber(Object caller, final String format, final Object... args) {
        final boolean verboseToDDMS = shouldOutputVerboseToDDMS();
        final boolean verboseToFile = shouldOutputVerboseToFile();
        if (!verboseToDDMS && !verboseToFile) {
            return;
        }

        try {
            outputVerbose(caller, format, verboseToDDMS, verboseToFile, args);
        } catch (IllegalFormatException e) {
            e.printStackTrace();
        }
    }

    public static void d(Object caller, final String format, final Object... args) {

        // There is no try here because outputDebug catches everything itself. The stack walks run
        // as arguments only after the level check passes.
        if (shouldWriteDebug())
            outputDebug(caller, format, getCallerLineNumber(), getCallerFilename(), args);
    }

    public static void debugWithoutLineNumber(Object caller, final String format, final Object... args) {
        if (shouldWriteDebug())
            outputDebug(caller, format, args);
    }

    public static void i(Object caller, final String format, final Object... args) {

        if (shouldWriteInfo())
            try {
                outputInfo(caller, format,
                        getCallerLineNumber(), getCallerFilename(), args);
            } catch (Throwable e) {
                e.printStackTrace();
            }
    }

    public static void infoWithoutLineNumber(Object caller, final String format, final Object... args) {
        if (shouldWriteInfo())
            try {
                outputInfo(caller, format, args);
            } catch (Throwable e) {
                e.printStackTrace();
            }
    }

    public static void w(Object caller, final String format, final Object... args) {

        if (shouldWriteWarn())
            try {
                outputWarning(caller, format,
                        getCallerLineNumber(), getCallerFilename(), args);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    public static void warnWithoutLineNumber(Object caller, final String format, final Object... args) {
        if (shouldWriteWarn())
            try {
                outputWarning(caller, format, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    public static void e(Object caller, final String format, final Object... args) {

        if (shouldWriteError())
            try {
                outputError(caller, format,
                        getCallerLineNumber(), getCallerFilename(), args);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    public static void errorWithoutLineNumber(Object caller, final String format, final Object... args) {
        if (shouldWriteError())
            try {
                outputError(caller, format, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * The trace text is appended to the format string and then logged through e.
     */
    public static void error(Object caller, String message,
            Throwable e, Object... args) {

        e(caller, message + "\n" + stackTraceOf(e), args);
    }

    public static void errorWithoutLineNumber(Object caller, String message,
            Throwable e, Object... args) {
        errorWithoutLineNumber(caller, message + "\n" + stackTraceOf(e), args);
    }

    /**
     * The message comes from msgForException, including the method name, and the throwable itself
     * goes to logcat and the file.
     */
    public static void error(Object caller, Throwable e) {

        if (shouldWriteError())
            outputError(caller, e, getCallerLineNumber(), getCallerFilename(), getCallerMethodName());
    }

    public static void errorWithoutLineNumber(Object caller, Throwable e) {
        if (shouldWriteError())
            outputError(caller, e, getCallerMethodName());
    }

    public static void flush() {
        // The flush is queued behind pending writes, so it runs after them.
        executeCommand(new Runnable() {

            @Override
            public void run() {
                LogToES.flush();
            }
        });
    }

    public static void close() {

        executeCommand(new Runnable() {

            @Override
            public void run() {
                // The close is skipped entirely when external storage is not mounted.
                if (externalStorageExist())
                    LogToES.close();
            }
        });
    }

    public static boolean isOpen() {

        // This is true only while the executor accepts work and LogToES reports itself open.
        return !sThread.isShutdown() && !sThread.isTerminated() && LogToES.isOpen();
    }

    private static void executeCommand(Runnable command) {
        sThread.execute(command);
    }

    /**
     * A String caller is used as the name itself. Any other caller gives its simple class name,
     * and a null caller throws, which the output helpers' catch blocks absorb.
     */
    private static String objClassName(Object obj) {
        if (obj instanceof String)
            return (String)obj;
        else
            return obj.getClass().getSimpleName();
    }

    private static void writeToLog(final String logText) {
        // The time is captured on the calling thread, so the file records when the message was
        // logged rather than when the executor got to it.
        final long timeMillis = System.currentTimeMillis();

        executeCommand(new Runnable() {

            @Override
            public void run() {
                if (externalStorageExist()) {
                    try {
                        LogToES.writeLogToFile(LogToES.getLogPath(),
                                sOptions.logFileName, logText, false, timeMillis);
                    } catch (Throwable e) {
                        // A failed write is reported only to logcat, so it cannot queue another
                        // file write.
                        Log.e("MLog", "writeToLog fail, " + e);
                    }
                }
            }
        });
    }

    /**
     * The message, a newline and the full stack trace go to the file as one entry.
     */
    private static void logToFile(String format, Throwable e) {
        StringWriter sw = new StringWriter();

        sw.write(format);
        sw.write("\n");
        e.printStackTrace(new PrintWriter(sw));

        writeToLog(sw.toString());
    }

    private static String msgForException(Object caller, String method,
            String file, int line) {

        StringBuilder msg = new StringBuilder();
        if (caller instanceof String)
            msg.append((String)caller);
        else
            msg.append(caller.getClass().getSimpleName());

        msg.append(" Exception occurs at ").append("(P:")
        .append(android.os.Process.myPid()).append(")").append("(T:")
        .append(Thread.currentThread().getId()).append(") at ")
        .append(method).append(" (").append(file).append(":" + line)
        .append(")");
        return msg.toString();
    }

    /**
     * For example, "[Foo]hello(P:1234)(T:Main)at (Foo.java:10)". The message follows the bracket
     * with no space.
     */
    private static String msgForTextLog(Object caller, String file, int line, String message) {
        StringBuilder msg = new StringBuilder();
        msg.append("[");
        msg.append(objClassName(caller));
        msg.append("]");
        msg.append(message).append("(P:")
        .append(android.os.Process.myPid()).append(")").append("(T:");
        // The main thread is detected by comparing loopers and shown as "Main"; other threads show
        // their numeric id.
        if(Looper.getMainLooper() == Looper.myLooper()) {
            msg.append("Main");
        }else {
            msg.append(Thread.currentThread().getId());
        }
        msg.append(")").append("at (")
        .append(file).append(":").append(line).append(")");

        return msg.toString();
    }

    private static int getCallerLineNumber() {
        // The fixed index 4 assumes this helper is called directly from a public logging method
        // such as d or e, and that method directly from the code being logged. Adding or removing
        // a call layer in between shifts the frame that gets reported. The same applies to the two
        // helpers below. A JVM's stack lacks Android's VMStack frame, so logging straight from a
        // thread's run method has no frame 4; the last frame is taken then.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // The Math.min guard keeps the index inside the array when the stack is shorter.
        return trace[Math.min(4, trace.length - 1)].getLineNumber();
    }

    private static String getCallerFilename() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        return trace[Math.min(4, trace.length - 1)].getFileName();
    }

    private static String getCallerMethodName() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        return trace[Math.min(4, trace.length - 1)].getMethodName();
    }

    private static String getThreadStacksKeyword() {
        return sOptions.stackTraceFilterKeyword;
    }

    public static void printThreadStacks() {
        // printAll is false here, so with an empty keyword only the two separator lines are
        // printed.
        printThreadStacks(tagOfStack(), getThreadStacksKeyword(), false, false);
    }

    public static void printThreadStacks(String tag) {
        // When no keyword is configured, every frame is printed.
        printThreadStacks(tag, getThreadStacksKeyword(), isNullOrEmpty(getThreadStacksKeyword()), false);
    }

    public static void printThreadStacks(Throwable e, String tag) {
        // This prints the exception's own frames rather than the current thread's.
        printStackTraces(e.getStackTrace(), tag);
    }

    public static void printThreadStacks(final String tag, final String threadStacksKeyword) {
        printThreadStacks(tag, threadStacksKeyword, false, false);
    }

    public static void printThreadStacks(final String tag,
            final String threadStacksKeyword,
            final boolean printAll,
            final boolean printAsInfo) {

        printStackTraces(Thread.currentThread().getStackTrace(), tag, threadStacksKeyword,
                printAll, printAsInfo);
    }

    public static void printStackTraces(StackTraceElement[] traces, final String tag) {
        // This prints every frame when the configured keyword is empty, and otherwise only frames
        // containing it.
        printStackTraces(traces, tag, getThreadStacksKeyword(), isNullOrEmpty(sOptions.stackTraceFilterKeyword), false);
    }

    private static void printStackTraces(StackTraceElement[] traces, final String tag,
            final String threadStacksKeyword,
            final boolean printAll,
            final boolean printAsInfo) {

        // The separator lines pass through the same level check as the frames.
        printLog(tag, "------------------------------------", printAsInfo);

        for (StackTraceElement e : traces) {
            String stackLine = e.toString();
            if (printAll ||
                    (!isNullOrEmpty(threadStacksKeyword) && stackLine.indexOf(threadStacksKeyword) != -1))
                printLog(tag, stackLine, printAsInfo);
        }

        printLog(tag, "------------------------------------", printAsInfo);
    }

    /**
     * Routing through i or d applies the level checks and uniformTag. Because of the fixed frame
     * index, the file and line reported are those of printLog.
     */
    private static void printLog(String tag, String message, boolean asInfo) {
        if(asInfo)
            i(tag, message);
        else
            d(tag, message);
    }

    public static String stackTraceOf(Throwable e) {
        StringWriter sw = new StringWriter();

        e.printStackTrace(new PrintWriter(sw));

        return sw.toString();
    }

    public static String stackTrace() {
        // The frames of getStackTrace itself are included in the joined text.
        return TextUtils.join("\n", Thread.currentThread().getStackTrace());
    }

    private static String tag(Object caller) {
        LogOptions options = LogUtils.sOptions;
        // A set uniformTag overrides the caller-based tag for every message.
        return options.uniformTag == null ?
                (caller instanceof String ? (String)caller : caller.getClass().getSimpleName()) : options.uniformTag;
    }

    private static String tagOfStack() {
        return LogUtils.sOptions.uniformTag == null ? "CallStack" :
            LogUtils.sOptions.uniformTag;
    }

    private static boolean shouldOutputVerboseToDDMS() {
        // With the defaults (logLevel 1, honorVerbose false), verbose output reaches logcat but
        // not the file.
        return sOptions.logLevel <= LogOptions.LEVEL_VERBOSE;
    }

    private static boolean shouldOutputVerboseToFile() {
        return sOptions.logLevel <= LogOptions.LEVEL_VERBOSE && sOptions.honorVerbose;
    }

    private static boolean shouldWriteDebug() {
        return sOptions.logLevel <= LogOptions.LEVEL_DEBUG;
    }

    private static boolean shouldWriteInfo() {
        return sOptions.logLevel <= LogOptions.LEVEL_INFO;
    }

    private static boolean shouldWriteWarn() {
        return sOptions.logLevel <= LogOptions.LEVEL_WARN;
    }

    private static boolean shouldWriteError() {
        return sOptions.logLevel <= LogOptions.LEVEL_ERROR;
    }

    /**
     * A mounted state is the only case that returns true. Any exception is logged and treated as
     * not mounted.
     */
    private static boolean externalStorageExist() {
        boolean mExternalStorageAvailable = false;
        try {
            String state = Environment.getExternalStorageState();
            if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                mExternalStorageAvailable = true;
            }
        } catch (Exception e) {
            Log.e("MLog", e.toString());
        }
        return mExternalStorageAvailable;
    }

    private static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Outputs a verbose message without the caller's line number.
     */
    private static void outputVerbose(Object caller, final String format,
            boolean verboseToDDMS, boolean verboseToFile,
            final Object... args) {

        try {
            // format is called only when arguments are given, so a literal '%' in a message with
            // no arguments prints unchanged. A bad pattern with arguments throws and is caught
            // below.
            String msg = (args == null || args.length == 0) ?
                    format : String.format(format, args);

            if (verboseToDDMS)
                Log.v(tag(caller), msg);

            if (verboseToFile)
                writeToLog(msg);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void outputVerbose(Object caller, int line,
            String file, final String format, boolean verboseToDDMS,
            boolean verboseToFile, final Object... args) {

        try {
            String msg = (args == null || args.length == 0) ?
                    format : String.format(format, args);

            // The wrapped text, with caller details, is what goes to every output.
            msg = msgForTextLog(caller, file, line, msg);

            if (verboseToDDMS)
                Log.v(tag(caller), msg);

            if (verboseToFile)
                writeToLog(msg);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void outputDebug(Object caller, final String format,
            final Object... args) {
        try {
            String msg = (args == null || args.length == 0) ?
                    format : String.format(format, args);

            Log.d(tag(caller), msg);
            writeAliyunLog("debug", msg);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void writeAliyunLog(String level, String msg){
        // Entries are added only while sending is on. They pile up in the shared logGroup until
        // the polling thread posts it.
        if(LogToES.willSendToServer){
            com.aliyun.logsdk.Log log = new com.aliyun.logsdk.Log();
            log.PutContent("level", level);
            log.PutContent("message", msg);
            logGroup.PutLog(log);
        }
    }

    private static void outputDebug(Object caller, final String format, int line, String file,
            final Object... args) {
        try {
            String msg = (args == null || args.length == 0) ?
                    format : String.format(format, args);

            msg = msgForTextLog(caller, file, line, msg);

            // Debug output never goes to the file, only to logcat and the LogGroup.
            Log.d(tag(caller), msg);
            writeAliyunLog("debug", msg);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void outputInfo(Object caller, final String format,
            final Object... args) {

        try {
            String msg = (args == null || args.length == 0) ?
                    format : String.format(format, args);

            Log.i(tag(caller), msg);
            // Info goes to all three outputs.
            writeToLog(msg);
            writeAliyunLog("info", msg);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void outputInfo(Object caller, final String format, int line, String file,
            final Object... args) {

        try {
            String msg = (args == null || args.length == 0) ?
                    format : String.format(format, args);

            msg = msgForTextLog(caller, file, line, msg);

            Log.i(tag(caller), msg);
            writeToLog(msg);
            writeAliyunLog("info", msg);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void outputWarning(Object caller, final String format,
            final Object... args) {

        try {
            String msg = (args == null || args.length == 0) ?
                    format : String.format(format, args);

            Log.w(tag(caller), msg);
            writeToLog(msg);
            writeAliyunLog("warn", msg);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void outputWarning(Object caller, final String format, int line, String file,
            final Object... args) {

        try {
            String msg = (args == null || args.length == 0) ?
                    format : String.format(format, args);

            msg = msgForTextLog(caller, file, line, msg);

            Log.w(tag(caller), msg);
            writeToLog(msg);
            writeAliyunLog("warn", msg);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void outputError(Object caller, final String format,
            final Object... args) {

        try {
            String msg = (args == null || args.length == 0) ?
                    format : String.format(format, args);

            // A trailing Throwable is still passed to String.format, and its full trace is then
            // attached to logcat and the file. For example, e(this, "load failed %s", ex) puts
            // ex.toString() in the message and appends the trace.
            if (args != null && args.length > 0 &&
                args[args.length - 1] instanceof Throwable) {
                Throwable e = (Throwable)args[args.length - 1];
                Log.e(tag(caller), msg, e);
                logToFile(msg, e);
            }
            else {
                Log.e(tag(caller), msg);
                writeToLog(msg);
            }
            // Only the message text reaches the LogGroup, never the stack trace.
            writeAliyunLog("error", msg);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void outputError(Object caller, final String format, int line, String file,
            final Object... args) {

        try {
            String msg = (args == null || args.length == 0) ?
                    format : String.format(format, args);

            msg = msgForTextLog(caller, file, line, msg);

            if (args != null && args.length > 0 &&
                args[args.length - 1] instanceof Throwable) {
                Throwable e = (Throwable)args[args.length - 1];
                Log.e(tag(caller), msg, e);
                logToFile(msg, e);
            }
            else {
                Log.e(tag(caller), msg);
                writeToLog(msg);
            }
            writeAliyunLog("error", msg);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void outputError(Object caller, Throwable e, String method) {
        try {
            // The message here is just the caller's name, with no location.
            final String format = objClassName(caller);

            Log.e(tag(caller), format, e);
            logToFile(format, e);
            writeAliyunLog("error", format);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static void outputError(Object caller, Throwable e, int line,
            String file, String method) {
        try {
            // The location comes from the frames gathered in error(Object, Throwable).
            final String format = msgForException(caller, method, file, line);

            Log.e(tag(caller), format, e);
            logToFile(format, e);
            writeAliyunLog("error", format);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Stacks are logged at verbose level unless another level is given.
     */
    public static void logStack(String prefix) {
        logStack(prefix, LogOptions.LEVEL_VERBOSE);
    }

    /**
     *
     * @param prefix
     * @param logLevel
     *            : verbose = 1, debug = 2, info = 3, warn = 4, error = 5
     */
    public static void logStack(String prefix, int logLevel) {
        StackTraceElement[] callerStackArr = Thread.currentThread().getStackTrace();
        StringBuilder stackSb = new StringBuilder();
        stackSb.append(prefix + ", caller stack = [ ");
        for (StackTraceElement stackElement : callerStackArr) {
            stackSb.append(stackElement.toString() + ", ");
        }
        // This cuts the trailing ", " from the last frame. For example, prefix "x" with frames A
        // and B gives "x, caller stack = [ A, B ]".
        final String stackStr = stackSb.substring(0, stackSb.length() - 2) + " ]";

        // Any level outside 2 to 5 falls back to verbose.
        switch (logLevel) {
            case LogOptions.LEVEL_DEBUG:
                d(TAG, stackStr);
                break;

            case LogOptions.LEVEL_INFO:
                i(TAG, stackStr);
                break;

            case LogOptions.LEVEL_WARN:
                w(TAG, stackStr);
                break;

            case LogOptions.LEVEL_ERROR:
                e(TAG, stackStr);
                break;

            case LogOptions.LEVEL_VERBOSE:
            default:
                v(TAG, stackStr);
                break;
        }
    }
}
