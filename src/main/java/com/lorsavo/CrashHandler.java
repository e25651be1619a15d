/*
 * Handles any uncaught exception on a thread it is installed for by restarting the whole
 * application process through ProcessPhoenix, ignoring the thread and exception.
 */
package com.lorsavo;

import com.lorsavo.applcation.BKBApplication;
import com.jakewharton.processphoenix.ProcessPhoenix;

/**
 * 全局异常捕获和处理
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * 捕获到异常后重启应用进程
     * @param thread 发生异常的线程
     * @param ex 异常对象
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        ProcessPhoenix.triggerRebirth(BKBApplication.getInstance());
    }
}
