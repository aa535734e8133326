/*
 * Configures the global Logger facade by registering adapters on it. The constructor fixes an
 * on/off switch and a minimum priority, and init() turns these into either a formatted console
 * adapter filtered by PriorityLogStrategy or a console adapter that rejects every message.
 * stdLog2File() and closeLogger() each register one more adapter, which is a CSV disk adapter or a
 * silent one.
 */
package com.galvilor.core.logger;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.CsvFormatStrategy;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

/**
 * Logger配置类
 */
public class LoggerUtil {

    private boolean enabled; // 日志开关
    private int logLevel; // log等级

    public LoggerUtil(boolean enabled, int logLevel) {
        this.enabled = enabled;
        this.logLevel = logLevel;
    }

    /**
     * Static and independent of any instance; it only registers a console adapter whose isLoggable
     * rejects every priority and tag, and does not clear adapters registered earlier.
     */
    public static void closeLogger() {
        Logger.addLogAdapter(new AndroidLogAdapter() {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return false;
            }
        });
    }

    public void init() {
        if (enabled) {
            // Level filtering is done in the log strategy rather than in isLoggable, so every
            // message is formatted first and then PriorityLogStrategy decides whether it is
            // printed.
            PrettyFormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                    .showThreadInfo(true)  // whether to show thread info or not
                    .methodCount(5)         // how many method lines to show
                    .methodOffset(5)        // skips some method invokes in stack trace
                    .logStrategy(new PriorityLogStrategy(logLevel))     // 按log等级过滤输出
                    .tag("GALVILOR")   // global tag for every log
                    .build();
            Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy));
        } else {
            // When disabled, a console adapter is still registered, but it drops every message
            // before formatting.
            Logger.addLogAdapter(new AndroidLogAdapter() {
                @Override
                public boolean isLoggable(int priority, String tag) {
                    return false;
                }
            });
        }
    }

    /**
     * 输出日志到文件
     */
    public void stdLog2File() {
        // Registers the disk adapter independently of the enabled flag and the level, so file
        // output happens even when init() silenced the console.
        CsvFormatStrategy formatStrategy = CsvFormatStrategy.newBuilder()
                .tag("GALVILOR LOGGER")
                .build();
        Logger.addLogAdapter(new DiskLogAdapter(formatStrategy));
    }

}
