/*
 * Stand-in for Google Play services' tasks (not served by any registry here): a Task that has
 * already finished with a result or a failure, and Tasks.await, which hands either back.
 */
package com.google.android.gms.tasks

import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class Task<T>(val result: T?, val exception: Exception?)

object Tasks {
    @JvmStatic fun <T> await(task: Task<T>, timeout: Long, unit: TimeUnit): T? {
        task.exception?.let { throw ExecutionException(it) }
        return task.result
    }
}
