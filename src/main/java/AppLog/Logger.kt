/*
 * Singleton logging front end. It formats entries, optionally mirrors them to logcat, and hands
 * file writes to a LogFileHandler running on its own HandlerThread. init must run first. Until
 * logWriter is set, write skips the file path, and logcatEnabled is still false, so nothing is
 * output at all. Two level thresholds apply: minLevel for files and logcatLevel for logcat. Tags
 * can be taken from the calling class via the stack. deviceInfo is built once in init and read
 * back by the handler whenever it starts a new file.
 */
package AppLog

import android.content.Context
import android.os.Build
import android.os.HandlerThread
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 对日志进行收集处理
 * 1.在本地记录日志
 */
object Logger {
    /**
     * Set only at the end of a successful init, so only the first successful call builds the
     * thread and handler.
     */
    private var initialized = false
    private var logFolder: String = ""
    private var deviceInfo: String = ""
    private lateinit var logWriter: LogFileHandler
    private var lineSeparator: String = System.getProperty("line.separator")
    private var logcatEnabled = false

    /**
     * Android Log levels rise from VERBOSE to ASSERT, so levels are compared with >=. With the
     * default INFO, DEBUG and VERBOSE entries are kept out of files.
     */
    private var minLevel = Log.INFO

    private var logcatLevel = Log.VERBOSE

    /**
     * callerTag skips every stack frame whose class name is in this list.
     */
    private val loggerClassNames = listOf<String>(Logger::class.java.name)

    /**
     * 设置写入文件的最低日志级别
     */
    @JvmStatic
    fun setLogLevel(level: Int) {
        minLevel = level
    }

    private fun formatTime(format: String, timeMillis: Long = System.currentTimeMillis()): String {
        return SimpleDateFormat(format, Locale.getDefault()).format(Date(timeMillis))
    }

    /**
     * 获取设备信息
     */
    fun getDeviceInfo(): String {
        return deviceInfo
    }

    /**
     *  获取日志保存目录
     */
    @JvmStatic
    fun getLogFolder(): String {
        return logFolder
    }

    /**
     * 调用自身的地方
     */
    private fun callerTag(): String {
        // The frames for callerTag and the one-argument debug or info belong to Logger, so the
        // first frame outside it is the code that called the logger.
        return Throwable()            // collect stack of current thread
            .stackTrace                 // get array with call stack
            .first { it.className !in loggerClassNames }  // get first call from outside of logging-class/functions
            .classTag()                 // get class name of call (applying filter/cropping of name)
    }

    /**
     * 截取出 类名
     */
    private fun StackTraceElement.classTag(): String {
        // Example: "com.app.ui.MainActivity$onCreate$1" becomes "MainActivity".
        val tag = className
            .substringAfterLast('.')
            .substringBefore("$")         // no anonymous-class-tags on Android
        return if (tag.length > 23 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            tag.substring(0, 23)        // Android limits all tags <= 23chars prior to O
        } else {
            tag
        }
    }

    /**
     * Logs debug information using the caller's class name as tag.
     */
    @JvmStatic
    fun debug(message: String?) = debug(callerTag(), message)

    /**
     * Logs debug information.
     */
    @JvmStatic
    fun debug(
        tag: String?, message: String?
    ) = write(Log.DEBUG, tag, message ?: "")

    /**
     * Logs info information using the caller's class name as tag.
     */
    @JvmStatic
    fun info(message: String?) = info(callerTag(), message)

    /**
     * Logs info information.
     */
    @JvmStatic
    fun info(
        tag: String?, message: String?
    ) = write(Log.INFO, tag, message ?: "")

    /**
     * Logs warning information.
     */
    @JvmStatic
    fun warn(
        tag: String?, message: String?
    ) = write(Log.WARN, tag, message ?: "")

    /**
     * Logs error information.
     */
    @JvmStatic
    fun error(
        tag: String?, message: String?
    ) = write(Log.ERROR, tag, message ?: "")

    /**
     * Logs the stack trace of a throwable as an error.
     */
    @JvmStatic
    fun logThrowable(tag: String?, throwable: Throwable?) {
        // A null throwable gives an empty stack string, so an empty ERROR entry is still written.
        write(Log.ERROR, tag, Log.getStackTraceString(throwable))
    }

