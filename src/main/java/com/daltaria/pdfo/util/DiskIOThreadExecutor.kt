/*
 * Sends every command to one background thread, so disk tasks run one at a time in the order they
 * were submitted.
 */
package com.daltaria.pdfo.util

import java.util.concurrent.Executor
import java.util.concurrent.Executors

class DiskIOThreadExecutor : Executor {

    private val diskIO = Executors.newSingleThreadExecutor()

    override fun execute(command: Runnable) {
        // The wrapper Runnable only calls command.run on that thread.
        diskIO.execute(object : Runnable {
            override fun run() {
                command.run()
            }

        })
    }

}
