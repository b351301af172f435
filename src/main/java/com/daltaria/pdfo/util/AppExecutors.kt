/*
 * Holds three executors: a single-thread disk executor, a fixed pool of three threads for network
 * work, and a main-thread executor. The main-thread executor posts each Runnable to a main-looper
 * Handler, so the command runs later on the UI thread and not inline.
 */
package com.daltaria.pdfo.util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

open class AppExecutors {

    val diskIO: Executor = DiskIOThreadExecutor()

    val networkIO: Executor = Executors.newFixedThreadPool(3)

    val mainthread: Executor = MainThreadExecutor()

    private class MainThreadExecutor : Executor {
        private val mainThreadHandler = Handler(Looper.getMainLooper())
        override fun execute(command: Runnable) {
            mainThreadHandler.post(command)
        }
    }
}