    /**
     * Logs an error message followed by the stack trace of a throwable.
     */
    @JvmStatic
    fun errorWithThrowable(
        tag: String?, message: String, throwable: Throwable?
    ) = write(Log.ERROR, tag,
        message + "\n" + Log.getStackTraceString(throwable))

    /**
     * Logs a warning message followed by the stack trace of a throwable.
     */
    @JvmStatic
    fun warnWithThrowable(
        tag: String?, message: String, throwable: Throwable?
    ) = write(Log.WARN, tag,
        message + "\n" + Log.getStackTraceString(throwable)
    )


    @JvmStatic
    fun init(
        context: Context,
        _logcatEnabled: Boolean = false,
        folder: String? = null,  // app log的目录
        size: Int = 512000, // 文件最大 500K ，超过会新建文件，避免单个文件过大
    ) {
        try {
            // Repeat calls return at once and keep the first folder, size and logcat setting.
            if (initialized) {
                return
            }
            logcatEnabled = _logcatEnabled
            // 文件保存在应用外部存储目录下的 log 文件夹
            logFolder = folder ?: "${context.getExternalFilesDir(null)?.absolutePath}/log"
            // The thread must be started before its looper is read; the looper getter waits until
            // the thread has prepared it.
            val logThread = HandlerThread("Log_Handler")
            logThread.start()
            val logLooper = logThread.looper
            logWriter = LogFileHandler(logLooper, logFolder, size)
            val sb = StringBuilder()
            sb.append("VERSION.RELEASE:[").append(Build.VERSION.RELEASE)
                .append("]\nVERSION.CODENAME:[").append(Build.VERSION.CODENAME)
                .append("]\nVERSION.INCREMENTAL:[").append(Build.VERSION.INCREMENTAL)
                .append("]\nBOARD:[").append(Build.BOARD)
                .append("]\nDEVICE:[").append(Build.DEVICE)
                .append("]\nDISPLAY:[").append(Build.DISPLAY)
                .append("]\nFINGERPRINT:[").append(Build.FINGERPRINT)
                .append("]\nHOST:[").append(Build.HOST)
                .append("]\nMANUFACTURER:[").append(Build.MANUFACTURER)
                .append("]\nMODEL:[").append(Build.MODEL)
                .append("]\nPRODUCT:[").append(Build.PRODUCT)
                .append("]\nTAGS:[").append(Build.TAGS)
                .append("]\nTYPE:[").append(Build.TYPE)
                .append("]\nUSER:[").append(Build.USER).append("]")
                .append("\n\n")
            // deviceInfo is assigned before initialized is set. If anything above throws,
            // initialized stays false and a later call runs the setup again.
            deviceInfo = sb.toString()
            initialized = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun write(level: Int, tag: String?, msg: String) {
        // The logcat mirror does not depend on minLevel. logcatLevel is VERBOSE, so every level
        // passes once logcat is enabled.
        if (logcatEnabled && level >= logcatLevel) {
            Log.println(level, tag, msg)
        }
        // The isInitialized check drops file output for any entry logged before init.
        if (level >= minLevel && ::logWriter.isInitialized) {
            val s = StringBuilder()
            // Produces a line of the form "<timestamp> INFO/MainActivity: text" plus the platform
            // line separator. A null tag leaves an empty tag before the colon.
            s.append(formatNow("yyyy-MM-dd HH:mm:ss.SSS"))
                .append(" ").append(levelName(level))
                .append("/").append(tag ?: "")
                .append(": ").append(msg)
                .append(lineSeparator)
            // The level goes in what and the line in obj, which handleMessage casts to String.
            // Messages are queued and written one at a time, in order, on the log thread.
            logWriter.sendMessage(logWriter.obtainMessage(level, s.toString()))
        }
    }

    private fun levelName(level: Int): String {
        return when (level) {
            Log.VERBOSE -> "VERBOSE"
            Log.DEBUG -> "DEBUG"
            Log.INFO -> "INFO"
            Log.WARN -> "WARN"
            Log.ERROR -> "ERROR"
            Log.ASSERT -> "ASSERT"
            else -> "UNKNOWN"
        }
    }

    /**
     * Also used by LogFileHandler for its daily file name. formatTime builds a new
     * SimpleDateFormat on each call, so callers on different threads never share a formatter.
     */
    fun formatNow(sdf: String) : String
    {
        return formatTime(sdf)
    }
}
